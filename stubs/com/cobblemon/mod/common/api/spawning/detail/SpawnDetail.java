package com.cobblemon.mod.common.api.spawning.detail;

/** Stand-in for Cobblemon's spawn: an id and the Pokémon it spawns. */
public class SpawnDetail {
    private String id;
    private String pokemon;

    public String getId() { return id; }
    public String getPokemon() { return pokemon; }
    /** A spawn without a Pokémon can not spawn anything. */
    public boolean isValid() { return pokemon != null && !pokemon.isBlank(); }
}
