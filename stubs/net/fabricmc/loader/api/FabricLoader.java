package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Stand-in for the Fabric loader API: the config folder, under a game folder that the host chooses. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir = Path.of("");

    public static FabricLoader getInstance() { return INSTANCE; }
    public void setGameDir(Path gameDir) { this.gameDir = gameDir; }
    public Path getConfigDir() { return gameDir.resolve("config").toAbsolutePath().normalize(); }
}
