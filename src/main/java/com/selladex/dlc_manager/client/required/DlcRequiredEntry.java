package com.selladex.dlc_manager.client.required;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One required download, read from its descriptor {@code <dlcRoot>/required/<base>.json5} (keys read
 * ignoring case): {@code id} (default: the base name), {@code name}, {@code displayName{lang}},
 * {@code tips{lang}}, {@code hidden}, {@code inList} (default true), {@code dependencies} [id or {id}],
 * {@code curseforgeProjectId}, {@code curseforgeFileId}, {@code modrinthProjectId},
 * {@code modrinthVersionId}, {@code directUrl} (one URL or a list), {@code downloadPriority} (one or a
 * list of curseforge, modrinth, directUrl), {@code target} (one path or a list, relative to the game
 * dir; a folder, or a .jar/.zip file path) and, written back by the runtime, {@code fileName} and
 * {@code userRemoved}. The downloaded file sits next to the descriptor.
 */
public class DlcRequiredEntry {
    /**
     * Lower case and letters only, the same form downloadPriority tokens are reduced to.
     */
    private static final List<String> DEFAULT_ORDER = List.of("curseforge", "modrinth", "directurl");

    /**
     * Package-private: DlcRequiredLoader compares it to decide whether an entry is reused.
     */
    final JsonObject json;
    private final Path configPath;
    private final Path requiredDir;
    private final String baseName;
    private final String identifier;
    private final Map<String, String> displayNames;
    private final List<DlcRequiredDependency> dependencies = new ArrayList<>();
    private final List<String> directUrls;
    private final List<String> downloadPriority;
    /**
     * volatile so that a value set on a download thread is seen by readers on other threads.
     */
    volatile String requiredFileName;
    volatile boolean userRemoved;
    private volatile String resolvedFileName;

    /**
     * {@code configPath} is where {@code fileName} and {@code userRemoved} are written back (null: kept
     * in memory only); {@code requiredDir} is where the file is downloaded to.
     */
    public DlcRequiredEntry(JsonObject json, Path configPath, Path requiredDir, String baseName) {
        this.json = json;
        this.configPath = configPath;
        this.requiredDir = requiredDir;
        this.baseName = baseName;
        String id = JsonCaseUtil.getString(json, "id");
        // A missing or blank id falls back to the base name.
        this.identifier = id == null || id.isBlank() ? baseName : id;
        this.displayNames = JsonCaseUtil.readLangMap(JsonCaseUtil.getIgnoreCase(json, "displayName"));
        for (JsonElement dep : elements(json, "dependencies")) {
            // For example, "core" or [{"id": "core"}, "lib"]. Any other element shape gives a null
            // id.
            dependencies.add(new DlcRequiredDependency(dep.isJsonObject() ? JsonCaseUtil.getString(dep.getAsJsonObject(), "id")
                    : dep.isJsonPrimitive() ? dep.getAsString() : null));
        }
        this.directUrls = strings(json, "directUrl");
        List<String> order = new ArrayList<>();
        // Tokens are reduced to lower-case letters. For example, "Direct_URL" gives "directurl"
        // and "CurseForge" gives "curseforge".
        strings(json, "downloadPriority").forEach(token -> order.add(token.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "")));
        // Appending the defaults, then dropping unknowns and duplicates, always yields all three
        // sources. For example, ["modrinth"] gives [modrinth, curseforge, directurl]. The get(0)
        // calls below rely on the list never being empty.
        order.addAll(DEFAULT_ORDER);
        this.downloadPriority = order.stream().filter(DEFAULT_ORDER::contains).distinct().toList();
        this.requiredFileName = JsonCaseUtil.getString(json, "fileName");
        // The screens take the installed file's name from here; until they resolve one it is the persisted name.
        this.resolvedFileName = requiredFileName;
        this.userRemoved = JsonCaseUtil.getBoolean(json, "userRemoved", false);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return JsonCaseUtil.getString(json, "name");
    }

    public Map<String, String> getDisplayNames() {
        return displayNames;
    }

    /** The display name in the game language (en_us on a server), then en_us, any, the name, the id. */
    public String resolveDisplayName() {
        // An empty result from every language falls through to name, then id.
        String text = JsonCaseUtil.resolveLocalized(displayNames, CrossPlatformRuntime.languageCode());
        if (!text.isBlank()) {
            return text;
        }
        String name = getName();
        return name != null && !name.isBlank() ? name : identifier == null ? "" : identifier;
    }

    public boolean isInList() {
        // Read from the JSON on each call, not cached; true when absent.
        return JsonCaseUtil.getBoolean(json, "inList", true);
    }

    public boolean isHidden() {
        return JsonCaseUtil.getBoolean(json, "hidden", false);
    }

    /** Tips by language; a tip breaks lines at the two characters {@code \n}. */
    public Map<String, String> getTips() {
        // Parsed again on every call.
        return JsonCaseUtil.readLangMap(JsonCaseUtil.getIgnoreCase(json, "tips"));
    }

    public List<DlcRequiredDependency> getDependencies() {
        return dependencies;
    }

    public Path getRequiredDir() {
        return requiredDir;
    }

    /** The file in the entry's folder; null for a blank name or one that leaves the folder. */
    public Path resolveRequiredPath(String fileName) {
        if (requiredDir == null || fileName == null || fileName.isBlank()) {
            return null;
        }
        // For example, "../x.jar" normalizes outside the folder, and "." equals the folder; both
        // give null.
        Path path = requiredDir.resolve(fileName).normalize();
        return path.startsWith(requiredDir.normalize()) && !path.equals(requiredDir.normalize()) ? path : null;
    }

    public Path getConfigPath() {
        return configPath;
    }

    public String getBaseName() {
        return baseName;
    }

    /** The persisted {@code fileName}; null before the first download. */
    public String getRequiredFileName() {
        return requiredFileName;
    }

    public String getResolvedFileName() {
        return resolvedFileName;
    }

    public void setResolvedFileName(String resolvedFileName) {
        this.resolvedFileName = resolvedFileName;
    }

    public String getCurseforgeProjectId() {
        return JsonCaseUtil.getString(json, "curseforgeProjectId");
    }

    public String getCurseforgeFileId() {
        return JsonCaseUtil.getString(json, "curseforgeFileId");
    }

    public String getModrinthProjectId() {
        return JsonCaseUtil.getString(json, "modrinthProjectId");
    }

    public String getModrinthVersionId() {
        return JsonCaseUtil.getString(json, "modrinthVersionId");
    }

    public String getDirectUrl() {
        // The first listed direct URL; null when there is none.
        return directUrls.isEmpty() ? null : directUrls.get(0);
    }

    public List<String> getDirectUrls() {
        return directUrls;
    }

    public boolean isDirectUrlPriority() {
        return downloadPriority.get(0).equals("directurl");
    }

    public boolean isCurseForgePriority() {
        return downloadPriority.get(0).equals("curseforge");
    }

    /** All three sources (directurl, curseforge, modrinth): the configured ones first, then CurseForge, Modrinth, direct. */
    public List<String> getDownloadPriorityList() {
        return downloadPriority;
    }

    public List<Path> resolveAppliedTargets() {
        // Each target string goes through DlcPaths.resolveAppliedTarget, in file order.
        return strings(json, "target").stream().map(DlcPaths::resolveAppliedTarget).toList();
    }

    // A single value counts as a list of one.
    private static List<JsonElement> elements(JsonObject json, String key) {
        JsonElement value = JsonCaseUtil.getIgnoreCase(json, key);
        // "a" gives [a], ["a", "b"] gives both, and an absent key gives an empty list.
        return value == null ? List.of() : value.isJsonArray() ? value.getAsJsonArray().asList() : List.of(value);
    }

    // One string or an array of strings; blanks dropped.
    private static List<String> strings(JsonObject json, String key) {
        List<String> result = new ArrayList<>();
        for (JsonElement element : elements(json, key)) {
            // Objects, arrays and JSON null are skipped; kept values are trimmed.
            if (element.isJsonPrimitive() && !element.getAsString().isBlank()) {
                result.add(element.getAsString().trim());
            }
        }
        return result;
    }
}
