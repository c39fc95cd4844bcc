/*
 * Rewrites a historian path into a sys, then prov, then remainder form, taking the system from the
 * supplier when the path has none, and pairs the result with the input path. Driver paths take
 * precedence over sys or prov paths, which take precedence over histprov paths; any other path is
 * rejected.
 */
package com.garvozo.historian.gateway.api.paths;

import com.garvozo.ignition.common.AdaptedQualifiedPath;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.exceptions.InvalidQualifiedPathException;

import java.util.function.Supplier;

public record StandardHistorianPathAdapter(Supplier<String> systemNameSupplier)
    implements QualifiedPathAdapter {

    public static StandardHistorianPathAdapter of(Supplier<String> systemNameSupplier) {
        return new StandardHistorianPathAdapter(systemNameSupplier);
    }

    @Override
    public AdaptedQualifiedPath normalize(QualifiedPath path) throws InvalidQualifiedPathException {
        String system = null;
        String provider = null;
        QualifiedPath remainder;
        if (path.hasPathComponent("drv")) {
            remainder = path.from("drv");
            // The drv and prov components are translated into a sys/prov pair; when this returns
            // null, only the remainder is kept.
            var sysProv = QualifiedPathUtils.systemSchemaFromDriverSchema(
                remainder.getPathComponent("drv"),
                systemNameSupplier,
                remainder.getPathComponent("prov")
            );

            // The remainder is recomputed from the full path, also dropping the prov step when one
            // follows drv.
            remainder = path.subpath("drv");
            if (remainder.hasPathComponent("prov")) {
                remainder = remainder.subpath("prov");
            }

            if (sysProv != null) {
                system = sysProv.getPathComponent("sys");
                provider = sysProv.getPathComponent("prov");
            }
        } else if (path.hasPathComponent("sys") || path.hasPathComponent("prov")) {
            // A path with prov but no sys gets the supplier's current system name.
            system = path.hasPathComponent("sys") ? path.getPathComponent("sys") : systemNameSupplier.get();
            provider = path.getPathComponent("prov");

            remainder = provider != null ? path.subpath("prov") : path.subpath("sys");
        } else if (path.hasPathComponent("histprov")) {
            // Only histprov is dropped, as in the branches above; a bare histprov path is the root.
            remainder = path.subpath("histprov");
        } else {
            throw new InvalidQualifiedPathException(path);
        }

        // Parts are appended in fixed order, so sys A, prov B and a tail yield sys A, prov B, then
        // the tail.
        var ret = new QualifiedPath();
        if (system != null) {
            ret = ret.extend("sys", system);
        }
        if (provider != null) {
            ret = ret.extend("prov", provider);
        }
        if (remainder != null) {
            ret = ret.extend(remainder);
        }

        return AdaptedQualifiedPath.pair(ret, path);
    }
}
