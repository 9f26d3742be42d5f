/*
 * Renders a full-screen scanning overlay and runs a four-step state machine (sweep, align,
 * stabilise, opening) that ends in one completion callback. Compass readings arrive through
 * onHeading, which adds up turning during the sweep. onDraw advances the time-based progress in
 * updatePhase, paints every layer, and re-posts itself each frame until completion. Touches either
 * hit the close button, which reports cancellation, or start and stop the hold needed in the
 * stabilise step. The tuning values are derived once in the constructor from a mixed 64-bit seed,
 * so a given seed always yields the same sweep angle, timings and visual variant.
 */
package at.solmerel.bytebeasts.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * AR-style Rift scan overlay.
 *
 * <p>Guides the player through sweeping, aligning, stabilising and opening a Rift,
 * driven by compass heading updates and touch input.</p>
 */
public final class RiftScanOverlayView extends View {
    /**
     * Callbacks to the host. onCancel fires on a tap inside the close button. onScanComplete fires
     * at most once, 120 ms after the opening animation reaches full progress.
     */
    public interface Listener {
        void onScanComplete();
        void onCancel();
    }

    /**
     * Steps in the order the view moves through them; the code never moves back to an earlier
     * step.
     */
    public enum Phase { SWEEP, ALIGN, STABILIZE, OPENING }

    private final Listener listener;
    private final String riftType;
    private final String riftName;
    /**
     * Raw seed as passed in; enterAlign, effectivePortalHeading and drawPortalParticles read this
     * value rather than the fallback-derived one built in the constructor.
     */
    private final long seed;
    /**
     * Upper-cased stability text; substring checks for "VOLATILE" and "UNSTABLE" select
     * tolerances, decay rates, hold times, sway amplitude and the portal sprite sheet.
     */
    private final String stability;
    private final boolean drifting;
    private final int accent;
    private final int accentSecondary;

    /**
     * Shared by every shape-drawing helper, so each helper sets its own style, width and colour
     * before drawing rather than relying on earlier state.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by all text drawing; helpers that switch to centred alignment restore left alignment,
     * which drawHeader relies on.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private Phase phase = Phase.SWEEP;
    /**
     * When false, sweep progress comes from elapsed time and every centring check counts as
     * centred.
     */
    private boolean sensorAvailable = true;
    /**
     * Start time of the timed sweep used when no heading sensor is available.
     */
    private long createdAt;
    /**
     * Timestamp of the previous frame, used to derive the per-frame time step in onDraw.
     */
    private long lastFrameMs;

    /**
     * Previous heading seen by onHeading; NaN until the first reading, which only seeds it and
     * adds no turn.
     */
    private float lastHeading = Float.NaN;
    private float currentHeading = Float.NaN;
    /**
     * Compass heading where the portal sits; stays NaN until enterAlign places it, and
     * portalCenterX keeps the portal centred while it is NaN.
     */
    private float portalHeading = Float.NaN;
    /**
     * Sum of absolute accepted heading changes in degrees, regardless of turn direction, so
     * sweeping back and forth counts.
     */
    private float accumulatedTurn;
    /**
     * Progress values below are all kept in 0..1 by clamp01 and drive both phase changes and
     * drawing.
     */
    private float sweepProgress;
    private float alignProgress;
    private float holdProgress;
    private float openingProgress;

    private final float requiredSweepDegrees;
    private final float requiredAlignSeconds;
    private final float requiredHoldSeconds;
    private final float surgeThreshold;
    private final int visualVariant;
    /**
     * True while a finger is down on the portal during STABILIZE; only then does holdProgress
     * grow.
     */
    private boolean holding;
    private boolean surgeTriggered;
    /**
     * Latches once the completion callback is scheduled; afterwards touches and headings are
     * ignored and the frame loop stops re-posting itself.
     */
    private boolean callbackSent;
    /**
     * Uptime in ms until which the surge ring and label are drawn; 760 ms after the surge fires.
     */
    private long surgeUntil;
    private Bitmap portalSheet;
    /**
     * Number of 64-px-wide frames laid side by side in portalSheet; 0 when no sheet loaded.
     */
    private int portalFrameCount;
    /**
     * Localised texts looked up by t(); an empty map makes every lookup fall back to the built-in
     * English text.
     */
    private Map<String, String> strings = Collections.emptyMap();
    private String typeLabel;
    private String stabilityLabel;
    private String driftLabel;

    /**
     * Blank or null type, name and stability are replaced by defaults before use, and type and
     * stability are upper-cased so the later substring checks are case-independent.
     */
    public RiftScanOverlayView(Context context, String riftType, String riftName, long seed,
                               String stability, boolean drifting, Listener listener) {
        super(context);
        this.riftType = safe(riftType, "RIFT").toUpperCase(Locale.ROOT);
        this.riftName = safe(riftName, "?");
        this.seed = seed;
        this.stability = safe(stability, "QUIET").toUpperCase(Locale.ROOT);
        this.drifting = drifting;
        this.listener = listener;
        this.createdAt = SystemClock.uptimeMillis();
        this.lastFrameMs = createdAt;
        this.accent = accentFor(this.riftType);
        this.accentSecondary = secondaryFor(this.riftType);

        // A zero seed is replaced by a value built from the name and type hashes, so tuning still
        // varies between Rifts; mix then spreads the bits.
        long s = seed == 0 ? (this.riftName.hashCode() * 31L + this.riftType.hashCode()) : seed;
        s = mix(s);
        // Per-Rift scan parameters derived from the mixed seed.
        this.requiredSweepDegrees = 72f + Math.floorMod(s, 69L);
        // The unsigned shift clears the sign bit, so the remainder is 0..42 and the align time is
        // 0.68..1.10 s; the same holds for the surge threshold (0.32..0.64 of the sweep) and the
        // variant (0..3).
        this.requiredAlignSeconds = 0.68f + ((s >>> 7) % 43) / 100f;
        this.requiredHoldSeconds = holdSecondsFor(this.stability, s);
        this.surgeThreshold = 0.32f + ((s >>> 13) % 33) / 100f;
        this.visualVariant = (int) ((s >>> 19) % 4L);

        this.portalSheet = loadScanPortal(context, this.stability);
        // One frame per 64 px of sheet width; a sheet narrower than 64 px still counts as one
        // frame.
        this.portalFrameCount = portalSheet == null ? 0 : Math.max(1, portalSheet.getWidth() / 64);

        // Forces software rendering for this view.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setFocusable(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        // The time step is clamped to 0..0.05 s, so after a pause or a stalled frame progress
        // advances by at most one 50 ms step instead of jumping.
        float dt = Math.min(0.05f, Math.max(0f, (now - lastFrameMs) / 1000f));
        lastFrameMs = now;
        // Progress and phase are updated before drawing, so every layer drawn in this frame sees
        // the same state.
        updatePhase(dt, now);

        drawDimEdges(canvas);
        drawCornerHud(canvas);
        drawHeader(canvas);
        drawScanProgress(canvas);
        if (phase == Phase.SWEEP) drawSearchReticle(canvas, now);
        else drawPortal(canvas, now);
        drawFooter(canvas, now);

        // Keeps an animation loop running by requesting the next frame; it stops once the
        // completion callback has been scheduled.
        if (!callbackSent) postInvalidateOnAnimation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After completion every touch is consumed but has no effect.
        if (callbackSent) return true;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The close button is checked first, so a tap on it cancels even when it overlaps the
            // portal.
            if (closeRect().contains(event.getX(), event.getY())) {
                listener.onCancel();
                return true;
            }
            if (phase == Phase.STABILIZE && insidePortal(event.getX(), event.getY())) {
                // Starting a hold needs the portal within 16 degrees, slightly looser than the 13
                // or 15 degrees updatePhase needs to keep filling, so a hold can begin just
                // outside the filling range and still decay until the player centres.
                if (!sensorAvailable || isPortalCentered(16f)) {
                    holding = true;
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    invalidate();
                }
                // A down event on the portal in STABILIZE is consumed even when the hold is
                // refused for being off-centre.
                return true;
            }
        }
        // Dragging the finger off the portal ends the hold; moving back on does not restart it
        // without a new touch-down.
        if (action == MotionEvent.ACTION_MOVE && holding && !insidePortal(event.getX(), event.getY())) {
            holding = false;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            holding = false;
            invalidate();
        }
        // Returning true for every event keeps the gesture with this view, so the later MOVE and
        // UP events that end a hold arrive here.
        return true;
    }

    public void setSensorAvailable(boolean available) {
        this.sensorAvailable = available;
        invalidate();
    }

    public boolean isSensorAvailable() { return sensorAvailable; }

    public void setStrings(Map<String, String> strings, String typeLabel,
                           String stabilityLabel, String driftLabel) {
        this.strings = strings == null ? Collections.<String, String>emptyMap() : strings;
        this.typeLabel = typeLabel;
        this.stabilityLabel = stabilityLabel;
        this.driftLabel = driftLabel;
        invalidate();
    }

    /**
     * Heading is expected in degrees. currentHeading is always stored so the portal position can
     * follow the phone, but turn accumulation needs the sensor flag to be set.
     */
    public void onHeading(float heading) {
        if (callbackSent) return;
        this.currentHeading = heading;
        if (!sensorAvailable) return;

        if (Float.isNaN(lastHeading)) {
            lastHeading = heading;
            return;
        }
        // Signed shortest turn between readings; a wrap from 350 to 10 gives +20, not -340.
        float delta = shortestDelta(lastHeading, heading);
        lastHeading = heading;
        float abs = Math.abs(delta);

        // Only moderate heading changes count: tiny jitter and large jumps are ignored.
        if (phase == Phase.SWEEP && abs >= 0.55f && abs <= 40f) {
            accumulatedTurn += abs;
            sweepProgress = clamp01(accumulatedTurn / requiredSweepDegrees);
            maybeSignalSurge();
            // The sweep ends on the reading that fills it, and the portal is placed relative to
            // that heading.
            if (sweepProgress >= 1f) enterAlign(heading);
        }
        invalidate();
    }

    private void updatePhase(float dt, long now) {
        // The phase checks are sequential ifs, so a transition made here also lets the next
        // phase's block run in the same frame with the same time step.
        if (phase == Phase.SWEEP && !sensorAvailable) {
            // Without a heading sensor the sweep completes over time.
            sweepProgress = clamp01((now - createdAt) / 4300f);
            maybeSignalSurge();
            if (sweepProgress >= 1f) enterAlign(0f);
        }

        if (phase == Phase.ALIGN) {
            boolean centered = !sensorAvailable || isPortalCentered(11f);
            // Centred frames fill at 1/requiredAlignSeconds per second; off-centre frames drain at
            // 0.72 per second. With a 1.0 s requirement and 16 ms frames the meter fills in about
            // 63 centred frames.
            if (centered) alignProgress = clamp01(alignProgress + dt / requiredAlignSeconds);
            else alignProgress = Math.max(0f, alignProgress - dt * 0.72f);
            if (alignProgress >= 1f) {
                // No reset of holdProgress is needed here because it only changes while in
                // STABILIZE.
                phase = Phase.STABILIZE;
                performHapticFeedback(HapticFeedbackConstants.CONFIRM);
            }
        }

        if (phase == Phase.STABILIZE) {
            boolean centered = !sensorAvailable || isPortalCentered(stability.contains("VOLATILE") ? 13f : 15f);
            if (holding && centered) {
                // Example: with a 1.3 s hold time and 50 ms steps, each held frame adds about
                // 0.038, so 26 steps fill it.
                holdProgress = clamp01(holdProgress + dt / requiredHoldSeconds);
            } else {
                // Progress decays faster on less stable Rifts.
                float roughness = stability.contains("VOLATILE") ? 0.60f : stability.contains("UNSTABLE") ? 0.42f : 0.24f;
                holdProgress = Math.max(0f, holdProgress - dt * roughness);
            }
            if (holdProgress >= 1f) beginOpening();
        }

        if (phase == Phase.OPENING) {
            // Opening runs for 0.72 s regardless of input.
            openingProgress = clamp01(openingProgress + dt / 0.72f);
            // The callbackSent latch makes the completion run once even though this block executes
            // every remaining frame.
            if (openingProgress >= 1f && !callbackSent) {
                callbackSent = true;
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // The completion callback is delayed 120 ms after the opening fills.
                postDelayed(listener::onScanComplete, 120);
            }
        }
    }

    private void beginOpening() {
        // Guard keeps a repeat call from restarting the opening animation.
        if (phase == Phase.OPENING) return;
        // Clearing holding stops the touch state from carrying over into the opening.
        holding = false;
        phase = Phase.OPENING;
        openingProgress = 0f;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    private void enterAlign(float heading) {
        // Only the first call while sweeping places the portal; later calls from touch or timers
        // are ignored.
        if (phase != Phase.SWEEP) return;
        phase = Phase.ALIGN;
        sweepProgress = 1f;
        // Place the Rift up to 18 degrees to either side of the current heading.
        long sa = mix(seed ^ 0x4A6F7921L);
        // floorMod(sa, 37) is 0..36, so the offset is -18..+18 degrees. Example: heading 350 with
        // offset +15 normalises to 5.
        float side = -18f + Math.floorMod(sa, 37L);
        portalHeading = normalizeHeading(heading + side);
        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    private void maybeSignalSurge() {
        // Fires once per scan, on the first progress update at or above the threshold, from either
        // the sensor or the timed sweep.
        if (surgeTriggered || sweepProgress < surgeThreshold) return;
        surgeTriggered = true;
        surgeUntil = SystemClock.uptimeMillis() + 760L;
        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    private void drawDimEdges(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        // Fixed dark bands behind the header (top 13.5%) and the footer (bottom 14.5%).
        paint.setColor(Color.argb(116, 1, 5, 10));
        canvas.drawRect(0f, 0f, w, h * .135f, paint);
        canvas.drawRect(0f, h * .855f, w, h, paint);

        float alpha = 0f;
        // Dimming grows with each phase. Example: STABILIZE at holdProgress 0.5 gives alpha .51,
        // drawn as round(.51 * 190) = 97.
        if (phase == Phase.ALIGN) alpha = .12f + alignProgress * .18f;
        else if (phase == Phase.STABILIZE) alpha = .30f + holdProgress * .42f;
        else if (phase == Phase.OPENING) alpha = .72f + openingProgress * .22f;
        if (alpha > 0f) {
            paint.setColor(Color.argb(Math.round(alpha * 190f), 0, 2, 7));
            canvas.drawRect(0f, 0f, w, h, paint);
        }
        if (phase == Phase.OPENING) {
            // During opening an accent-coloured wash rises to alpha 34 on top of the dimming.
            int wash = Math.round(openingProgress * 34f);
            paint.setColor(withAlpha(accent, wash));
            canvas.drawRect(0f, 0f, w, h, paint);
        }
    }

    private void drawCornerHud(Canvas canvas) {
        float m = dp(22);
        float len = dp(42);
        // Four L-shaped brackets framing the area between the header and footer; each corner draws
        // one horizontal and one vertical stroke of 42 dp.
        float top = dp(118);
        float bottom = getHeight() - dp(134);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(withAlpha(accent, 205));
        canvas.drawLine(m, top, m + len, top, paint);
        canvas.drawLine(m, top, m, top + len, paint);
        canvas.drawLine(getWidth() - m, top, getWidth() - m - len, top, paint);
        canvas.drawLine(getWidth() - m, top, getWidth() - m, top + len, paint);
        canvas.drawLine(m, bottom, m + len, bottom, paint);
        canvas.drawLine(m, bottom, m, bottom - len, paint);
        canvas.drawLine(getWidth() - m, bottom, getWidth() - m - len, bottom, paint);
        canvas.drawLine(getWidth() - m, bottom, getWidth() - m, bottom - len, paint);
    }

    private void drawHeader(Canvas canvas) {
        float l = dp(24);
        float y = dp(44);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(dp(13));
        textPaint.setColor(accent);
        // Header texts go through t() for localisation; the Rift name is drawn as given.
        canvas.drawText(up(t("world.ar.header", "ByteBeasts · Rift scan")), l, y, textPaint);

        textPaint.setTextSize(dp(21));
        textPaint.setColor(Color.WHITE);
        canvas.drawText(riftName, l, dp(71), textPaint);

        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(dp(12));
        textPaint.setColor(Color.rgb(190, 205, 218));
        // Drift label shown only for drifting Rifts; missing localised labels fall back to the raw
        // type and stability.
        String drift = drifting ? " · " + up(driftLabel == null ? "drift" : driftLabel) : "";
        canvas.drawText(up(typeLabel == null ? riftType : typeLabel) + " · "
                + up(stabilityLabel == null ? stability : stabilityLabel) + drift, l, dp(92), textPaint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(withAlpha(accent, 180));
        RectF close = closeRect();
        canvas.drawRoundRect(close, dp(9), dp(9), paint);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(dp(15));
        textPaint.setColor(Color.WHITE);
        // The glyph offsets roughly centre the × inside closeRect, the same rectangle onTouchEvent
        // tests.
        canvas.drawText("×", close.centerX() - dp(4), close.centerY() + dp(5), textPaint);
    }

    private void drawScanProgress(Canvas canvas) {
        float l = dp(24);
        float y = dp(103);
        float width = getWidth() - dp(48);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(135, 20, 31, 42));
        canvas.drawRoundRect(new RectF(l, y, l + width, y + dp(5)), dp(3), dp(3), paint);
        paint.setColor(accent);
        // totalProgress maps each phase onto its own slice of one bar, so the fill never goes
        // backwards across phase changes.
        canvas.drawRoundRect(new RectF(l, y, l + width * totalProgress(), y + dp(5)), dp(3), dp(3), paint);
        // Markers at the phase boundaries.
        float marker1 = l + width * .45f;
        float marker2 = l + width * .70f;
        paint.setColor(Color.argb(160, 255, 255, 255));
        canvas.drawRect(marker1 - dp(.5f), y - dp(2), marker1 + dp(.5f), y + dp(7), paint);
        canvas.drawRect(marker2 - dp(.5f), y - dp(2), marker2 + dp(.5f), y + dp(7), paint);
    }

    private void drawSearchReticle(Canvas canvas, long now) {
        float cx = getWidth() * .5f;
        float cy = getHeight() * .49f;
        // Sine mapped to 0..1 with a period of about 1.63 s drives both the ring radius (50..60
        // dp) and the inner dot.
        float pulse = (float)Math.sin(now / 260.0) * .5f + .5f;
        float r = dp(50 + pulse * 10);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(withAlpha(accent, 120));
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(withAlpha(accentSecondary, 175));
        canvas.drawCircle(cx, cy, dp(9 + pulse * 3), paint);

        RectF arc = new RectF(cx - r * 1.25f, cy - r * 1.25f, cx + r * 1.25f, cy + r * 1.25f);
        paint.setStrokeWidth(dp(3));
        paint.setColor(withAlpha(accent, 160));
        // A rotating arc of 34..49 degrees, wider for higher visual variants, turns at about 143
        // degrees per second.
        canvas.drawArc(arc, (now / 7f) % 360f, 34f + visualVariant * 5f, false, paint);
        float tick = dp(18);
        canvas.drawLine(cx - r - tick, cy, cx - r + tick * .20f, cy, paint);
        canvas.drawLine(cx + r - tick * .20f, cy, cx + r + tick, cy, paint);
        canvas.drawLine(cx, cy - r - tick, cx, cy - r + tick * .20f, paint);
        canvas.drawLine(cx, cy + r - tick * .20f, cx, cy + r + tick, paint);

        if (surgeUntil > now) {
            // p falls from 1 to 0 over the 760 ms surge window, so the ring thins, fades and
            // expands by up to 26 dp.
            float p = (surgeUntil - now) / 760f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2 + 4 * p));
            paint.setColor(withAlpha(accentSecondary, Math.round(210 * p)));
            canvas.drawCircle(cx, cy, r + dp(26 * (1 - p)), paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(dp(13));
            textPaint.setColor(Color.WHITE);
            canvas.drawText(typeScanEvent(), cx, cy + r + dp(45), textPaint);
            // Restores left alignment for other text users of the shared paint.
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawPortal(Canvas canvas, long now) {
        float cx = portalCenterX(now);
        float cy = getHeight() * .49f;
        // More than 110 dp off either edge, the portal is replaced by an arrow pointing toward it.
        if (cx < -dp(110) || cx > getWidth() + dp(110)) {
            drawPortalDirection(canvas, cx < 0f);
            return;
        }
        // Portal size grows with each phase: from 1.20 up to 1.28 in align, 1.28..1.40 in
        // stabilise and 1.40..1.58 in opening.
        float scale = 1.20f;
        if (phase == Phase.ALIGN) scale += alignProgress * .08f;
        if (phase == Phase.STABILIZE) scale += .08f + holdProgress * .12f;
        if (phase == Phase.OPENING) scale += .20f + openingProgress * .18f;
        float wobble = (float)Math.sin(now / 185.0) * .018f;
        // Sized from the smaller of 19.5% of width and 12.5% of height, then scaled and given a
        // slight wobble of ±1.8%.
        float baseRx = Math.min(getWidth() * .195f, getHeight() * .125f) * scale * (1f + wobble);
        float rx = phase == Phase.OPENING ? AlphanumericFieldFilter.applyScaledProgress(openingProgress, 0.10f, 1f, baseRx) : baseRx;
        float ry = phase == Phase.OPENING ? AlphanumericFieldFilter.applyScaledProgress(openingProgress, 0.16f, 1f, baseRx) : baseRx;
        drawCleanPortal(canvas, cx, cy, rx, ry, now);

        // The meters and labels sit outside the drawn portal by 18%.
        float meterRadius = Math.max(rx, ry) * 1.18f;
        if (phase == Phase.ALIGN) drawAlignmentMeter(canvas, cx, cy, meterRadius);
        if (phase == Phase.STABILIZE) drawHoldMeter(canvas, cx, cy, meterRadius);
        if (phase == Phase.OPENING) drawOpeningState(canvas, cx, cy, meterRadius);
    }

    private void drawCleanPortal(Canvas canvas, float cx, float cy, float rx, float ry, long now) {
        // progress only moves during opening and charge during align or stabilise, so the glow
        // brightens as each step fills.
        float progress = phase == Phase.OPENING ? openingProgress : 0f;
        float charge = phase == Phase.STABILIZE ? holdProgress : phase == Phase.ALIGN ? alignProgress : 0f;

        // Two soft colour veils, one bitmap event layer and four corner brackets.
        float base = Math.min(rx, ry);

        // The sprite is drawn into a square of side base centred on the portal, while the glow
        // circle reaches about 0.48 base.
        float size = base;
        RectF portalBox = new RectF(cx - size * .5f, cy - size * .5f,
                                    cx + size * .5f, cy + size * .5f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(withAlpha(accent, 16 + Math.round(charge * 18f + progress * 24f)));
        canvas.drawCircle(cx, cy, base * (.48f + charge * .03f), paint);
        paint.setColor(Color.argb(145 - Math.round(progress * 65f), 2, 6, 11));
        canvas.drawCircle(cx, cy, base * .31f, paint);

        if (portalSheet != null && portalFrameCount > 0) {
            // The first up to 5 frames form an idle loop; any frames beyond them are played once
            // during opening.
            int loopFrames = Math.min(5, portalFrameCount);
            int frame;
            if (phase == Phase.OPENING && portalFrameCount > loopFrames) {
                int opening = portalFrameCount - loopFrames;
                // Example: 9 frames gives 5 loop and 4 opening frames; at openingProgress 0.6 the
                // index is 5 + min(3, 2) = 7. The min keeps progress 1.0 on the last frame.
                frame = loopFrames + Math.min(opening - 1, (int)(openingProgress * opening));
            } else {
                // Loop frames advance every 92 ms, offset by the visual variant so Rifts start on
                // different frames.
                frame = (int)((now / 92L + visualVariant) % loopFrames);
            }
            // Frame width is recomputed from the sheet width, matching the 64 px frames counted in
            // the constructor.
            int fw = portalSheet.getWidth() / portalFrameCount;
            Rect src = new Rect(frame * fw, 0, (frame + 1) * fw, portalSheet.getHeight());
            // Filtering and alpha are saved and restored because the paint is shared; bitmap
            // filtering is turned off for this draw.
            boolean oldFilter = paint.isFilterBitmap();
            int oldAlpha = paint.getAlpha();
            paint.setFilterBitmap(false);
            paint.setAlpha(245);
            canvas.drawBitmap(portalSheet, src, portalBox, paint);
            paint.setAlpha(oldAlpha);
            paint.setFilterBitmap(oldFilter);
        } else {
            // Without a sprite sheet, two counter-placed rotating arcs stand in for the portal
            // art.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setStrokeCap(Paint.Cap.ROUND);
            RectF art = new RectF(cx - base * .38f, cy - base * .38f,
                                  cx + base * .38f, cy + base * .38f);
            float phaseAngle = ((float)now / 18f + visualVariant * 31f) % 360f;
            paint.setColor(withAlpha(accent, 230));
            canvas.drawArc(art, phaseAngle, 126f, false, paint);
            paint.setColor(withAlpha(accentSecondary, 210));
            canvas.drawArc(art, phaseAngle + 176f, 118f, false, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.6f));
        // Corner brackets sit at 0.57 base from the centre, outside the sprite square, and
        // brighten with charge.
        paint.setColor(withAlpha(accent, 150 + Math.round(charge * 70f)));
        float half = base * .57f;
        float corner = dp(10);
        canvas.drawLine(cx - half, cy - half, cx - half + corner, cy - half, paint);
        canvas.drawLine(cx - half, cy - half, cx - half, cy - half + corner, paint);
        canvas.drawLine(cx + half, cy - half, cx + half - corner, cy - half, paint);
        canvas.drawLine(cx + half, cy - half, cx + half, cy - half + corner, paint);
        canvas.drawLine(cx - half, cy + half, cx - half + corner, cy + half, paint);
        canvas.drawLine(cx - half, cy + half, cx - half, cy + half - corner, paint);
        canvas.drawLine(cx + half, cy + half, cx + half - corner, cy + half, paint);
        canvas.drawLine(cx + half, cy + half, cx + half, cy + half - corner, paint);
        drawPortalParticles(canvas, cx, cy, base, base, now);
        // Leaves the shared paint in fill style for the next caller.
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawAlignmentMeter(Canvas canvas, float cx, float cy, float radius) {
        drawLockMeter(canvas, cx, cy, radius, alignProgress, accent);
        drawCenteredPortalText(canvas, cx, cy + radius * .72f,
                up(t("world.ar.alignSignal", "Align signal")),
                isPortalCentered(11f) ? up(t("world.ar.holdDirection", "Hold this direction")) : directionHint());
    }

    private void drawHoldMeter(Canvas canvas, float cx, float cy, float radius) {
        drawLockMeter(canvas, cx, cy, radius, holdProgress, Color.WHITE);
        String low = holding
                ? up(t("world.ar.stabilizing", "Stabilizing {0}%").replace("{0}", String.valueOf(Math.round(holdProgress * 100f))))
                : up(t("world.ar.touchHold", "Touch + hold the Rift"));
        drawCenteredPortalText(canvas, cx, cy + radius * .72f,
                up(t("world.ar.riftLocked", "Rift locked")), low);
    }

    private void drawLockMeter(Canvas canvas, float cx, float cy, float radius,
                               float progress, int active) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2.2f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        RectF arc = new RectF(cx - radius * .55f, cy - radius * .55f,
                              cx + radius * .55f, cy + radius * .55f);
        paint.setColor(Color.argb(72, 255, 255, 255));
        // Four faint 66-degree track segments with 24-degree gaps, starting at -78 degrees, sit
        // behind the progress arc.
        for (int i = 0; i < 4; i++) canvas.drawArc(arc, -78f + i * 90f, 66f, false, paint);
        paint.setStrokeWidth(dp(3.4f));
        paint.setColor(active);
        // Progress arc starts at the top (-90 degrees) and sweeps clockwise up to a full circle.
        canvas.drawArc(arc, -90f, 360f * clamp01(progress), false, paint);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    private void drawCenteredPortalText(Canvas canvas, float cx, float y, String title, String line) {
        // Box width is the screen width minus margins, capped at 250 dp.
        float w = Math.min(getWidth() - dp(48), dp(250));
        RectF box = new RectF(cx - w * .5f, y - dp(23), cx + w * .5f, y + dp(28));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(176, 4, 10, 18));
        canvas.drawRoundRect(box, dp(13), dp(13), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(withAlpha(accent, 145));
        canvas.drawRoundRect(box, dp(13), dp(13), paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(dp(12.5f));
        textPaint.setColor(Color.WHITE);
        canvas.drawText(title, cx, y - dp(4), textPaint);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(dp(10.5f));
        textPaint.setColor(Color.rgb(205, 218, 228));
        canvas.drawText(line, cx, y + dp(15), textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawOpeningState(Canvas canvas, float cx, float cy, float radius) {
        // The "open" text fades out and grows from 16 to 23 dp as the opening completes.
        float a = 1f - openingProgress;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(dp(16 + openingProgress * 7));
        textPaint.setColor(Color.argb(Math.round(a * 255), 255, 255, 255));
        canvas.drawText(up(t("world.ar.riftOpen", "Rift open")), cx, cy, textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawPortalDirection(Canvas canvas, boolean left) {
        float cy = getHeight() * .48f;
        float x = left ? dp(28) : getWidth() - dp(28);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(4));
        paint.setColor(accent);
        // The shared Path is reset before reuse so no earlier outline is drawn again.
        path.reset();
        // The chevron points toward the edge nearest the portal, opening back toward the screen
        // centre.
        if (left) {
            path.moveTo(x + dp(20), cy - dp(24));
            path.lineTo(x, cy);
            path.lineTo(x + dp(20), cy + dp(24));
        } else {
            path.moveTo(x - dp(20), cy - dp(24));
            path.lineTo(x, cy);
            path.lineTo(x - dp(20), cy + dp(24));
        }
        canvas.drawPath(path, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(dp(13));
        textPaint.setColor(Color.WHITE);
        canvas.drawText(up(t(left ? "world.ar.recoverLeft" : "world.ar.recoverRight",
                left ? "Turn left to recover the Rift" : "Turn right to recover the Rift")),
                getWidth() * .5f, cy + dp(58), textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }


    private void drawFooter(Canvas canvas, long now) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(dp(15));
        textPaint.setColor(Color.WHITE);
        canvas.drawText(footerHeadline(), getWidth() * .5f, getHeight() - dp(76), textPaint);

        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(dp(12));
        textPaint.setColor(Color.rgb(190, 205, 218));
        canvas.drawText(footerHint(), getWidth() * .5f, getHeight() - dp(51), textPaint);

        if (phase == Phase.SWEEP) {
            textPaint.setTextSize(dp(11));
            textPaint.setColor(withAlpha(accent, 230));
            // Both placeholders are filled with rounded degree values, e.g. "47° / 103° sweep".
            String progress = t("world.ar.sweepAmount", "{0}° / {1}° sweep")
                    .replace("{0}", String.valueOf(Math.round(accumulatedTurn)))
                    .replace("{1}", String.valueOf(Math.round(requiredSweepDegrees)));
            // Without a sensor the degree count is meaningless, so a resolving message replaces
            // it.
            canvas.drawText(sensorAvailable ? progress : t("world.ar.resolving", "Resolving local signal…"),
                    getWidth() * .5f, getHeight() - dp(29), textPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    private float portalCenterX(long now) {
        if (!sensorAvailable || Float.isNaN(portalHeading) || Float.isNaN(currentHeading)) {
            return getWidth() * .5f;
        }
        float delta = shortestDelta(currentHeading, effectivePortalHeading(now));
        // One screen width spans 58 degrees of bearing, so a portal 29 degrees to the right sits
        // on the right edge. On a 1080 px, density 3 screen the 110 dp cut-off in drawPortal is
        // reached at about 46.7 degrees.
        return getWidth() * .5f + (delta / 58f) * getWidth();
    }

    private float portalRelativeBearing(long now) {
        if (!sensorAvailable || Float.isNaN(portalHeading) || Float.isNaN(currentHeading)) return 0f;
        // Positive means the portal lies clockwise of where the phone points, which directionHint
        // reports as turn right.
        return shortestDelta(currentHeading, effectivePortalHeading(now));
    }

    /** Portal heading, swaying slowly over time when the Rift is drifting. */
    private float effectivePortalHeading(long now) {
        if (Float.isNaN(portalHeading)) return portalHeading;
        if (!drifting) return portalHeading;
        // Drifting portals sway by ±7.5, ±5.2 or ±3.4 degrees depending on stability.
        float amplitude = stability.contains("VOLATILE") ? 7.5f : stability.contains("UNSTABLE") ? 5.2f : 3.4f;
        // The seed picks a start phase in 0..2π; the sway period is 2π × 1350 ms, about 8.5 s.
        float offset = Math.floorMod(seed, 997L) / 997f * 6.2831855f;
        return normalizeHeading((float)Math.sin(now / 1350.0 + offset) * amplitude + portalHeading);
    }

    private boolean isPortalCentered(float tolerance) {
        // Compares the drifted portal bearing at the current time with the tolerance; without a
        // sensor or before alignment the bearing is 0, so it always counts as centred.
        return Math.abs(portalRelativeBearing(SystemClock.uptimeMillis())) <= tolerance;
    }

    private String directionHint() {
        if (!sensorAvailable) return up(t("world.ar.centering", "Signal centering"));
        float rel = portalRelativeBearing(SystemClock.uptimeMillis());
        if (Math.abs(rel) <= 11f) return up(t("world.ar.holdDirection", "Hold this direction"));
        return rel > 0f ? up(t("world.ar.turnRight", "Turn right")) : up(t("world.ar.turnLeft", "Turn left"));
    }

    private String footerHeadline() {
        if (phase == Phase.SWEEP) return up(t("world.ar.phase.sweep", "Search the space around you"));
        if (phase == Phase.ALIGN) return up(t("world.ar.phase.align", "Rift trace found"));
        if (phase == Phase.STABILIZE) return up(t("world.ar.phase.stabilize", "Stabilize the fracture"));
        return up(t("world.ar.phase.opening", "Resonance link established"));
    }

    private String footerHint() {
        if (phase == Phase.SWEEP) {
            return sensorAvailable ? t("world.ar.hint.sweep", "Sweep slowly left and right. Different Rifts reveal at different depths.")
                    : t("world.ar.hint.sweepNoSensor", "Move the phone slowly while the scanner resolves the signal.");
        }
        if (phase == Phase.ALIGN) return t("world.ar.hint.align", "Turn until the Rift is centred, then hold the phone steady.");
        if (phase == Phase.STABILIZE) {
            if (stability.contains("VOLATILE")) return t("world.ar.hint.volatile", "Volatile signal · keep the Rift centred while holding.");
            if (stability.contains("UNSTABLE")) return t("world.ar.hint.unstable", "Unstable signal · small movements weaken the lock.");
            return t("world.ar.hint.stabilize", "Touch and hold the Rift without turning away.");
        }
        return t("world.ar.hint.opening", "Opening Rift…");
    }

    private float totalProgress() {
        // Phase weights are 45% sweep, 25% align, 25% stabilise and 5% opening.
        if (phase == Phase.SWEEP) return sweepProgress * .45f;
        if (phase == Phase.ALIGN) return .45f + alignProgress * .25f;
        if (phase == Phase.STABILIZE) return .70f + holdProgress * .25f;
        return .95f + openingProgress * .05f;
    }

    private String typeScanEvent() {
        // First matching substring wins, in the same order as the accent colours.
        if (riftType.contains("EMBER")) return up(t("world.ar.spike.ember", "Thermal spike"));
        if (riftType.contains("AQUA")) return up(t("world.ar.spike.aqua", "Wave echo"));
        if (riftType.contains("FLORA")) return up(t("world.ar.spike.flora", "Root pulse"));
        if (riftType.contains("STATIC")) return up(t("world.ar.spike.static", "Signal surge"));
        if (riftType.contains("MYSTIC")) return up(t("world.ar.spike.mystic", "Phase echo"));
        return up(t("world.ar.spike.default", "Resonance spike"));
    }

    private RectF closeRect() {
        float size = dp(48);
        float top = dp(28);
        // A 48 dp square 20 dp from the right edge and 28 dp from the top, shared by drawing and
        // hit testing.
        return new RectF(getWidth() - dp(20) - size, top, getWidth() - dp(20), top + size);
    }

    /** Cheap, decorative particle drift keyed by the deterministic Rift seed. */
    private void drawPortalParticles(Canvas canvas, float cx, float cy, float rx, float ry, long now) {
        paint.setStyle(Paint.Style.FILL);
        // The seed is xored with another fixed constant and remixed so the particle layout differs
        // from the portal offset.
        long s = mix(seed ^ 0x5249465450415254L);
        for (int i = 0; i < 10; i++) {
            // Each particle's start angle comes from a byte of the mixed seed; even particles
            // orbit one way and odd ones the other, each at its own slow speed.
            double angle = ((s >>> (i % 8)) & 0xFF) / 255.0 * Math.PI * 2.0
                    + now / (1900.0 + i * 83.0) * (i % 2 == 0 ? 1 : -1);
            // Orbit distance is 0.56..0.81 of the radius, and the vertical squash of 0.68 makes
            // the path elliptical.
            float orbit = .56f + ((s >>> ((i + 11) % 40)) & 7) / 28f;
            float sx = cx + (float)Math.cos(angle) * rx * orbit;
            float sy = cy + (float)Math.sin(angle) * ry * orbit * .68f;
            float radius = dp(1.4f + (i % 3) * .65f);
            paint.setColor(withAlpha(i % 2 == 0 ? accent : accentSecondary, 128 + (i % 3) * 26));
            canvas.drawCircle(sx, sy, radius, paint);
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }


    private String t(String key, String fallback) {
        String value = strings.get(key);
        // Missing or empty translations fall back to the built-in text, so partial string maps
        // still show every label.
        return value == null || value.isEmpty() ? fallback : value;
    }

    /**
     * Upper-casing uses the device locale, unlike the Locale.ROOT used for the type and stability
     * keys.
     */
    private String up(String value) { return value == null ? "" : value.toUpperCase(Locale.getDefault()); }

    /**
     * Hit area is a circle of 19% of the smaller screen dimension around the portal's current,
     * drift-adjusted position.
     */
    private boolean insidePortal(float x, float y) {
        float cx = portalCenterX(SystemClock.uptimeMillis());
        float cy = getHeight() * .48f;
        float radius = Math.min(getWidth(), getHeight()) * .19f;
        float dx = x - cx;
        float dy = y - cy;
        return dy * dy + dx * dx <= radius * radius;
    }

    /**
     * The first substring match wins; unknown types get the same colours as the AQUA branch.
     */
    private static int accentFor(String type) {
        if (type.contains("EMBER")) return Color.rgb(255, 118, 68);
        if (type.contains("AQUA")) return Color.rgb(50, 216, 255);
        if (type.contains("FLORA")) return Color.rgb(67, 209, 125);
        if (type.contains("STATIC")) return Color.rgb(101, 177, 255);
        if (type.contains("MYSTIC")) return Color.rgb(240, 76, 255);
        return Color.rgb(50, 216, 255);
    }

    private static int secondaryFor(String type) {
        if (type.contains("EMBER")) return Color.rgb(255, 210, 90);
        if (type.contains("AQUA")) return Color.rgb(102, 122, 255);
        if (type.contains("FLORA")) return Color.rgb(70, 255, 205);
        if (type.contains("STATIC")) return Color.rgb(242, 90, 255);
        if (type.contains("MYSTIC")) return Color.rgb(83, 192, 255);
        return Color.rgb(240, 76, 255);
    }

    private static int withAlpha(int color, int alpha) {
        // Alpha is clamped to 0..255 so callers can pass computed values without range checks.
        return Color.argb(Math.max(0, Math.min(255, alpha)), Color.red(color), Color.green(color), Color.blue(color));
    }

    private static float clamp01(float value) { return Math.max(0f, Math.min(1f, value)); }

    private static String safe(String value, String fallback) {
        // Whitespace-only input also takes the fallback.
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private static float normalizeHeading(float value) {
        // Java's % keeps the sign of the dividend, so negative results are shifted up, e.g. -5
        // becomes 355.
        float out = value % 360f;
        return out < 0f ? out + 360f : out;
    }

    private static float shortestDelta(float from, float to) {
        // Adding 540 keeps the dividend positive for headings within 0..360, giving a result in
        // [-180, 180). Example: from 350 to 10 gives (200 % 360) - 180 = 20.
        float d = (to - from + 540f) % 360f - 180f;
        return d;
    }

    private static long mix(long z) {
        // Xor-shift and multiply rounds mix the 64-bit value so that small input changes affect
        // every output bit.
        z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
        z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return z ^ (z >>> 33);
    }

    private static float holdSecondsFor(String stability, long seed) {
        float base = stability.contains("VOLATILE") ? 1.75f : stability.contains("UNSTABLE") ? 1.30f : .90f;
        // The seed argument here is the already-mixed value; bits above 23 add 0..0.27 s to the
        // 0.90, 1.30 or 1.75 s base.
        return base + ((seed >>> 23) % 28) / 100f;
    }

    private static android.graphics.Bitmap loadScanPortal(Context context, String stability) {
        // Sprite sheet chosen by stability, checked in the same VOLATILE-then-UNSTABLE order as
        // elsewhere.
        String asset;
        if (stability != null && stability.contains("VOLATILE")) {
            asset = "ui/bytebeasts/rifts/portal_scan_boss.png";
        } else if (stability != null && stability.contains("UNSTABLE")) {
            asset = "ui/bytebeasts/rifts/portal_scan_rare.png";
        } else {
            asset = "ui/bytebeasts/rifts/portal_scan_common.png";
        }
        try (InputStream in = context.getAssets().open(asset)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException ignored) {
            // A missing asset yields null, and the portal is then drawn with the arc fallback.
            return null;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Frees the sprite sheet's pixel memory when the view leaves the window; the isRecycled
        // check keeps a second detach from recycling it again.
        if (portalSheet != null && !portalSheet.isRecycled()) portalSheet.recycle();
        super.onDetachedFromWindow();
    }
}
