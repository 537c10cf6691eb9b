/*
 * Runs at most one remote-download job and one required-install job at a time, each on a daemon
 * thread launched by start, while request handlers read their progress. Each start call first
 * checks that the previous job of its kind has finished. It then builds a fresh status with one
 * progress item per entry, publishes it in a static field, and launches the runtime with a
 * listener from track that updates that status. The job thread, the listener and snapshot all lock
 * the status object, so a reply never serializes half an update. One shared canceled flag is
 * polled by both runtimes.
 */
package com.selladex.dlc_manager.server;

import com.google.gson.JsonElement;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteRuntime;
import com.selladex.dlc_manager.client.required.DlcRequiredDependency;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredRuntime;
import com.selladex.dlc_manager.client.server.DlcServerItemProgress;
import com.selladex.dlc_manager.client.server.DlcServerJobStatus;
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
import java.util.function.Function;

import static com.selladex.dlc_manager.client.server.DlcServerProtocol.GSON;

/**
 * The DLC server's lists of required and remote-source DLCs and its background download jobs, one
 * of each kind at a time, through the same runtimes the client uses. A job writes its progress into
 * its status object under the object's lock; the status operations send a copy taken under it.
 * Stopping the server cancels running jobs.
 */
final class DlcServerJobs {
    /**
     * Read by the runtimes' cancel checks on job threads and written by the server start and stop
     * handlers on other threads, hence volatile. One flag serves both kinds of job and stays true
     * until the next setCanceled(false).
     */
    private static volatile boolean canceled;
    /**
     * Latest status of each kind, kept after its job finishes so the client can still read the
     * result; written only inside the synchronized start methods.
     */
    private static DlcServerRemoteStatus remote;
    private static DlcServerRequiredStatus required;

    private DlcServerJobs() {
    }

    static void setCanceled(boolean value) {
        canceled = value;
    }

    /**
     * The list is computed anew from the runtime on each call, not taken from a running job.
     */
    static List<DlcServerRemoteItem> remoteMissing() {
        return DlcRemoteRuntime.collectMissing().stream().map(DlcServerJobs::remoteItem).toList();
    }

    /** Downloads the missing remote DLCs with the given keys; no keys means all of them. */
    static synchronized JsonElement startRemote(List<String> keys) throws IOException {
        // A finished job, or none yet, may be replaced. The check and the replacement both sit
        // inside this synchronized method, so two callers cannot start two remote jobs.
        if (remote != null && !remote.finished) {
            throw new IOException("a remote download is already running");
        }
        // Keeps the runtime's order. Keys naming no missing entry are dropped, so unknown keys
        // yield an empty job rather than an error.
        List<DlcRemoteEntry> entries = DlcRemoteRuntime.collectMissing().stream()
                .filter(entry -> keys.isEmpty() || keys.contains(entry.getKey())).toList();
        DlcServerRemoteStatus status = new DlcServerRemoteStatus();
        // items and entries are parallel lists: the item at index i belongs to entries[i], which
        // is how the listener below finds an entry's item.
        status.items = entries.stream().map(DlcServerJobs::remoteItem).toList();
        status.totalCount = entries.size();
        // Published before the thread starts, so the status returned below and any later status
        // request already see the new job.
        remote = status;
        // track maps each reported entry to its item by the entry's index in entries; the cancel
        // check reads the shared flag on each poll.
        start("dlc-server-remote", status, () -> DlcRemoteRuntime.download(entries,
                track(status, entry -> status.items.get(entries.indexOf(entry))), () -> canceled));
        return remoteStatus();
    }

    static JsonElement remoteStatus() throws IOException {
        return snapshot(remote, "no remote download");
    }

    /**
     * Built fresh from disk on each call, one item per entry the runtime loads.
     */
    static List<DlcServerRequiredItem> requiredList() {
        List<DlcServerRequiredItem> items = new ArrayList<>();
        for (DlcRequiredEntry entry : DlcRequiredRuntime.loadAllEntries()) {
            DlcServerRequiredItem item = new DlcServerRequiredItem();
            item.id = entry.getIdentifier();
            item.inList = entry.isInList();
            item.hidden = entry.isHidden();
            item.hasFile = DlcRequiredRuntime.findDownloadedFile(entry) != null;
            item.needsApply = DlcRequiredRuntime.entryNeedsApply(entry);
            // Example: hasFile true and needsApply true gives applied false; with no downloaded
            // file, applied is false whatever needsApply says.
            item.applied = item.hasFile && !item.needsApply;
            item.tips = entry.getTips();
            item.displayNames = entry.getDisplayNames();
            item.name = entry.getName();
            // Dependency ids that are null or blank are left out rather than sent as empty
            // strings.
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
        // The roots follow the order of ids; ids not in the index are dropped.
        List<DlcRequiredEntry> roots = byId(ids);
        // Keyed by identifier in insertion order, so the status lists items in the order
        // collectDependencies returns them, and an entry met twice gets one item.
        Map<String, DlcServerRequiredProgressItem> items = new LinkedHashMap<>();
        for (DlcRequiredEntry entry : DlcRequiredRuntime.collectDependencies(roots)) {
            // Entries not in the list get no progress item and do not count toward totalCount.
            if (entry.isInList()) {
                DlcServerRequiredProgressItem item = new DlcServerRequiredProgressItem();
                item.id = entry.getIdentifier();
                items.put(item.id, item);
            }
        }
        DlcServerRequiredStatus status = new DlcServerRequiredStatus();
        // A copy of the values; the map itself stays the lookup the listener uses, and both hold
        // the same item objects.
        status.items = new ArrayList<>(items.values());
        status.totalCount = items.size();
        required = status;
        // The listener finds an entry's item by identifier through the map built above.
        start("dlc-server-required", status, () -> DlcRequiredRuntime.install(roots,
                track(status, entry -> items.get(entry.getIdentifier())), () -> canceled));
        return requiredStatus();
    }

    static JsonElement requiredStatus() throws IOException {
        return snapshot(required, "no required download");
    }

    /** Takes the entries' copies out of their targets; their downloads stay. */
    static void uninstallRequired(List<String> ids) throws IOException {
        // Unknown ids are dropped by byId, so a list of only unknown ids uninstalls nothing and
        // still returns normally.
        DlcRequiredRuntime.uninstall(byId(ids));
    }

    /**
     * Resolves ids against a fresh index of all entries, keeping the caller's order and skipping
     * any id the index lacks.
     */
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

    /**
     * Serializing under the status's lock means the copy sees either all or none of a listener
     * update, such as an item's byte counts and the job totals together.
     */
    private static JsonElement snapshot(DlcServerJobStatus status, String noJobMessage) throws IOException {
        if (status == null) {
            throw new IOException(noJobMessage);
        }
        synchronized (status) {
            return GSON.toJsonTree(status);
        }
    }

    /** Keeps the job's status and the item of each entry up to date with the runtime's reports. */
    private static <E> DlcRequiredRuntime.Listener<E> track(DlcServerJobStatus status, Function<E, DlcServerItemProgress> itemOf) {
        // The job totals move by the change in each item's counters, so repeated reports for one
        // entry never double count. For example, an item at 100 of 500 bytes reporting 250 of 500
        // adds 150 to downloadedBytes and 0 to totalBytes.
        return new DlcRequiredRuntime.Listener<>() {
            @Override
            public void progress(E entry, long done, long total) {
                synchronized (status) {
                    DlcServerItemProgress item = itemOf.apply(entry);
                    status.downloadedBytes += done - item.downloadedBytes;
                    status.totalBytes += total - item.totalBytes;
                    item.downloadedBytes = done;
                    item.totalBytes = total;
                }
            }

            @Override
            public void finished(E entry, String error) {
                synchronized (status) {
                    DlcServerItemProgress item = itemOf.apply(entry);
                    // completedCount grows once per finished call, success or not; only required
                    // items carry the error text.
                    item.done = true;
                    item.success = error == null;
                    if (item instanceof DlcServerRequiredProgressItem requiredItem) {
                        requiredItem.error = error;
                    }
                    status.completedCount++;
                }
            }
        };
    }

    /**
     * run returns whether the job succeeded; a thrown IOException or RuntimeException is caught by
     * start.
     */
    private interface Job {
        boolean run() throws IOException;
    }

    /**
     * Runs the job on its own thread and then marks its status finished, successful when the job
     * says so; a cancel or error ends it failed, a required status keeping the reason.
     */
    private static void start(String name, DlcServerJobStatus status, Job job) {
        Thread thread = new Thread(() -> {
            boolean ok = false;
            String error = null;
            try {
                ok = job.run();
            } catch (IOException | RuntimeException e) {
                // A cancel becomes the text canceled; other errors use their message, or the
                // exception's toString when the message is null.
                error = e instanceof DlcDownloadService.DownloadCanceledException ? "canceled"
                        : e.getMessage() == null ? e.toString() : e.getMessage();
            }
            // Reached after run returns or throws either caught type, so finished is set and the
            // next start call may proceed. success stays false when run threw.
            synchronized (status) {
                status.success = ok;
                status.finished = true;
                if (status instanceof DlcServerRequiredStatus requiredStatus) {
                    requiredStatus.error = error;
                }
            }
        }, name);
        // Daemon, so a running job does not keep the JVM alive on shutdown.
        thread.setDaemon(true);
        thread.start();
    }
}
