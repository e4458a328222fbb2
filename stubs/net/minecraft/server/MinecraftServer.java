package net.minecraft.server;

/** Stand-in for Minecraft's server: the object that the server events hand to their listeners. */
public class MinecraftServer {}
