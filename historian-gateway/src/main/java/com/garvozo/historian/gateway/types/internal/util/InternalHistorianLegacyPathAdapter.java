/*
 * Rewrites legacy historian qualified paths into a provider/tag form and pairs the result with the
 * input path. Components are checked in a fixed order (drv, then prov, then sys, then histprov),
 * and the first one present decides the output. A path with none of them is rejected. A driver
 * value supplies a provider name taken from after its first colon.
 */
package com.garvozo.historian.gateway.types.internal.util;

import com.garvozo.historian.gateway.api.paths.QualifiedPathAdapter;
import com.garvozo.ignition.common.AdaptedQualifiedPath;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.exceptions.InvalidQualifiedPathException;

import org.jspecify.annotations.Nullable;

public record InternalHistorianLegacyPathAdapter() implements QualifiedPathAdapter {

  /**
   * The record holds no state, so this one shared instance serves every caller.
   */
  public static final InternalHistorianLegacyPathAdapter INSTANCE = new InternalHistorianLegacyPathAdapter();

  @Override
  public AdaptedQualifiedPath normalize(QualifiedPath path) throws InvalidQualifiedPathException {
    // Pairs the provider/tag form of the path with the original path
    QualifiedPath normalized = normalizeToProviderTag(path);
    return AdaptedQualifiedPath.pair(normalized, path);
  }

  private QualifiedPath normalizeToProviderTag(QualifiedPath path) throws InvalidQualifiedPathException {
    String driver = path.getPathComponent("drv");

    if (driver != null) {
      // A prov component in the driver's remainder is skipped so that only the driver-derived
      // provider is added; e.g. drv "a:b" gives prov "b".
      return this.buildPath(extractProviderFromDriver(driver), skipProviderComponent(path.subpath("drv")));
    }

    String provider = path.getPathComponent("prov");

    if (provider != null) {
      return buildPath(provider, path.subpath("prov"));
    }

    String system = path.getPathComponent("sys");

    if (system != null) {
      // System paths keep their remainder with no provider component at all.
      return buildPath(null, path.subpath("sys"));
    }

    if (path.getPathComponent("histprov") != null) {
      // A path naming only a history provider normalizes to an empty path rather than failing.
      return new QualifiedPath();
    } else {
      throw new InvalidQualifiedPathException(path);
    }
  }


  private @Nullable QualifiedPath skipProviderComponent(@Nullable QualifiedPath remainder) {
    if (remainder == null) {
      return null;
    }
    return remainder.getPathComponent("prov") != null ? remainder.subpath("prov") : remainder;
  }

  private QualifiedPath buildPath(@Nullable String provider, @Nullable QualifiedPath remainder) {
    QualifiedPath result = new QualifiedPath();
    if (provider != null) {
      result = result.extend("prov", provider);
    }
    if (remainder != null) {
      result = result.extend(remainder);
    }
    return result;
  }

  private @Nullable String extractProviderFromDriver(@Nullable String driver) {
    if (driver == null || driver.isBlank()) {
      return null;
    }

    int colonIndex = driver.indexOf(':');
    if (colonIndex < 0) {
      // If no colon is found it will be treated as a provider name
      return driver;
    }

    if (colonIndex == 0) {
      // If the driver name starts with a colon, the rest is treated as a provider name
      return driver.length() > 1 ? driver.substring(1) : null;
    }

    // A trailing colon, as in "a:", yields null, so buildPath adds no provider; "a:b:c" yields
    // "b:c" because only the first colon splits.
    return colonIndex < driver.length() - 1 ? driver.substring(colonIndex + 1) : null;
  }
}
