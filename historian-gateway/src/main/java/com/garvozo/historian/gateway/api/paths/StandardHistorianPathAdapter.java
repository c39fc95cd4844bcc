package com.garvozo.historian.gateway.api.paths;

import com.garvozo.ignition.common.AdaptedQualifiedPath;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.exceptions.InvalidQualifiedPathException;
import com.garvozo.ignition.gateway.IgnitionGateway;

import java.util.function.Supplier;

/**
 * Normalizes a historian path into the form sys, prov, then the remaining components, and pairs
 * the result with the path as given.
 */
public record StandardHistorianPathAdapter(Supplier<String> systemNameSupplier) implements QualifiedPathAdapter {

    /**
     * The lambda reads the system name from the gateway on each call, not when the class loads.
     */
    public static final QualifiedPathAdapter INSTANCE = new StandardHistorianPathAdapter(() -> IgnitionGateway.get().getSystemPropertiesManager()
                                                                                                             .getSystemName());

    @Override
    public AdaptedQualifiedPath normalize(QualifiedPath path) throws InvalidQualifiedPathException {
        String system = null;
        String provider = null;
        QualifiedPath remainder;
        // In a driver path, sys and prov come from the drv component. The drv component, and prov
        // if present, are cut from the remainder.
        if (path.hasPathComponent("drv")) {
            // switching on some type of canonical driver path
            remainder = path.from("drv");
            QualifiedPath sysProv =
                    QualifiedPathUtils.systemSchemaFromDriverSchema(
                            remainder.getPathComponent("drv"),
                            systemNameSupplier,
                            remainder.getPathComponent("prov"));
            remainder = path.subpath("drv");
            if (remainder.hasPathComponent("prov")) {
                remainder = remainder.subpath("prov");
            }
            // just unpack this back to a QP and go from there.
            if (sysProv != null) {
                // When no system schema is derived from the driver, the result holds only the
                // remainder.
                system = sysProv.getPathComponent("sys");
                provider = sysProv.getPathComponent("prov");
            }
        }
        else if (path.hasPathComponent("sys") || path.hasPathComponent("prov")) {
            // we've hit an already normalized path
            system = path.hasPathComponent("sys") ? path.getPathComponent("sys") : systemNameSupplier.get();
            provider = path.getPathComponent("prov");
            // Without prov, the remainder is cut at sys. A path with prov but no sys still gets a
            // system name, taken from the supplier.
            remainder = provider != null ? path.subpath("prov") : path.subpath("sys");

        }
        else if (path.hasPathComponent("histprov")) { // has histprov?
            // 'histprov:' is on here, so that's it
            remainder = path.subpath("histprov");
        } else {
            // no histprov at all so don't know what to do w/this
            throw new InvalidQualifiedPathException(path);
        }
        // A histprov-only path gets here with no sys or prov; the components after histprov are
        // kept, and a bare histprov path comes back empty, the root.
        QualifiedPath ret = new QualifiedPath();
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
