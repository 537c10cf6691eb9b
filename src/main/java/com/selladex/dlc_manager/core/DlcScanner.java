package com.selladex.dlc_manager.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * Lists the DLCs in every DLC root, sub-folders included. A folder holding pack.mcmeta is one
 * item; any other folder only groups items. Skipped: the root's update/ and required/ folders,
 * the first-run marker, JSON-like files (item metadata and lists) and unfinished downloads (.part).
 * <p>
 * An item's metadata sits next to it as {@code <name without extension>.json5} (or .json), with the
 * keys identifier, displayName{lang}, tips{lang}, dependencies[], conflicts[], hidden, alarm,
 * allowEnableByAll, type, target and config. Without a "type" the kind is guessed: .jar is a mod,
 * a pack with data/ a data pack, one with assets/ a resource pack, anything else UNKNOWN.
 */
public class DlcScanner {
    /** A rescan refreshes the item it built before for the same file, so an item held across it stays the shown one. */
    private static final Map<String, DlcItem> ITEMS = new ConcurrentHashMap<>();

    public Map<DlcType, List<DlcItem>> scan() {
        // EnumMap iterates in DlcType declaration order, the on-screen group order. Each list
        // holds items by root, then by sorted path.
        Map<DlcType, List<DlcItem>> result = new EnumMap<>(DlcType.class);
        for (Path root : DlcPathConfig.getDlcRoots()) {
            if (Files.isDirectory(root)) {
                scanDir(root, root, result);
            }
        }
        return result;
    }

    private void scanDir(Path root, Path dir, Map<DlcType, List<DlcItem>> result) {
        List<Path> children;
        try (Stream<Path> list = Files.list(dir)) {
            // Sorted so that item order is stable between scans. A directory that cannot be listed
            // is skipped silently.
            children = list.sorted().toList();
        } catch (IOException e) {
            return;
        }
        for (Path path : children) {
            String name = path.getFileName().toString();
            boolean directory = Files.isDirectory(path);
            if (directory && !Files.exists(path.resolve("pack.mcmeta"))) {
                // update/ and required/ are skipped only directly under a root; deeper folders
                // with those names are scanned.
                if (!(dir.equals(root) && (name.equals("update") || name.equals("required")))) {
                    scanDir(root, path, result);
                }
            } else if (directory || !(name.equals("ShownOnFirstRun") || Json5Util.isJsonLikeName(name)
                    || name.toLowerCase(Locale.ROOT).endsWith(".part"))) {
                // A folder holding pack.mcmeta is an item and is not descended into.
                DlcItem item = buildItem(root, path, directory);
                result.computeIfAbsent(item.getType(), key -> new ArrayList<>()).add(item);
            }
        }
    }

    private DlcItem buildItem(Path root, Path source, boolean directory) {
        String fileName = source.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        // dot <= 0 keeps a name such as ".pack" whole, and "a.b.zip" gives base "a.b". Folders
        // keep their full name. Metadata is looked up in the parent folder.
        String base = directory || dot <= 0 ? fileName : fileName.substring(0, dot);
        JsonObject meta = readMetadata(source.getParent(), base);

        String typeName = JsonCaseUtil.getString(meta, "type");
        // A given type is never checked against the content; an unrecognised one gives UNKNOWN.
        DlcType type = typeName != null ? parseType(typeName) : detectType(source, directory, fileName);
        Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        String rootPart = root.startsWith(gameDir) ? gameDir.relativize(root).toString() : root.toString();
        String rest = root.relativize(source).toString().replace('\\', '/');
        // Type RESOURCE_PACK, root gameDir/dlc and file gameDir/dlc/packs/a.zip give
        // "RESOURCE_PACK:dlc|packs/a.zip". A changed type or path makes a new item, and a
        // different source path under the same key replaces the old item.
        DlcItem item = ITEMS.compute(type.name() + ":" + rootPart + "|" + rest,
                (id, old) -> old != null && old.getSourcePath().equals(source) ? old : new DlcItem(id, type, source));
        // Every field is rewritten on each scan, so a key removed from the metadata falls back to
        // its default.
        item.name = base;
        item.identifier = JsonCaseUtil.getString(meta, "identifier");
        item.displayNames = JsonCaseUtil.readLangMap(JsonCaseUtil.getIgnoreCase(meta, "displayName"));
        item.tooltips = JsonCaseUtil.readLangMap(JsonCaseUtil.getIgnoreCase(meta, "tips"));
        item.dependencies = stringList(JsonCaseUtil.getIgnoreCase(meta, "dependencies"));
        item.conflicts = stringList(JsonCaseUtil.getIgnoreCase(meta, "conflicts"));
        item.hidden = JsonCaseUtil.getBoolean(meta, "hidden", false);
        item.alarm = JsonCaseUtil.getBoolean(meta, "alarm", false);
        item.allowEnableByAll = JsonCaseUtil.getBoolean(meta, "allowEnableByAll", true);
        item.configType = JsonCaseUtil.getBoolean(meta, "config", false);
        item.appliedTargetRaw = JsonCaseUtil.getString(meta, "target");
        // Set last, once every metadata field above is filled in.
        item.setEnabled(DlcApplier.isApplied(item));
        return item;
    }

    // base.json5, else base.json; an empty object when there is none or it cannot be read.
    private static JsonObject readMetadata(Path dir, String base) {
        try {
            JsonObject meta = DcConfigIO.read(Json5Util.resolveConfigPath(dir, base), DcConfigIO.Layout.GENERIC);
            return meta != null ? meta : new JsonObject();
        } catch (Exception ignored) {
            return new JsonObject();
        }
    }

    private static DlcType parseType(String raw) {
        // "Resource_Pack" and "resource-packs" both give RESOURCE_PACK. Inner spaces are kept and
        // match nothing.
        String value = raw.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        return switch (value) {
            case "mod", "mods" -> DlcType.MOD;
            case "resourcepack", "resourcepacks" -> DlcType.RESOURCE_PACK;
            case "datapack", "datapacks" -> DlcType.DATA_PACK;
            case "tacz", "taczpack", "taczpacks" -> DlcType.TACZ_PACK;
            default -> DlcType.UNKNOWN;
        };
    }

    private static DlcType detectType(Path source, boolean directory, String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (!directory && lower.endsWith(".jar")) {
            return DlcType.MOD;
        }
        if (directory) {
            return Files.isDirectory(source.resolve("data")) ? DlcType.DATA_PACK
                    : Files.isDirectory(source.resolve("assets")) ? DlcType.RESOURCE_PACK : DlcType.UNKNOWN;
        }
        if (lower.endsWith(".zip")) {
            try (ZipFile zip = new ZipFile(source.toFile())) {
                boolean data = zip.stream().anyMatch(entry -> entry.getName().startsWith("data/"));
                boolean assets = zip.stream().anyMatch(entry -> entry.getName().startsWith("assets/"));
                // data/ wins when both are present. An unreadable zip is UNKNOWN.
                return data ? DlcType.DATA_PACK : assets ? DlcType.RESOURCE_PACK : DlcType.UNKNOWN;
            } catch (IOException ignored) {
                return DlcType.UNKNOWN;
            }
        }
        return DlcType.UNKNOWN;
    }

    private static List<String> stringList(JsonElement value) {
        List<String> result = new ArrayList<>();
        if (value != null && value.isJsonArray()) {
            for (JsonElement element : value.getAsJsonArray()) {
                // Objects, arrays and JSON null are dropped; a number keeps its text.
                if (element.isJsonPrimitive()) {
                    result.add(element.getAsString());
                }
            }
        }
        return result;
    }
}
