/*
 * Checks the spawn config folder that the common entry point sets up. Default files are installed
 * without overwriting edits, and entry edits survive a save and a reload with their values
 * normalised. Reset restores only files that have a bundled default. Each test gets a fresh
 * temporary game folder and a new construction of the mod from @BeforeEach.
 */
package torlador.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.loader.api.FabricLoader;
import torlador.torlador.CobblemonAllinTheOne;

class SpawnConfigManagerTest {
    /**
     * Relative names of the four bundled defaults, in the order loadEntries is expected to return
     * them.
     */
    private static final List<String> DEFAULTS = List.of("ancient_spawn_torlador/great_tusk.json", "beasts_spawn_torlador/nihilego.json",
            "legendary_spawn_torlador/mewtwo.json", "mythical_spawn_torlador/mew.json");
    private Path spawns;

    @BeforeEach
    void startMod(@TempDir Path gameDir) {
        FabricLoader.getInstance().setGameDir(gameDir);
        new CobblemonAllinTheOne();
        spawns = gameDir.resolve("config/cobblemon-all-in-the-one/spawns");
    }

    private SpawnEntry entry(String name) throws IOException {
        return SpawnConfigManager.loadEntries().stream().filter(e -> e.relativeName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void installsDefaultsWithoutOverwritingEdits() throws IOException {
        for (String name : DEFAULTS) assertTrue(Files.isRegularFile(spawns.resolve(name)), name);
        Path edited = spawns.resolve(DEFAULTS.get(0));
        // One default is edited and another deleted; a second construction must keep the edit and
        // restore the deleted file.
        Files.writeString(edited, "{\"enabled\": false, \"spawns\": []}");
        Files.delete(spawns.resolve(DEFAULTS.get(1)));

        new CobblemonAllinTheOne();

        assertEquals("{\"enabled\": false, \"spawns\": []}", Files.readString(edited));
        assertTrue(Files.isRegularFile(spawns.resolve(DEFAULTS.get(1))));
    }

    @Test
    void editsAreSavedAndReadBack() throws IOException {
        assertEquals(DEFAULTS, SpawnConfigManager.loadEntries().stream().map(SpawnEntry::relativeName).toList());
        SpawnEntry entry = entry(DEFAULTS.get(2));
        entry.enabled(false);
        // Surrounding spaces are expected to be trimmed when read back.
        entry.text("pokemon", " mewtwo shiny ");
        // A whole 3.0 is expected back as the long 3.
        entry.number("weight", 3.0);
        entry.number("percentage", 2.5);
        // Blank items are expected to be dropped and the others trimmed.
        entry.listText("biomes", "minecraft:plains, ,minecraft:forest");
        // A blank list is expected to remove the presets key altogether.
        entry.listText("presets", " ");
        entry.save();
        // Loading and saving an untouched copy must keep the earlier edits.
        entry(DEFAULTS.get(2)).save();

        SpawnEntry read = entry(DEFAULTS.get(2));
        assertFalse(read.enabled());
        assertEquals("mewtwo shiny", read.text("pokemon"));
        assertEquals(3L, read.spawn().get("weight"));
        assertEquals(2.5, read.spawn().get("percentage"));
        assertEquals(List.of("minecraft:plains", "minecraft:forest"), read.condition().get("biomes"));
        // listText joins the items with a comma and a space.
        assertEquals("minecraft:plains, minecraft:forest", read.listText("biomes"));
        assertFalse(read.spawn().containsKey("presets"));
        // Checks the file text itself, so the number is stored as 3 rather than 3.0.
        assertTrue(Files.readString(read.path()).contains("\"weight\": 3,"));
    }

    @Test
    void resetRestoresTheBundledFileOnly() throws IOException {
        Path bundled = spawns.resolve(DEFAULTS.get(3));
        String original = Files.readString(bundled);
        Files.writeString(bundled, "{\"spawns\": []}");
        Files.createDirectories(spawns.resolve("custom"));
        Files.writeString(spawns.resolve("custom/extra.json"), "{\"spawns\": []}");

        SpawnConfigManager.reset(entry(DEFAULTS.get(3)));

        assertEquals(original, Files.readString(bundled));
        // A file with no bundled counterpart can not be reset and throws.
        assertThrows(IOException.class, () -> SpawnConfigManager.reset(entry("custom/extra.json")));
    }
}
