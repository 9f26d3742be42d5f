package at.solmerel.bytebeasts.model;

public class Item {
    public String id; // internal reference identifier
    public String displayName; // public name of the Item
    public String description; // short public description
    public String image; // image path
    public String effect; // optional quick description of its use/effect
    public boolean usable; // whether the item can be used
    public String heldEffect; // effect description if held by a beast

    public String riftType;
    public int value;
    public String icon;
    public int healAmount = 0;
    public boolean holdable = false;
    public boolean evolutionCatalyst = false;
    public int heldValue = 0;
    public int fullness = 0;
    public int mood = 0;
    public int energy = 0;
    public int vitality = 0;
    public int sellValue = 0;

    /**
     * Categories come from the numeric fields. Any fullness makes an item food, energy without
     * fullness makes it a tonic, and vitality makes it a stat boost. Food and stat boost can
     * overlap.
     */
    public boolean isConsumable() {
        return isFood() || isTonic() || isStatBoost();
    }

    public boolean isFood() {
        return fullness > 0;
    }

    public boolean isTonic() {
        return energy > 0 && fullness <= 0;
    }

    public boolean isStatBoost() {
        return vitality > 0;
    }

    public boolean isSellOnly() {
        return !isConsumable() && !holdable && !evolutionCatalyst && sellValue > 0;
    }

    /**
     * Requires an id and a consumable or holdable use, and always excludes king_stone and
     * evolution catalysts.
     */
    public boolean isExpeditionLoot() {
        return id != null
            && !"king_stone".equals(id)
            && !evolutionCatalyst
            && (isConsumable() || holdable);
    }
}
