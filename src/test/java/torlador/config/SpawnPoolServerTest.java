/*
 * Drives the mod's server listeners through the Fabric events against the shared world spawn pool.
 * The tests check that server start applies the config folder and that a changed file lands on the
 * fortieth end tick after a failed reload. They also check that the tick check survives files
 * vanishing mid-walk and that the reload override swaps only configured sets. The game folder and
 * config are set up once for the class, so files one test writes stay for later tests unless
 * removed. The pool is reset before each test.
 */
package torlador.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cobblemon.mod.common.api.spawning.CobblemonSpawnPools;
import com.cobblemon.mod.common.api.spawning.detail.SpawnPool;
import com.cobblemon.mod.common.api.spawning.detail.SpawnSet;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import torlador.torlador.CobblemonAllinTheOne;

class SpawnPoolServerTest {
    @TempDir static Path gameDir;
    private static Path spawns;
    /**
     * The world pool is a singleton, so every test instance works on the same one.
     */
    private final SpawnPool pool = CobblemonSpawnPools.INSTANCE.getWORLD_SPAWN_POOL();
    private final MinecraftServer server = new MinecraftServer();

    @BeforeAll
    static void startMod() {
        FabricLoader.getInstance().setGameDir(gameDir);
        new CobblemonAllinTheOne();
        spawns = gameDir.resolve("config/cobblemon-all-in-the-one/spawns");
    }

    @BeforeEach
    void loadDataPackCopies() {
        // Resets the pool to the data-pack mewtwo alone, whatever earlier tests left in it.
        pool.reload(Map.of("legendary_spawn_torlador:mewtwo", dataPackMewtwo()));
    }

    private SpawnSet dataPackMewtwo() {
        // The same file the data pack provides, read from the class path; each call gives a new
        // SpawnSet.
        try (var in = SpawnPoolServerTest.class.getResourceAsStream("/data/legendary_spawn_torlador/spawn_pool_world/mewtwo.json")) {
            return pool.getGson().fromJson(new String(in.readAllBytes()), SpawnSet.class);
        } catch (Exception e) { throw new AssertionError(e); }
    }

    private static void write(String file, String pokemon) throws Exception {
        // Writes one spawn whose id is torlador- plus the file's base name: for
        // legendary_spawn_torlador/mewtwo.json the regex strips the folders and .json, giving
        // torlador-mewtwo.
        Files.writeString(spawns.resolve(file), "{\"spawns\": [{\"id\": \"torlador-" + file.replaceAll(".*/|\\.json", "") + "\", \"pokemon\": \"" + pokemon + "\"}]}");
    }

    private Map<String, String> poolSpawns() {
        // TreeMap sorts by id; a repeated id keeps the last Pokémon seen.
        Map<String, String> found = new TreeMap<>();
        pool.getDetails().forEach(spawn -> found.put(spawn.getId(), spawn.getPokemon()));
        return found;
    }

    @Test
    void serverStartAppliesTheConfigFolder() throws Exception {
        write("legendary_spawn_torlador/mewtwo.json", "mewtwo shiny");
        Files.writeString(spawns.resolve("mythical_spawn_torlador/mew.json"), "{\"enabled\": false, \"spawns\": [{\"id\": \"torlador-mew\", \"pokemon\": \"mew\"}]}");
        Files.writeString(spawns.resolve("invalid.json"), "{\"spawns\": [{\"id\": \"no-pokemon\"}]}");

        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);

        // mewtwo comes from the config file and nihilego and great tusk from the installed
        // defaults; the disabled mew and the spawn without a Pokémon are absent.
        assertEquals(Set.of("torlador-mewtwo", "torlador-nihilego", "torlador-great_tusk"), poolSpawns().keySet());
        assertEquals("mewtwo shiny", poolSpawns().get("torlador-mewtwo"));
        // Removed so later tests in the shared folder do not load it.
        Files.delete(spawns.resolve("invalid.json"));
    }

    @Test
    void changedFileIsAppliedOnTheFortiethTickAndNotAfterAFailedReload() throws Exception {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        write("beasts_spawn_torlador/nihilego.json", "nihilego changed");

        // A reload that reports failure must not apply the changed file by itself.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(server, null, false);
        // Ticks 1 to 39 still show the old Pokémon; the next tick, the fortieth, is expected to
        // apply it.
        for (int tick = 1; tick < 40; tick++) ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        assertEquals("nihilego", poolSpawns().get("torlador-nihilego"));

        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        assertEquals("nihilego changed", poolSpawns().get("torlador-nihilego"));
    }

    @Test
    void tickCheckSurvivesFilesDeletedDuringTheWalk() throws Exception {
        // A second thread keeps creating and deleting this nested folder, so the tick check's walk
        // can meet paths that disappear under it.
        Path churn = spawns.resolve("churn/a");
        AtomicBoolean running = new AtomicBoolean(true);
        Thread deleter = new Thread(() -> {
            // The deleter's own IOExceptions are ignored so it keeps churning.
            while (running.get()) try {
                Files.createDirectories(churn);
                Files.writeString(churn.resolve("x.txt"), "x");
                Files.delete(churn.resolve("x.txt"));
                Files.delete(churn);
                Files.delete(churn.getParent());
            } catch (IOException ignored) {}
        });
        deleter.start();
        try {
            // 300 rounds of 40 ticks, so 300 checks race the deleter; the test passes if no
            // exception escapes.
            for (int tick = 0; tick < 40 * 300; tick++) ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        } finally {
            // Stops and joins the deleter even when a tick throws, so the thread does not outlive
            // the test.
            running.set(false);
            deleter.join();
        }
    }

    @Test
    void reloadOverrideSwapsOnlyTheConfiguredSets() throws Exception {
        write("legendary_spawn_torlador/mewtwo.json", "mewtwo from config");
        Map<String, SpawnSet> data = new LinkedHashMap<>();
        // Only the first key names a configured file; the others have another namespace, an empty
        // namespace or an empty name.
        for (String key : List.of("legendary_spawn_torlador:mewtwo", "cobblemon:mewtwo", ":mewtwo", "legendary_spawn_torlador:")) {
            data.put(key, dataPackMewtwo());
            // Each copy gets its own path so the test can see it carried over to the replacement.
            data.get(key).path = "data/" + key;
        }

        @SuppressWarnings("unchecked")
        Map<String, SpawnSet> result = SpawnReloadOverride.overrideWorldPool(pool, data);

        SpawnSet swapped = result.get("legendary_spawn_torlador:mewtwo");
        // The configured set becomes a new object with the config's Pokémon but the data-pack
        // copy's path.
        assertNotSame(data.get("legendary_spawn_torlador:mewtwo"), swapped);
        assertEquals("mewtwo from config", swapped.getSpawns().get(0).getPokemon());
        assertEquals("data/legendary_spawn_torlador:mewtwo", swapped.path);
        // Keys that match no config file keep the very same objects.
        for (String key : List.of("cobblemon:mewtwo", ":mewtwo", "legendary_spawn_torlador:")) assertSame(data.get(key), result.get(key), key);
        // For a pool other than world the map itself comes back untouched.
        assertSame(data, SpawnReloadOverride.overrideWorldPool(new SpawnPool("nether"), data));
    }
}
