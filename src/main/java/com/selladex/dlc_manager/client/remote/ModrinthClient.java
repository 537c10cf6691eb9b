package com.selladex.dlc_manager.client.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Looks up one file of a Modrinth version. The API base is the system property {@code dlc_manager.modrinthApi}.
 * Null means no match (unknown project or version, or an error status); only transport failures throw.
 */
public final class ModrinthClient {
    private ModrinthClient() {
    }

    public static final class ModrinthVersion {
        public String url;
        public String fileName;
        public String sha1;
        public String sha512;
        public long size;
    }

    /**
     * A value shaped like a version id (8 letters or digits) is fetched directly; otherwise, or when that finds
     * nothing, the project's versions for the game version and loader are searched for that version number or id.
     */
    public static ModrinthVersion fetchVersionByIdOrVersion(String projectId, String versionIdOrNumber, String mcVersion,
                                                            String loaderName) throws IOException, InterruptedException {
        // A blank value returns null. A project id is only needed for the search below.
        if (versionIdOrNumber == null || versionIdOrNumber.isBlank()) {
            return null;
        }
        String wanted = versionIdOrNumber.trim();
        String base = System.getProperty("dlc_manager.modrinthApi", "https://api.modrinth.com");
        // For example, "AbCd1234" is fetched directly, while "1.2.0" is not. A version number that
        // is 8 letters or digits is tried as an id first.
        if (wanted.matches("[A-Za-z0-9]{8}")) {
            ModrinthVersion direct = toVersion(get(base + "/v2/version/" + encode(wanted)));
            // toVersion gives null for a reply without files, and the search below runs then.
            if (direct != null) {
                return direct;
            }
        }
        // The search needs a project id.
        if (projectId == null || projectId.isBlank()) {
            return null;
        }
        StringBuilder url = new StringBuilder(base).append("/v2/project/").append(encode(projectId.trim())).append("/version");
        // Tracks whether the query has begun, so the second parameter joins with '&'.
        char sep = '?';
        if (loaderName != null && !loaderName.isBlank()) {
            // The value is a JSON array, percent-encoded. For example, fabric becomes ["fabric"]
            // before encoding.
            url.append(sep).append("loaders=").append(encode("[\"" + loaderName.trim() + "\"]"));
            sep = '&';
        }
        if (mcVersion != null && !mcVersion.isBlank()) {
            url.append(sep).append("game_versions=").append(encode("[\"" + mcVersion.trim() + "\"]"));
        }
        JsonElement list = get(url.toString());
        if (list == null || !list.isJsonArray()) {
            return null;
        }
        // Non-object elements are skipped; the first match in reply order wins.
        for (JsonElement element : list.getAsJsonArray()) {
            if (element.isJsonObject() && (wanted.equals(JsonCaseUtil.getString(element.getAsJsonObject(), "version_number"))
                    || wanted.equals(JsonCaseUtil.getString(element.getAsJsonObject(), "id")))) {
                return toVersion(element);
            }
        }
        return null;
    }

    private static ModrinthVersion toVersion(JsonElement element) {
        if (element == null || !element.isJsonObject() || !element.getAsJsonObject().has("files")) {
            return null;
        }
        JsonObject chosen = null;
        for (JsonElement file : element.getAsJsonObject().getAsJsonArray("files")) {
            JsonObject object = file.getAsJsonObject();
            // The first file is the default. A later primary file replaces it, and the last
            // primary one wins.
            if (chosen == null || object.has("primary") && object.get("primary").getAsBoolean()) {
                chosen = object;
            }
        }
        if (chosen == null) {
            return null;
        }
        ModrinthVersion version = new ModrinthVersion();
        version.url = JsonCaseUtil.getString(chosen, "url");
        version.fileName = JsonCaseUtil.getString(chosen, "filename");
        // -1 when size is absent; verify treats that as an unknown size.
        version.size = chosen.has("size") ? chosen.get("size").getAsLong() : -1;
        JsonObject hashes = JsonCaseUtil.getObjectIgnoreCase(chosen, "hashes");
        version.sha1 = JsonCaseUtil.getString(hashes, "sha1");
        version.sha512 = JsonCaseUtil.getString(hashes, "sha512");
        return version;
    }

    /**
     * Parsed JSON of a GET, or null for an error status or a body that is not JSON. Shared with {@link CurseForgeClient}.
     */
    static JsonElement get(String url, String... headers) throws IOException {
        String body = DlcDownloadService.fetchText(url, headers);
        try {
            return body == null ? null : JsonParser.parseString(body);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String encode(String value) {
        // Form encoding in UTF-8: a space becomes "+" and '/' becomes "%2F".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
