/*
 * Runs the mod from the command line as a game host would. It sets the game folder, constructs the
 * common and client entry points, loads the class-path data pack into the world spawn pool and
 * fires server start. It then reads commands from standard input. Each known command fires the
 * matching server event or builds the registered config screen, and the pool's spawns are printed
 * afterwards so the mod's effect shows. The pool and server objects are shared by every command.
 * stop fires the stopped event, prints, and ends main.
 */
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.cobblemon.mod.common.api.spawning.CobblemonSpawnPools;
import com.cobblemon.mod.common.api.spawning.detail.SpawnPool;
import com.cobblemon.mod.common.api.spawning.detail.SpawnSet;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import torlador.config.SpawnReloadOverride;
import torlador.torlador.CobblemonAllinTheOne;
import torlador.torlador.CobblemonAllinTheOneClient;

/**
 * The example: plays the host's part for the mod, with the stand-ins in stubs/ as NeoForge, the
 * Fabric API and Cobblemon. Argument: the game folder. Commands on standard input: tick, reload,
 * config, stop.
 */
public final class ExampleHost {
    private ExampleHost() {}

    public static void main(String[] args) throws Exception {
        // Without an argument the game folder is the relative folder run, so the config folder
        // becomes run/config under the working directory.
        FabricLoader.getInstance().setGameDir(Path.of(args.length > 0 ? args[0] : "run"));
        // NeoForge on a client constructs both @Mod classes.
        ModContainer container = new ModContainer("cobblemonallintheone");
        // The common entry point comes first; its constructor calls
        // SpawnConfigManager.initialize(), which installs the default spawn files that the
        // override below reads.
        new CobblemonAllinTheOne();
        // The client entry point gets the container so it can register the config screen factory
        // that the config command looks up.
        new CobblemonAllinTheOneClient(container);

        // One pool object serves the whole run; reload refills its live list in place, so print
        // shows the current spawns.
        SpawnPool pool = CobblemonSpawnPools.INSTANCE.getWORLD_SPAWN_POOL();
        MinecraftServer server = new MinecraftServer();
        // The data pack is loaded before SERVER_STARTED fires, so the start listener applies the
        // config folder on top of a filled pool.
        loadDataPack(pool);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        print("start", pool);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The loop also ends at end of input, without firing the stopped event.
        for (String line; (line = input.readLine()) != null;) {
            // Trimming lets a command with surrounding spaces match; an empty line falls to
            // default.
            String command = line.trim();
            switch (command) {
                // Forty end ticks, because a changed config file is picked up on the fortieth
                // tick, so one tick command covers one check.
                case "tick" -> { for (int i = 0; i < 40; i++) ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server); }
                case "reload" -> {
                    // The pool is refilled from the data pack before the reload-finished event
                    // fires, so the listener acts on fresh data-pack spawns.
                    loadDataPack(pool);
                    ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(server, null, true);
                }
                // As the mod list's Config button does.
                case "config" -> System.out.println(container.getCustomExtension(IConfigScreenFactory.class)
                        .map(factory -> factory.createScreen(container, new Screen("Mods"))).orElse(null));
                case "stop" -> ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
                // continue skips the print for unknown or blank lines.
                default -> { System.out.println("Commands: tick, reload, config, stop"); continue; }
            }
            // Runs for every known command, including stop, before the return below ends main.
            print(command, pool);
            if (command.equals("stop")) return;
        }
    }

    /**
     * Loads the data pack's data/<namespace>/spawn_pool_world/<name>.json files on the class path
     * into the pool, with the mixin's call in front of reload as the mixin weaves it.
     */
    public static void loadDataPack(SpawnPool pool) throws IOException, URISyntaxException {
        // Keys keep insertion order, and reload adds spawns in the order of the map's values; a
        // later file with the same key replaces the earlier one.
        Map<String, SpawnSet> data = new LinkedHashMap<>();
        // getResources gives every class-path entry that has a data folder, and each is walked in
        // turn.
        for (URL url : Collections.list(ExampleHost.class.getClassLoader().getResources("data"))) {
            // Path.of(URI) needs the data folder to be reachable through a file system that is
            // already open, such as a directory on disk.
            Path root = Path.of(url.toURI());
            // The glob is matched against the path relative to data, so
            // data/ns/spawn_pool_world/x.json is tested as ns/spawn_pool_world/x.json; * does not
            // cross folders, so deeper files and the folders themselves do not match.
            PathMatcher spawnFile = root.getFileSystem().getPathMatcher("glob:*/spawn_pool_world/*.json");
            // try-with-resources closes the walk stream and the directory handles it holds.
            try (var files = Files.walk(root)) {
                // Sorting fixes the load order by path, whatever order the file system lists files
                // in.
                for (Path file : files.filter(f -> spawnFile.matches(root.relativize(f))).sorted().toList()) {
                    // Parsed with the pool's own Gson into a SpawnSet, the type reload expects.
                    SpawnSet set = pool.getGson().fromJson(Files.readString(file, StandardCharsets.UTF_8), SpawnSet.class);
                    // Parsing leaves path unset, so it is filled in here, e.g.
                    // data/legendary_spawn_torlador/spawn_pool_world/mewtwo.json.
                    set.path = "data/" + root.relativize(file);
                    String name = file.getFileName().toString();
                    // Key is namespace:name: for
                    // .../legendary_spawn_torlador/spawn_pool_world/mewtwo.json the parent's
                    // parent is legendary_spawn_torlador, and cutting the five characters of .json
                    // leaves mewtwo, giving legendary_spawn_torlador:mewtwo.
                    data.put(file.getParent().getParent().getFileName() + ":" + name.substring(0, name.length() - 5), set);
                }
            }
        }
        // overrideWorldPool runs on the map before reload, where the mixin puts its call, so
        // configured sets replace their data-pack copies before the pool is filled.
        pool.reload(SpawnReloadOverride.overrideWorldPool(pool, data));
    }

    /**
     * Prints a header such as [tick] world pool: 3 spawns, then each spawn's id and Pokémon in
     * pool order.
     */
    private static void print(String step, SpawnPool pool) {
        System.out.println("[" + step + "] world pool: " + pool.getDetails().size() + " spawns");
        pool.getDetails().forEach(spawn -> System.out.println("  " + spawn.getId() + " -> " + spawn.getPokemon()));
    }
}
