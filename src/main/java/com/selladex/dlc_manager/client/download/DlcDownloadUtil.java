package com.selladex.dlc_manager.client.download;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

/**
 * File name and hash helpers shared by the download code. Nothing here touches the network.
 */
public final class DlcDownloadUtil {
    private DlcDownloadUtil() {
    }

    /**
     * Keeps the last path segment and drops characters no file system accepts; null when nothing usable is left.
     */
    public static String sanitizeFileName(String name) {
        if (name == null) {
            return null;
        }
        // Backslashes count as separators too: "a\b/c.zip" becomes "c.zip".
        String value = name.replace('\\', '/');
        value = value.substring(value.lastIndexOf('/') + 1);
        value = value.replaceAll("[\\p{Cntrl}<>:\"|?*]", "").trim();
        // Leading and trailing dots and spaces are dropped: " .x. " becomes "x", and ".." becomes
        // empty and so yields null.
        value = value.replaceAll("^[. ]+|[. ]+$", "");
        return value.isEmpty() ? null : value;
    }

    /**
     * Last path segment of a URL, percent-decoded, without query or fragment; null if there is none.
     */
    public static String extractFileNameFromUrl(String url) {
        String path = stripQuery(url);
        if (path == null) {
            return null;
        }
        int scheme = path.indexOf("://");
        if (scheme >= 0 && path.indexOf('/', scheme + 3) < 0) {
            return null;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            // Plus signs stay literal; a malformed escape leaves the segment undecoded.
            name = URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
        }
        return name.isBlank() ? null : name;
    }

    public static String stripQuery(String value) {
        if (value == null) {
            return null;
        }
        int cut = value.length();
        int query = value.indexOf('?');
        int fragment = value.indexOf('#');
        if (query >= 0) {
            cut = query;
        }
        // A '#' before the first '?' cuts there, since the '?' is then part of the fragment.
        if (fragment >= 0 && fragment < cut) {
            cut = fragment;
        }
        return value.substring(0, cut);
    }

    /**
     * Lower-case hex digest of the file, or null when the algorithm is unknown or the file unreadable.
     */
    public static String computeHashHex(Path file, String algorithm) {
        byte[] digest = digest(file, algorithm);
        return digest == null ? null : HexFormat.of().formatHex(digest);
    }

    public static String computeMd5Base64(Path file) {
        byte[] digest = digest(file, "MD5");
        return digest == null ? null : Base64.getEncoder().encodeToString(digest);
    }

    /**
     * Trims the value and drops an {@code algo:} or {@code algo=} prefix such as {@code sha1:}.
     */
    public static String normalizeHash(String value) {
        if (value == null) {
            return null;
        }
        // Only sha1, sha-1, sha256, sha-256, sha512, sha-512 and md5 are stripped, in any case,
        // followed by ':' or '='.
        return value.trim().replaceFirst("(?i)^(sha-?1|sha-?256|sha-?512|md5)[:=]", "").trim();
    }

    private static byte[] digest(Path file, String algorithm) {
        if (file == null || algorithm == null) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }
            return md.digest();
        } catch (Exception e) {
            return null;
        }
    }
}
