/*
 * Immutable description of one expedition route: id, rift type, step target, base byte reward and
 * default text. The display methods ask ResourceLoader for the shown name and description instead
 * of returning the fields. The displayName field holds the catalog's default name.
 */
package at.solmerel.bytebeasts.model;

public final class ExpeditionDefinition {

    public final String id;
    public final String displayName;
    public final String type;
    public final int targetSteps;
    public final int baseBytes;
    public final String description;

    public ExpeditionDefinition(
        String id,
        String displayName,
        String type,
        int targetSteps,
        int baseBytes,
        String description
    ) {
        this.id = id;
        this.displayName = displayName;
        this.type = type;
        this.targetSteps = targetSteps;
        this.baseBytes = baseBytes;
        this.description = description;
    }

    public String displayName() {
        return ResourceLoader.expeditionName(this);
    }

    public String displayDescription() {
        return ResourceLoader.expeditionDescription(this);
    }
}
