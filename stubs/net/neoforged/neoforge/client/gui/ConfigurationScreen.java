package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/** Stand-in for NeoForge's generated config screen of a mod, opened over the screen it returns to. */
public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(mod.getModId() + " configuration");
        this.mod = mod;
        this.parent = parent;
    }
    public ModContainer getMod() { return mod; }
    @Override public String toString() { return super.toString() + " over " + parent; }
}
