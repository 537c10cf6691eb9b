package com.selladex.dlc_manager.server;

import com.google.gson.JsonElement;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteRuntime;
import com.selladex.dlc_manager.client.required.DlcRequiredDependency;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredRuntime;
import com.selladex.dlc_manager.client.server.DlcServerRemoteItem;
import com.selladex.dlc_manager.client.server.DlcServerRemoteStatus;
import com.selladex.dlc_manager.client.server.DlcServerRequiredItem;
import com.selladex.dlc_manager.client.server.DlcServerRequiredProgressItem;
import com.selladex.dlc_manager.client.server.DlcServerRequiredStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static com.selladex.dlc_manager.client.server.DlcServerProtocol.GSON;

/**
 * The DLC server's lists of required and remote-source DLCs and its background download jobs, one
 * of each kind at a time, through the same runtimes the client uses. A job writes its progress into
 * its status object under the object's lock; the status operations send a copy taken under it.
 * Stopping the server cancels running jobs.
 */
final class DlcServerJobs {
    private static volatile boolean canceled;
    private static DlcServerRemoteStatus remote;
    private static DlcServerRequiredStatus required;

    private DlcServerJobs() {
    }

    static void cancel(boolean value) {
        canceled = value;
    }

    static List<DlcServerRemoteItem> remoteMissing() {
        return DlcRemoteRuntime.collectMissing().stream().map(DlcServerJobs::remoteItem).toList();
    }

    /** Downloads the missing remote DLCs with the given keys; no keys means all of them. */
    static synchronized JsonElement startRemote(List<String> keys) throws IOException {
        if (remote != null && !remote.finished) {
            throw new IOException("a remote download is already running");
        }
        List<DlcRemoteEntry> entries = DlcRemoteRuntime.collectMissing().stream()
                .filter(entry -> keys.isEmpty() || keys.contains(entry.getKey())).toList();
        DlcServerRemoteStatus status = new DlcServerRemoteStatus();
        status.items = new ArrayList<>(entries.stream().map(DlcServerJobs::remoteItem).toList());
        status.totalCount = entries.size();
        remote = status;
        start("dlc-server-remote", () -> {
            boolean ok = DlcRemoteRuntime.download(entries, new DlcRequiredRuntime.Listener<>() {
                @Override
                public void progress(DlcRemoteEntry entry, long done, long total) {
                    synchronized (status) {
                        DlcServerRemoteItem item = status.items.get(entries.indexOf(entry));
                        status.downloadedBytes += done - item.downloadedBytes;
                        status.totalBytes += total - item.totalBytes;
                        item.downloadedBytes = done;
                        item.totalBytes = total;
                    }
                }

                @Override
                public void finished(DlcRemoteEntry entry, String error) {
                    synchronized (status) {
                        DlcServerRemoteItem item = status.items.get(entries.indexOf(entry));
                        item.done = true;
                        item.success = error == null;
                        status.completedCount++;
                    }
                }
            }, () -> canceled);
            synchronized (status) {
                status.success = ok;
                status.finished = true;
            }
        }, error -> {
            synchronized (status) {
                status.finished = true;
            }
        });
        return remoteStatus();
    }

    static JsonElement remoteStatus() throws IOException {
        DlcServerRemoteStatus status = remote;
        if (status == null) {
            throw new IOException("no remote download");
        }
        synchronized (status) {
            return GSON.toJsonTree(status);
        }
    }

    static List<DlcServerRequiredItem> requiredList() {
        List<DlcServerRequiredItem> items = new ArrayList<>();
        for (DlcRequiredEntry entry : DlcRequiredRuntime.loadAllEntries()) {
            DlcServerRequiredItem item = new DlcServerRequiredItem();
            item.id = entry.getIdentifier();
            item.inList = entry.isInList();
            item.hidden = entry.isHidden();
            item.hasFile = DlcRequiredRuntime.findDownloadedFile(entry) != null;
            item.needsApply = DlcRequiredRuntime.entryNeedsApply(entry);
            item.applied = item.hasFile && !item.needsApply;
            item.tips = entry.getTips();
            item.displayNames = entry.getDisplayNames();
            item.name = entry.getName();
            entry.getDependencies().stream().map(DlcRequiredDependency::getIdentifier)
                    .filter(id -> id != null && !id.isBlank()).forEach(item.dependencies::add);
            items.add(item);
        }
        return items;
    }

    /** Downloads and applies the required entries with these ids and what they depend on. */
    static synchronized JsonElement startRequired(List<String> ids) throws IOException {
        if (required != null && !required.finished) {
            throw new IOException("a required download is already running");
        }
        List<DlcRequiredEntry> roots = byId(ids);
        Map<String, DlcServerRequiredProgressItem> items = new LinkedHashMap<>();
        for (DlcRequiredEntry entry : DlcRequiredRuntime.collectDependencies(roots)) {
            if (entry.isInList()) {
                DlcServerRequiredProgressItem item = new DlcServerRequiredProgressItem();
                item.id = entry.getIdentifier();
                items.put(item.id, item);
            }
        }
        DlcServerRequiredStatus status = new DlcServerRequiredStatus();
        status.items = new ArrayList<>(items.values());
        status.totalCount = items.size();
        required = status;
        start("dlc-server-required", () -> {
            boolean ok = DlcRequiredRuntime.install(roots, new DlcRequiredRuntime.Listener<>() {
                @Override
                public void progress(DlcRequiredEntry entry, long done, long total) {
                    synchronized (status) {
                        DlcServerRequiredProgressItem item = items.get(entry.getIdentifier());
                        status.downloadedBytes += done - item.downloadedBytes;
                        status.totalBytes += total - item.totalBytes;
                        item.downloadedBytes = done;
                        item.totalBytes = total;
                    }
                }

                @Override
                public void finished(DlcRequiredEntry entry, String error) {
                    synchronized (status) {
                        DlcServerRequiredProgressItem item = items.get(entry.getIdentifier());
                        item.done = true;
                        item.success = error == null;
                        item.error = error;
                        status.completedCount++;
                    }
                }
            }, () -> canceled);
            synchronized (status) {
                status.success = ok;
                status.finished = true;
            }
        }, error -> {
            synchronized (status) {
                status.error = error;
                status.finished = true;
            }
        });
        return requiredStatus();
    }

    static JsonElement requiredStatus() throws IOException {
        DlcServerRequiredStatus status = required;
        if (status == null) {
            throw new IOException("no required download");
        }
        synchronized (status) {
            return GSON.toJsonTree(status);
        }
    }

    /** Takes the entries' copies out of their targets; their downloads stay. */
    static void uninstallRequired(List<String> ids) throws IOException {
        DlcRequiredRuntime.uninstall(byId(ids));
    }

    private static List<DlcRequiredEntry> byId(List<String> ids) {
        Map<String, DlcRequiredEntry> index = DlcRequiredRuntime.buildIndex(DlcRequiredRuntime.loadAllEntries());
        return ids.stream().map(index::get).filter(Objects::nonNull).toList();
    }

    private static DlcServerRemoteItem remoteItem(DlcRemoteEntry entry) {
        DlcServerRemoteItem item = new DlcServerRemoteItem();
        item.key = entry.getKey();
        item.name = entry.getSource().getName();
        item.displayNames = entry.getSource().getDisplayNames();
        return item;
    }

    private interface Job {
        void run() throws IOException;
    }

    private interface Failure {
        void set(String error);
    }

    /** Runs the job on its own thread; a cancel or error ends it through {@code failed}. */
    private static void start(String name, Job job, Failure failed) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException | RuntimeException e) {
                failed.set(e instanceof DlcDownloadService.DownloadCanceledException ? "canceled"
                        : e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }
}
