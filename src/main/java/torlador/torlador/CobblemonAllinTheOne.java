package torlador.torlador;

import net.neoforged.fml.common.Mod;

import torlador.config.SpawnConfigManager;

/**
 * Common entry point; NeoForge constructs it on both sides, and it starts the spawn config.
 */
@Mod("cobblemonallintheone")
public class CobblemonAllinTheOne {
    public CobblemonAllinTheOne() {
        // This runs on each construction; the tests show it puts back deleted defaults and leaves
        // edited ones.
        SpawnConfigManager.initialize();
    }
}
