package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import com.badlogic.gdx.graphics.Texture;

/**
 * A {@link BitmapFont} whose glyph pages use linear filtering and whose scale is stored divided by the
 * oversample factor, so oversampled glyphs are drawn at the requested size.
 */
public class CrispFont extends BitmapFont {

    private final float oversample;

    private CrispFont(CrispData data, float oversample) {
        super(data, (TextureRegion) null, false);
        this.oversample = oversample;
        for (TextureRegion region : getRegions()) {
            // Linear filtering smooths the glyphs, which are drawn smaller than their texture
            // whenever oversample is above 1.
            region.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        // Stores 1 divided by oversample, so glyphs draw at the requested size while getScaleX
        // still reports 1. With oversample 2, the stored scale is 0.5.
        data.setScale(1.0F);
    }

    /**
     * Loads the font.
     *
     * @param file       the font file handle
     * @param oversample factor the glyphs were rendered at
     */
    public static CrispFont load(FileHandle file, float oversample) {
        return new CrispFont(new CrispData(file, oversample), oversample);
    }

    @Override
    public float getScaleX() {
        // Multiplies the oversample factor back in, so callers read the scale they passed to
        // setScale and not the stored one.
        return getData().scaleX * oversample;
    }

    @Override
    public float getScaleY() {
        return getData().scaleY * oversample;
    }

    public static final class CrispData extends BitmapFontData {

        private final float oversample;

        public CrispData(FileHandle file, float oversample) {
            super(file, false);
            this.oversample = oversample;
        }

        /** Stores the requested scale divided by the oversample factor (1 if the factor is not positive). */
        @Override
        public void setScale(float scaleX, float scaleY) {
            // A zero or negative factor would divide by zero or flip the sign, so the scale is
            // then stored unchanged.
            float factor = oversample <= 0 ? 1 : oversample;
            super.setScale(scaleX / factor, scaleY / factor);
        }
    }

}
