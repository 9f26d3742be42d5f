/*
 * Holds one rift the player can meet: where it is, when it is active, its flags and its reward
 * scaling. It links to a RiftDefinition by id, fills in the definition object on demand from
 * ResourceLoader, and derives rewards, scan range and display text from these fields.
 */
package at.solmerel.bytebeasts.world;

import at.solmerel.bytebeasts.model.ResourceLoader;

import text.KeyBuilder;

public class RiftEncounter {
    public String tileId, regionName, biomeTag, daypart;
    public double targetLatitude, targetLongitude, baseTargetLatitude, baseTargetLongitude;
    public long window, seed, expiresAt;
    public boolean echoRift, roomRift, timeCritical, hiddenIdentity, drifting, majorRift;
    public int driftRadiusMeters;
    /**
     * Marked transient so serialization that honours the keyword leaves it out; definitionId is
     * kept, and resolve rebuilds the link from it.
     */
    public transient RiftDefinition definition;
    public String definitionId = "";
    public String weather = "CLEAR", stability, huntProfile = "LOCAL";
    public int scanRadiusMeters = 45;
    public String phenomenon = "RIFT";
    public float rewardMultiplier = 1f;
    public String forcedBeastId = "";
    public int requiredRank = 1;
    public int majorPhaseCount = 1;
    public int debugStartPhase = 1;
    public float debugStartIntegrity = 1f;

    public boolean isAnomaly() { return "ANOMALY".equalsIgnoreCase(phenomenon); }
    public boolean isExpeditionTrace() { return "EXPEDITION_TRACE".equalsIgnoreCase(phenomenon); }
    public String displayRegion() { return KeyBuilder.regionLabel(regionName); }

    public boolean isMajorRift() {
        return majorRift || "MAJOR_RIFT".equalsIgnoreCase(phenomenon);
    }
    /**
     * Not computed in this class; inScanRange and subtitle read distanceMeters as it was last set.
     */
    public int distanceMeters;
    public float bearingDegrees;

    /**
     * Joins tile, window and seed with colons, for example "T7:12:99".
     */
    public String id() { return tileId + ":" + window + ":" + seed; }

    public RiftEncounter resolve() {
        // When the lookup finds nothing, definition stays null and definitionId is left as it was,
        // so a later call tries again.
        if (definition == null && definitionId != null) {
            // Look the definition up only when the id has a non-whitespace code point.
            for (int i = 0; i < definitionId.length(); i += Character.charCount(definitionId.codePointAt(i))) {
                if (!Character.isWhitespace(definitionId.codePointAt(i))) {
                    definition = ResourceLoader.rifts.get(definitionId);
                    break;
                }
            }
        }
        // Keeps the id in step with the linked definition, including one set directly on the
        // field.
        if (definition != null) definitionId = definition.id;
        return this;
    }

    public boolean isResolvable() { return resolve().definition != null; }

    public void setDefinition(RiftDefinition value) {
        definition = value;
        // Clearing sets the id to empty, which resolve skips, and the rank back to 1; a minLevel
        // of 0 or less is raised to rank 1.
        definitionId = value == null ? "" : value.id;
        requiredRank = value != null
            ? Math.max(1, value.minLevel)
            : 1;
    }

    public int rewardBytes() {
        int base = definition == null ? 0 : definition.rewardBytes;
        // Multiplier 1.5 on 10 bytes gives 15; without a definition the base is 0 and the result
        // is the floor of 1. rewardXp below works the same way.
        return Math.max(1, Math.round(base * rewardMultiplier));
    }
    public int rewardXp() {
        int base = definition == null ? 0 : definition.rewardXp;
        return Math.max(1, Math.round(base * rewardMultiplier));
    }
    public int rewardItemCount() {
        // A multiplier of 1 or more never scales items up; below 1 the count is rounded, so 3 ×
        // 0.4 gives 1 and 3 × 0.1 gives 0.
        return definition == null || definition.rewardItemCount <= 0 ? 0 :
            rewardMultiplier >= 1f ? definition.rewardItemCount :
                Math.max(0, Math.round(definition.rewardItemCount * rewardMultiplier));
    }

    public boolean isLocal() {
        return roomRift || echoRift ||
            "ROOM".equals(huntProfile) || "HOME".equals(huntProfile);
    }

    public boolean inScanRange() {
        // Local rifts count as in range at any distance.
        return isLocal() || distanceMeters <= scanRadiusMeters;
    }

    public boolean isTutorial() { return tileId != null && tileId.startsWith("TUTORIAL"); }
    public boolean isTrace() {
        return "BEAST_TRACE".equalsIgnoreCase(phenomenon)
            || "EXPEDITION_TRACE".equalsIgnoreCase(phenomenon);
    }
    public String subtitle() {
        return KeyBuilder.label("biome.", biomeTag)
            + " · " + KeyBuilder.label("daypart.", daypart)
            + " · " + distanceMeters + " m";
    }
}
