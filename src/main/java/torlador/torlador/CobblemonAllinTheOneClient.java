/*
 * Registers NeoForge's generic configuration screen as this mod's config screen factory, so its
 * settings can be edited from the client's mod list.
 */
package torlador.torlador;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Client-only, so these client GUI classes are never loaded on a dedicated server.
 */
@Mod(value = "cobblemonallintheone", dist = Dist.CLIENT)
public class CobblemonAllinTheOneClient {
    public CobblemonAllinTheOneClient(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
