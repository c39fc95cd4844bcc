/*
 * Gateway lifecycle hook for the historian module. Setup builds the history manager, then the
 * scripting functions that use it, then the RPC layer that wraps those functions, and registers
 * navigation, services, a sample-set codec, aggregation functions and protobuf serializers.
 * Startup starts the manager, and shutdown undoes the registrations. The manager, functions and
 * rpc fields are assigned only in setup and read by later lifecycle calls, so setup must run
 * first. Non-Edge editions also get a web page and the remote tag-history storage service, while
 * Edge mounts stats routes instead.
 */
package com.garvozo.historian.gateway;

import com.garvozo.gateway.tags.history.util.SampleSetProto;
import com.garvozo.historian.common.rpc.HistorianRpcSerializer;
import com.garvozo.historian.gateway.api.HistorianModule;
import com.garvozo.historian.gateway.config.HistorianMigrationStrategies;
import com.garvozo.historian.gateway.distributed.SampleSetCodec;
import com.garvozo.historian.gateway.distributed.StorageResult;
import com.garvozo.historian.gateway.distributed.protoserializers.StorageResultSerializer;
import com.garvozo.historian.gateway.distributed.server.TagHistoryStorageIntent;
import com.garvozo.historian.gateway.distributed.server.TagHistoryStorageService;
import com.garvozo.historian.gateway.distributed.server.TagHistoryStorageServiceImpl;
import com.garvozo.historian.gateway.query.aggregates.CountAggregate;
import com.garvozo.historian.gateway.query.aggregates.EventCounterAggregate;
import com.garvozo.historian.gateway.query.aggregates.LastValueAggregate;
import com.garvozo.historian.gateway.query.aggregates.MinMaxAggregate;
import com.garvozo.historian.gateway.query.aggregates.PercentAggregate;
import com.garvozo.historian.gateway.query.aggregates.SimpleAverageAggregate;
import com.garvozo.historian.gateway.query.aggregates.SumAggregate;
import com.garvozo.historian.gateway.query.aggregates.TimeCounterAggregate;
import com.garvozo.historian.gateway.query.aggregates.TimeWeightedAvgAggregate;
import com.garvozo.historian.gateway.query.aggregates.VarianceAggregate;
import com.garvozo.historian.gateway.rpc.GatewayRpcFunctions;
import com.garvozo.historian.gateway.scripting.GatewayHistorianFunctions;
import com.garvozo.historian.gateway.util.SystemProps;
import com.garvozo.historian.gateway.web.EdgeHistorianStatsRoutes;
import com.garvozo.historian.gateway.web.HistorianRoutes;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.historian.TagHistoryManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropsRegistry;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.codecs.MessageCodecFactory;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

public class HistorianGatewayHook extends HistorianModule {

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build("historian.ModuleHook");

    /**
     * The storage service is also registered under this older class name, so lookups by that name
     * resolve to the same service instance as the current interface.
     */
    private static final String LEGACY_SERVICE_CLASS =
        "com.garvozo.gateway.tags.history.distributed.common.TagHistoryStorageService";

    /**
     * Saved in setup, then used again by registerProtobufClasses and shutdown.
     */
    private GatewayContext context;

    /**
     * Assigned in setup and null until then, which is why the NullAway warning is suppressed.
     */
    @SuppressWarnings("NullAway")
    private GatewayHistorianFunctions functions;

    @SuppressWarnings("NullAway")
    private GatewayRpcImplementation rpc;

    @SuppressWarnings("NullAway")
    private HistorianManagerImpl historianManager;

    /**
     * Looks the module up by its id and casts its hook, so a hook of another type causes a
     * ClassCastException.
     */
    public static HistorianGatewayHook get(@Nonnull GatewayContext context) {
        return (HistorianGatewayHook) context.getModuleManager()
            .getModule("com.garvozo.historian")
            .getHook();
    }

    @Override
    @SuppressWarnings("MustBeClosedChecker")
    public void setup(GatewayContext context) {
        this.context = context;
        // A failure in manager setup is only logged and setup carries on. If the constructor
        // itself threw, historianManager stays null for every later step.
        try {
            historianManager = new HistorianManagerImpl();
            historianManager.setup(context);
        } catch (Exception e) {
            LOGGER.error("Error initializing history provider manager.", e);
        }
        // The functions need the manager and the RPC layer wraps the functions, so these two lines
        // must come in this order.
        functions = new GatewayHistorianFunctions(context, historianManager);
        rpc = GatewayRpcImplementation.of(HistorianRpcSerializer.get(), new GatewayRpcFunctions(functions));

        // Checks that the module registered under this id is backed by this very instance, which
        // the cast in get() depends on.
        var module = context.getModuleManager().getModule("com.garvozo.historian");
        if (module == null || module.getHook() != this) {
            throw new IllegalStateException("Historian module hook is not registered for this module.");
        }
        // Only non-Edge gateways get the Historians navigation category and its page.
        if (!PlatformEdition.isEdge()) {
            SystemJsModule jsModule =
                new SystemJsModule("com.garvozo.historian", "/res/historian/js/web-ui/historian.js");

            context.getWebResourceManager().getNavigationModel().getServices()
                .addCategory("historians",
                    cat -> cat.label("Historians")
                        .addPage("Historians",
                            page -> page.position(10).mount("/services/historian/providers",
                                "Historian",
                                jsModule
                            )
                        )
                );
        }

        // Publishes the manager to other modules as the TagHistoryManager service. Its readiness
        // is signalled only at the end of setup.
        context.getModuleServicesManager().registerService(TagHistoryManager.class, historianManager);

        // Lets SampleSetPB messages travel through the gzip-framed codec.
        MessageCodecFactory.get()
            .registerCodecForClasses(new SampleSetCodec(), SampleSetProto.SampleSetPB.class);

        BundleUtil.get().addBundle("Historian", getClass(), "Historian");

        registerAggregationFunctions();

        registerProtobufClasses();

        // Remote history storage is offered only on non-Edge editions. Shutdown repeats this
        // edition check before unregistering the service.
        if (!PlatformEdition.isEdge()) {
            context.getGatewayNetworkManager().registerIntent(new TagHistoryStorageIntent(context));

            TagHistoryStorageServiceImpl historyService = new TagHistoryStorageServiceImpl(historianManager);
            ServiceManager serviceManager = context.getGatewayNetworkManager().getServiceManager();
            serviceManager.registerService(TagHistoryStorageService.class, historyService);
            // The same service instance is registered a second time under the legacy name.
            serviceManager.registerService(LEGACY_SERVICE_CLASS, TagHistoryStorageService.class, historyService);
        }
        // Runs last, after codecs, aggregates and remote services are all in place.
        context.getModuleServicesManager().notifyServiceReady(historianManager);
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        PropertiesFileDocProvider docProvider = new PropertiesFileDocProvider();
        // Exposes the functions built in setup as system.historian. Before setup runs, the
        // functions field is still null.
        manager.addScriptModule("system.historian", functions, docProvider);
    }

    @Override
    public HistorianManagerImpl getHistorianManager() {
        return historianManager;
    }

    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        return HistorianMigrationStrategies.create();
    }

    @SuppressWarnings("MustBeClosedChecker")
    @Override
    public void startup(LicenseState activationState) {
        // Requires the manager that setup created.
        historianManager.startup();
        SystemPropsRegistry.add(SystemProps.get());
        LOGGER.infof("%s module started.", "Historian");
    }

    @SuppressWarnings("Slf4jFormatShouldBeConst")
    @Override
    public void shutdown() {
        historianManager.shutdown();

        // The intent is unregistered whatever the edition. Any exception is logged so the rest of
        // shutdown still runs.
        try {
            //noinspection MustBeClosedChecker
            context.getGatewayNetworkManager().unregisterIntent(TagHistoryStorageIntent.ID);
        } catch (Exception e) {
            LOGGER.error("Error removing remote history intent.", e);
        }

        // Removes both service names registered in setup.
        if (!PlatformEdition.isEdge()) {
            ServiceManager serviceManager = context.getGatewayNetworkManager().getServiceManager();
            serviceManager.unregisterService(TagHistoryStorageService.class.getName());
            serviceManager.unregisterService(LEGACY_SERVICE_CLASS);
        }

        context.getModuleServicesManager().unregisterService(TagHistoryManager.class);

        // Removes the Historian bundle added in setup, and also a LocalHistorian bundle.
        BundleUtil.get().removeBundle("Historian");
        BundleUtil.get().removeBundle("LocalHistorian");
        LOGGER.infof("%s module stopped.", "Historian");
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        // Static resources are served from the "mounted" folder.
        return Optional.of("mounted");
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        new HistorianRoutes().mount(routes);
        // Edge gateways also get stats routes that read from the manager.
        if (PlatformEdition.isEdge()) {
            new EdgeHistorianStatsRoutes(historianManager).mount(routes);
        }
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of("historian");
    }

    @Override
    public Optional<GatewayRpcImplementation> getRpcImplementation() {
        // The rpc field is set in setup. Optional.of throws a NullPointerException if it is still
        // null.
        return Optional.of(rpc);
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    /**
     * Registers a serializer so StorageResult can cross the gateway network in protobuf form.
     */
    protected void registerProtobufClasses() {
        MetroProtobufRegistry factory = context.getGatewayNetworkManager().getProtobufFactory();
        factory.register(new StorageResultSerializer(), StorageResult.class);
    }

    /**
     * Adds the function to the shared registry, keyed by the mode.
     */
    protected void register(AggregationMode mode, AggregationFunction func) {
        AggregationFunctionRegistry.get().register(mode, func);
    }

    /**
     * Maps each AggregationMode to its implementation. Several modes share one class and pick
     * their behaviour through the mode itself (Min, Max, MinMax and Range; Variance and StdDev;
     * PctGood and PctBad). Others use a boolean, true for the On variant of the count and duration
     * modes.
     */
    protected void registerAggregationFunctions() {
        register(AggregationMode.Minimum, new MinMaxAggregate(AggregationMode.Minimum));
        register(AggregationMode.Maximum, new MinMaxAggregate(AggregationMode.Maximum));
        register(AggregationMode.MinMax, new MinMaxAggregate(AggregationMode.MinMax));
        register(AggregationMode.SimpleAverage, new SimpleAverageAggregate());
        register(AggregationMode.Average, new TimeWeightedAvgAggregate());
        register(AggregationMode.LastValue, new LastValueAggregate());
        register(AggregationMode.CountOn, new EventCounterAggregate(true));
        register(AggregationMode.CountOff, new EventCounterAggregate(false));
        register(AggregationMode.DurationOn, new TimeCounterAggregate(true));
        register(AggregationMode.DurationOff, new TimeCounterAggregate(false));
        register(AggregationMode.Sum, new SumAggregate());
        register(AggregationMode.Count, new CountAggregate());
        register(AggregationMode.Range, new MinMaxAggregate(AggregationMode.Range));
        register(AggregationMode.Variance, new VarianceAggregate(AggregationMode.Variance));
        register(AggregationMode.StdDev, new VarianceAggregate(AggregationMode.StdDev));
        register(AggregationMode.PctGood, new PercentAggregate(AggregationMode.PctGood));
        register(AggregationMode.PctBad, new PercentAggregate(AggregationMode.PctBad));
    }

}
