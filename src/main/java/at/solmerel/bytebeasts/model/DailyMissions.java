/*
 * Defines a fixed set of six daily missions, each with a target count, a reward amount and an
 * optional reward item, and finds one by id.
 */
package at.solmerel.bytebeasts.model;

import text.Strings;

import java.util.Arrays;
import java.util.List;

/**
 * Fixed daily mission definitions.
 */
public final class DailyMissions {

    /**
     * Immutable mission definition; the four-argument constructor leaves rewardItem null.
     */
    public static class Mission {

        public final String id;
        public final String text;
        public final int target;
        public final int reward;
        public final String rewardItem;

        public Mission(String id, String text, int target, int reward) {
            this(id, text, target, reward, null);
        }

        public Mission(
            String id,
            String text,
            int target,
            int reward,
            String rewardItem
        ) {
            this.id = id;
            this.text = text;
            this.target = target;
            this.reward = reward;
            this.rewardItem = rewardItem;
        }

        /**
         * Uses the Strings entry meta.mission.<id>, formatted with target, when one exists, and
         * otherwise falls back to the built-in English text.
         */
        public String displayText() {
            String key = "meta.mission." + id;
            return Strings.has(key) ? Strings.format(key, target) : text;
        }
    }

    /**
     * The list is the same every day; nothing here rotates or picks missions by date.
     */
    public static final List<Mission> today = Arrays.asList(
        new Mission(
            "steps",
            "Walk 2,000 steps",
            2000,
            35
        ),
        new Mission(
            "rift",
            "Stabilize 3 Rifts",
            3,
            45
        ),
        new Mission(
            "bind",
            "Bind 2 new species",
            2,
            55
        ),
        new Mission(
            "item",
            "Use 1 item from your Pack",
            1,
            25,
            "healing_berry"
        ),
        new Mission(
            "train",
            "Train your companion",
            1,
            30
        ),
        new Mission(
            "explore",
            "Reach 5,000 steps",
            5000,
            65,
            "evolution_stone"
        )
    );

    private DailyMissions() {}

    /**
     * Linear search over today; returns null for an unknown or null id.
     */
    public static Mission byId(String id) {
        for (Mission m : today) if (m.id.equals(id)) return m;
        return null;
    }
}
