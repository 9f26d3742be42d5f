/*
 * Static helpers for the date-time and functional types: factories that pair two functional
 * objects into one, a chronology lookup by id, field access and query answers for eras, dates,
 * date-times and zoned date-times, comparisons that fall back to the chronology id, and exact or
 * floor arithmetic on longs. Most methods read their arguments and return or throw; only D()
 * changes shared state, by registering the built-in chronologies the first time a lookup fails.
 */
package j$.com.android.tools.r8;

import j$.time.b_2;
import j$.time.chrono.A;
import j$.time.chrono.ChronoZonedDateTime;
import j$.time.chrono.Chronology;
import j$.time.chrono.G;
import j$.time.chrono.m_2;
import j$.time.chrono.o_2;
import j$.time.chrono.s_2;
import j$.time.chrono.v;
import j$.time.temporal.ChronoField;
import j$.time.temporal.ChronoUnit;
import j$.time.temporal.TemporalField;
import j$.time.temporal.p_2;
import j$.time.temporal.r_2;
import j$.util.Objects;
import j$.util.concurrent.t;
import j$.util.function.c_2;
import j$.util.function.e_2;
import j$.util.function.f_2;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

import sun.misc.Unsafe;

public abstract class a_2 {
    /**
     * Only the second consumer is checked for null before the pair is wrapped in c_2; e() and f()
     * do the same for int and long consumers.
     */
    public static c_2 d(DoubleConsumer doubleConsumer, DoubleConsumer doubleConsumerWrapper) {
        Objects.requireNonNull(doubleConsumerWrapper);
        return new c_2(doubleConsumer, doubleConsumerWrapper);
    }

    public static e_2 e(IntConsumer intConsumer, IntConsumer intConsumerWrapper) {
        Objects.requireNonNull(intConsumerWrapper);
        return new e_2(intConsumer, intConsumerWrapper);
    }

    public static f_2 f(LongConsumer longConsumer, LongConsumer longConsumerWrapper) {
        Objects.requireNonNull(longConsumerWrapper);
        return new f_2(longConsumer, longConsumerWrapper);
    }

    public static j$.util.function.a_2 b(BiConsumer biConsumer, BiConsumer biConsumerWrapper) {
        Objects.requireNonNull(biConsumerWrapper);
        // b() and c() build the same wrapper type; the leading 0 or 1 tells the wrapper which kind
        // of pair it holds.
        return new j$.util.function.a_2(0, biConsumer, biConsumerWrapper);
    }

    public static j$.util.function.a_2 c(BiFunction biFunction, Function functionWrapper) {
        Objects.requireNonNull(functionWrapper);
        return new j$.util.function.a_2(1, biFunction, functionWrapper);
    }

    /**
     * Looks up an id in cache a, then cache b. If both miss and "ISO" is not yet in cache a, it
     * registers the built-in chronologies and tries again. If "ISO" is present, it searches
     * ServiceLoader providers by i() or r() and throws b_2 when none matches.
     */
    public static Chronology D(String chronoId) {
        Objects.a(chronoId, "id");
        while (true) {
            t chronologies = j$.time.chrono.a_2.a;
            Chronology chronologyInit = (Chronology) chronologies.get(chronoId);
            if (chronologyInit == null) {
                chronologyInit = (Chronology) j$.time.chrono.a_2.b.get(chronoId);
            }
            if (chronologyInit != null) {
                return chronologyInit;
            }
            // "ISO" in the cache means registration has already run, so the loop ends here and
            // cannot repeat forever.
            if (chronologies.get("ISO") != null) {
                break;
            }
            // fill the cache with the built-in chronologies, then retry the lookup
            o_2 firstChronology = o_2.l;
            j$.time.chrono.a_2.j(firstChronology, firstChronology.i());
            v secondChronology = v.c;
            j$.time.chrono.a_2.j(secondChronology, secondChronology.i());
            A thirdChronology = A.c;
            j$.time.chrono.a_2.j(thirdChronology, thirdChronology.i());
            G fourthChronology = G.c;
            j$.time.chrono.a_2.j(fourthChronology, fourthChronology.i());
            Iterator iterator;
            try {
                iterator = Arrays.asList(new j$.time.chrono.a_2[0]).iterator();
            } catch (Throwable th) {
                throw new ServiceConfigurationError(th.getMessage(), th);
            }
            while (iterator.hasNext()) {
                j$.time.chrono.a_2 chronoLocalizedSupport = (j$.time.chrono.a_2) iterator.next();
                if (!chronoLocalizedSupport.i().equals("ISO")) {
                    j$.time.chrono.a_2.j(chronoLocalizedSupport, chronoLocalizedSupport.i());
                }
            }
            s_2 defaultChronology = s_2.c;
            j$.time.chrono.a_2.j(defaultChronology, defaultChronology.i());
        }
        Iterator it = ServiceLoader.load(Chronology.class).iterator();
        while (it.hasNext()) {
            Chronology chrono = (Chronology) it.next();
            if (chronoId.equals(chrono.i())) {
                return chrono;
            }
            if (chronoId.equals(chrono.r())) {
                return chrono;
            }
        }
        throw new b_2("Unknown chronology: ".concat(chronoId));
    }

    /**
     * Returns a field as an int. INSTANT_SECONDS is refused, OFFSET_SECONDS comes from the
     * offset's b value, other ChronoFields go to x(), and any other field goes to p_2.a.
     */
    public static int j(ChronoZonedDateTime temporal, TemporalField temporalField) {
        if (temporalField instanceof ChronoField) {
            switch ((ChronoField) temporalField) {
                case INSTANT_SECONDS:
                    throw new r_2("Invalid field 'InstantSeconds' for get() method, use getLong() instead");
                case OFFSET_SECONDS:
                    return temporal.g().b;
                default:
                    return temporal.x().get(temporalField);
            }
        }
        return p_2.a(temporal, temporalField);
    }

    /**
     * Reads a field of an era as a long: ERA gives getValue(), any other ChronoField throws r_2,
     * and a custom field reads itself through l(era).
     */
    public static long l(m_2 era, TemporalField temporalField) {
        if (temporalField == ChronoField.ERA) {
            return era.getValue();
        }
        if (temporalField instanceof ChronoField) {
            throw new r_2(j$.time.c_2.a("Unsupported field: ", temporalField));
        }
        return temporalField.l(era);
    }

    /**
     * Joins the two strings as "first=second", with "null" standing for a null argument or a null
     * toString(); for example ("k", 5) gives "k=5". The buffer is one char longer than both
     * strings so it fits the '='.
     */
    public static String C(Object first, Object second) {
        String secondStr = "null";
        String firstStr;
        if (first == null || (firstStr = first.toString()) == null) {
            firstStr = "null";
        }
        int firstLen = firstStr.length();
        if (second != null) {
            String value = second.toString();
            if (value != null) {
                secondStr = value;
            }
        }
        int secondLen = secondStr.length();
        char[] buffer = new char[firstLen + secondLen + 1];
        firstStr.getChars(0, firstLen, buffer, 0);
        buffer[firstLen] = '=';
        firstLen++;
        secondStr.getChars(0, secondLen, buffer, firstLen);
        return new String(buffer);
    }

    /**
     * Of the ChronoFields, only ERA counts as supported; other fields decide for themselves
     * through m(era), and null gives false.
     */
    public static boolean n(m_2 era, TemporalField temporalField) {
        if (temporalField instanceof ChronoField) {
            return temporalField == ChronoField.ERA;
        }
        return temporalField != null && temporalField.m(era);
    }

    /**
     * Returns the chronology that the query p_2.b gives for this object, or s_2.c if the query
     * gives null.
     */
    public static Chronology u(j$.time.temporal.m_2 temporalAccessor) {
        Objects.a(temporalAccessor, "temporal");
        Chronology result = (Chronology) temporalAccessor.o(p_2.b);
        s_2 defaultChronology = s_2.c;
        if (result != null) {
            return result;
        }
        Objects.a(defaultChronology, "defaultObj");
        return defaultChronology;
    }

    public static int k(m_2 era, ChronoField field) {
        return field == ChronoField.ERA ? era.getValue() : p_2.a(era, field);
    }

    /**
     * For an era, query p_2.c gives ChronoUnit.ERAS; every other query is handed to p_2.c(era,
     * query).
     */
    public static Object r(m_2 era, j$.time.format.b_2 query) {
        if (query == p_2.c) {
            return ChronoUnit.ERAS;
        }
        return p_2.c(era, query);
    }

    public static Object p(j$.time.chrono.e_2 chronoLocalDateTime, j$.time.format.b_2 query) {
        // Queries a, e and d give null, g gives b(), b gives the chronology, c gives NANOS, and
        // any other query runs against the date-time itself.
        return (query == p_2.a || query == p_2.e || query == p_2.d) ? null : query == p_2.g ? chronoLocalDateTime.b() : query == p_2.b ? chronoLocalDateTime.a() : query == p_2.c ? ChronoUnit.NANOS : query.a(chronoLocalDateTime);
    }

    public a_2() {}

    public static boolean m(j$.time.chrono.b_2 chronoLocalDate, TemporalField field) {
        // A ChronoField reports its own v() flag; other fields decide through m(date), and null
        // gives false.
        return field instanceof ChronoField ? ((ChronoField) field).v() : field != null && field.m(chronoLocalDate);
    }

    public static long s(j$.time.chrono.e_2 chronoLocalDateTime, j$.time.v offset) {
        Objects.a(offset, "offset");
        // Multiplies c().t() by 86400 (seconds per day), adds b().N() and subtracts the offset's b
        // value. For example, t() = 1, N() = 3600 and offset 3600 give 86400. The t() method below
        // does the same with the value's own offset.
        return (chronoLocalDateTime.c().t() * 86400) + chronoLocalDateTime.b().N() - offset.b;
    }

    public static long t(ChronoZonedDateTime chronoZonedDateTime) {
        return (chronoZonedDateTime.c().t() * 86400) + chronoZonedDateTime.b().N() - chronoZonedDateTime.g().b;
    }

    /**
     * Queries e and a both give q(), d gives the offset g(), g gives b(), b gives the chronology,
     * c gives NANOS, and any other query runs against the value itself.
     */
    public static Object q(ChronoZonedDateTime chronoZonedDateTime, j$.time.format.b_2 query) {
        if (query == p_2.e || query == p_2.a) {
            return chronoZonedDateTime.q();
        }
        if (query == p_2.d) {
            return chronoZonedDateTime.g();
        }
        if (query == p_2.g) {
            return chronoZonedDateTime.b();
        }
        if (query == p_2.b) {
            return chronoZonedDateTime.a();
        }
        return query == p_2.c ? ChronoUnit.NANOS : query.a(chronoZonedDateTime);
    }

    /**
     * Compares by c() first and then by b(); only on a tie in both does the chronology id decide.
     */
    public static int h(j$.time.chrono.e_2 thisLocalDateTime, j$.time.chrono.e_2 otherLocalDateTime) {
        int dateComparator = thisLocalDateTime.c().y(otherLocalDateTime.c());
        if (dateComparator == 0 && (dateComparator = thisLocalDateTime.b().compareTo(otherLocalDateTime.b())) == 0) {
            Chronology thisChronology = thisLocalDateTime.a();
            Chronology otherChronology = otherLocalDateTime.a();
            return ((j$.time.chrono.a_2) thisChronology).i().compareTo(otherChronology.i());
        }
        return dateComparator;
    }

    public static Object o(j$.time.chrono.b_2 date, j$.time.format.b_2 query) {
        // For a date, queries a, e, d and g give null, b gives the chronology, c gives DAYS, and
        // any other query runs against the date.
        return (query == p_2.a || query == p_2.e || query == p_2.d || query == p_2.g) ? null : query == p_2.b ? date.a() : query == p_2.c ? ChronoUnit.DAYS : query.a(date);
    }

    public static j$.time.temporal.l a(j$.time.chrono.b_2 chronoLocalDate, j$.time.temporal.l temporal) {
        ChronoField epochDay = ChronoField.EPOCH_DAY;
        // Returns the target with its EPOCH_DAY set to this date's t() value.
        return temporal.d(chronoLocalDate.t(), epochDay);
    }

    public static int i(ChronoZonedDateTime chronoZonedDateTime, ChronoZonedDateTime chronoZonedDateTime2) {
        int toSecondComparator = Long.compare(chronoZonedDateTime.A(), chronoZonedDateTime2.A());
        // Each test runs only while the earlier ones tie: A() values, then b().d as a difference,
        // then x().w(), then the ids of q(), and finally the chronology id.
        if (toSecondComparator == 0 && (toSecondComparator = chronoZonedDateTime.b().d - chronoZonedDateTime2.b().d) == 0 && (toSecondComparator = chronoZonedDateTime.x().w(chronoZonedDateTime2.x())) == 0 && (toSecondComparator = chronoZonedDateTime.q().i().compareTo(chronoZonedDateTime2.q().i())) == 0) {
            Chronology thisChronology = chronoZonedDateTime.a();
            Chronology otherChronology = chronoZonedDateTime2.a();
            return ((j$.time.chrono.a_2) thisChronology).i().compareTo(otherChronology.i());
        }
        return toSecondComparator;
    }

    public static int g(j$.time.chrono.b_2 thisDate, j$.time.chrono.b_2 otherDate) {
        // Dates on the same t() value are ordered by chronology id, so equal days in two
        // chronologies still compare as unequal.
        int dayComparator = Long.compare(thisDate.t(), otherDate.t());
        if (dayComparator == 0) {
            Chronology thisChronology = thisDate.a();
            Chronology otherChronology = otherDate.a();
            return ((j$.time.chrono.a_2) thisChronology).i().compareTo(otherChronology.i());
        }
        return dayComparator;
    }

    /**
     * Rounds the quotient toward negative infinity. For -7 and 2, Java division gives -3; the
     * signs differ and -3 * 2 is not -7, so the result is -4. When the signs match or the division
     * is exact, the quotient is returned as it is.
     */
    public static long A(long x, long y) {
        long r = x / y;
        return ((x ^ y) >= 0 || r * y == x) ? r : r - 1;
    }

    public static long B(long x, long y) {
        long r = x - y;
        // Subtraction overflowed when x and y have different signs and the result's sign differs
        // from x; for example, Long.MIN_VALUE - 1 throws ArithmeticException.
        if (((x ^ y) & (x ^ r)) >= 0) {
            return r;
        }
        throw new ArithmeticException();
    }

    public static long v(long x, int i2) {
        long r = i2;
        // Leading-zero counts of x, ~x, the factor and ~factor add up to more than 65 only when
        // the product surely fits in 64 bits. At 64 or 65, the product is checked by dividing
        // back. Below 64, and for MIN_VALUE times a negative x, the method throws.
        int numOfLeadingZeros2 = Long.numberOfLeadingZeros(x) + Long.numberOfLeadingZeros(~x);
        int numOfLeadingZeros3 = numOfLeadingZeros2 + Long.numberOfLeadingZeros(r);
        int totalZeros = Long.numberOfLeadingZeros(~r) + numOfLeadingZeros3;
        if (totalZeros > 65) {
            return x * r;
        }
        if (totalZeros >= 64 && ((r != Long.MIN_VALUE) | (x >= 0))) {
            long p = x * r;
            if (x == 0 || p / x == r) {
                return p;
            }
        }
        throw new ArithmeticException();
    }

    public static long w(long x, long y) {
        long r = x + y;
        // Addition overflowed only when the result's sign differs from the signs of both x and y;
        // in that case ArithmeticException is thrown.
        if (((x ^ r) & (y ^ r)) >= 0) {
            return r;
        }
        throw new ArithmeticException();
    }

    public static AbstractMap.SimpleImmutableEntry x(String key, String value) {
        return new AbstractMap.SimpleImmutableEntry<>(Objects.requireNonNull(key), Objects.requireNonNull(value));
    }

    public static boolean y(Unsafe unsafe, Object holder, long offset, j$.util.concurrent.l replacement) {
        while (true) {
            // The CAS sets the slot only while it is null. If it fails but the slot still reads
            // null, the loop tries again. A non-null value there means the slot is taken, and
            // false is returned.
            if (unsafe.compareAndSwapObject(holder, offset, null, replacement)) {
                return true;
            }
            Object curValue = unsafe.getObject(holder, offset);
            if (curValue != null) {
                return false;
            }
        }
    }

    public static long z(long x, long i2) {
        // The remainder takes the divisor's sign. For -7 and 2, % gives -1; the signs differ, so 2
        // is added and the result is 1. A zero remainder always gives 0.
        long r = x % i2;
        if (r == 0) {
            return 0;
        }
        return (x ^ i2) >= 0 ? r : r + i2;
    }

    public a_2(int i) {}

}
