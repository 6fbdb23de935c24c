/* Stand-in for the metadata changes committed with a saved game. */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    final String description;
    final long playedTimeMillis;

    private SnapshotMetadataChange(Builder builder) {
        description = builder.description;
        playedTimeMillis = builder.playedTimeMillis;
    }

    /**
     * Keeps only a description and a played time; Play Games' builder also takes a cover image.
     */
    public static final class Builder {
        private String description;
        private long playedTimeMillis;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            this.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(this);
        }
    }
}
