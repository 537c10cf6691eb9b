package com.selladex.dlc_manager.client.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.io.IOException;
import java.util.Locale;

/**
 * Looks up one file of a CurseForge project. The API base is the system property {@code dlc_manager.curseforgeApi},
 * the key (sent as {@code x-api-key} when set) {@code dlc_manager.curseforgeKey}. Null means no match; only
 * transport failures throw.
 */
public final class CurseForgeClient {
    private CurseForgeClient() {
    }

    public static final class CurseForgeFile {
        public String url;
        public String fileName;
        public String sha1;
        public String md5;
        public long size;
    }

    /**
     * A numeric value is tried as a file id first; otherwise, or when that finds nothing, the project's files for
     * the game version and loader are searched for one whose file name or display name equals the value.
     * Without a project id there is nothing to look up.
     */
    public static CurseForgeFile fetchFileByIdOrVersion(String projectId, String fileIdOrVersion, String mcVersion,
                                                        String loaderName) throws IOException, InterruptedException {
        // A blank project id or a blank value returns null before any request is made.
        if (projectId == null || projectId.isBlank() || fileIdOrVersion == null || fileIdOrVersion.isBlank()) {
            return null;
        }
        String wanted = fileIdOrVersion.trim();
        String filesUrl = System.getProperty("dlc_manager.curseforgeApi", "https://api.curseforge.com")
                + "/v1/mods/" + ModrinthClient.encode(projectId.trim()) + "/files";
        String key = System.getProperty("dlc_manager.curseforgeKey", "");
        // Without a key no header is sent. The array holds a header name followed by its value and
        // is passed unchanged to ModrinthClient.get.
        String[] headers = key.isBlank() ? new String[0] : new String[]{"x-api-key", key};
        // Only all-digit values are tried as file ids. For example, "4567890" is fetched directly,
        // while "mod-1.2.0.jar" goes straight to the search.
        if (wanted.matches("\\d+")) {
            JsonElement single = ModrinthClient.get(filesUrl + "/" + wanted, headers);
            // A reply that is not an object, or has no data (an error status or an unknown id),
            // falls through to the search.
            if (single != null && single.isJsonObject() && single.getAsJsonObject().has("data")) {
                return toFile(single.getAsJsonObject().getAsJsonObject("data"));
            }
        }
        // Only the first page of 50 files is searched.
        StringBuilder url = new StringBuilder(filesUrl).append("?pageSize=50");
        if (mcVersion != null && !mcVersion.isBlank()) {
            url.append("&gameVersion=").append(ModrinthClient.encode(mcVersion.trim()));
        }
        // An unknown or absent loader adds no filter, so files of every loader are searched.
        int loaderType = loaderType(loaderName);
        if (loaderType > 0) {
            url.append("&modLoaderType=").append(loaderType);
        }
        JsonElement list = ModrinthClient.get(url.toString(), headers);
        if (list == null || !list.isJsonObject() || !list.getAsJsonObject().has("data")) {
            return null;
        }
        // The first match in reply order wins.
        for (JsonElement element : list.getAsJsonObject().getAsJsonArray("data")) {
            JsonObject file = element.getAsJsonObject();
            // The comparison is exact and case-sensitive against either name.
            if (wanted.equals(JsonCaseUtil.getString(file, "fileName")) || wanted.equals(JsonCaseUtil.getString(file, "displayName"))) {
                return toFile(file);
            }
        }
        return null;
    }

    /**
     * An unknown or null name gives 0, which the caller treats as no loader filter.
     */
    private static int loaderType(String loaderName) {
        return switch (loaderName == null ? "" : loaderName.trim().toLowerCase(Locale.ROOT)) {
            case "forge" -> 1;
            case "fabric" -> 4;
            case "quilt" -> 5;
            case "neoforge" -> 6;
            default -> 0;
        };
    }

    private static CurseForgeFile toFile(JsonObject data) {
        CurseForgeFile file = new CurseForgeFile();
        file.url = JsonCaseUtil.getString(data, "downloadUrl");
        file.fileName = JsonCaseUtil.getString(data, "fileName");
        // -1 when fileLength is absent; verify treats that as an unknown size.
        file.size = data.has("fileLength") ? data.get("fileLength").getAsLong() : -1;
        if (data.has("hashes")) {
            for (JsonElement element : data.getAsJsonArray("hashes")) {
                JsonObject hash = element.getAsJsonObject();
                // algo 1 fills sha1 and 2 fills md5; other algorithms are ignored. A later hash of
                // the same algo overwrites an earlier one.
                int algo = hash.has("algo") ? hash.get("algo").getAsInt() : 0;
                if (algo == 1) {
                    file.sha1 = JsonCaseUtil.getString(hash, "value");
                } else if (algo == 2) {
                    file.md5 = JsonCaseUtil.getString(hash, "value");
                }
            }
        }
        return file;
    }
}
