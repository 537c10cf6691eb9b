/*
 * Holds process-wide static state shared by every caller: the baseline and override maps are keyed
 * by the id string exactly as given, while the item index is keyed by normalized identifier.
 * updateItemIndex must run before lookups or the rule queries see nothing. The dependency and
 * conflict queries resolve identifiers through that index and read each item's isEnabled and
 * isHidden at call time. Baseline and override values are stored and returned as given, and no
 * method here combines them.
 */
package com.selladex.dlc_manager.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Session state of the DLC list: the baseline (the state at the first scan, i.e. what the game
 * loaded), the wanted states (overrides) and the items by identifier (matched ignoring case and
 * surrounding spaces) for the dependency and conflict rules.
 */
public final class DlcRuntimeState {
    private static final Map<String, Boolean> BASELINE = new HashMap<>();
    private static final Map<String, Boolean> OVERRIDES = new HashMap<>();
    private static final Map<String, DlcItem> BY_IDENTIFIER = new HashMap<>();
    /**
     * Replaced wholesale by updateItemIndex and empty until then; the recursive walks scan this
     * list, so they only see items from the last update.
     */
    private static List<DlcItem> items = List.of();

    private DlcRuntimeState() {
    }

    public static void ensureBaseline(String id, boolean enabledOnDisk) {
        // Only the first value sticks, so later scans leave the baseline alone and only
        // updateBaseline can move it.
        BASELINE.putIfAbsent(id, enabledOnDisk);
    }

    public static void updateBaseline(String id, boolean enabled) {
        BASELINE.put(id, enabled);
    }

    public static Boolean getBaselineEnabled(String id) {
        return BASELINE.get(id);
    }

    /** False when there is no baseline for the id. */
    public static boolean isBaselineDifferent(String id, boolean enabled) {
        Boolean baseline = BASELINE.get(id);
        // Unboxes the stored Boolean, so this compares values rather than references.
        return baseline != null && baseline != enabled;
    }

    public static Boolean getOverride(String id) {
        return OVERRIDES.get(id);
    }

    public static void setOverride(String id, boolean enabled) {
        OVERRIDES.put(id, enabled);
    }

    public static void clearOverride(String id) {
        OVERRIDES.remove(id);
    }

    public static void clearOverrides() {
        OVERRIDES.clear();
    }

    /** The first item wins for a shared identifier. */
    public static void updateItemIndex(List<DlcItem> allItems) {
        items = new ArrayList<>(allItems);
        BY_IDENTIFIER.clear();
        for (DlcItem item : items) {
            String key = normalize(item.getIdentifier());
            // Null or blank identifiers normalize to "" and stay out of the index, so a null or
            // blank lookup always yields null.
            if (!key.isEmpty()) {
                BY_IDENTIFIER.putIfAbsent(key, item);
            }
        }
    }

    public static DlcItem getItemByIdentifier(String identifier) {
        return BY_IDENTIFIER.get(normalize(identifier));
    }

    public static boolean hasMissingDependencies(DlcItem item) {
        return !collectMissingDependencyIdentifiers(item).isEmpty();
    }

    /** The direct dependencies that name no scanned item. */
    public static Set<String> collectMissingDependencyIdentifiers(DlcItem item) {
        Set<String> missing = new LinkedHashSet<>();
        for (String dep : dependenciesOf(item)) {
            // Blank entries are neither resolved nor reported; the LinkedHashSet keeps declaration
            // order and drops exact duplicate strings.
            if (dep != null && !dep.isBlank() && getItemByIdentifier(dep) == null) {
                missing.add(dep);
            }
        }
        return missing;
    }

    /** The disabled non-target dependencies the targets need, transitively, each once. */
    public static DependencyBatchResult collectMissingDependencies(List<DlcItem> targets) {
        Set<DlcItem> targetSet = new HashSet<>(targets);
        List<DependencyLine> lines = new ArrayList<>();
        Set<DlcItem> toEnable = new LinkedHashSet<>();
        ArrayDeque<DlcItem> queue = new ArrayDeque<>();
        targets.stream().filter(item -> item != null).forEach(queue::add);
        while (!queue.isEmpty()) {
            DlcItem owner = queue.poll();
            for (String depId : dependenciesOf(owner)) {
                DlcItem dep = getItemByIdentifier(depId);
                // Unknown ids are left to collectMissingDependencyIdentifiers, and enabled items
                // and targets need nothing. toEnable.add comes last so its false return both skips
                // a second line for the same dependency and stops cycles. Example: target A needs
                // disabled B and B needs A; B is added and queued, then B's dependency A is a
                // target and is skipped.
                if (dep == null || dep.isEnabled() || targetSet.contains(dep) || !toEnable.add(dep)) {
                    continue;
                }
                // Only the first owner that reaches a dependency gets a line for it, with the
                // dependency id as written in that owner's metadata.
                lines.add(new DependencyLine(owner.getIdentifier(), depId));
                queue.add(dep);
            }
        }
        return new DependencyBatchResult(lines, new ArrayList<>(toEnable));
    }

    /** Conflicts of the targets with enabled items or with each other, each pair once, by identifier. */
    public static ConflictBatchResult collectConflicts(List<DlcItem> targets) {
        Set<DlcItem> targetSet = new HashSet<>(targets);
        Set<String> seen = new HashSet<>();
        List<ConflictLine> lines = new ArrayList<>();
        for (DlcItem target : targets) {
            if (target == null) {
                continue;
            }
            for (String conflictId : target.getConflicts()) {
                DlcItem other = getItemByIdentifier(conflictId);
                // The other side must be enabled now or be enabled by this batch; an item listing
                // itself is ignored.
                if (other == null || other == target || !(other.isEnabled() || targetSet.contains(other))) {
                    continue;
                }
                String a = normalize(target.getIdentifier());
                String b = normalize(other.getIdentifier());
                // The key joins the two normalized ids in sorted order, so X listing Y and Y
                // listing X give one line, oriented as the first target met declared it.
                if (seen.add(a.compareTo(b) < 0 ? a + "\n" + b : b + "\n" + a)) {
                    lines.add(new ConflictLine(target.getIdentifier(), other.getIdentifier()));
                }
            }
        }
        return new ConflictBatchResult(lines);
    }

    /** The item itself and every item that depends on it, directly or through others. */
    public static Collection<DlcItem> collectDependentsRecursive(DlcItem item) {
        Set<DlcItem> result = new LinkedHashSet<>();
        ArrayDeque<DlcItem> queue = new ArrayDeque<>();
        queue.add(item);
        while (!queue.isEmpty()) {
            DlcItem current = queue.poll();
            // add doubles as the visited check, so a dependency cycle ends and each item is
            // expanded once.
            if (!result.add(current)) {
                continue;
            }
            String key = normalize(current.getIdentifier());
            for (DlcItem other : items) {
                // An item with no identifier cannot be depended on, so only it is returned; each
                // dequeued item scans every indexed item.
                if (!key.isEmpty() && dependsOn(other, key)) {
                    queue.add(other);
                }
            }
        }
        return result;
    }

    /**
     * Hidden enabled items that the items being disabled (or ones picked here) need and that no
     * other enabled item needs.
     */
    public static Set<DlcItem> collectHiddenDependenciesToDisable(Collection<DlcItem> disabling) {
        Set<DlcItem> off = new HashSet<>(disabling);
        Set<DlcItem> result = new LinkedHashSet<>();
        boolean grew = true;
        // Repeats full passes until one adds nothing, because a hidden item added here counts as
        // being disabled and can free the hidden items only it needed. Example: disabling A, which
        // needs hidden H1, which needs hidden H2; H1 qualifies, and then H2 does, in the same pass
        // or the next.
        while (grew) {
            grew = false;
            for (DlcItem candidate : items) {
                String key = normalize(candidate.getIdentifier());
                if (!candidate.isHidden() || !candidate.isEnabled() || off.contains(candidate) || key.isEmpty()) {
                    continue;
                }
                boolean neededByOff = false;
                boolean neededByOther = false;
                for (DlcItem other : items) {
                    if (dependsOn(other, key)) {
                        if (off.contains(other)) {
                            neededByOff = true;
                        } else if (other.isEnabled()) {
                            // Items that are disabled and not being turned off do not keep a
                            // hidden dependency alive.
                            neededByOther = true;
                        }
                    }
                }
                if (neededByOff && !neededByOther) {
                    off.add(candidate);
                    result.add(candidate);
                    grew = true;
                }
            }
        }
        return result;
    }

    private static List<String> dependenciesOf(DlcItem item) {
        // A null item has no dependencies, so the walks need no null checks of their own.
        return item == null ? List.of() : item.getDependencies();
    }

    private static boolean dependsOn(DlcItem item, String normalizedId) {
        for (String dep : dependenciesOf(item)) {
            // Both sides are normalized, so a dependency string matches an identifier regardless
            // of case and surrounding spaces.
            if (normalize(dep).equals(normalizedId)) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String identifier) {
        // Locale.ROOT keeps lower-casing independent of the default locale, so keys match on every
        // system.
        return identifier == null ? "" : identifier.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Components are named like getters, so the accessors read getLines() and getItemsToEnable().
     */
    public record DependencyBatchResult(List<DependencyLine> getLines, List<DlcItem> getItemsToEnable) {
    }

    /** "getItemName needs getDependencyName", both identifiers. */
    public record DependencyLine(String getItemName, String getDependencyName) {
    }

    public record ConflictBatchResult(List<ConflictLine> getLines) {
    }

    /**
     * Left is the target that declared the conflict, right the item it conflicts with, both as
     * their raw identifiers.
     */
    public record ConflictLine(String getLeftName, String getRightName) {
    }
}
