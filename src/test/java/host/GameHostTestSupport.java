package host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Helpers for job tests that drive {@link GameHost} in process: find widgets in its output, make packs. */
public final class GameHostTestSupport {
    /**
     * A widget line reads [index] type "label" ( ...; MULTILINE lets ^ match at each line start.
     */
    private static final Pattern WIDGET = Pattern.compile("^\\[(\\d+)\\] +\\S+ \"(.*)\" \\(", Pattern.MULTILINE);

    private GameHostTestSupport() {
    }

    /** The index of the first widget labelled exactly {@code label} on the last screen printed in {@code out}. */
    public static int widget(String out, String label) {
        // Only the text after the last "screen " is searched, so widgets of earlier screens are
        // ignored; with none, lastIndexOf gives -1 and the whole output is searched.
        Matcher m = WIDGET.matcher(out.substring(Math.max(0, out.lastIndexOf("screen "))));
        while (m.find()) {
            if (m.group(2).equals(label)) {
                return Integer.parseInt(m.group(1));
            }
        }
        // Thrown as AssertionError so a missing widget fails the test with the full output.
        throw new AssertionError("no widget \"" + label + "\" in:\n" + out);
    }

    /** Runs {@code wait 100} until its output holds {@code text} (at most 10 s) and returns that output. */
    public static String waitFor(GameHost host, String text) {
        String out = "";
        // At most 100 waits of 100 ms, 10 s; the last output is returned even without the text,
        // and the caller asserts on it.
        for (int i = 0; i < 100 && !out.contains(text); i++) {
            out = host.exec("wait 100");
        }
        return out;
    }

    /** Writes the mod config of a server dir: server support on, a free DLC-server port (returned), that password. */
    public static int serverConfig(Path gameDir, String password) throws IOException {
        int port;
        // Binding port 0 picks a free port, released again when the socket closes.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Files.createDirectories(gameDir.resolve("config/dlc_manager"));
        Files.writeString(gameDir.resolve("config/dlc_manager/config.json5"), "{\"server\": {\"serverSupport\": true, \"serverPort\": "
                + port + ", \"serverPassword\": \"" + password + "\"}}");
        return port;
    }

    /** Writes a zip (or jar) holding the given entries, given as name, text, name, text ... */
    public static Path zip(Path file, String... namesAndTexts) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream raw = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(raw)) {
            // Names and texts come in pairs; an odd count throws ArrayIndexOutOfBoundsException on
            // the last name.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }
}
