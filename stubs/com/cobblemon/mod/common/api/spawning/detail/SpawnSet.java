package com.cobblemon.mod.common.api.spawning.detail;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Cobblemon's spawn set: one spawn file, parsed by Gson. */
public class SpawnSet {
    private boolean enabled = true;
    private List<SpawnDetail> spawns = new ArrayList<>();
    /** Where the set was loaded from; JSON parsing leaves it empty. */
    public transient String path = "";

    public boolean isEnabled() { return enabled; }
    public List<SpawnDetail> getSpawns() { return spawns; }
}
