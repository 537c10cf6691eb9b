// Stand-in for the game's Language (net.minecraft.locale.Language): the en_us strings of every assets/*/lang/en_us.json
// on the classpath, over a few of the game's own.
package net.minecraft.locale;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

/**
 * Reads only en_us files, once, on the first m_128107_ call, so the LanguageManager selection
 * changes nothing; the game loads the selected language over en_us from its resource packs.
 */
public class Language {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private static Language instance;
    private final Map<String, String> strings = new HashMap<>(Map.ofEntries(
            Map.entry("gui.yes", "Yes"), Map.entry("gui.no", "No"), Map.entry("gui.ok", "OK"),
            Map.entry("gui.cancel", "Cancel"), Map.entry("gui.back", "Back"),
            Map.entry("options.on", "ON"), Map.entry("options.off", "OFF"),
            Map.entry("options.generic_value", "%s: %s"), Map.entry("menu.singleplayer", "Singleplayer"),
            Map.entry("menu.multiplayer", "Multiplayer"), Map.entry("menu.online", "Minecraft Realms"),
            Map.entry("menu.options", "Options..."), Map.entry("menu.quit", "Quit Game"),
            Map.entry("menu.returnToGame", "Back to Game"), Map.entry("menu.sendFeedback", "Give Feedback"),
            Map.entry("menu.disconnect", "Disconnect"), Map.entry("menu.game", "Game Menu"),
            Map.entry("narrator.screen.title", "Title Screen")));

    public static synchronized Language m_128107_() {
        if (instance == null) {
            instance = new Language();
            instance.load();
        }
        return instance;
    }

    /** The translation of the key, or the key itself when unknown. */
    public String m_6834_(String key) {
        return strings.getOrDefault(key, key);
    }

    /** Stand-in only: fills %s, %d and %1$s from the arguments (a Component gives its string), %% gives %. */
    public static String format(String pattern, Object... args) {
        Matcher m = ARG.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String value = "%";
            if (!"%".equals(m.group(2))) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // A missing argument becomes an empty string where String.format would throw:
                // format("%s and %s", "a") gives "a and ".
                Object arg = index < args.length ? args[index] : "";
                // Any letter conversion, %d included, inserts the plain string; a width such as
                // %5s does not match and stays in the text.
                value = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        return m.appendTail(sb).toString();
    }

    private void load() {
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Path.of(root.toURI()))) {
                        for (Path namespace : namespaces) {
                            Path file = namespace.resolve("lang/en_us.json");
                            if (Files.isRegularFile(file)) {
                                read(Files.newInputStream(file));
                            }
                        }
                    }
                } else if (root.openConnection() instanceof JarURLConnection connection) {
                    JarFile jar = connection.getJarFile();
                    for (JarEntry entry : jar.stream().toList()) {
                        if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                            read(jar.getInputStream(entry));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void read(InputStream in) throws IOException {
        try (in) {
            Map<String, String> loaded = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
            if (loaded != null) {
                strings.putAll(loaded);
            }
        }
    }
}
