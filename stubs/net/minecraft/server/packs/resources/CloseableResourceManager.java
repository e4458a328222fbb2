package net.minecraft.server.packs.resources;

/** Stand-in for Minecraft's resource manager of a data pack reload; the mod does not read it. */
public interface CloseableResourceManager {}
