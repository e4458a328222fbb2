/*
 * Keeps a folder of JSON spawn files under the Fabric config directory and pushes its contents
 * into Cobblemon's world spawn pool through reflection. initialize copies any missing bundled
 * defaults, records a fingerprint of the folder and hooks server start, stop, data pack reload and
 * tick events. Those hooks call applyConfigToCobblemon, which parses every file with the pool's
 * own Gson, swaps matching entries in the pool and stores the new fingerprint. LAST_APPLIED_IDS
 * and watchedFingerprint carry state from one apply to the next. loadEntries, reset and
 * markChanged serve code that edits the files directly.
 */
package torlador.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;

public final class SpawnConfigManager {
    public static final String MOD_ID = "cobblemon-all-in-the-one";
    /**
     * Holds a reference to each listener proxy registered by registerFabricEvent; nothing in this
     * class reads it back.
     */
    private static final List<Object> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Spawn ids found in the config files at the last successful apply. The next apply removes
     * these ids from the pool before adding the current spawns, so an id deleted from a file also
     * leaves the pool. The field uses its own monitor because the stop hook clears it without
     * holding the class lock.
     */
    private static final Set<String> LAST_APPLIED_IDS = new HashSet<>();
    private static Path configRoot;
    /**
     * Set by the start hook. The stop hook clears it only when the stopping server is the same
     * object, compared by identity.
     */
    private static volatile Object currentServer;
    /**
     * Long.MIN_VALUE marks the stored value as stale. markChanged sets it so that the next tick
     * check finds a different fingerprint and applies the config again.
     */
    private static volatile long watchedFingerprint = Long.MIN_VALUE;
    /**
     * Only the tick hook touches this field. It counts ticks since the last folder check.
     */
    private static int tickCounter;

    private SpawnConfigManager() {}

    public static void initialize() {
        configRoot = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID);
        // A failure here is only logged, so the event hooks below are still registered. In that
        // case watchedFingerprint keeps its old value.
        try {
            installMissingDefaults();
            watchedFingerprint = fingerprint();
        } catch (Exception e) {
            log("Could not create the configuration", e);
        }

        // SERVER_STARTED passes the server as its only argument. The server is remembered and the
        // config is applied to it at once.
        registerFabricEvent("net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents", "SERVER_STARTED", args -> {
            if (args.length > 0) {
                currentServer = args[0];
                applyConfigToCobblemon(args[0]);
            }
        });
        registerFabricEvent("net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents", "SERVER_STOPPED", args -> {
            if (args.length > 0 && currentServer == args[0]) currentServer = null;
            synchronized (LAST_APPLIED_IDS) { LAST_APPLIED_IDS.clear(); }
        });
        // Fabric passes (server, resource manager, success flag) here. The config is applied again
        // only when the reload reports success.
        registerFabricEvent("net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents", "END_DATA_PACK_RELOAD", args -> { if (args.length >= 3 && Boolean.TRUE.equals(args[2])) applyConfigToCobblemon(args[0]); });
        // Every 40 ticks, re-apply the config if any file in the spawns folder changed.
        registerFabricEvent("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents", "END_SERVER_TICK", args -> {
            // The counter runs from 1 to 40 before the check, so the folder is walked once per 40
            // ticks, which is about two seconds at 20 ticks per second.
            if (++tickCounter < 40) return;
            tickCounter = 0;
            // A change in the path, size or modification time of any file, not only .json files,
            // gives a new hash and triggers an apply.
            if (fingerprint() != watchedFingerprint && args.length > 0) applyConfigToCobblemon(args[0]);
        });
        System.out.println("[Cobblemon All in the One] Config folder: " + configRoot);
    }

    /**
     * Resolves the path lazily, so callers such as SpawnReloadOverride work even when initialize
     * has not run yet.
     */
    public static Path configRoot() { if (configRoot == null) configRoot = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID); return configRoot; }
    public static Path spawnsRoot() { return configRoot().resolve("spawns"); }
    @SuppressWarnings("unchecked")
    public static synchronized List<SpawnEntry> loadEntries() throws IOException {
        installMissingDefaults();
        List<SpawnEntry> entries = new ArrayList<>();
        try (var paths = Files.walk(spawnsRoot())) {
            for (Path path : paths.filter(Files::isRegularFile).filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList())
                if (JsonIO.read(path) instanceof Map<?, ?> root) entries.add(new SpawnEntry(path, spawnsRoot().relativize(path).toString().replace('\\', '/'), (Map<String, Object>) root));
        }
        return entries;
    }

    /**
     * Overwrites the file with the bundled copy at the same relative path. If no bundled
     * counterpart exists, it throws IOException and leaves the file unchanged.
     */
    public static synchronized void reset(SpawnEntry entry) throws IOException {
        String resource = "/default_spawns/" + entry.relativeName();
        try (InputStream input = SpawnConfigManager.class.getResourceAsStream(resource)) {
            if (input == null) throw new IOException("Missing bundled default: " + resource);
            Files.createDirectories(entry.path().getParent());
            Files.copy(input, entry.path(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Forces the next tick check to apply the config, whatever the fingerprint now is.
        markChanged();
    }

    public static void markChanged() { watchedFingerprint = Long.MIN_VALUE; }

    public static String openSpawnsFolderStatus() {
        if (openSpawnsFolder()) return "JSON folder opened. Advanced conditions can be edited there.";
        return "Could not open folder: " + spawnsRoot().toAbsolutePath().normalize();
    }

    /**
     * Returning true means only that the launcher process started. Any os.name that contains
     * neither "win" nor "mac" falls through to xdg-open.
     */
    public static boolean openSpawnsFolder() {
        try {
            Path folder = spawnsRoot().toAbsolutePath().normalize();
            Files.createDirectories(folder);
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) new ProcessBuilder("explorer.exe", folder.toString()).start();
            else if (os.contains("mac")) new ProcessBuilder("open", folder.toString()).start();
            else new ProcessBuilder("xdg-open", folder.toString()).start();
            return true;
        } catch (Exception e) { log("Could not open JSON folder", e); return false; }
    }

    /**
     * index.txt lists one relative path per line. Each bundled file is copied only when no file
     * exists at its target, so existing user files are not overwritten.
     */
    private static synchronized void installMissingDefaults() throws IOException {
        Files.createDirectories(spawnsRoot());
        try (InputStream index = SpawnConfigManager.class.getResourceAsStream("/default_spawns/index.txt")) {
            if (index == null) throw new IOException("Missing default spawn index");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(index, StandardCharsets.UTF_8))) {
                String relative; while ((relative = reader.readLine()) != null) {
                    if (relative.isBlank()) continue;
                    // Normalising and then checking the prefix rejects index lines such as
                    // "../x.json" that would resolve outside the spawns folder.
                    Path target = spawnsRoot().resolve(relative).normalize(); if (!target.startsWith(spawnsRoot())) throw new IOException("Invalid default path: " + relative);
                    if (Files.exists(target)) continue; Files.createDirectories(target.getParent());
                    // Files.copy without REPLACE_EXISTING throws if the target appeared after the
                    // exists check.
                    try (InputStream resource = SpawnConfigManager.class.getResourceAsStream("/default_spawns/" + relative)) { if (resource == null) throw new IOException("Missing default resource: " + relative); Files.copy(resource, target); }
                }
            }
        }
    }

    // Hash over every file's path, size and modification time under the spawns folder.
    private static long fingerprint() {
        long hash = 1125899906842597L;
        // A missing folder returns the seed unchanged. An I/O failure returns System.nanoTime(),
        // which will almost surely differ from the stored value and so triggers an apply attempt.
        try {
            if (!Files.isDirectory(spawnsRoot())) return hash;
            try (var paths = Files.walk(spawnsRoot())) {
                // Sorting makes the hash independent of walk order. Each file folds in its path
                // hash, size and modification time with multiplier 31, and long overflow simply
                // wraps.
                for (Path path : paths.filter(Files::isRegularFile).sorted().toList())
                    hash = 31 * (31 * (31 * hash + path.toString().hashCode()) + Files.size(path)) + Files.getLastModifiedTime(path).toMillis();
            }
        } catch (IOException | UncheckedIOException e) { return System.nanoTime(); }
        return hash;
    }

    @SuppressWarnings("unchecked")
    private static synchronized void applyConfigToCobblemon(Object server) {
        try {
            installMissingDefaults();
            // Taken before the files are read, so an edit saved during the apply shows on the next check.
            long appliedFingerprint = fingerprint();
            // Everything below is reached reflectively through Cobblemon's singleton. Files are
            // parsed with the pool's own Gson and TypeToken, so each file becomes the pool's
            // native spawn set type.
            Class<?> poolsClass = Class.forName("com.cobblemon.mod.common.api.spawning.CobblemonSpawnPools");
            Object pools = poolsClass.getField("INSTANCE").get(null);
            Object worldPool = poolsClass.getMethod("getWORLD_SPAWN_POOL").invoke(pools);
            Object gson = worldPool.getClass().getMethod("getGson").invoke(worldPool);
            Object token = worldPool.getClass().getMethod("getTypeToken").invoke(worldPool);
            Type spawnPoolType = (Type) token.getClass().getMethod("getType").invoke(token);
            Method fromJson = findMethod(gson.getClass(), "fromJson", String.class, Type.class);
            if (fromJson == null) throw new NoSuchMethodException("Gson#fromJson(String, Type)");

            // Ids from the bundled defaults are removed whether or not this class applied them
            // before.
            Set<String> bundledIds = loadBundledSpawnIds();
            Set<String> currentIds = new HashSet<>();
            List<Object> configured = new ArrayList<>();
            try (var paths = Files.walk(spawnsRoot())) {
                // Any unreadable file throws before the pool is touched. The pool,
                // LAST_APPLIED_IDS and watchedFingerprint then keep their old values, and the tick
                // check retries every 40 ticks because the fingerprint still differs.
                for (Path path : paths.filter(Files::isRegularFile).filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList()) {
                    Object pool = fromJson.invoke(gson, Files.readString(path, StandardCharsets.UTF_8), spawnPoolType);
                    if (pool == null) throw new IOException("Could not parse " + path.getFileName());
                    boolean enabled = (boolean) pool.getClass().getMethod("isEnabled").invoke(pool);
                    List<Object> spawns = (List<Object>) pool.getClass().getMethod("getSpawns").invoke(pool);
                    for (Object spawn : spawns) {
                        // The id of every spawn is recorded, including spawns in disabled files
                        // and invalid spawns. Example: a file with enabled false that holds spawn
                        // "x" gets "x" removed and not added back.
                        currentIds.add(String.valueOf(spawn.getClass().getMethod("getId").invoke(spawn)));
                        if (enabled && Boolean.TRUE.equals(spawn.getClass().getMethod("isValid").invoke(spawn))) configured.add(spawn);
                    }
                }
            }

            // Drop bundled and previously applied spawns, then add the configured ones.
            List<Object> details = (List<Object>) worldPool.getClass().getMethod("getDetails").invoke(worldPool);
            Set<String> idsToRemove = new HashSet<>(bundledIds);
            synchronized (LAST_APPLIED_IDS) { idsToRemove.addAll(LAST_APPLIED_IDS); }
            int removed = 0;
            // Removes entries from the pool's live details list in place through the iterator. The
            // configured spawns are then appended at the end.
            for (Iterator<Object> iterator = details.iterator(); iterator.hasNext();) {
                Object detail = iterator.next();
                if (idsToRemove.contains(String.valueOf(detail.getClass().getMethod("getId").invoke(detail)))) {
                    iterator.remove();
                    removed++;
                }
            }
            details.addAll(configured);

            // Prefers a one-argument onServerLoad that accepts the server's class. If none exists,
            // it falls back to precalculate on the pool.
            Method serverLoad = findCompatibleMethod(worldPool.getClass(), "onServerLoad", server);
            if (serverLoad != null) serverLoad.invoke(worldPool, server);
            else worldPool.getClass().getMethod("precalculate").invoke(worldPool);

            // Notifies the pool's observers with a one-element array holding the pool, typed to
            // emit's varargs component type. Any failure here is swallowed so that it cannot undo
            // an apply that already succeeded.
            try {
                Object observable = worldPool.getClass().getMethod("getObservable").invoke(worldPool);
                Method emit = null;
                for (Method candidate : observable.getClass().getMethods()) {
                    if (candidate.getName().equals("emit") && candidate.getParameterCount() == 1 && candidate.getParameterTypes()[0].isArray()) {
                        emit = candidate;
                        break;
                    }
                }
                if (emit != null) {
                    Object observers = Array.newInstance(emit.getParameterTypes()[0].getComponentType(), 1);
                    Array.set(observers, 0, worldPool);
                    emit.invoke(observable, observers);
                }
            } catch (Throwable ignored) {}

            // The remembered ids and the fingerprint are replaced only after every earlier step
            // succeeded.
            synchronized (LAST_APPLIED_IDS) {
                LAST_APPLIED_IDS.clear();
                LAST_APPLIED_IDS.addAll(currentIds);
            }
            watchedFingerprint = appliedFingerprint;
            System.out.println("[Cobblemon All in the One] Applied config directly to Cobblemon WORLD_SPAWN_POOL: removed " + removed + ", added " + configured.size());
        } catch (Throwable e) {
            log("Could not apply config directly to Cobblemon spawn pool", e);
        }
    }

    /**
     * Collects spawns[].id from each bundled file through JsonIO. Unlike installMissingDefaults, a
     * missing resource is skipped here rather than thrown.
     */
    private static Set<String> loadBundledSpawnIds() throws IOException {
        Set<String> ids = new HashSet<>();
        try (InputStream index = SpawnConfigManager.class.getResourceAsStream("/default_spawns/index.txt")) {
            if (index == null) throw new IOException("Missing default spawn index");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(index, StandardCharsets.UTF_8))) {
                String relative;
                while ((relative = reader.readLine()) != null) {
                    if (relative.isBlank()) continue;
                    try (InputStream resource = SpawnConfigManager.class.getResourceAsStream("/default_spawns/" + relative)) { if (resource == null) continue;
                        if (JsonIO.parse(new String(resource.readAllBytes(), StandardCharsets.UTF_8)) instanceof Map<?, ?> root && root.get("spawns") instanceof List<?> spawns)
                            for (Object spawn : spawns) if (spawn instanceof Map<?, ?> map && map.get("id") != null) ids.add(String.valueOf(map.get("id")));
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Tries the exact signature first. Otherwise it returns the first public method with the same
     * name and parameter count, whatever its parameter types, in getMethods order, which Java
     * leaves unspecified.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameters) {
        try { return type.getMethod(name, parameters); } catch (Exception ignored) {}
        for (Method method : type.getMethods()) if (method.getName().equals(name) && method.getParameterCount() == parameters.length) return method;
        return null;
    }

    /**
     * A null argument matches any one-parameter method of that name.
     */
    private static Method findCompatibleMethod(Class<?> type, String name, Object argument) {
        for (Method method : type.getMethods()) if (method.getName().equals(name) && method.getParameterCount() == 1 && (argument == null || method.getParameterTypes()[0].isAssignableFrom(argument.getClass()))) return method;
        return null;
    }

    /**
     * Declared to throw Throwable so the lambdas can call reflective methods directly. Anything
     * thrown leaves the proxy call and reaches the event's invoker.
     */
    private interface EventAction { void accept(Object[] args) throws Throwable; }
    // Registers a listener proxy on a Fabric event without compiling against the Fabric API.
    private static void registerFabricEvent(String eventOwner, String eventName, EventAction action) {
        try {
            Field eventField = Class.forName(eventOwner).getField(eventName);
            Object event = eventField.get(null);
            // The field is typed like Event<Listener>. Its first type argument is the listener
            // interface that the proxy implements.
            if (!(eventField.getGenericType() instanceof ParameterizedType type)) throw new IllegalStateException("Event field has no listener type");
            if (!(type.getActualTypeArguments()[0] instanceof Class<?> listenerType)) throw new IllegalStateException("Unknown listener type");
            Object listener = Proxy.newProxyInstance(SpawnConfigManager.class.getClassLoader(), new Class<?>[]{listenerType}, (proxy, method, args) -> {
                // Object methods are answered locally, so storing, hashing or printing the proxy
                // never runs the action.
                if (method.getDeclaringClass() == Object.class) return switch (method.getName()) { case "toString" -> MOD_ID + " event listener"; case "hashCode" -> System.identityHashCode(proxy); case "equals" -> proxy == (args == null ? null : args[0]); default -> null; };
                // Null args, as with a no-argument listener method, become an empty array, so the
                // actions can safely test args.length.
                action.accept(args == null ? new Object[0] : args);
                return null;
            });
            Method register = null;
            // Chooses the one-parameter register, which is Fabric's default-phase overload, rather
            // than the overload that also takes a phase.
            for (Method method : event.getClass().getMethods()) if (method.getName().equals("register") && method.getParameterCount() == 1) { register = method; break; }
            if (register == null) throw new NoSuchMethodException("Event#register");
            register.invoke(event, listener);
            LISTENERS.add(listener);
        } catch (Exception e) { log("Could not register Fabric event " + eventOwner + "." + eventName, e); }
    }
    private static void log(String message, Throwable error) { System.err.println("[Cobblemon All in the One] " + message + ": " + error); error.printStackTrace(System.err); }
}
