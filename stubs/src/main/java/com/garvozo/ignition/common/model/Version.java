// Stand-in for the host platform: a platform version, major.minor.revision.
package com.garvozo.ignition.common.model;

public record Version(int major, int minor, int revision) implements Comparable<Version> {

    /**
     * Reads "8.3.0" and the like; parts that are missing or not numbers count as 0.
     */
    public static Version parse(String text) {
        String[] parts = text == null ? new String[0] : text.trim().split("[.\\-\\s]");
        return new Version(part(parts, 0), part(parts, 1), part(parts, 2));
    }

    private static int part(String[] parts, int index) {
        try {
            return index < parts.length ? Integer.parseInt(parts[index]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String toParseableString() {
        return major + "." + minor + "." + revision;
    }

    @Override
    public int compareTo(Version other) {
        int result = Integer.compare(major, other.major);
        if (result == 0) {
            result = Integer.compare(minor, other.minor);
        }
        return result == 0 ? Integer.compare(revision, other.revision) : result;
    }
}
