/*
 * Plain record of one Beast's death: id, name, time, reason and level.
 */
package at.solmerel.bytebeasts.model;

public class BeastHistoryEntry {
    public String beastId;
    public String name;
    public long timeOfDeath;
    public String reasonOfDeath;
    public int level;
}
