/*
 * Restricts text-field input to ASCII letters and digits, and also offers static helpers for
 * scene2d table layout, string joining and float arithmetic; the helpers keep no state and can be
 * called in any order.
 */
package at.solmerel.bytebeasts.android;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

/** Accepts ASCII letters and digits only; also holds shared layout, string and arithmetic helpers. */
public final class AlphanumericFieldFilter implements TextField.TextFieldFilter {

    @Override
    public boolean acceptChar(TextField f, char c) {
        // Character.isLetterOrDigit on its own also accepts letters outside ASCII, such as
        // accented or CJK characters; the c < 128 check drops them, so 'é' is rejected while 'e'
        // and '7' pass.
        return Character.isLetterOrDigit(c) && c < 128;
    }

    public static Table configureTopPanel(Table panel, boolean fillsScreen, float topPadding, float leftPadding, float rightPadding) {
        panel.setFillParent(fillsScreen);
        // The panel is returned so callers can keep chaining calls, and the padding goes on the
        // table itself rather than on its cells.
        return panel.top().padTop(topPadding).padLeft(leftPadding).padRight(rightPadding);
    }

    public static String appendInt(int value, String prefix) {
        return prefix + value;
    }

    public static String appendString(String prefix, String value) {
        return prefix + value;
    }

    public static String appendStrings(String a, String b, String c) {
        return a + b + c;
    }

    public static String concatStrings(String prefix, String value) {
        return prefix + value;
    }

    public static void addGrowX(Table panel, Table child, float rowPadding) {
        panel.add(child).growX().padTop(rowPadding).row();
    }

    public static float multiply(float scale, float base, float progress, float minimum) {
        // Example: multiply(2, 3, 0.5, 1) gives 2*3*0.5 + 1 = 4; the last argument is added, not
        // multiplied.
        return scale * base * progress + minimum;
    }

    public static float multiplyDiff(float base, float current, float scale, float minimum) {
        return (base - current) * scale + minimum;
    }

    public static float multiplyProduct(float base, float current, float progress, float elapsed, float minimum) {
        return base * current * progress * elapsed + minimum;
    }

    public static float reduceProduct(float x, float y, float z, float w, float from) {
        return from - x * y * z * w;
    }

    public static float applyScaledProgress(float base, float current, float progress, float scale) {
        return (base * current + progress) * scale;
    }

    public static float subtractScaledInitialValue(float x, float y, float z, float from) {
        return from - x * y * z;
    }
}
