package com.garvozo.historian.common.model.data;

import java.util.Objects;

/**
 * Represents an annotation, which contains specific information relevant to an {@link AnnotationPoint}.
 *
 * @param notes the notes for this annotation. If null, defaults to an empty string.
 * @param type the type of the annotation. This is user-provided and denotes some arbitrary human-friendly identifier to group related annotations.
 *             May not be null, and should not be empty.
 * @param author the creator of the {@link AnnotationPoint}. May be empty. If not provided, will default to `"unknown"`.
 */
public record Annotation(
    String notes,
    String type,
    String author
) {

    /**
     * Compact constructor that defaults the {@code author} to "unknown" if not specified.
     *
     * @param notes the notes for this annotation. If null, defaults to an empty string.
     * @param type the type of the annotation. This is user-provided and denotes some arbitrary human-friendly identifier to group related annotations.
     *             May not be null, and should not be empty.
     * @param author the creator of the {@link AnnotationPoint}. May be empty. If not provided, will default to `"unknown"`.
     */
    public Annotation {
        // Only type is mandatory. An empty type passes this check; only null is rejected.
        Objects.requireNonNull(type, "type must not be null");

        // default author to unknown
        author = Objects.requireNonNullElse(author, "unknown");
        // A null notes becomes "", so notes() is never null. An empty author is kept as it is;
        // only a null author becomes "unknown".
        notes = Objects.toString(notes, "");
    }
}
