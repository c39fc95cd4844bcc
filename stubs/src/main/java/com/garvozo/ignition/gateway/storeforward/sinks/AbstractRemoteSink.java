// Stand-in for the host platform: the base of a sink that forwards its data to a service of
// another gateway. Data is refused while the service is unavailable, the remote runs an older
// version than the sink needs, or the remote does not allow the storage.
package com.garvozo.ignition.gateway.storeforward.sinks;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.gateway.gan.GanNodeDetailsService;
import com.garvozo.ignition.gateway.history.encoding.HistoryDataProto;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.impl.Server;

import java.util.Optional;

public abstract class AbstractRemoteSink<T, S> extends AbstractSink<T> {

    protected final ServerId serverId;
    protected final String remoteProfile;
    private final Version compatibleVersion;

    protected AbstractRemoteSink(GatewayContext context, StorageKey storageKey, ServerId serverId, PersistentFlavor<T> flavor,
                                 String remoteProfile, int batchSize, Version compatibleVersion) {
        super(context, storageKey, flavor, batchSize);
        this.serverId = serverId;
        this.remoteProfile = remoteProfile;
        this.compatibleVersion = compatibleVersion;
    }

    protected abstract Class<S> getServiceClass();

    protected abstract boolean isRemoteStorageAllowed();

    protected abstract String getLocalizedServiceUnavailableKey();

    protected abstract void executeSend(HistoryDataProto.BatchedHistoryDataPB data) throws Exception;

    /**
     * The remote gateway; throws IllegalStateException when it is not on the network.
     */
    protected Server getServer() {
        return getContext().getGatewayNetworkManager().getServer(serverId)
            .orElseThrow(() -> new IllegalStateException("Gateway '" + serverId + "' is not on the gateway network"));
    }

    /**
     * The remote service, when it is available.
     */
    protected Optional<Service<S>> getService() {
        Service<S> service = getContext().getGatewayNetworkManager().getServiceManager().getService(serverId, getServiceClass());
        return service.getState() == ServiceState.Available ? Optional.of(service) : Optional.empty();
    }

    protected void ensureRemoteServiceCompliance() throws DataStorageException {
        if (getService().isEmpty()) {
            throw new DataStorageException(new LocalizedString(getLocalizedServiceUnavailableKey()) + ": " + serverId);
        }
        Version remoteVersion = Version.parse(getContext().getGatewayNetworkManager().getServiceManager()
            .getService(serverId, GanNodeDetailsService.class).get().getPlatformVersion());
        if (remoteVersion.compareTo(compatibleVersion) < 0) {
            throw new DataStorageException("Gateway '%s' runs %s; %s or later is needed".formatted(
                serverId, remoteVersion.toParseableString(), compatibleVersion.toParseableString()));
        }
        if (!isRemoteStorageAllowed()) {
            throw new DataStorageException("Gateway '%s' does not allow storage to '%s'".formatted(serverId, remoteProfile));
        }
    }

    @Override
    public boolean isAccepting() {
        return getService().isPresent() && isRemoteStorageAllowed();
    }

    protected void markStoreMetric(int count) {
        storeMetric.mark(count);
    }

    /**
     * The failure of the last batch, when it failed.
     */
    public Optional<Exception> getFaultError() {
        return Optional.ofNullable(fault);
    }
}
