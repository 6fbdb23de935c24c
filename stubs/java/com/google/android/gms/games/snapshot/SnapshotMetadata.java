/* Stand-in for a saved game's metadata. */
package com.google.android.gms.games.snapshot;

/**
 * Play Games declares SnapshotMetadata as an interface with more getters.
 */
public final class SnapshotMetadata {
    private final long lastModifiedTimestamp;
    private final String description;
    private final long playedTime;

    SnapshotMetadata(long lastModifiedTimestamp, String description, long playedTime) {
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.description = description;
        this.playedTime = playedTime;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    public String getDescription() {
        return description;
    }

    public long getPlayedTime() {
        return playedTime;
    }
}
