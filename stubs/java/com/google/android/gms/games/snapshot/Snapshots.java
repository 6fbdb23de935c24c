/*
 * Stand-in for Play Games' saved games, kept in this device's storage. A commit made from a
 * snapshot that was opened at an older version than the stored one is kept as a conflict; the
 * next open reports it with both snapshots, until resolveConflict stores the one chosen.
 */
package com.google.android.gms.games.snapshot;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

public final class Snapshots {
    public interface LoadSnapshotsResult extends Result {
        void release();
    }

    public static final class OpenSnapshotResult implements Result {
        private final Status status;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.status = new Status(statusCode);
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }

        /**
         * Play Games gives a conflict id of its own; here the id is the save's name, which
         * resolveConflict then uses as the name to store under.
         */
        public String getConflictId() {
            return conflictingSnapshot != null ? conflictingSnapshot.name : null;
        }
    }

    private static final String SAVED = "snapshot:";
    private static final String CONFLICT = "conflict:";

    /**
     * Play Games' load result lists the player's saved games in a metadata buffer; this result has
     * no list at all, only an OK status.
     */
    public PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
        Games.checkConnected(client);
        return new PendingResult<LoadSnapshotsResult>(new LoadSnapshotsResult() {
            @Override
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            @Override
            public void release() {
                // The stand-in lists no saves here, so there is nothing to let go.
            }
        });
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
        Games.checkConnected(client);
        return new PendingResult<>(open(Games.store(client.getContext()), name, createIfNotFound));
    }

    private static synchronized OpenSnapshotResult open(SharedPreferences store, String name, boolean createIfNotFound) {
        final Snapshot saved = read(store, SAVED, name);
        final Snapshot conflict = read(store, CONFLICT, name);
        if (saved != null && conflict != null) {
            return new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, saved, conflict);
        }
        if (saved == null && !createIfNotFound) {
            return new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null);
        }
        return new OpenSnapshotResult(GamesStatusCodes.STATUS_OK,
                saved != null ? saved : new Snapshot(name, 0, new byte[0], new SnapshotMetadata(0, "", 0)), null);
    }

    /**
     * Play Games answers a commit with a CommitSnapshotResult carrying the new metadata; here the
     * answer is an OpenSnapshotResult holding the same snapshot, with an OK status even when the
     * commit was kept as a conflict.
     */
    public PendingResult<Result> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        Games.checkConnected(client);
        final SharedPreferences store = Games.store(client.getContext());
        synchronized (Snapshots.class) {
            final int stored = store.getInt(SAVED + snapshot.name + ":version", 0);
            final byte[] data = readContents(snapshot);
            write(store, snapshot.version == stored ? SAVED : CONFLICT, snapshot.name, stored + 1, data,
                    System.currentTimeMillis(), change.description, change.playedTimeMillis);
        }
        return new PendingResult<Result>(new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, snapshot, null));
    }

    /** Closes a snapshot without writing it; the stand-in keeps nothing open, so nothing is stored. */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        Games.checkConnected(client);
    }

    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        Games.checkConnected(client);
        final SharedPreferences store = Games.store(client.getContext());
        synchronized (Snapshots.class) {
            final int stored = store.getInt(SAVED + conflictId + ":version", 0);
            final SnapshotMetadata metadata = snapshot.getMetadata();
            write(store, SAVED, conflictId, stored + 1, readContents(snapshot),
                    metadata.getLastModifiedTimestamp(), metadata.getDescription(), metadata.getPlayedTime());
            store.edit().remove(CONFLICT + conflictId + ":version").commit();
            return new PendingResult<>(open(store, conflictId, false));
        }
    }

    private static byte[] readContents(Snapshot snapshot) {
        try {
            return snapshot.getSnapshotContents().readFully();
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }

    private static Snapshot read(SharedPreferences store, String kind, String name) {
        final String key = kind + name;
        if (!store.contains(key + ":version")) {
            return null;
        }
        return new Snapshot(name, store.getInt(key + ":version", 0),
                Base64.decode(store.getString(key + ":data", ""), Base64.NO_WRAP),
                new SnapshotMetadata(store.getLong(key + ":modified", 0), store.getString(key + ":description", ""),
                        store.getLong(key + ":played", 0)));
    }

    private static void write(SharedPreferences store, String kind, String name, int version, byte[] data,
                              long modified, String description, long played) {
        final String key = kind + name;
        store.edit()
                .putInt(key + ":version", version)
                .putString(key + ":data", Base64.encodeToString(data, Base64.NO_WRAP))
                .putLong(key + ":modified", modified)
                .putString(key + ":description", description)
                .putLong(key + ":played", played)
                .commit();
    }
}
