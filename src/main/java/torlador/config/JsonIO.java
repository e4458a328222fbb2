package torlador.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/**
 * Reads JSON into a mutable tree of maps (keeping key order) and lists, and writes it back
 * readable. A whole number is read as a long, so it is written again as 5 rather than 5.0.
 */
final class JsonIO {
    /**
     * Without LONG_OR_DOUBLE, Gson reads every number as a double. With HTML escaping off,
     * characters such as < and ' are written as they are.
     */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).disableHtmlEscaping().setPrettyPrinting().create();

    private JsonIO() {}

    static Object parse(String json) { return GSON.fromJson(json, Object.class); }
    static Object read(Path path) throws IOException { return parse(Files.readString(path, StandardCharsets.UTF_8)); }
    /**
     * The file always ends with a line separator.
     */
    static void write(Path path, Object value) throws IOException { Files.writeString(path, GSON.toJson(value) + System.lineSeparator(), StandardCharsets.UTF_8); }
}
