package com.cobblemon.mod.common.api.spawning.detail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/** Stand-in for Cobblemon's spawn pool: a named list of spawns, filled from spawn sets on reload. */
public class SpawnPool {
    private final String name;
    private final Gson gson = new Gson();
    private final List<SpawnDetail> details = new ArrayList<>();

    public SpawnPool(String name) { this.name = name; }
    public String getName() { return name; }
    public Gson getGson() { return gson; }
    public TypeToken<SpawnSet> getTypeToken() { return TypeToken.get(SpawnSet.class); }
    /** The live list of spawns in the pool. */
    public List<SpawnDetail> getDetails() { return details; }
    /** Cobblemon prepares its spawn lookups here; this list needs none. */
    public void precalculate() {}

    /** Fills the pool from the valid spawns of the enabled sets. The mixin replaces the map first. */
    public void reload(Map<String, SpawnSet> data) {
        details.clear();
        for (SpawnSet set : data.values())
            if (set.isEnabled()) for (SpawnDetail spawn : set.getSpawns()) if (spawn.isValid()) details.add(spawn);
        precalculate();
    }
}
