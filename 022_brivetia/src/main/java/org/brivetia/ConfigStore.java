package org.brivetia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

/**
 * Holds the configuration file and the paths of the files beside it. The parsed config is kept in
 * memory; get() returns the same object until an update replaces it.
 */
final class ConfigStore {
    private final Path path;
    private final Path directory;
    private volatile AppConfig config;

    /** A missing file starts an empty configuration; nothing is written until the first update. */
    ConfigStore(Path path) throws IOException {
        this.path = path.toAbsolutePath();
        this.directory = this.path.getParent();
        if (!Files.exists(this.path)) { config = AppConfig.EMPTY; return; }
        try { config = AppConfig.parse(JsonFiles.read(this.path)); }
        catch (IllegalArgumentException e) { throw new IOException("Invalid configuration file " + this.path + ": " + e.getMessage(), e); }
    }

    AppConfig get() { return config; }

    /** The change is written to disk before it becomes visible; a failed write keeps the old config. */
    synchronized AppConfig update(UnaryOperator<AppConfig> change) throws IOException {
        AppConfig next = change.apply(config);
        JsonFiles.write(path, next.toJson());
        config = next;
        return next;
    }

    Path statePath() { return directory.resolve("state.json"); }

    Path logPath() { return directory.resolve("log.json"); }

    /** Older versions kept the state and the log beside the config file, named after it. */
    Path legacyStatePath() { return path.resolveSibling(path.getFileName() + ".state.json"); }

    Path legacyLogPath() { return path.resolveSibling(path.getFileName() + ".log.json"); }

    Path entriesDirectory() { return directory.resolve("entries"); }

    Path resourceDirectory() { return directory.resolve("res"); }
}
