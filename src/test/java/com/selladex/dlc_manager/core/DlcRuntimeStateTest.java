/*
 * Checks the in-memory rules over DLC items against one item graph. These cover lookup by
 * identifier, missing dependencies, transitive dependency collection, conflict pairs, reverse
 * dependents, release of hidden dependencies, and per-id baselines. updateItemIndex registers the
 * items as shared static state, so it runs before any query.
 */
package com.selladex.dlc_manager.core;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DlcRuntimeStateTest {
    /**
     * Builds a MOD item whose id is "MOD:dlc|" plus the identifier. setEnabled is called last,
     * after the other fields are assigned.
     */
    private static DlcItem item(String identifier, boolean enabled, boolean hidden, List<String> deps, List<String> conflicts) {
        DlcItem item = new DlcItem("MOD:dlc|" + identifier, DlcType.MOD, Path.of(identifier + ".jar"));
        item.identifier = identifier;
        item.hidden = hidden;
        item.dependencies = deps;
        item.conflicts = conflicts;
        item.setEnabled(enabled);
        return item;
    }

    @Test
    void dependencyConflictAndDependentRules() {
        // A needs "b", written in lower case, and "ghost", for which no item exists. It conflicts
        // with E and X.
        DlcItem a = item("A", false, false, List.of("b", "ghost"), List.of("E", "X"));
        DlcItem b = item("B", false, false, List.of(" C "), List.of());
        DlcItem c = item("C", false, false, List.of(), List.of());
        DlcItem e = item("E", true, false, List.of(), List.of());
        DlcItem x = item("X", false, false, List.of("C"), List.of("A", "Off"));
        DlcItem off = item("Off", false, false, List.of(), List.of());
        DlcItem h = item("H", true, true, List.of("H2"), List.of());
        DlcItem h2 = item("H2", true, true, List.of(), List.of());
        DlcItem shared = item("Shared", true, true, List.of(), List.of());
        DlcItem user = item("User", true, false, List.of("H", "Shared"), List.of());
        DlcItem other = item("Other", true, false, List.of("Shared"), List.of());
        DlcRuntimeState.updateItemIndex(List.of(a, b, c, e, x, off, h, h2, shared, user, other));

        // Lookup trims the key and ignores case, so " b " finds B.
        assertSame(b, DlcRuntimeState.getItemByIdentifier(" b "));
        // Only identifiers with no item count as missing. B exists, even though it is disabled.
        assertEquals(Set.of("ghost"), DlcRuntimeState.collectMissingDependencyIdentifiers(a));
        assertTrue(DlcRuntimeState.hasMissingDependencies(a));
        // B's dependency " C " resolves to C, so nothing is missing.
        assertFalse(DlcRuntimeState.hasMissingDependencies(b));

        // A needs B, B needs C (followed through); with X also asking for C, C comes once.
        DlcRuntimeState.DependencyBatchResult deps = DlcRuntimeState.collectMissingDependencies(List.of(a));
        // Lines keep each dependency name as written, " C " with its spaces included.
        assertEquals(List.of("A>b", "B> C "), deps.getLines().stream()
                .map(line -> line.getItemName() + ">" + line.getDependencyName()).toList());
        assertEquals(List.of(b, c), deps.getItemsToEnable());
        // X also needs C, but C appears only once in the list.
        assertEquals(List.of(b, c), DlcRuntimeState.collectMissingDependencies(List.of(a, x)).getItemsToEnable());
        // B and C are both being enabled, so B's need for C gives no line.
        assertTrue(DlcRuntimeState.collectMissingDependencies(List.of(b, c)).getLines().isEmpty());

        // Enabled E and the fellow target X conflict with A (the pair once); disabled Off does not.
        assertEquals(List.of("A~E", "A~X"), DlcRuntimeState.collectConflicts(List.of(a, x)).getLines().stream()
                .map(line -> line.getLeftName() + "~" + line.getRightName()).toList());
        // With X alone, A is not enabled and Off is disabled, so there is no conflict.
        assertTrue(DlcRuntimeState.collectConflicts(List.of(x)).getLines().isEmpty());

        // C's dependents are B and X directly and A through B. C itself is included and comes
        // first.
        assertEquals(Set.of(c, b, x, a), Set.copyOf(DlcRuntimeState.collectDependentsRecursive(c)));
        assertEquals(c, DlcRuntimeState.collectDependentsRecursive(c).iterator().next());

        // Disabling User frees H and, through it, H2; Shared is still needed by Other.
        user.setEnabled(false);
        // Hidden H and H2 are no longer needed by any enabled item. Shared is still needed by the
        // enabled Other.
        assertEquals(new LinkedHashSet<>(List.of(h, h2)),
                DlcRuntimeState.collectHiddenDependenciesToDisable(new LinkedHashSet<>(List.of(user))));

        // The first baseline stays: the second call does not replace true with false.
        DlcRuntimeState.ensureBaseline("id", true);
        DlcRuntimeState.ensureBaseline("id", false);
        assertTrue(DlcRuntimeState.isBaselineDifferent("id", false));
        // An id without a baseline is never reported as different.
        assertFalse(DlcRuntimeState.isBaselineDifferent("none", false));
        DlcRuntimeState.updateBaseline("id", false);
        assertFalse(DlcRuntimeState.isBaselineDifferent("id", false));
    }
}
