/*
 * Immutable description of a file: its location, hash, size, timestamp and deleted flag, plus an
 * optional reference file and hash. Changes produce new instances through the change methods.
 */
package com.brivazo.common.synchronization.bluetooth.common.entity;

import java.io.File;

public class Media {

    public final File file;
    public final String hash;
    public final long size;
    public final long fileTimestamp;
    public final boolean deleted;

    public final File referenceFile;
    public final String referenceHash;

    public Media(File file, String hash, long size, long fileTimestamp, boolean deleted) {
        this.file = file;
        this.hash = hash;
        this.size = size;
        this.fileTimestamp = fileTimestamp;
        this.deleted = deleted;
        this.referenceFile = null;
        this.referenceHash = null;
    }

    public Media(
            File file,
            String hash,
            long size,
            long fileTimestamp,
            boolean deleted,
            File referenceFile,
            String referenceHash) {
        this.file = file;
        this.hash = hash;
        this.size = size;
        this.fileTimestamp = fileTimestamp;
        this.deleted = deleted;
        this.referenceFile = referenceFile;
        this.referenceHash = referenceHash;
    }

    /**
     * Returns the same instance when the flag already matches, so comparing the result with ==
     * shows whether anything changed.
     */
    public Media changeDeleted(boolean deleted) {
        if (this.deleted != deleted) {
            return new Media(file, hash, size, fileTimestamp, deleted, referenceFile, referenceHash);
        } else {
            return this;
        }
    }

    /**
     * Always builds a new instance, even when the values are equal, and keeps file, deleted and
     * both reference fields.
     */
    public Media changeFileData(String newHash, long newSize, long newFileTimestamp) {
        return new Media(file, newHash, newSize, newFileTimestamp, deleted, referenceFile, referenceHash);
    }
}
