/*
 * Checks that the client entry point registers a config screen factory whose screen, built as the
 * mod list's Config button would, is a ConfigurationScreen for that same container.
 */
package torlador.torlador;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

class CobblemonAllinTheOneClientTest {
    @Test
    void configButtonOpensTheModsConfigurationScreen() {
        ModContainer container = new ModContainer("cobblemonallintheone");
        new CobblemonAllinTheOneClient(container);

        Screen screen = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, new Screen("Mods"));

        assertSame(container, ((ConfigurationScreen) screen).getMod());
    }
}
