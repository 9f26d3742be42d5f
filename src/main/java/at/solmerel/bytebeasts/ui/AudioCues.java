package at.solmerel.bytebeasts.ui;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.Gdx;

import java.util.EnumMap;

/**
 * Plays the app's audio cues.
 */
public final class AudioCues {
    /** Types of audio cues that can be played */
    public static enum AudioCue {
        /**
         * Each cue's volume is a per-cue base, passed to the player together with the caller's
         * pitch scale.
         */
        UI_CONFIRM("ui_confirm.wav", 0.42f), SCAN_PING("scan_ping.wav", 0.34f), RIFT_LOCK("rift_lock.wav", 0.5f), RIFT_OPEN("rift_open.wav", 0.58f), BEAST_REVEAL("beast_reveal.wav", 0.62f), BATTLE_START("battle_start.wav", 0.52f), HIT_LIGHT("hit_light.wav", 0.34f), HIT_HEAVY("hit_heavy.wav", 0.48f), KO("ko.wav", 0.48f), BIND_SUCCESS("bind_success.wav", 0.58f), REWARD("reward.wav", 0.52f);

        public final String fileName;

        public final float volume;

        private AudioCue(String fileName, float volume) {
            this.fileName = fileName;
            this.volume = volume;
        }
    }

    public boolean enabled;

    /**
     * Cues without a player here are skipped silently.
     */
    public final EnumMap<AudioCue, Sound> players = new EnumMap(AudioCue.class);

    /**
     * Plays a cue with a scale of 1 and no pan.
     */
    public void playCue(AudioCue cue, boolean feedbackEnabled) {
        playCueAdjusted(cue, feedbackEnabled, 1.0f, 0.0f);
    }

    /**
     * Plays a cue with a clamped pitch scale and stereo panning.
     *
     * @param cue Audio cue type
     * @param feedbackEnabled Whether audio feedback is enabled
     * @param pitchScale Pitch factor, clamped to [0.55, 1.65]
     * @param pan Stereo pan (-1.0 left to 1.0 right)
     */
    public void playCueAdjusted(AudioCue cue, boolean feedbackEnabled, float pitchScale, float pan) {
        // Only the feedbackEnabled argument gates playback.
        if (!feedbackEnabled) {
            return;
        }
        Sound player = players.get(cue);
        if (player == null) {
            return;
        }
        try {
            // Example: a scale of 2.0 becomes 1.65 and 0.2 becomes 0.55.
            float pitch = Math.max(0.55f, Math.min(1.65f, pitchScale));
            float stereo = Math.max(-1.0f, Math.min(1.0f, pan));
            player.play(cue.volume, pitch, stereo);
        } catch (Exception e) {
            Gdx.app.error("ByteBeastsAudio", "Could not play cue " + cue.name(), e);
        }
    }
}
