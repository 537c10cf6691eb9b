/*
 * Turns the Content-Disposition header of an HTTP response into a file name. It tries the
 * extended, charset-tagged form first and falls back to the plain quoted or bare form. It keeps no
 * state.
 */
package com.selladex.dlc_manager.client.download;

import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the file name a server announces in {@code Content-Disposition}.
 */
public final class DlcDownloadHeaderUtil {
    /**
     * Group 1 is the charset before the first apostrophe and group 2 the encoded value after the
     * second; for example filename*=UTF-8''a%20b.zip gives UTF-8 and a%20b.zip.
     */
    private static final Pattern EXTENDED = Pattern.compile("(?i)filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)");
    /**
     * The start-or-semicolon anchor stops a match inside another parameter's name; group 2 holds a
     * quoted name and group 1 the raw value up to the next semicolon.
     */
    private static final Pattern PLAIN = Pattern.compile("(?i)(?:^|;)\\s*filename\\s*=\\s*(\"([^\"]*)\"|[^;]+)");

    private DlcDownloadHeaderUtil() {
    }

    /**
     * {@code filename*=UTF-8''...} wins over {@code filename="..."}; null when the header names no file.
     */
    public static String extractFileNameFromHeaders(HttpURLConnection connection) {
        String header = connection == null ? null : connection.getHeaderField("Content-Disposition");
        if (header == null) {
            return null;
        }
        Matcher extended = EXTENDED.matcher(header);
        if (extended.find()) {
            try {
                String charset = extended.group(1).isBlank() ? "UTF-8" : extended.group(1).trim();
                // A literal plus is escaped first so URLDecoder keeps it instead of turning it
                // into a space; an unknown charset or a bad escape throws and falls through to the
                // plain form.
                String name = URLDecoder.decode(extended.group(2).trim().replace("+", "%2B"), charset);
                if (!name.isBlank()) {
                    return name;
                }
            } catch (Exception ignored) {
            }
        }
        Matcher plain = PLAIN.matcher(header);
        if (plain.find()) {
            // Group 2 is set only for the quoted form, so a quoted name keeps its inner spaces
            // while a bare one is trimmed.
            String name = plain.group(2) != null ? plain.group(2) : plain.group(1).trim();
            return name.isBlank() ? null : name;
        }
        return null;
    }
}
