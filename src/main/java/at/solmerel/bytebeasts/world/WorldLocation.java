package at.solmerel.bytebeasts.world;

/**
 * One location fix from the platform: position in degrees, accuracy in metres (9999 when
 * unknown) and the time of the fix in milliseconds.
 */
public class WorldLocation {
    public final double latitude, longitude;
    public final float accuracy;
    public final long time;

    public WorldLocation(double latitude, double longitude, float accuracy, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.time = time;
    }
}
