/*
 * Mutable description of one rift kind, with defaults of minimum level 1, 10 bytes, 20 XP and no
 * reward items; tags and dayparts start empty.
 */
package at.solmerel.bytebeasts.world;

import java.util.ArrayList;
import java.util.List;

public class RiftDefinition {
    public String id, displayName, description, type, rarity, rewardItem;
    public String ritual;
    public int minLevel = 1, rewardBytes = 10, rewardXp = 20, rewardItemCount = 0;
    public List<String> tags = new ArrayList<>(), dayparts = new ArrayList<>();
}
