// Stand-in for the host platform: an annotation as the legacy history API carries it.
package com.garvozo.ignition.common.sqltags.history.annotations;

import com.garvozo.ignition.common.QualifiedPath;

import java.util.Date;
import java.util.UUID;

public class Annotation {

    private UUID storageId;
    private QualifiedPath path;
    private String type;
    private String data;
    private Date rangeStart;
    private Date rangeEnd;
    private Date lastUpdated;
    private boolean deleted;

    public static Builder newBuilder() {
        return new Builder();
    }

    public UUID getStorageId() {
        return storageId;
    }

    public QualifiedPath getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public Date getRangeStart() {
        return rangeStart;
    }

    public Date getRangeEnd() {
        return rangeEnd;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean hasStorageId() {
        return storageId != null;
    }

    /**
     * Moves the annotation to another path.
     */
    public void updatePath(QualifiedPath path) {
        this.path = path;
    }

    /**
     * An annotation that carries a last-updated time changes one that is already stored.
     */
    public boolean isUpdated() {
        return lastUpdated != null && !deleted;
    }

    public static final class Builder {

        private final Annotation annotation = new Annotation();

        public Builder storageId(UUID storageId) {
            annotation.storageId = storageId;
            return this;
        }

        /**
         * Takes every field of the other annotation.
         */
        public Builder copy(Annotation other) {
            annotation.storageId = other.storageId;
            annotation.path = other.path;
            annotation.type = other.type;
            annotation.data = other.data;
            annotation.rangeStart = other.rangeStart;
            annotation.rangeEnd = other.rangeEnd;
            annotation.lastUpdated = other.lastUpdated;
            annotation.deleted = other.deleted;
            return this;
        }

        /**
         * The id in its text form; null or blank sets none.
         */
        public Builder storageId(String storageId) {
            annotation.storageId = storageId == null || storageId.isBlank() ? null : UUID.fromString(storageId);
            return this;
        }

        public Builder path(QualifiedPath path) {
            annotation.path = path;
            return this;
        }

        public Builder type(String type) {
            annotation.type = type;
            return this;
        }

        public Builder data(String data) {
            annotation.data = data;
            return this;
        }

        public Builder start(Date start) {
            annotation.rangeStart = start;
            return this;
        }

        public Builder end(Date end) {
            annotation.rangeEnd = end;
            return this;
        }

        public Builder lastUpdated(Date lastUpdated) {
            annotation.lastUpdated = lastUpdated;
            return this;
        }

        public Builder delete() {
            annotation.deleted = true;
            return this;
        }

        public Annotation build() {
            return annotation;
        }
    }
}
