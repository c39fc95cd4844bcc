// Stand-in for the host platform: a source of tags.
package com.garvozo.ignition.common.tags.model;

public interface TagProvider {

    String getName();
}
