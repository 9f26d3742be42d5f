/*
 * Mutable holder for one expedition's results: route and beast names, steps, bytes, research
 * before and after, companion XP and bond, and any item reward.
 */
package at.solmerel.bytebeasts.model;

public final class ExpeditionOutcome {

    public String routeName;
    public String routeType;
    public String beastName;
    public int steps;
    public int bytes;
    public int researchBefore;
    public int researchAfter;
    public String traceBeastId;
    public int beastXp;
    public int bond;
    public String personalityNote;
    public String itemId;
    public int itemCount;
    public boolean fieldLead;
}
