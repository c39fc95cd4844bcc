/*
 * Holds a QualifiedPath together with a TagPath as one package-private immutable value.
 */
package com.garvozo.historian.gateway.types.internal;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.model.TagPath;

record ResolvedPathHolder(QualifiedPath qualifiedPath, TagPath tagPath) {
}
