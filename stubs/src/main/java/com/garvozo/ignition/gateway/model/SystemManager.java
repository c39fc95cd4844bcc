// Stand-in for the host platform: the gateway's folders.
package com.garvozo.ignition.gateway.model;

import java.io.File;
import java.nio.file.Path;

public class SystemManager {

    private final Path dataDir;

    public SystemManager(Path dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * The gateway's local data folder.
     */
    public File getLocalDir() {
        return dataDir.resolve("local").toFile();
    }

    /**
     * A module's folder for data that the module itself recreates.
     */
    public Path getModuleTransientDir(String moduleId) {
        return dataDir.resolve("modules").resolve(moduleId);
    }
}
