/*
 * Static entry point for required DLC that passes arguments and results straight through to
 * DlcRequiredRuntime, so markers, entry loading, dependency graphs and missing-download checks all
 * behave as the runtime defines them. tryShowFromTitle is the one method with logic of its own: it
 * turns the runtime's prompt list into a DlcRequiredDownloadScreen opened over the given parent.
 */
package com.selladex.dlc_manager.client.required;

import com.selladex.dlc_manager.client.screen.DlcRequiredDownloadScreen;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class DlcRequiredManager {
    private DlcRequiredManager() {
    }

    /**
     * Returns false and changes nothing when the polled list is empty; otherwise it opens the
     * download screen with that list, keeping parent to return to, and returns true.
     */
    public static boolean tryShowFromTitle(Screen parent) {
        List<DlcRequiredEntry> missing = DlcRequiredRuntime.pollMissingDownloadsForTitlePrompt();
        if (missing.isEmpty()) {
            return false;
        }
        Minecraft.m_91087_().m_91152_(new DlcRequiredDownloadScreen(parent, missing));
        return true;
    }

    /**
     * The mark and has-marker methods only forward, so which markers exist and how they are stored
     * is decided by the runtime.
     */
    public static void markPrompted() {
        DlcRequiredRuntime.markPrompted();
    }

    public static void markSkipped() {
        DlcRequiredRuntime.markSkipped();
    }

    public static boolean hasSkipMarker() {
        return DlcRequiredRuntime.hasSkipMarker();
    }

    public static boolean hasForceMarker() {
        return DlcRequiredRuntime.hasForceMarker();
    }

    public static boolean hasForceRestartMarker() {
        return DlcRequiredRuntime.hasForceRestartMarker();
    }

    /**
     * Which entries each loader includes is decided by the runtime; this class adds no filtering.
     */
    public static List<DlcRequiredEntry> loadEntries() {
        return DlcRequiredRuntime.loadEntries();
    }

    public static List<DlcRequiredEntry> loadAllEntries() {
        return DlcRequiredRuntime.loadAllEntries();
    }

    /**
     * buildIndex and buildDependents work on a list the caller has already loaded, so pass them
     * the same list if the index and the dependents map must describe the same entries.
     */
    public static Map<String, DlcRequiredEntry> buildIndex(List<DlcRequiredEntry> entries) {
        return DlcRequiredRuntime.buildIndex(entries);
    }

    public static Map<String, Set<String>> buildDependents(List<DlcRequiredEntry> entries) {
        return DlcRequiredRuntime.buildDependents(entries);
    }

    /**
     * The roots list is handed over as is; the runtime resolves their dependencies.
     */
    public static List<DlcRequiredEntry> collectDependencies(List<DlcRequiredEntry> roots) {
        return DlcRequiredRuntime.collectDependencies(roots);
    }

    public static boolean hasMissingDownloads() {
        return DlcRequiredRuntime.hasMissingDownloads();
    }

    /**
     * Each has-check sits beside a collect method that returns the matching list, and both forward
     * to the runtime, so a caller can test first and collect afterwards.
     */
    public static boolean hasMissingDownloadsForPrompt() {
        return DlcRequiredRuntime.hasMissingDownloadsForPrompt();
    }

    public static boolean hasMissingOrApply() {
        return DlcRequiredRuntime.hasMissingOrApply();
    }

    public static List<DlcRequiredEntry> collectMissingDownloads() {
        return DlcRequiredRuntime.collectMissingDownloads();
    }

    public static List<DlcRequiredEntry> collectMissingDownloadsForPrompt() {
        return DlcRequiredRuntime.collectMissingDownloadsForPrompt();
    }

    public static List<DlcRequiredEntry> collectMissingOrApply() {
        return DlcRequiredRuntime.collectMissingOrApply();
    }

    public static boolean hasMissingAppliedTargets() {
        return DlcRequiredRuntime.hasMissingAppliedTargets();
    }

    public static boolean entryNeedsApply(DlcRequiredEntry entry) {
        return DlcRequiredRuntime.entryNeedsApply(entry);
    }

    public static String guessFileName(DlcRequiredEntry entry) {
        return DlcRequiredRuntime.guessFileName(entry);
    }

    /**
     * ensureFileNameKey and updateFileNameKey both take a file name for an entry; how they differ
     * is left to the runtime.
     */
    public static void ensureFileNameKey(DlcRequiredEntry entry, String fileName) {
        DlcRequiredRuntime.ensureFileNameKey(entry, fileName);
    }

    public static void updateFileNameKey(DlcRequiredEntry entry, String fileName) {
        DlcRequiredRuntime.updateFileNameKey(entry, fileName);
    }

    public static void updateUserRemoved(DlcRequiredEntry entry, boolean userRemoved) {
        DlcRequiredRuntime.updateUserRemoved(entry, userRemoved);
    }
}
