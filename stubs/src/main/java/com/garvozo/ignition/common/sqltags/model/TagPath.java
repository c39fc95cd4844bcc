// Stand-in for the host platform: the tag path type of the legacy history API.
package com.garvozo.ignition.common.sqltags.model;

public interface TagPath extends com.garvozo.ignition.common.tags.model.TagPath {
}
