package com.cobblemon.mod.common.api.spawning;

import com.cobblemon.mod.common.api.spawning.detail.SpawnPool;

/** Stand-in for Cobblemon's spawn pools: only the world pool that the mod edits. */
public final class CobblemonSpawnPools {
    public static final CobblemonSpawnPools INSTANCE = new CobblemonSpawnPools();
    private final SpawnPool worldSpawnPool = new SpawnPool("world");

    private CobblemonSpawnPools() {}

    public SpawnPool getWORLD_SPAWN_POOL() { return worldSpawnPool; }
}
