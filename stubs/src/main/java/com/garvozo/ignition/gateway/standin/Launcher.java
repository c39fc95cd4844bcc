// Stand-in for the host platform: starts a gateway with one module, as the platform would. The
// config folder holds gateway.properties and the resources; the data folder holds what the gateway
// and its modules keep.
//
// gateway.properties: gateway.systemName, gateway.webPort, module.id and module.gatewayHook (the
// module and its hook class; module.clientHook and module.designerHook, when set, are started
// the same way as a client and a designer of this gateway), resources.<folder>=<moduleId>/<typeId> (each <folder>/<name>.json
// in the config folder is a resource of that type: {"type", "enabled", "settings"}),
// datasource.<name>=<SQLite file in the config folder>, gateway.tags=<tags file in the config
// folder: {"tagGroups": {name: rate ms}, "tags": [{"path", "value", and tag properties}]}>; any other key is set as a JVM system
// property. Legacy config records are read from <data>/config.idb, a SQLite file, when it exists.
//
// Usage: Launcher <config folder> <data folder> [gateway|client|designer:<script.py> ...]; with no
// script the gateway runs until it is stopped.
package com.garvozo.ignition.gateway.standin;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.config.TagGson;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.google.gson.JsonObject;
import com.garvozo.vision.api.client.AbstractClientModuleHook;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class Launcher implements AutoCloseable {

    private final StandInGateway gateway;
    private final AbstractGatewayModuleHook hook;
    private final WebServer webServer;
    private final Map<String, ScriptManager> scopes = new LinkedHashMap<>();
    private final List<Runnable> clientShutdowns = new ArrayList<>();

    private Launcher(Path configDir, Path dataDir) throws Exception {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(configDir.resolve("gateway.properties"))) {
            settings.load(reader);
        }
        settings.stringPropertyNames().stream()
            .filter(key -> !key.startsWith("gateway.") && !key.startsWith("module.") && !key.startsWith("resources.")
                && !key.startsWith("datasource."))
            .forEach(key -> System.setProperty(key, settings.getProperty(key)));

        gateway = new StandInGateway(settings.getProperty("gateway.systemName", "gateway"), dataDir);
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("datasource.")) {
                gateway.getDatasourceManager().addDatasource(key.substring("datasource.".length()),
                    "jdbc:sqlite:" + configDir.resolve(settings.getProperty(key)).toAbsolutePath());
            }
        }

        String moduleId = settings.getProperty("module.id");
        hook = instantiate(settings.getProperty("module.gatewayHook"));
        gateway.registerModule(moduleId, hook);
        hook.setup(gateway);
        hook.initializeScriptManager(gateway.getScriptManager());
        RouteGroup routes = new RouteGroup();
        hook.mountRouteHandlers(routes);
        webServer = new WebServer(gateway, Integer.parseInt(settings.getProperty("gateway.webPort", "0")));
        webServer.mount(hook.getMountPathAlias().orElse(moduleId), routes, hook.getClass().getClassLoader(),
            hook.getMountedResourceFolder().orElse(null));

        webServer.mountPages(gateway.getWebResourceManager());
        webServer.mountResourceRoutes(gateway.getConfigurationManager(), gateway.getHealthCheckRegistry());
        migrateLegacyRecords(dataDir.resolve("config.idb"));
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("resources.")) {
                String[] type = settings.getProperty(key).split("/", 2);
                loadResources(configDir.resolve(key.substring("resources.".length())), new ResourceType(type[0], type[1]));
            }
        }

        hook.startup(gateway.getLicenseManager().getLicenseState(moduleId));
        scopes.put("gateway", gateway.getScriptManager());
        if (settings.getProperty("gateway.tags") != null) {
            loadTags(configDir.resolve(settings.getProperty("gateway.tags")));
        }
        gateway.getTagManager().startup(gateway);

        // Clients and designers: startup, then their script manager, as the platform orders it.
        LicenseState license = gateway.getLicenseManager().getLicenseState(moduleId);
        if (settings.getProperty("module.clientHook") != null) {
            AbstractClientModuleHook client = instantiate(settings.getProperty("module.clientHook"));
            client.startup(() -> "default", license);
            addScope("client", client::initializeScriptManager, client::shutdown);
        }
        if (settings.getProperty("module.designerHook") != null) {
            AbstractDesignerModuleHook designer = instantiate(settings.getProperty("module.designerHook"));
            designer.startup(() -> "default", license);
            addScope("designer", designer::initializeScriptManager, designer::shutdown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T instantiate(String className) throws ReflectiveOperationException {
        return (T) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private void addScope(String scope, java.util.function.Consumer<ScriptManager> initializeScriptManager, Runnable shutdown) {
        ScriptManager manager = new ScriptManager();
        initializeScriptManager.accept(manager);
        scopes.put(scope, manager);
        clientShutdowns.add(shutdown);
    }

    /**
     * Starts the gateway over the config and data folders.
     */
    public static Launcher start(Path configDir, Path dataDir) throws Exception {
        return new Launcher(configDir, dataDir);
    }

    public StandInGateway getGateway() {
        return gateway;
    }

    public int getWebPort() {
        return webServer.getPort();
    }

    /**
     * Runs a script in the gateway scope and gives what it printed.
     */
    public String runGatewayScript(String script) {
        return runScript("gateway", script);
    }

    /**
     * Runs a script in a scope (gateway, client or designer) and gives what it printed.
     */
    public String runScript(String scope, String script) {
        ScriptManager manager = scopes.get(scope);
        if (manager == null) {
            throw new IllegalArgumentException("No " + scope + " scope");
        }
        return manager.runScript(script);
    }

    private void migrateLegacyRecords(Path idb) throws Exception {
        List<IdbMigrationStrategy> strategies = hook.getRecordMigrationStrategies();
        if (strategies.isEmpty() || !Files.exists(idb)) {
            return;
        }
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + idb.toAbsolutePath())) {
            RecordMeta.loadAll(connection);
        }
        for (IdbMigrationStrategy strategy : strategies) {
            for (DecodedResource<?> resource : strategy.migrate()) {
                gateway.getConfigurationManager().putResource(strategy.getResourceType(), resource);
            }
        }
    }

    private void loadTags(Path file) throws IOException {
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        if (json.has("tagGroups")) {
            json.getAsJsonObject("tagGroups").entrySet()
                .forEach(group -> gateway.getTagManager().addTagGroup(group.getKey(), group.getValue().getAsInt()));
        }
        var tagGson = TagGson.create();
        for (var element : json.getAsJsonArray("tags")) {
            JsonObject tag = element.getAsJsonObject().deepCopy();
            String path = tag.remove("path").getAsString();
            var value = tag.remove("value");
            PropertySet config = tagGson.fromJson(tag.toString(), PropertySet.class);
            Object initial = value == null || value.isJsonNull() ? null
                : value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsDouble() : value.getAsString();
            gateway.getTagManager().addTag(TagPathParser.parseSafe("default", path), config, initial);
        }
    }

    private void loadResources(Path folder, ResourceType type) throws IOException {
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.json")) {
            for (Path file : files) {
                String name = file.getFileName().toString().replaceFirst("\\.json$", "");
                JsonObject resource = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                JsonObject config = new JsonObject();
                JsonObject profile = new JsonObject();
                profile.add("type", resource.get("type"));
                config.add("profile", profile);
                if (resource.has("settings")) {
                    config.add("settings", resource.get("settings"));
                }
                boolean enabled = !resource.has("enabled") || resource.get("enabled").getAsBoolean();
                gateway.getConfigurationManager().putResource(type, name, enabled, config.toString());
            }
        }
    }

    @Override
    public void close() {
        clientShutdowns.forEach(Runnable::run);
        gateway.getTagManager().shutdown();
        hook.shutdown();
        webServer.stop();
        gateway.shutdown();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: Launcher <config folder> <data folder> [gateway|client|designer:<script.py> ...]");
            System.exit(2);
        }
        org.apache.log4j.BasicConfigurator.configure();
        org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.WARN);
        Launcher launcher = start(Path.of(args[0]), Path.of(args[1]));
        System.out.println("Gateway started; web server on http://127.0.0.1:" + launcher.getWebPort());
        if (args.length == 2) {
            Runtime.getRuntime().addShutdownHook(new Thread(launcher::close));
            Thread.currentThread().join();
        }
        try {
            for (int i = 2; i < args.length; i++) {
                String[] scopeAndScript = args[i].split(":", 2);
                System.out.print(launcher.runScript(scopeAndScript[0], Files.readString(Path.of(scopeAndScript[1]))));
            }
        } finally {
            launcher.close();
        }
        System.exit(0);
    }
}
