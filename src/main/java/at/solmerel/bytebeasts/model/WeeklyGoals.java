/*
 * Defines the fixed set of weekly goals, each with an id, English fallback text, a target count
 * and a reward of bytes plus an item id. displayText prefers localized text when it exists.
 */
package at.solmerel.bytebeasts.model;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;

import text.Strings;

import java.util.Arrays;
import java.util.List;

public final class WeeklyGoals {
    /**
     * Arrays.asList gives a fixed-size list, so adding or removing a goal throws at runtime; the
     * list can only change here in the source.
     */
    public static final List<Goal> goals = Arrays.asList(
            new Goal("weekly_steps", "Walk 25,000 steps", 25000, 180, "evolution_stone"),
            new Goal("weekly_rifts", "Stabilize 12 Rifts", 12, 220, "king_stone"),
            new Goal("weekly_binds", "Bind 8 new species", 8, 260, "resonance_shard")
    );

    private WeeklyGoals() {
    }

    public static class Goal {
        public final String id;
        public final String text;
        public final int target;
        public final int rewardBytes;
        public final String rewardItem;

        public Goal(String id, String text, int target, int rewardBytes, String rewardItem) {
            this.id = id;
            this.text = text;
            this.target = target;
            this.rewardBytes = rewardBytes;
            this.rewardItem = rewardItem;
        }

        public String displayText() {
            String key = AlphanumericFieldFilter.appendString("meta.weekly.", this.id);
            // For weekly_steps the key is built from "meta.weekly." and the id. If Strings has
            // that key, the text is formatted with the target 25000; otherwise the English "Walk
            // 25,000 steps" is returned.
            return Strings.has(key) ? Strings.format(key, this.target) : this.text;
        }
    }
}
