// Stand-in for the outside web services (Modrinth API, CurseForge API, GitHub releases API, plain file hosts). Every
// answer is computed from the files under DIR; nothing is canned. Run: java host.WebStandIn DIR PORT (0 = any free
// port); in-process: start(dir, 0), port(), stop(). Point dlc_manager.modrinthApi/curseforgeApi/githubApi at
// BASE = http://localhost:PORT.
// GET|HEAD /files/<path>    DIR/<path>: Content-Length, Accept-Ranges: bytes, Range bytes=a-b|a- -> 206 +
//                           Content-Range (416 if unsatisfiable), Content-Disposition: attachment; filename="<name>";
//                           filename*=UTF-8''<name>, Content-MD5 (base64, full answers)
// GET|HEAD /redirect/<path> 302 to /files/<path>
// GET /v2/project/P/version[?loaders=["forge"]&game_versions=["1.20.1"]], /v2/version/ID    DIR/modrinth/P/<file>
// GET /v1/mods/M/files[?gameVersion=1.20.1&modLoaderType=1], /v1/mods/M/files/FILEID       DIR/curseforge/M/<file>
// GET /repos/O/R/releases, /repos/O/R/releases/latest                                      DIR/github/O/R/<tag>/
// else 404 {"message":"Not Found"}.
// Modrinth/CurseForge: one version per file, newest mtime first. The file name split on '-' (no extension) gives
// the version as its last part (version_number / displayName), loaders (forge|neoforge|fabric|quilt) and game
// versions (like 1.20.1) as earlier parts: mymod-forge-1.20.1-2.0.0.jar. Ids: crc32("<project>/<file>") as 8 hex
// digits (Modrinth) or a 31-bit number (CurseForge). Size, hashes (Modrinth sha1/sha512, CurseForge algo 1 sha1,
// 2 md5) from the bytes; url/downloadUrl = BASE/files/<modrinth|curseforge>/<project>/<file>. modLoaderType: 1 forge,
// 4 fabric, 5 quilt, 6 neoforge; CurseForge gameVersions holds game versions and loaders ("Forge").
// GitHub: each <tag> folder is a release: tag_name = name = <tag>, body = <tag>/body.md or "", published_at = the
// folder's mtime, draft/prerelease false, assets = its other files {name, size, digest "sha256:<hex>",
// browser_download_url = BASE/files/github/O/R/<tag>/<file>}; highest version first (tag numbers compared in
// order); latest = the highest.
package host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;

/**
 * Serves HTTP on the loopback address and builds every answer from the files under dir. Unlike the
 * real services, it never reads an API key, token or Accept header. It sends no rate-limit headers
 * and does no paging, so each list answer holds every matching entry at once.
 */
public final class WebStandIn {
    private static final Map<String, String> LOADERS = Map.of("forge", "Forge", "neoforge", "NeoForge", "fabric", "Fabric", "quilt", "Quilt");
    private static final Map<String, String> CF_LOADER_TYPES = Map.of("1", "forge", "4", "fabric", "5", "quilt", "6", "neoforge");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private final Path dir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private WebStandIn(Path dir, int port) throws IOException {
        this.dir = dir.toAbsolutePath().normalize();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WebStandIn web = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("WebStandIn serving " + web.dir + " at http://localhost:" + web.port());
    }

    public static WebStandIn start(Path dir, int port) throws IOException {
        return new WebStandIn(dir, port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String[] p = path.substring(1).split("/");
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + port());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            int n = p.length;
            if (p[0].equals("files") && n > 1) {
                serveFile(ex, path.substring("/files/".length()));
            } else if (p[0].equals("redirect") && n > 1) {
                ex.getResponseHeaders().set("Location", "/files/" + ex.getRequestURI().getRawPath().substring("/redirect/".length()));
                ex.sendResponseHeaders(302, -1);
            } else if (n == 4 && p[0].equals("v2") && p[1].equals("project") && p[3].equals("version")) {
                modrinthVersions(ex, base, p[2], query);
            } else if (n == 3 && p[0].equals("v2") && p[1].equals("version")) {
                modrinthVersion(ex, base, p[2]);
            } else if ((n == 4 || n == 5) && p[0].equals("v1") && p[1].equals("mods") && p[3].equals("files")) {
                // The CurseForge API requires an x-api-key header and puts a pagination object
                // next to data in a file list. Here no key is checked, and the list answer holds
                // only data.
                curseForgeFiles(ex, base, p[2], n == 5 ? p[4] : null, query);
            } else if ((n == 4 || n == 5 && p[4].equals("latest")) && p[0].equals("repos") && p[3].equals("releases")) {
                releases(ex, base, p[1], p[2], n == 5);
            } else {
                notFound(ex);
            }
        } catch (IOException ignored) {
            // the client went away, e.g. a probe that reads only the headers
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String relative) throws IOException {
        Path file = dir.resolve(relative).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
            notFound(ex);
            return;
        }
        String name = file.getFileName().toString();
        long length = Files.size(file);
        long start = 0;
        long end = length - 1;
        int code = 200;
        Headers h = ex.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        h.set("Content-Type", "application/octet-stream");
        h.set("Content-Disposition", "attachment; filename=\"" + name + "\"; filename*=UTF-8''" + encode(name));
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        if (m.matches()) {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(m.group(2)));
            if (start > end) {
                h.set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        } else {
            h.set("Content-MD5", Base64.getEncoder().encodeToString(digest(file, "MD5")));
        }
        long count = end - start + 1;
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            h.set("Content-Length", Long.toString(count));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, count == 0 ? -1 : count);
        try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(start);
            byte[] buffer = new byte[65536];
            for (int read; count > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, count))) > 0; count -= read) {
                out.write(buffer, 0, read);
            }
        }
    }

    private void modrinthVersions(HttpExchange ex, String base, String project, Map<String, String> query) throws IOException {
        Path folder = folder("modrinth", project);
        if (folder == null) {
            notFound(ex);
            return;
        }
        List<String> loaders = jsonList(query.get("loaders"));
        List<String> gameVersions = jsonList(query.get("game_versions"));
        JsonArray out = new JsonArray();
        for (Path file : newestFirst(folder)) {
            Meta meta = Meta.of(file);
            if ((loaders.isEmpty() || meta.loaders.stream().anyMatch(loaders::contains))
                    && (gameVersions.isEmpty() || meta.gameVersions.stream().anyMatch(gameVersions::contains))) {
                out.add(modrinthJson(base, project, file, meta));
            }
        }
        sendJson(ex, 200, out);
    }

    private void modrinthVersion(HttpExchange ex, String base, String id) throws IOException {
        for (Path folder : list(dir.resolve("modrinth"), Files::isDirectory)) {
            String project = folder.getFileName().toString();
            for (Path file : list(folder, Files::isRegularFile)) {
                if (String.format("%08x", stableId(project, file)).equals(id)) {
                    sendJson(ex, 200, modrinthJson(base, project, file, Meta.of(file)));
                    return;
                }
            }
        }
        notFound(ex);
    }

    private JsonObject modrinthJson(String base, String project, Path file, Meta meta) throws IOException {
        String name = file.getFileName().toString();
        JsonObject entry = json("url", base + "/files/modrinth/" + encode(project) + "/" + encode(name), "filename", name,
                "size", Files.size(file), "primary", true,
                "hashes", json("sha1", hex(digest(file, "SHA-1")), "sha512", hex(digest(file, "SHA-512"))));
        // Modrinth version objects carry more fields, such as name, version_type and dependencies.
        // Here only these few are filled, and each version has exactly one file, always marked
        // primary.
        return json("id", String.format("%08x", stableId(project, file)), "project_id", project,
                "version_number", meta.version, "game_versions", meta.gameVersions, "loaders", meta.loaders,
                "date_published", Files.getLastModifiedTime(file).toInstant().toString(), "files", List.of(entry));
    }

    private void curseForgeFiles(HttpExchange ex, String base, String mod, String fileId, Map<String, String> query) throws IOException {
        Path folder = folder("curseforge", mod);
        if (folder == null) {
            notFound(ex);
            return;
        }
        String gameVersion = query.get("gameVersion");
        String loader = CF_LOADER_TYPES.get(query.getOrDefault("modLoaderType", ""));
        List<JsonObject> matches = new ArrayList<>();
        for (Path file : newestFirst(folder)) {
            Meta meta = Meta.of(file);
            long id = stableId(mod, file) & 0x7fffffffL;
            if (fileId != null ? Long.toString(id).equals(fileId) : (gameVersion == null || meta.gameVersions.contains(gameVersion))
                    && (loader == null || meta.loaders.contains(loader))) {
                List<String> gameVersions = new ArrayList<>(meta.gameVersions);
                meta.loaders.forEach(l -> gameVersions.add(LOADERS.get(l)));
                String name = file.getFileName().toString();
                matches.add(json("id", id, "displayName", meta.version, "fileName", name, "fileLength", Files.size(file),
                        "downloadUrl", base + "/files/curseforge/" + encode(mod) + "/" + encode(name),
                        "hashes", List.of(json("value", hex(digest(file, "SHA-1")), "algo", 1), json("value", hex(digest(file, "MD5")), "algo", 2)),
                        "gameVersions", gameVersions));
            }
        }
        if (fileId != null && matches.isEmpty()) {
            notFound(ex);
        } else {
            sendJson(ex, 200, json("data", fileId != null ? matches.get(0) : matches));
        }
    }

    private void releases(HttpExchange ex, String base, String owner, String repo, boolean latest) throws IOException {
        Path folder = folder("github", owner, repo);
        if (folder == null) {
            notFound(ex);
            return;
        }
        List<Path> tags = list(folder, Files::isDirectory);
        tags.sort((a, b) -> compareVersions(b.getFileName().toString(), a.getFileName().toString()));
        List<JsonObject> out = new ArrayList<>();
        for (Path tag : tags) {
            String name = tag.getFileName().toString();
            List<JsonObject> assets = new ArrayList<>();
            for (Path file : list(tag, f -> Files.isRegularFile(f) && !f.getFileName().toString().equals("body.md"))) {
                String fileName = file.getFileName().toString();
                assets.add(json("name", fileName, "size", Files.size(file), "digest", "sha256:" + hex(digest(file, "SHA-256")),
                        "browser_download_url", base + "/files/github/" + encode(owner) + "/" + encode(repo) + "/" + encode(name) + "/" + encode(fileName)));
            }
            Path body = tag.resolve("body.md");
            // draft and prerelease are always false here, so unlike on GitHub no release can be a
            // draft or a pre-release.
            out.add(json("tag_name", name, "name", name, "body", Files.isRegularFile(body) ? Files.readString(body) : "",
                    "draft", false, "prerelease", false,
                    "published_at", Files.getLastModifiedTime(tag).toInstant().toString(), "assets", assets));
        }
        if (latest && out.isEmpty()) {
            notFound(ex);
        } else {
            // GitHub's latest release is the most recently created one that is neither a draft nor
            // a pre-release. Here it is the tag with the highest version number, whatever the
            // folder times are.
            sendJson(ex, 200, latest ? out.get(0) : toJson(out));
        }
    }

    /** Compares the numbers in two version strings in order ("v1.10" &gt; "v1.9"), then the text. */
    static int compareVersions(String a, String b) {
        Matcher ma = NUMBER.matcher(a);
        Matcher mb = NUMBER.matcher(b);
        while (true) {
            boolean fa = ma.find();
            boolean fb = mb.find();
            if (!fa || !fb) {
                return fa == fb ? a.compareTo(b) : fa ? 1 : -1;
            }
            int c = new BigInteger(ma.group()).compareTo(new BigInteger(mb.group()));
            if (c != 0) {
                return c;
            }
        }
    }

    /** What a file name says about itself; see the layout at the top of the file. */
    private record Meta(String version, List<String> loaders, List<String> gameVersions) {
        static Meta of(Path file) {
            String stem = file.getFileName().toString().replaceFirst("\\.[A-Za-z][A-Za-z0-9]*$", "");
            String[] parts = stem.split("-");
            List<String> loaders = new ArrayList<>();
            List<String> gameVersions = new ArrayList<>();
            for (int i = 0; i < parts.length - 1; i++) {
                String part = parts[i].toLowerCase(Locale.ROOT);
                if (LOADERS.containsKey(part)) {
                    loaders.add(part);
                } else if (part.matches("\\d+\\.\\d+(\\.\\d+)*")) {
                    gameVersions.add(part);
                }
            }
            return new Meta(parts[parts.length - 1], loaders, gameVersions);
        }
    }

    /** DIR/root/names... when it is a folder inside DIR/root, else null. */
    private Path folder(String root, String... names) {
        Path folder = dir.resolve(root).resolve(String.join("/", names)).normalize();
        return folder.startsWith(dir.resolve(root)) && Files.isDirectory(folder) ? folder : null;
    }

    private static long stableId(String prefix, Path file) {
        CRC32 crc = new CRC32();
        crc.update((prefix + "/" + file.getFileName()).getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    private static List<Path> newestFirst(Path folder) throws IOException {
        List<Path> files = list(folder, Files::isRegularFile);
        files.sort(Comparator.comparingLong((Path f) -> -f.toFile().lastModified()).thenComparing(Path::toString));
        return files;
    }

    private static List<Path> list(Path folder, Predicate<Path> filter) throws IOException {
        if (!Files.isDirectory(folder)) {
            return new ArrayList<>();
        }
        try (Stream<Path> stream = Files.list(folder)) {
            return new ArrayList<>(stream.filter(filter).sorted().toList());
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static List<String> jsonList(String json) {
        List<String> out = new ArrayList<>();
        if (json != null) {
            JsonParser.parseString(json).getAsJsonArray().forEach(e -> out.add(e.getAsString()));
        }
        return out;
    }

    /** A JSON object from name, value pairs; values are strings, numbers, booleans, JSON or lists of those. */
    private static JsonObject json(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            object.add((String) pairs[i], toJson(pairs[i + 1]));
        }
        return object;
    }

    private static JsonElement toJson(Object value) {
        if (value instanceof List<?> list) {
            JsonArray array = new JsonArray();
            list.forEach(v -> array.add(toJson(v)));
            return array;
        }
        return value instanceof JsonElement element ? element : new Gson().toJsonTree(value);
    }

    private static void notFound(HttpExchange ex) throws IOException {
        sendJson(ex, 404, json("message", "Not Found"));
    }

    private static void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static byte[] digest(Path file, String algorithm) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            in.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), md));
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
