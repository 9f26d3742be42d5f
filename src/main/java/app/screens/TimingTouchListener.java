/*
 * Grades a touch on the battle's timing indicator once and shows the grade on the screen. The
 * indicator and its resolved, steady, position and grade fields belong to RiftBattleScreen.
 */
package app.screens;

import at.solmerel.bytebeasts.ui.TimingIndicator;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

public final class TimingTouchListener extends InputListener {
    public final RiftBattleScreen screen;

    public TimingTouchListener(RiftBattleScreen screen) {
        this.screen = screen;
    }

    @Override public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        RiftBattleScreen s = screen;
        TimingIndicator ti = s.timingIndicator;
        // Touches are ignored after the indicator is resolved, and also before its position
        // reaches 0.18 unless it is steady.
        if (ti != null && !ti.resolved && (ti.steady || ti.position >= 0.18f)) {
            boolean settled = s.isReduceMotion();
            TimingIndicator.TimingGrade grade = TimingIndicator.TimingGrade.STEADY;
            TimingIndicator current = s.timingIndicator;
            if (!current.resolved) {
                // The indicator is marked resolved before grading, so later touches fail the check
                // above and never regrade it.
                current.resolved = true;
                float pressed = current.pressedPosition = current.position;
                // Graded by the distance from 1.05 unless the press is settled or the indicator steady
                if (!settled && !current.steady) {
                    float offset = Math.abs(pressed - TimingIndicator.TARGET_POSITION);
                    // Example: an offset of 0.10 is above 0.07 but within 0.16, so the grade is
                    // GREAT; any offset beyond 0.28 is a MISS.
                    if (offset <= 0.07f) {
                        grade = TimingIndicator.TimingGrade.PERFECT;
                    } else if (offset <= 0.16f) {
                        grade = TimingIndicator.TimingGrade.GREAT;
                    } else if (offset <= 0.28f) {
                        grade = TimingIndicator.TimingGrade.GOOD;
                    } else {
                        grade = TimingIndicator.TimingGrade.MISS;
                    }
                }
                current.grade = grade;
            }
            s.showTimingGrade(current.grade);
        }
        // Every touch returns true, ignored ones included, so this listener claims the touch.
        return true;
    }
}
