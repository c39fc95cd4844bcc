// Stand-in for the host platform: starts a gateway with one module, as the platform would. The
// config folder holds gateway.properties and the resources; the data folder holds what the gateway
// and its modules keep.
//
// gateway.properties: gateway.systemName, gateway.webPort, module.id and module.gatewayHook (the
// module and its hook class), resources.<folder>=<moduleId>/<typeId> (each <folder>/<name>.json
// in the config folder is a resource of that type: {"type", "enabled", "settings"}),
// datasource.<name>=<SQLite file in the config folder>; any other key is set as a JVM system
// property. Legacy config records are read from <data>/config.idb, a SQLite file, when it exists.
//
// Usage: Launcher <config folder> <data folder> [gateway:<script.py> ...]; with no script the
// gateway runs until it is stopped.
package com.garvozo.ignition.gateway.standin;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Properties;

public final class Launcher implements AutoCloseable {

    private final StandInGateway gateway;
    private final AbstractGatewayModuleHook hook;
    private final WebServer webServer;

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
        hook = (AbstractGatewayModuleHook) Class.forName(settings.getProperty("module.gatewayHook"))
            .getDeclaredConstructor().newInstance();
        gateway.registerModule(moduleId, hook);
        hook.setup(gateway);
        hook.initializeScriptManager(gateway.getScriptManager());
        RouteGroup routes = new RouteGroup();
        hook.mountRouteHandlers(routes);
        webServer = new WebServer(gateway, Integer.parseInt(settings.getProperty("gateway.webPort", "0")));
        webServer.mount(hook.getMountPathAlias().orElse(moduleId), routes, hook.getClass().getClassLoader(),
            hook.getMountedResourceFolder().orElse(null));

        migrateLegacyRecords(dataDir.resolve("config.idb"));
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("resources.")) {
                String[] type = settings.getProperty(key).split("/", 2);
                loadResources(configDir.resolve(key.substring("resources.".length())), new ResourceType(type[0], type[1]));
            }
        }

        hook.startup(gateway.getLicenseManager().getLicenseState(moduleId));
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
        return gateway.getScriptManager().runScript(script);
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
        hook.shutdown();
        webServer.stop();
        gateway.shutdown();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: Launcher <config folder> <data folder> [gateway:<script.py> ...]");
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
                if (!scopeAndScript[0].equals("gateway")) {
                    throw new IllegalArgumentException("Unknown scope: " + scopeAndScript[0]);
                }
                System.out.print(launcher.runGatewayScript(Files.readString(Path.of(scopeAndScript[1]))));
            }
        } finally {
            launcher.close();
        }
        System.exit(0);
    }
}
