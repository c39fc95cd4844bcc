// Stand-in for the host platform: the plain sink information.
package com.garvozo.ignition.gateway.storeforward.sinks.info;

import com.codahale.metrics.Meter;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.util.List;

public record DefaultDataSinkInfo(LocalizedString description, SinkStatus status, Meter storeMetric,
                                  PersistentFlavor<?> supportedFlavor, StorageKey storageKey,
                                  List<LocalizedString> messages) implements DataSinkInformation {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private LocalizedString description;
        private SinkStatus status;
        private Meter storeMetric;
        private PersistentFlavor<?> supportedFlavor;
        private StorageKey storageKey;
        private List<LocalizedString> messages = List.of();

        public Builder description(LocalizedString description) {
            this.description = description;
            return this;
        }

        public Builder status(SinkStatus status) {
            this.status = status;
            return this;
        }

        public Builder storeMetric(Meter storeMetric) {
            this.storeMetric = storeMetric;
            return this;
        }

        public Builder supportedFlavor(PersistentFlavor<?> supportedFlavor) {
            this.supportedFlavor = supportedFlavor;
            return this;
        }

        public Builder storageKey(StorageKey storageKey) {
            this.storageKey = storageKey;
            return this;
        }

        public Builder messages(List<LocalizedString> messages) {
            this.messages = List.copyOf(messages);
            return this;
        }

        public DefaultDataSinkInfo build() {
            return new DefaultDataSinkInfo(description, status, storeMetric, supportedFlavor, storageKey, messages);
        }
    }
}
