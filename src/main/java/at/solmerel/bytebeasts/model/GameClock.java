/*
 * Routes every time read through one replaceable millisecond source and turns instants into
 * comparable day and week keys in the system default zone. Daily and weekly state can store a key
 * and later compare it with isNewer to detect rollover. The millisUntil methods give the delay to
 * the next boundary.
 */
package at.solmerel.bytebeasts.model;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;

import java.util.function.LongSupplier;

/**
 * Central local-date source for daily and weekly state.
 */
public final class GameClock {

    private static LongSupplier source = System::currentTimeMillis;

    private GameClock() {}

    /**
     * Passing null restores the system clock, so the source is never null.
     */
    public static void setSource(LongSupplier value) {
        source = value == null ? System::currentTimeMillis : value;
    }

    public static long now() {
        return source.getAsLong();
    }

    public static long dayKey() {
        return dayKey(now());
    }

    public static long weekKey() {
        return weekKey(now());
    }

    public static long millisUntilNextDay() {
        long nowMillis = now();
        LocalDate today = Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault()).toLocalDate();
        return Math.max(
            0L,
            today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - nowMillis
        );
    }

    public static long millisUntilNextWeek() {
        long nowMillis = now();
        LocalDate date = Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault()).toLocalDate();
        // ISO weekdays run from Monday=1 to Sunday=7, so this counts the days to next Monday:
        // Sunday gives 1 and Monday gives 7.
        int daysToNextWeek = 8 - date.getDayOfWeek().getValue();
        return Math.max(
            0L,
            date.plusDays(daysToNextWeek).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - nowMillis
        );
    }

    public static long dayKey(long epochMillis) {
        LocalDate date = date(epochMillis);
        return key(date);
    }

    public static long weekKey(long epochMillis) {
        LocalDate date = date(epochMillis);
        // Uses the week-based year, not the calendar year, so days near the year boundary fall
        // into the right ISO week; week 5 of year Y gives Y*100+5.
        return date.get(IsoFields.WEEK_BASED_YEAR) * 100L
            + date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    /**
     * Decodes the year and day-of-year, so day 1 of a year rolls back to the last day of the
     * previous year; an invalid key falls back to plain subtraction.
     */
    public static long previousDayKey(long dayKey) {
        try {
            LocalDate current = LocalDate.ofYearDay(
                (int) (dayKey / 1000L),
                (int) (dayKey % 1000L)
            );
            return key(current.minusDays(1));
        } catch (Exception ex) {
            return dayKey - 1L;
        }
    }

    public static boolean isNewer(long key, long storedKey) {
        return key > storedKey;
    }

    private static LocalDate date(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Year*1000 plus day-of-year keeps keys ordered over time; for example, day 45 of year Y gives
     * Y*1000+45.
     */
    private static long key(LocalDate date) {
        return date.getYear() * 1000L + date.getDayOfYear();
    }
}
