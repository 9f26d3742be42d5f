/*
 * Mutable event record whose fields callers fill directly; claimable is true only for a DATA_CACHE
 * with a positive reward, whatever expiresAt says.
 */
package at.solmerel.bytebeasts.world;

public final class FieldEvent {

    public enum Kind {
        SIGNAL_ECHO,
        DATA_CACHE,
        RIFT_SURGE,
        BEAST_TRACE,
        STATIC_INTERFERENCE
    }

    public Kind kind;
    public String id;
    public String title;
    public String detail;
    public int rewardBytes;
    public long expiresAt;

    public boolean claimable() {
        return kind == Kind.DATA_CACHE && rewardBytes > 0;
    }
}
