/*
 * Wraps one spawn JSON file as a mutable map tree for an editor. Getters read the first element of
 * the "spawns" array, setters write into that same map, and save writes the whole root back
 * through JsonIO. Only the first spawn of a file is reachable. "biomes" lives under the spawn's
 * condition object, while the other keys sit on the spawn itself.
 */
package torlador.config;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SpawnEntry {
    private final Path path;
    private final String relativeName;
    private final Map<String, Object> root;
    SpawnEntry(Path path, String relativeName, Map<String, Object> root) { this.path = path; this.relativeName = relativeName; this.root = root; }
    public String relativeName() { return relativeName; }
    public Path path() { return path; }
    /**
     * A missing or non-boolean value counts as enabled. Only an explicit false disables the file.
     */
    public boolean enabled() { return !Boolean.FALSE.equals(root.get("enabled")); }
    public void enabled(boolean value) { root.put("enabled", value); }
    @SuppressWarnings("unchecked")
    public Map<String, Object> spawn() {
        // Every accessor below goes through this method, so a file without a first spawn object
        // makes each of them throw.
        if (root.get("spawns") instanceof List<?> spawns && !spawns.isEmpty() && spawns.get(0) instanceof Map<?, ?> map) return (Map<String, Object>) map;
        throw new IllegalStateException("File does not contain a first spawn entry: " + relativeName);
    }
    @SuppressWarnings("unchecked")
    public Map<String, Object> condition() {
        Object value = spawn().get("condition");
        if (value instanceof Map<?, ?> map) return (Map<String, Object>) map;
        // A missing or non-map condition is replaced by a new empty map attached to the spawn, so
        // later writes to it are kept on save.
        Map<String, Object> created = new LinkedHashMap<>(); spawn().put("condition", created); return created;
    }
    public String text(String key) { Object value = spawn().get(key); return value == null ? "" : String.valueOf(value); }
    public String listText(String key) {
        Object value = "biomes".equals(key) ? condition().get(key) : spawn().get(key);
        if (value instanceof List<?> list) return String.join(", ", list.stream().map(String::valueOf).toList());
        return "";
    }
    public void text(String key, String value) { spawn().put(key, value.trim()); }
    /**
     * Whole values are stored as long and others as double. For example, 5.0 becomes 5 and 0.25
     * stays 0.25.
     */
    public void number(String key, double value) { spawn().put(key, value == Math.rint(value) ? (Object) (long) value : value); }
    public void listText(String key, String value) {
        List<String> values = new ArrayList<>();
        for (String piece : value.split(",")) { String clean = piece.trim(); if (!clean.isEmpty()) values.add(clean); }
        Map<String, Object> target = "biomes".equals(key) ? condition() : spawn();
        // " a, ,b " becomes [a, b]. An empty result removes the presets key but stores an empty
        // list for any other key.
        if (values.isEmpty() && "presets".equals(key)) target.remove(key); else target.put(key, values);
    }
    public void save() throws IOException { JsonIO.write(path, root); }
}
