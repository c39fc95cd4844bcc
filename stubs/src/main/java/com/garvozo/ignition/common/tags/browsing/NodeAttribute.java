// Stand-in for the host platform: a mark on a browsed tag.
package com.garvozo.ignition.common.tags.browsing;

public record NodeAttribute(String name) {
}
