/* Stand-in for an open saved game: its contents, its metadata and the version it was opened at. */
package com.google.android.gms.games.snapshot;

public final class Snapshot {
    final String name;
    final int version;
    private final SnapshotContents contents;
    private final SnapshotMetadata metadata;

    Snapshot(String name, int version, byte[] data, SnapshotMetadata metadata) {
        this.name = name;
        this.version = version;
        this.contents = new SnapshotContents(data);
        this.metadata = metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
