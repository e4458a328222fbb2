/*
 * Rewrites the map of spawn sets that Cobblemon hands to its "world" pool on reload. Each entry
 * from one of four namespaces is replaced with a fresh copy parsed from the matching JSON file in
 * the config spawns folder. overrideWorldPool is the entry point and never modifies its input map.
 * It returns a copy with replacements, or the original map when the pool is not "world", the
 * folder is missing or anything fails. The pool name, Gson and the path field are all reached
 * through reflection.
 */
package torlador.config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class SpawnReloadOverride {
    /**
     * Matched exactly against the part of each id before the colon. Each namespace also names a
     * subfolder of the spawns root.
     */
    private static final Set<String> NAMESPACES = Set.of(
            "legendary_spawn_torlador",
            "mythical_spawn_torlador",
            "beasts_spawn_torlador",
            "ancient_spawn_torlador"
    );
    /**
     * Starts at -1, below any real count, so the first call always logs. After that a line is
     * printed only when the count changes.
     */
    private static volatile int lastReplacementCount = -1;

    private SpawnReloadOverride() {}

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Map overrideWorldPool(Object pool, Map overrides) {
        if (pool == null || overrides == null || overrides.isEmpty()) return overrides;
        try {
            if (!"world".equals(getPoolName(pool))) return overrides;

            Path root = SpawnConfigManager.spawnsRoot();
            if (!Files.isDirectory(root)) return overrides;

            Object gson = getCobblemonGson(pool);
            Method fromJson = findFromJsonClass(gson.getClass());
            if (fromJson == null) throw new NoSuchMethodException("Gson#fromJson(String, Class)");

            // A LinkedHashMap copy keeps the input order and leaves the caller's map untouched.
            Map result = new LinkedHashMap(overrides);
            int replaced = 0;
            for (Map.Entry entry : (Set<Map.Entry>) overrides.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                if (key == null || value == null) continue;

                String identifier = String.valueOf(key);
                int colon = identifier.indexOf(':');
                // A colon at the start or end means an empty namespace or name, for example ":mew"
                // or "ns:", and such keys are skipped.
                if (colon <= 0 || colon >= identifier.length() - 1) continue;

                String namespace = identifier.substring(0, colon);
                if (!NAMESPACES.contains(namespace)) continue;

                String spawnName = identifier.substring(colon + 1);
                int slash = spawnName.lastIndexOf('/');
                // Only the last path segment is used. For example, "legendary_spawn_torlador:x/y/mew"
                // reads legendary_spawn_torlador/mew.json.
                if (slash >= 0) spawnName = spawnName.substring(slash + 1);

                Path path = root.resolve(namespace).resolve(spawnName + ".json").normalize();
                // The prefix check rejects names that resolve outside the spawns root. A missing
                // file leaves the original entry in place.
                if (!path.startsWith(root) || !Files.isRegularFile(path)) continue;

                String json = Files.readString(path, StandardCharsets.UTF_8);
                // Parsing into the existing value's runtime class gives the replacement the same
                // type as the entry it replaces.
                Object freshSpawnSet = fromJson.invoke(gson, json, value.getClass());
                if (freshSpawnSet == null) continue;

                copyTransientPath(value, freshSpawnSet);
                result.put(key, freshSpawnSet);
                replaced++;
            }

            // Sets and logs the count only when it changed, so repeated reloads with the same
            // result print nothing.
            if (replaced != lastReplacementCount) {
                lastReplacementCount = replaced;
                System.out.println("[Cobblemon All in the One] Applied " + replaced + " configured spawn sets to Cobblemon WORLD_SPAWN_POOL reload input.");
            }
            return result;
        } catch (Throwable e) {
            System.err.println("[Cobblemon All in the One] Could not apply configured spawn sets to Cobblemon reload: " + e);
            e.printStackTrace(System.err);
            // On any failure the untouched input is returned, so the reload continues with the
            // sets it was given.
            return overrides;
        }
    }

    /**
     * Carries the "path" field, found anywhere in each class hierarchy, from the old value to the
     * replacement. If either side lacks the field, nothing is copied.
     */
    private static void copyTransientPath(Object oldValue, Object newValue) {
        try {
            Field oldPath = findField(oldValue.getClass(), "path");
            Field newPath = findField(newValue.getClass(), "path");
            if (oldPath == null || newPath == null) return;
            oldPath.setAccessible(true);
            newPath.setAccessible(true);
            newPath.set(newValue, oldPath.get(oldValue));
        } catch (Throwable ignored) {
            // Copying the path is best effort; failures are ignored.
        }
    }

    /**
     * Walks up the superclasses because getDeclaredField searches only one class. It returns null
     * when no class in the chain declares the name.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try { return current.getDeclaredField(name); }
            catch (NoSuchFieldException ignored) { current = current.getSuperclass(); }
        }
        return null;
    }

    /**
     * Uses a public getName() if present, otherwise the declared name field. If neither exists it
     * returns "", which fails the "world" check.
     */
    private static String getPoolName(Object pool) throws Exception {
        Method getName = findNoArg(pool.getClass(), "getName");
        if (getName != null) return String.valueOf(getName.invoke(pool));
        Field name = findField(pool.getClass(), "name");
        if (name != null) {
            name.setAccessible(true);
            return String.valueOf(name.get(pool));
        }
        return "";
    }

    /**
     * Uses the pool's own Gson when it exposes one. Otherwise it takes the Gson from Cobblemon's
     * SpawnLoader singleton.
     */
    private static Object getCobblemonGson(Object pool) throws Exception {
        Method getGson = findNoArg(pool.getClass(), "getGson");
        if (getGson != null) return getGson.invoke(pool);

        Class<?> spawnLoader = Class.forName("com.cobblemon.mod.common.api.spawning.SpawnLoader");
        Object loader = spawnLoader.getField("INSTANCE").get(null);
        getGson = findNoArg(spawnLoader, "getGson");
        if (getGson == null) throw new NoSuchMethodException("SpawnLoader#getGson");
        return getGson.invoke(loader);
    }

    private static Method findNoArg(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 0) return method;
        }
        return null;
    }

    /**
     * Requires the exact (String, Class) parameter types, so overloads such as fromJson(String,
     * Type) are not matched.
     */
    private static Method findFromJsonClass(Class<?> type) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals("fromJson") && method.getParameterCount() == 2) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes[0] == String.class && parameterTypes[1] == Class.class) return method;
            }
        }
        return null;
    }
}
