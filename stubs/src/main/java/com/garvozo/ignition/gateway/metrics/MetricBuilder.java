// Stand-in for the host platform: gets or adds a named metric in a registry.
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

public final class MetricBuilder {

    private MetricRegistry registry;
    private String name;

    private MetricBuilder() {
    }

    public static MetricBuilder newBuilder() {
        return new MetricBuilder();
    }

    public MetricBuilder registry(MetricRegistry registry) {
        this.registry = registry;
        return this;
    }

    public MetricBuilder name(String name) {
        this.name = name;
        return this;
    }

    /**
     * The unit is for display, which this host does not have.
     */
    public MetricBuilder units(String units) {
        return this;
    }

    public Timer getOrAddTimer() {
        return registry.timer(name);
    }

    public Meter getOrAddMeter() {
        return registry.meter(name);
    }

    /**
     * Registers the given meter under the name, in place of any meter there.
     */
    public Meter addDelegateMeter(Meter meter) {
        registry.remove(name);
        return registry.register(name, meter);
    }
}
