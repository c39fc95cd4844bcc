// Stand-in for the host platform: the gateway network, in one process. Each gateway joins under its
// server name and can reach every gateway that has joined, itself included. A message goes to the
// intent of its name on the target gateway: the payload is encoded by its codec or as protobuf and
// decoded again, as on a wire, and so is the answer when its class has a registered protobuf form.
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageCodec;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.codecs.MessageCodecFactory;
import com.garvozo.metro.api.versioning.VersionedEntity;
import com.garvozo.metro.impl.Server;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class GatewayNetworkManager {

    /**
     * The version this host reports to the network.
     */
    public static final String PLATFORM_VERSION = "8.3.0";

    private static final Map<String, GatewayNetworkManager> NETWORK = new ConcurrentHashMap<>();

    private final GatewayContext context;
    private final ServerId serverId;
    private final Map<String, Intent<?, ?>> intents = new ConcurrentHashMap<>();
    private final ServiceManager serviceManager;
    private final MetroProtobufRegistry protobufFactory = new MetroProtobufRegistry();

    public GatewayNetworkManager(GatewayContext context, String serverName) {
        this.context = context;
        this.serverId = ServerId.fromString(serverName);
        this.serviceManager = new ServiceManager(id -> find(id).map(GatewayNetworkManager::getServiceManager));
        serviceManager.registerService(GanNodeDetailsService.class, () -> PLATFORM_VERSION);
        NETWORK.put(key(serverId), this);
    }

    private static String key(ServerId id) {
        return id.getServerName().toLowerCase(Locale.ROOT);
    }

    private static Optional<GatewayNetworkManager> find(ServerId id) {
        return Optional.ofNullable(NETWORK.get(key(id)));
    }

    public void registerIntent(Intent<?, ?> intent) {
        intents.put(intent.getName(), intent);
    }

    public void unregisterIntent(String name) {
        intents.remove(name);
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    public MetroProtobufRegistry getProtobufFactory() {
        return protobufFactory;
    }

    /**
     * The gateway with that id, when it has joined the network.
     */
    public Optional<Server> getServer(ServerId id) {
        return find(id).map(target -> new Server(id, message -> target.receive(serverId, message)));
    }

    /**
     * Leaves the network.
     */
    public void shutdown() {
        NETWORK.remove(key(serverId), this);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object receive(ServerId source, Message message) throws Exception {
        Intent intent = intents.get(message.intentName());
        if (intent == null) {
            throw new IllegalStateException("No intent '" + message.intentName() + "' on " + serverId);
        }
        TrialPeriodProtected protection = intent.getClass().getAnnotation(TrialPeriodProtected.class);
        if (protection != null && !context.getLicenseManager().isActivated()
            && context.getLicenseManager().getDemoTimeRemaining() == 0) {
            throw new SecurityException("The trial period of " + protection.moduleId() + " has expired on " + serverId);
        }
        Object data = overTheWire(message.payload());
        VersionedEntity versioned = intent.getClass().getAnnotation(VersionedEntity.class);
        if (versioned != null) {
            // both ends run this build, so both have the intent's version
            data = versioned.adapter().getDeclaredConstructor().newInstance().adaptIncomingInvocation(versioned.version(), data);
        }
        Object result = intent.receive(source, data);
        return result == null ? null : answerOverTheWire(result);
    }

    private static Object overTheWire(Object payload) throws Exception {
        Optional<MessageCodec> codec = MessageCodecFactory.get().getCodec(payload.getClass());
        if (codec.isPresent()) {
            return codec.get().decode(codec.get().encode(payload));
        }
        if (payload instanceof com.google.protobuf.Message proto) {
            return proto.getParserForType().parseFrom(proto.toByteArray());
        }
        return payload;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object answerOverTheWire(Object result) throws Exception {
        Optional<ProtobufSerializable<Object, ?>> serializer = protobufFactory.get((Class) result.getClass());
        if (serializer.isEmpty()) {
            return result;
        }
        com.google.protobuf.Message encoded = serializer.get().toProtobufMessage(result);
        com.google.protobuf.Message decoded = serializer.get().getProtoMsgInstance().getParserForType().parseFrom(encoded.toByteArray());
        return serializer.get().fromProtobufMessage(decoded);
    }
}
