package net.minecraft.client.gui.screens;

/** Stand-in for Minecraft's GUI screen: a titled screen, printed rather than drawn. */
public class Screen {
    private final String title;

    public Screen(String title) { this.title = title; }
    @Override public String toString() { return getClass().getSimpleName() + " \"" + title + "\""; }
}
