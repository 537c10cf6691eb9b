/*
 * Shows a scrollable list of required entries loaded through DlcRequiredManager and lets the user
 * install or uninstall each one, or install every visible entry with its dependencies in one
 * batch. Installs run on one shared background thread and report through InstallState objects,
 * whose volatile progress the render pass reads to draw percentage bars over the disabled buttons;
 * follow-up UI work is posted back with minecraft.execute. Whether an entry counts as applied is
 * decided from disk by checking that its resolved file exists in every applied target. That
 * on-disk state is passed to DlcRequiredRuntimeState before the desired and pending flags that
 * drive labels and actions are read. Installing first finds or downloads the file into the
 * required directory and then copies it into the targets; uninstalling first gathers a closure of
 * dependencies and dependents and then deletes their copied files.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import com.selladex.dlc_manager.client.remote.ModrinthClient;
import com.selladex.dlc_manager.client.required.DlcRequiredDependency;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.required.DlcRequiredNotice;
import com.selladex.dlc_manager.client.required.DlcRequiredRuntimeState;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Rebuilt wholesale on resize, so every list, map and button field is refilled from
 * DlcRequiredManager each time m_7856_ runs; install states and the batch flag survive that
 * rebuild.
 */
public class DlcRequiredManagerScreen extends Screen {
    private final Screen parent;
    /**
     * Holds every loaded entry, including null, hidden and not-in-list ones, because the
     * dependency walks need entries the user never sees.
     */
    private final List<DlcRequiredEntry> allEntries = new ArrayList<>();
    private final List<DlcRequiredEntry> visibleEntries = new ArrayList<>();
    /**
     * Lookup by identifier built with putIfAbsent, so when two entries share an id the first one
     * in load order wins; null and blank ids are never keys.
     */
    private final Map<String, DlcRequiredEntry> index = new HashMap<>();
    /**
     * Replaced on each rebuild with the map from DlcRequiredManager.buildDependents;
     * autoCleanupHidden treats a present key as "something depends on this entry" and leaves such
     * entries installed.
     */
    private Map<String, Set<String>> dependents = new HashMap<>();
    /**
     * Written from the install thread and read from the render thread, hence the concurrent map;
     * states are created lazily in startInstall and never removed, so one entry keeps the same
     * state object across repeated installs.
     */
    private final Map<String, InstallState> installStates = new ConcurrentHashMap<>();
    /**
     * Set on the client thread when a batch starts and cleared on the install thread when it ends;
     * it guards applyAll against a second submission.
     */
    private volatile boolean batchInstalling;
    /**
     * The one progress record shared by every batch run; applyAll resets all its fields before
     * submitting, so values from an earlier batch never leak into the next overlay.
     */
    private final InstallState batchState = new InstallState();
    /**
     * Notice description split into lines once per m_7856_ call, so render and getListTop measure
     * the same number of lines.
     */
    private List<String> noticeLines = List.of();

    private Button applyAllButton;
    private Button backButton;
    /**
     * Keyed by entry id; only visible entries with a non-blank id receive a button, so lookups for
     * other entries return null and callers skip them.
     */
    private final Map<String, Button> entryButtons = new HashMap<>();

    /**
     * Index of the first visible row in visibleEntries; it is clamped against the current maximum
     * both in render and in the wheel handler.
     */
    private int scrollIndex;

    /**
     * A single worker thread means installs run strictly one at a time in submission order, so a
     * per-entry install clicked during a batch waits until the batch finishes. The thread is a
     * daemon so it does not keep the process alive, and the field is static, so every instance of
     * this screen shares the queue.
     */
    private static final ExecutorService INSTALL_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dlc-required-install");
        t.setDaemon(true);
        return t;
    });
    /**
     * Volatile fields because the install thread writes them while the client thread reads them
     * for buttons and overlays; progress is kept in the range 0 to 1 by updateProgress.
     */
    private static final class InstallState {
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean failed;
        private volatile float progress;
        private volatile String error;
    }

    /**
     * The parent screen is what handleBack returns to.
     */
    public DlcRequiredManagerScreen(Screen parent) {
        super(Component.m_237115_("dlc_manager.required.manage_title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Entries must be rebuilt first because buildEntryButtons and updateApplyAllAvailability
        // iterate visibleEntries, and the notice is reloaded here so that a resize picks up its
        // current text.
        rebuildEntries();
        noticeLines = splitLines(DlcRequiredNotice.load().resolveManageDesc());
        int buttonWidth = 140;
        int buttonHeight = 20;
        // The bottom button row sits 40 above f_96544_, which keeps it below the list, whose
        // bottom is 70 above the same value.
        int y = this.f_96544_ - 40;
        // The two 140-wide buttons sit 6 on either side of half of f_96543_, leaving a 12-pixel
        // gap between apply-all on the left and back on the right.
        this.applyAllButton = Button.m_253074_(Component.m_237115_("dlc_manager.required.apply_all"), button -> applyAll())
                .m_252987_(this.f_96543_ / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                .m_253136_();
        this.backButton = Button.m_253074_(Component.m_237115_("dlc_manager.back"), button -> handleBack())
                .m_252987_(this.f_96543_ / 2 + 6, y, buttonWidth, buttonHeight)
                .m_253136_();
        this.m_142416_(this.applyAllButton);
        this.m_142416_(this.backButton);

        // Row buttons are created with y 0; render moves each one into its row every frame, so
        // their placement here only fixes x and size.
        buildEntryButtons();
        // Enables apply-all only if some visible entry is still not applied on disk.
        updateApplyAllAvailability();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        // The header layout is title at 20, then 18 down, then one step per notice line plus 10;
        // getListTop repeats these numbers, so both must change together or wheel scrolling will
        // use a different list height.
        int y = 20;
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, y, 0xFFFFFF);
        y += 18;
        List<String> descLines = getManageDescLines();
        for (String line : descLines) {
            guiGraphics.m_280137_(this.f_96547_, line, centerX, y, 0xC8C8C8);
            y += this.f_96547_.f_92710_ + 2;
        }
        y += 10;

        int listTop = y;
        // The list ends 70 above f_96544_, leaving room for the bottom button row.
        int listBottom = this.f_96544_ - 70;
        int lineHeight = 18;
        // For example, with listTop 70 and listBottom 330 there are 260 pixels, and 260 / 18 gives
        // 14 rows; the floor of 1 keeps the list usable when the header leaves no room at all.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = visibleEntries.size();
        // With 20 entries and 14 rows, maxScroll is 6; with 10 entries it is 0 and no scroll bar
        // is drawn.
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamping here covers a list that became shorter or a window that became taller since the
        // last scroll.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }

        int rowY = listTop;
        for (int i = 0; i < visibleEntries.size(); i++) {
            DlcRequiredEntry entry = visibleEntries.get(i);
            Button button = entryButtons.get(entry.getIdentifier());
            // Only rows from scrollIndex to scrollIndex + maxVisible - 1 are drawn; buttons for
            // all other rows get f_93624_ cleared, so a stale button never shows over another row.
            boolean visible = i >= scrollIndex && i < scrollIndex + maxVisible;
            if (!visible) {
                if (button != null) {
                    button.f_93624_ = false;
                }
                continue;
            }
            if (button != null) {
                button.f_93624_ = true;
                // The 16-high button is placed 2 above the row text so it centres on the 18-high
                // row.
                button.m_253211_(rowY - 2);
            }
            Component label = buildEntryLabel(entry);
            guiGraphics.m_280614_(this.f_96547_, label, 20, rowY, 0xE6E6E6, false);
            // A row's tooltip is suppressed while the cursor is on that row's button, so the
            // tooltip and the button do not compete.
            if (isMouseOverRow(mouseX, mouseY, rowY, lineHeight) && !isMouseOverButton(button, mouseX, mouseY)) {
                renderTooltip(guiGraphics, entry, mouseX, mouseY);
            }
            rowY += lineHeight;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
        // Widgets are drawn after the list text, and the progress overlays after the widgets, so a
        // bar covers the blanked label of a busy button.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        renderInstallOverlays(guiGraphics);
    }

    /**
     * Recomputes the same layout numbers as render through getListTop. Each wheel event moves
     * exactly one row whatever the delta's size, with a positive delta moving up. Events go to the
     * parent handler only when the list does not scroll.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int listTop = getListTop();
        int listBottom = this.f_96544_ - 70;
        int lineHeight = 18;
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = visibleEntries.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll > 0) {
            int step = delta > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Must match the header arithmetic in render; for two notice lines with a 9-pixel font it
     * returns 38 + 2 * 11 + 10 = 70.
     */
    private int getListTop() {
        int y = 20 + 18;
        y += getManageDescLines().size() * (this.f_96547_.f_92710_ + 2);
        y += 10;
        return y;
    }

    private List<String> getManageDescLines() {
        // The null check keeps the layout working when m_7856_ has not yet filled noticeLines.
        return noticeLines == null ? List.of() : noticeLines;
    }

    /**
     * Splits on real newline characters and drops empty segments, so "a\n\nb" gives ["a", "b"].
     * Null or blank text gives an empty list, and text without a newline comes back as one line.
     */
    private List<String> splitLines(String text) {
        if (text == null || text.isBlank()) {
            return new ArrayList<>();
        }
        if (text.contains("\n")) {
            String[] parts = text.split("\\n");
            List<String> lines = new ArrayList<>();
            for (String part : parts) {
                if (!part.isEmpty()) {
                    lines.add(part);
                }
            }
            // Text made only of newlines and spaces is already caught by isBlank, so this fallback
            // is reached only by unusual mixes such as a lone carriage return between newlines.
            if (!lines.isEmpty()) {
                return lines;
            }
        }
        return new ArrayList<>(List.of(text));
    }

    /**
     * The button map is cleared before m_7856_ runs again, so buildEntryButtons starts empty and
     * no stale button stays mapped; this also reloads entries from disk and reruns
     * autoCleanupHidden.
     */
    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        super.m_6574_(minecraft, width, height);
        this.m_169413_();
        this.entryButtons.clear();
        this.m_7856_();
    }

    /**
     * The order matters: index and dependents must be filled before autoCleanupHidden, since
     * uninstalling uses both. Visible entries are those that are non-null, not hidden and in the
     * list, kept in load order.
     */
    private void rebuildEntries() {
        this.allEntries.clear();
        this.allEntries.addAll(DlcRequiredManager.loadAllEntries());
        this.index.clear();
        for (DlcRequiredEntry entry : allEntries) {
            if (entry == null) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            index.putIfAbsent(id, entry);
        }
        this.dependents = DlcRequiredManager.buildDependents(allEntries);
        this.visibleEntries.clear();
        for (DlcRequiredEntry entry : allEntries) {
            if (entry == null || entry.isHidden() || !entry.isInList()) {
                continue;
            }
            visibleEntries.add(entry);
        }

        autoCleanupHidden();
    }

    /**
     * Uninstalls hidden in-list entries that are still applied on disk and that no other entry
     * depends on, then sets their override to false. An IOException skips that entry silently, so
     * its files stay and it is tried again on the next rebuild. Entries without applied targets
     * always count as applied here, so they also reach uninstallEntry.
     */
    private void autoCleanupHidden() {
        for (DlcRequiredEntry entry : allEntries) {
            if (entry == null || !entry.isHidden() || !entry.isInList()) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id != null && dependents.containsKey(id)) {
                continue;
            }
            if (!isApplied(entry)) {
                continue;
            }
            try {
                uninstallEntry(entry);
            } catch (IOException ex) {
                continue;
            }
            DlcRequiredRuntimeState.setOverride(id, false);
        }
    }

    /**
     * Buttons are 72 by 16 and sit 20 in from f_96543_; each click handler captures its own entry,
     * so the row-to-action binding survives scrolling.
     */
    private void buildEntryButtons() {
        int buttonWidth = 72;
        int buttonHeight = 16;
        int x = this.f_96543_ - 20 - buttonWidth;
        for (DlcRequiredEntry entry : visibleEntries) {
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            String label = getEntryButtonLabel(entry);
            Button button = Button.m_253074_(Component.m_237113_(label), btn -> onEntryAction(entry))
                    .m_252987_(x, 0, buttonWidth, buttonHeight)
                    .m_253136_();
            entryButtons.put(id, button);
            this.m_142416_(button);
        }
    }

    /**
     * Clicks are ignored while that entry's install is running. A desired entry is uninstalled
     * synchronously on the client thread, with any failure shown as a toast; otherwise an install
     * is queued without a restart prompt.
     */
    private void onEntryAction(DlcRequiredEntry entry) {
        if (entry == null) {
            return;
        }
        InstallState state = installStates.get(entry.getIdentifier());
        if (state != null && state.running) {
            return;
        }
        if (getDesiredState(entry)) {
            try {
                uninstallEntry(entry);
            } catch (IOException ex) {
                showRequiredErrorToast(ex.getMessage());
                updateEntryButtons();
                return;
            }
            DlcRequiredRuntimeState.setOverride(entry.getIdentifier(), false);
            updateEntryButtons();
            return;
        }

        startInstall(entry, false);
    }

    /**
     * Installs every visible entry plus whatever DlcRequiredManager.collectDependencies adds for
     * them. The button is disabled and its label blanked so the progress overlay is readable. An
     * exception from installEntries leaves entries processed before it installed, and its message
     * is shown as a toast. On success the user is asked to restart if files were copied or any
     * change is pending.
     */
    private void applyAll() {
        if (batchInstalling) {
            return;
        }
        List<DlcRequiredEntry> targets = DlcRequiredManager.collectDependencies(visibleEntries);
        // The reason string goes into the error toast as-is.
        if (targets.isEmpty()) {
            showRequiredErrorToast("no_installable_entries");
            return;
        }

        batchInstalling = true;
        if (applyAllButton != null) {
            applyAllButton.f_93623_ = false;
            applyAllButton.m_93666_(Component.m_237113_(""));
        }
        batchState.running = true;
        batchState.done = false;
        batchState.failed = false;
        batchState.progress = 0f;
        batchState.error = null;

        INSTALL_EXECUTOR.submit(() -> {
            boolean didApply = false;
            try {
                didApply = installEntries(targets, batchState);
            } catch (Exception ex) {
                batchState.failed = true;
                batchState.error = ex.getMessage();
            }
            // The flags are cleared on the worker before the UI task is posted, so
            // updateApplyAllAvailability inside that task already sees the batch as finished.
            batchInstalling = false;
            batchState.running = false;
            batchState.done = true;

            // Computed on the install thread before posting, so the prompt decision reflects the
            // state right after the batch.
            boolean shouldPrompt = didApply || DlcRequiredRuntimeState.hasPendingChanges();
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.execute(() -> {
                updateApplyAllAvailability();
                updateEntryButtons();
                if (batchState.failed) {
                    showRequiredErrorToast(batchState.error);
                } else if (shouldPrompt) {
                    minecraft.m_91152_(new ConfirmScreen(
                            accepted -> {
                                if (accepted) {
                                    minecraft.m_91395_();
                                } else {
                                    // Declining passes null to m_91152_ instead of returning here,
                                    // unlike the per-entry prompt in startInstall, which reopens
                                    // this screen.
                                    minecraft.m_91152_(null);
                                }
                            },
                            Component.m_237115_("dlc_manager.title"),
                            Component.m_237115_("dlc_manager.required.restart_prompt"),
                            Component.m_237115_("dlc_manager.restart_now"),
                            Component.m_237115_("dlc_manager.restart_later")
                    ));
                }
            });
        });
    }

    /**
     * Restores the screen passed to the constructor.
     */
    private void handleBack() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    /**
     * The on-disk applied state is passed to getBaseline, whose result is unused here, and then to
     * getDesired, whose result is returned.
     */
    private boolean getDesiredState(DlcRequiredEntry entry) {
        boolean applied = isApplied(entry);
        DlcRequiredRuntimeState.getBaseline(entry.getIdentifier(), applied);
        return DlcRequiredRuntimeState.getDesired(entry.getIdentifier(), applied);
    }

    /**
     * An entry with no applied targets counts as applied. Otherwise the resolved file must exist
     * in every target; for example, targets [mods] with name x.jar checks mods/x.jar. If no name
     * can be resolved, resolveTarget returns null and the entry counts as not applied.
     */
    private boolean isApplied(DlcRequiredEntry entry) {
        if (entry == null) {
            return false;
        }
        List<Path> targets = entry.resolveAppliedTargets();
        if (targets.isEmpty()) {
            return true;
        }
        String fileName = resolveAppliedFileName(entry, targets);
        for (Path target : targets) {
            Path targetFile = resolveTarget(target, fileName);
            if (targetFile == null || !Files.exists(targetFile)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks the file name to look for in the required directory. It tries the required name first
     * without checking the disk, then the resolved name if that file exists and is not config.
     * Otherwise it takes the first "base.*" file that is not JSON-like or a ".part" partial.
     * Directory listing order is not defined, so with several matches the choice is arbitrary.
     * When nothing matches, the resolved name is returned even if its file is missing, and
     * installEntries checks for that.
     */
    private String resolveExistingFileName(DlcRequiredEntry entry) {
        String fileName = entry.getRequiredFileName();
        if (fileName != null && !fileName.isBlank()) {
            return fileName;
        }
        fileName = entry.getResolvedFileName();
        if (fileName != null && !fileName.isBlank()) {
            Path target = entry.resolveRequiredPath(fileName);
            if (target != null && Files.exists(target) && !isConfigFile(entry, target)) {
                return fileName;
            }
        }
        String base = entry.getBaseName();
        if (entry.getRequiredDir() == null || base == null || base.isBlank()) {
            return fileName;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(entry.getRequiredDir(), base + ".*")) {
            for (Path path : stream) {
                if (isConfigFile(entry, path)) {
                    continue;
                }
                String name = path.getFileName() == null ? "" : path.getFileName().toString();
                if (Json5Util.isJsonLikeName(name) || name.toLowerCase(Locale.ROOT).endsWith(".part")) {
                    continue;
                }
                return name;
            }
        } catch (IOException ignored) {
        }
        return fileName;
    }

    /**
     * Stops at the first IOException, leaving earlier entries removed and later ones untouched.
     * Entries already undesired are skipped, so repeated uninstalls are harmless. The set is a
     * HashSet, so the removal order is unspecified.
     */
    private void uninstallEntry(DlcRequiredEntry root) throws IOException {
        Set<String> removeIds = collectUninstallTargets(root);
        for (String id : removeIds) {
            DlcRequiredEntry entry = index.get(id);
            if (entry == null) {
                continue;
            }
            boolean desired = getDesiredState(entry);
            if (!desired) {
                continue;
            }
            // Runs before removeEntryFiles, so getBaseline is given the pre-deletion applied
            // state.
            DlcRequiredRuntimeState.getBaseline(id, isApplied(entry));
            removeEntryFiles(entry);
            DlcRequiredManager.updateUserRemoved(entry, true);
            DlcRequiredRuntimeState.setOverride(id, false);
        }
    }

    /**
     * Breadth-first walk from root. A dependency is queued only while still desired and not needed
     * by some other desired entry outside the set. A dependent is queued if still desired, since
     * it would break without the entry. For example, uninstalling A that depends on B keeps B when
     * a desired C also depends on B. The add check at the top stops cycles, and ids missing from
     * the index are still collected but do nothing later.
     */
    private Set<String> collectUninstallTargets(DlcRequiredEntry root) {
        Set<String> remove = new HashSet<>();
        if (root == null || root.getIdentifier() == null) {
            return remove;
        }
        // Rebuilt from allEntries rather than taken from the dependents field.
        Map<String, Set<String>> dependentsMap = DlcRequiredManager.buildDependents(allEntries);
        ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(root.getIdentifier());
        while (!queue.isEmpty()) {
            String id = queue.poll();
            if (!remove.add(id)) {
                continue;
            }
            DlcRequiredEntry entry = index.get(id);
            if (entry == null) {
                continue;
            }
            for (DlcRequiredDependency dep : entry.getDependencies()) {
                String depId = dep == null ? null : dep.getIdentifier();
                if (depId == null || depId.isBlank()) {
                    continue;
                }
                DlcRequiredEntry depEntry = index.get(depId);
                if (depEntry != null && !getDesiredState(depEntry)) {
                    continue;
                }
                if (hasOtherDependents(depId, remove, dependentsMap)) {
                    continue;
                }
                queue.add(depId);
            }
            Set<String> ups = dependentsMap.get(id);
            if (ups == null) {
                continue;
            }
            for (String up : ups) {
                if (remove.contains(up)) {
                    continue;
                }
                DlcRequiredEntry upEntry = index.get(up);
                if (upEntry != null && !getDesiredState(upEntry)) {
                    continue;
                }
                queue.add(up);
            }
        }
        return remove;
    }

    /**
     * True when a dependent outside the removal set is still desired; dependents missing from the
     * index never count.
     */
    private boolean hasOtherDependents(String id, Set<String> removing, Map<String, Set<String>> dependentsMap) {
        Set<String> dependentIds = dependentsMap.get(id);
        if (dependentIds == null || dependentIds.isEmpty()) {
            return false;
        }
        for (String dependentId : dependentIds) {
            DlcRequiredEntry entry = index.get(dependentId);
            if (removing.contains(dependentId)) {
                continue;
            }
            if (entry != null && getDesiredState(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Targets whose own name ends in .jar or .zip are treated as file paths and deleted directly.
     * Others are directories joined with the applied file name and are skipped when no name
     * resolves. A missing file is not an error because of deleteIfExists.
     */
    private void removeEntryFiles(DlcRequiredEntry entry) throws IOException {
        if (entry == null) {
            return;
        }
        List<Path> targets = entry.resolveAppliedTargets();
        if (targets.isEmpty()) {
            return;
        }
        String fileName = resolveAppliedFileName(entry, targets);
        for (Path target : entry.resolveAppliedTargets()) {
            if (target == null) {
                continue;
            }
            String name = target.getFileName() == null ? "" : target.getFileName().toString();
            Path targetFile = name.endsWith(".jar") || name.endsWith(".zip")
                    ? target
                    : resolveTarget(target, fileName);
            if (targetFile == null) {
                continue;
            }
            Files.deleteIfExists(targetFile);
        }
    }

    /**
     * Matches the entry's config path by plain Path.equals, so a differently spelled path to the
     * same file is caught only by the JSON-like name check.
     */
    private boolean isConfigFile(DlcRequiredEntry entry, Path path) {
        if (entry == null || path == null) {
            return false;
        }
        Path configPath = entry.getConfigPath();
        if (configPath != null && path.equals(configPath)) {
            return true;
        }
        String name = path.getFileName() == null ? "" : path.getFileName().toString();
        return Json5Util.isJsonLikeName(name);
    }

    /**
     * Tries the stored resolved name first, then the name of the first target that is itself a
     * .jar or .zip, then the first "base.*" file in any directory target, skipping JSON-like and
     * ".part" names. Returns null when nothing is found, which makes isApplied false and makes
     * removeEntryFiles skip directory targets.
     */
    private String resolveAppliedFileName(DlcRequiredEntry entry, List<Path> targets) {
        if (entry == null) {
            return null;
        }
        String fileName = entry.getResolvedFileName();
        if (fileName != null && !fileName.isBlank()) {
            return fileName;
        }
        if (targets != null) {
            for (Path target : targets) {
                if (target == null) {
                    continue;
                }
                String name = target.getFileName() == null ? "" : target.getFileName().toString();
                if (name.endsWith(".jar") || name.endsWith(".zip")) {
                    return name;
                }
            }
        }
        String base = entry.getBaseName();
        if (base == null || base.isBlank() || targets == null) {
            return null;
        }
        for (Path target : targets) {
            if (target == null || !Files.isDirectory(target)) {
                continue;
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(target, base + ".*")) {
                for (Path path : stream) {
                    String name = path.getFileName() == null ? "" : path.getFileName().toString();
                    if (Json5Util.isJsonLikeName(name) || name.toLowerCase(Locale.ROOT).endsWith(".part")) {
                        continue;
                    }
                    return name;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * For example, mods with x.jar gives mods/x.jar, while mods/pack.zip with any name gives
     * mods/pack.zip unchanged. The suffix check is case-sensitive, so a target ending in ".JAR" is
     * treated as a directory.
     */
    private Path resolveTarget(Path targetDir, String fileName) {
        if (targetDir == null || fileName == null || fileName.isBlank()) {
            return null;
        }
        String name = targetDir.getFileName() == null ? "" : targetDir.getFileName().toString();
        return name.endsWith(".jar") || name.endsWith(".zip")
                ? targetDir
                : targetDir.resolve(fileName);
    }

    /**
     * The desired state also serves as the default passed to getBaseline. Styling is green for
     * desired, italic for pending, both for desired and pending, and pending rows also get the
     * restart note appended.
     */
    private Component buildEntryLabel(DlcRequiredEntry entry) {
        String name = entry.resolveDisplayName();
        boolean desired = getDesiredState(entry);
        boolean baseline = DlcRequiredRuntimeState.getBaseline(entry.getIdentifier(), desired);
        boolean pending = DlcRequiredRuntimeState.isPending(entry.getIdentifier(), baseline);

        Component label = Component.m_237113_(name);
        if (desired && pending) {
            label = label.m_6881_().m_130944_(ChatFormatting.GREEN, ChatFormatting.ITALIC);
        } else if (desired) {
            label = label.m_6881_().m_130940_(ChatFormatting.GREEN);
        } else if (pending) {
            label = label.m_6881_().m_130940_(ChatFormatting.ITALIC);
        }
        if (pending) {
            label = label.m_6881_().m_7220_(Component.m_237115_("dlc_manager.pending.restart"));
        }
        return label;
    }

    /**
     * getString resolves the translation when called, so the label text is fixed until
     * updateEntryButtons or a rebuild sets it again.
     */
    private String getEntryButtonLabel(DlcRequiredEntry entry) {
        if (getDesiredState(entry)) {
            return Component.m_237115_("dlc_manager.required.uninstall").getString();
        }
        return Component.m_237115_("dlc_manager.required.download").getString();
    }

    /**
     * Touches widgets, so it is only called on the client thread, directly or through
     * minecraft.execute. A running entry gets a disabled button with a blank label so the overlay
     * shows; the others get the current install or uninstall label.
     */
    private void updateEntryButtons() {
        for (DlcRequiredEntry entry : visibleEntries) {
            String id = entry.getIdentifier();
            if (id == null) {
                continue;
            }
            Button button = entryButtons.get(id);
            if (button == null) {
                continue;
            }
            InstallState state = installStates.get(id);
            if (state != null && state.running) {
                button.f_93623_ = false;
                button.m_93666_(Component.m_237113_(""));
            } else {
                button.f_93623_ = true;
                button.m_93666_(Component.m_237113_(getEntryButtonLabel(entry)));
            }
        }
        updateApplyAllAvailability();
    }

    /**
     * Stays disabled during a batch. Afterwards it is enabled only if some visible entry is not
     * applied, so an empty list leaves it disabled. The label is reset because applyAll blanked
     * it.
     */
    private void updateApplyAllAvailability() {
        if (applyAllButton == null) {
            return;
        }
        if (batchInstalling || batchState.running) {
            applyAllButton.f_93623_ = false;
            return;
        }
        boolean allApplied = true;
        for (DlcRequiredEntry entry : visibleEntries) {
            if (entry == null) {
                continue;
            }
            if (!isApplied(entry)) {
                allApplied = false;
                break;
            }
        }
        applyAllButton.f_93623_ = !allApplied;
        applyAllButton.m_93666_(Component.m_237115_("dlc_manager.required.apply_all"));
    }

    private boolean isMouseOverRow(int mouseX, int mouseY, int y, int height) {
        // Bounds are inclusive at both ends, so the shared edge line of two adjacent 18-high rows
        // matches both of them.
        return mouseX >= 16 && mouseX <= this.f_96543_ - 16 && mouseY >= y && mouseY <= y + height;
    }

    private boolean isMouseOverButton(Button button, int mouseX, int mouseY) {
        // A hidden button is never counted as under the cursor, even though it still keeps its
        // last position.
        if (button == null || !button.f_93624_) {
            return false;
        }
        return button.m_5953_(mouseX, mouseY);
    }

    /**
     * Reads progress written by the install thread; bars are drawn only for running states whose
     * button is shown, so scrolled-out rows get none.
     */
    private void renderInstallOverlays(GuiGraphics guiGraphics) {
        if (batchState.running && applyAllButton != null && applyAllButton.f_93624_) {
            drawProgressButton(guiGraphics, applyAllButton.m_252754_(), applyAllButton.m_252907_(),
                    applyAllButton.m_5711_(), applyAllButton.m_93694_(), batchState.progress);
        }
        for (DlcRequiredEntry entry : visibleEntries) {
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            InstallState state = installStates.get(id);
            if (state == null || !state.running) {
                continue;
            }
            Button button = entryButtons.get(id);
            if (button == null || !button.f_93624_) {
                continue;
            }
            drawProgressButton(guiGraphics, button.m_252754_(), button.m_252907_(),
                    button.m_5711_(), button.m_93694_(), state.progress);
        }
    }

    /**
     * Progress is clamped to 0 to 1 before use; for width 72 and progress 0.5 the green fill is 36
     * pixels and the text is "50%". The text is centred horizontally and nudged down 1 pixel.
     */
    private void drawProgressButton(GuiGraphics guiGraphics, int x, int y, int width, int height, float progress) {
        int bg = 0xFF2B2B2B;
        int fg = 0xFF4CAF50;
        guiGraphics.m_280509_(x, y, x + width, y + height, bg);
        int filled = (int) (width * Math.max(0f, Math.min(1f, progress)));
        guiGraphics.m_280509_(x, y, x + filled, y + height, fg);
        int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
        String label = percent + "%";
        int textX = x + (width - this.f_96547_.m_92895_(label)) / 2;
        int textY = y + (height - this.f_96547_.f_92710_) / 2 + 1;
        guiGraphics.m_280056_(this.f_96547_, label, textX, textY, 0xFFFFFF, false);
    }

    private void showRequiredErrorToast(String reason) {
        // A null or blank reason becomes "unknown", so the toast never shows an empty argument.
        String safeReason = (reason == null || reason.isBlank()) ? "unknown" : reason;
        Minecraft minecraft = Minecraft.m_91087_();
        SystemToast.m_94869_(
                minecraft.m_91300_(),
                SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                Component.m_237115_("dlc_manager.required.manage_title"),
                Component.m_237110_("dlc_manager.required.error", safeReason)
        );
    }

    /**
     * computeIfAbsent reuses the entry's state, and the running check and set both happen on the
     * client thread, so one entry cannot be queued twice. Dependencies are collected before
     * submitting. When a restart prompt is shown, declining returns to this screen.
     */
    private void startInstall(DlcRequiredEntry entry, boolean promptRestart) {
        if (entry == null || entry.getIdentifier() == null) {
            return;
        }
        String id = entry.getIdentifier();
        InstallState state = installStates.computeIfAbsent(id, key -> new InstallState());
        if (state.running) {
            return;
        }

        state.running = true;
        state.done = false;
        state.failed = false;
        state.progress = 0f;
        state.error = null;
        // Refreshing before submission blanks and disables the button at once, before the worker
        // reports any progress.
        updateEntryButtons();

        List<DlcRequiredEntry> targets = DlcRequiredManager.collectDependencies(List.of(entry));
        INSTALL_EXECUTOR.submit(() -> {
            boolean didApply = false;
            try {
                didApply = installEntries(targets, state);
            } catch (Exception ex) {
                state.failed = true;
                state.error = ex.getMessage();
            }

            state.running = false;
            state.done = true;
            boolean shouldPrompt = promptRestart && (didApply || DlcRequiredRuntimeState.hasPendingChanges());
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.execute(() -> {
                updateEntryButtons();
                if (state.failed) {
                    showRequiredErrorToast(state.error);
                } else if (shouldPrompt) {
                    minecraft.m_91152_(new ConfirmScreen(
                            accepted -> {
                                if (accepted) {
                                    minecraft.m_91395_();
                                } else {
                                    minecraft.m_91152_(DlcRequiredManagerScreen.this);
                                }
                            },
                            Component.m_237115_("dlc_manager.title"),
                            Component.m_237115_("dlc_manager.required.restart_prompt"),
                            Component.m_237115_("dlc_manager.restart_now"),
                            Component.m_237115_("dlc_manager.restart_later")
                    ));
                }
            });
        });
    }

    /**
     * Removes duplicate ids, keeping the first, and skips entries not in the list. For each entry
     * it finds or looks up a file name, downloads when the file is missing from the required
     * directory, and copies it into the applied targets. It then clears the user-removed mark and
     * sets the override to true. An exception stops the loop and leaves earlier entries installed.
     * Returns true if any copy happened.
     */
    private boolean installEntries(List<DlcRequiredEntry> entries, InstallState state) throws IOException, InterruptedException {
        List<DlcRequiredEntry> unique = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (DlcRequiredEntry entry : entries) {
            if (entry == null || !entry.isInList()) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            if (seen.add(id)) {
                unique.add(entry);
            }
        }

        // The floor of 1 avoids division by zero when every entry was filtered out; with 4
        // entries, finishing the second gives progress 2 / 4 = 0.5.
        int total = Math.max(1, unique.size());
        boolean didApply = false;
        int index = 0;
        for (DlcRequiredEntry entry : unique) {
            String id = entry.getIdentifier();
            boolean applied = isApplied(entry);
            DlcRequiredRuntimeState.getBaseline(id, applied);
            updateProgress(state, index, 0f, total);
            String fileName = resolveExistingFileName(entry);
            if (fileName == null || fileName.isBlank()) {
                fileName = resolveFileName(entry);
            }
            // With no name from disk or remote metadata, the download itself decides the name and
            // records it on the entry.
            if (fileName == null || fileName.isBlank()) {
                downloadEntry(entry, state, index, total);
                fileName = entry.getResolvedFileName();
            } else {
                entry.setResolvedFileName(fileName);
                Path required = entry.resolveRequiredPath(fileName);
                if (required == null || !Files.exists(required)) {
                    downloadEntry(entry, state, index, total);
                }
            }
            // Runs even if downloadEntry found the file already present; applyEntry copies only
            // into targets that lack it.
            if (applyEntry(entry)) {
                didApply = true;
            }
            DlcRequiredManager.updateUserRemoved(entry, false);
            DlcRequiredRuntimeState.setOverride(id, true);
            index++;
            updateProgress(state, index, 0f, total);
        }
        updateProgress(state, total, 0f, total);
        return didApply;
    }

    /**
     * Tries candidates in priority order and returns at the first success. The file name comes
     * from the entry's resolved name, then the candidate's name, then the server's suggestion,
     * then the base name with any query stripped. An existing file at the target counts as success
     * without downloading. If every candidate fails, the last IOException is thrown; with no
     * candidates, "missing download url" is thrown.
     */
    private void downloadEntry(DlcRequiredEntry entry, InstallState state, int stepIndex, int totalSteps) throws IOException, InterruptedException {
        if (entry == null) {
            return;
        }
        List<DownloadCandidate> candidates = buildDownloadCandidates(entry);
        IOException lastError = null;
        for (DownloadCandidate candidate : candidates) {
            try {
                String fileName = DlcDownloadUtil.sanitizeFileName(entry.getResolvedFileName());
                if (fileName == null && candidate.fileNameOverride != null) {
                    fileName = DlcDownloadUtil.sanitizeFileName(candidate.fileNameOverride);
                }
                if (fileName == null) {
                    try {
                        fileName = DlcDownloadService.suggestFileName(candidate.url);
                    } catch (IOException ignored) {
                    }
                }
                if (fileName == null) {
                    fileName = DlcDownloadUtil.stripQuery(entry.getBaseName());
                }
                Path target = entry.resolveRequiredPath(fileName);
                if (target == null) {
                    throw new IOException("invalid target path");
                }
                Files.createDirectories(target.getParent());
                if (Files.exists(target)) {
                    entry.setResolvedFileName(fileName);
                    DlcRequiredManager.ensureFileNameKey(entry, fileName);
                    return;
                }
                Path downloaded = DlcDownloadService.download(candidate.url, target.getParent(), fileName,
                        (done, total) -> {
                            // Servers that report no total length give no byte progress, so the
                            // bar stays at the step start until the download ends.
                            if (total <= 0) {
                                return;
                            }
                            float fraction = Math.min(1f, (float) done / total);
                            // For step 1 of 4 with half the bytes done, progress becomes (1 + 0.5)
                            // / 4 = 0.375.
                            updateProgress(state, stepIndex, fraction, totalSteps);
                        }, null);
                String actualName = downloaded.getFileName() == null ? fileName : downloaded.getFileName().toString();
                entry.setResolvedFileName(actualName);
                DlcRequiredManager.updateFileNameKey(entry, actualName);
                updateProgress(state, stepIndex + 1, 0f, totalSteps);
                return;
            } catch (IOException ex) {
                lastError = ex;
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        throw new IOException("missing download url");
    }

    /**
     * Returns false when there is no resolved name or the source file is missing. Returns true
     * without copying when there are no targets, which matches isApplied. Otherwise it returns
     * true only if at least one copy happened. Targets that already hold the file are skipped, so
     * REPLACE_EXISTING never overwrites an existing file.
     */
    private boolean applyEntry(DlcRequiredEntry entry) throws IOException {
        if (entry == null) {
            return false;
        }
        String fileName = entry.getResolvedFileName();
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        Path source = entry.resolveRequiredPath(fileName);
        if (source == null || !Files.exists(source)) {
            return false;
        }
        boolean applied = false;
        if (entry.resolveAppliedTargets().isEmpty()) {
            return true;
        }
        for (Path targetDir : entry.resolveAppliedTargets()) {
            Path target = resolveTarget(targetDir, fileName);
            if (target == null) {
                continue;
            }
            Files.createDirectories(target.getParent());
            if (!Files.exists(target)) {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                applied = true;
            }
        }
        return applied;
    }

    /**
     * Progress is (stepIndex + fraction) / totalSteps, clamped; for example, step 2 with fraction
     * 0.25 of 4 gives 0.5625.
     */
    private void updateProgress(InstallState state, int stepIndex, float fraction, int totalSteps) {
        if (state == null) {
            return;
        }
        float progress = (stepIndex + Math.max(0f, Math.min(1f, fraction))) / totalSteps;
        state.progress = Math.max(0f, Math.min(1f, progress));
    }

    /**
     * Asks Modrinth, then CurseForge, using the running game version and loader name, and finally
     * parses the direct URL. Every exception from a remote lookup is swallowed, so a failed lookup
     * falls through to the next source and then to null.
     */
    private String resolveFileName(DlcRequiredEntry entry) {
        if (entry == null) {
            return null;
        }
        String modrinthVersionId = entry.getModrinthVersionId();
        if (modrinthVersionId != null && !modrinthVersionId.isBlank()) {
            try {
                ModrinthClient.ModrinthVersion version = ModrinthClient.fetchVersionByIdOrVersion(
                        entry.getModrinthProjectId(),
                        modrinthVersionId,
                        CrossPlatformRuntime.mcVersion(),
                        CrossPlatformRuntime.loaderName()
                );
                if (version != null && version.fileName != null && !version.fileName.isBlank()) {
                    return version.fileName;
                }
            } catch (Exception ignored) {
            }
        }
        String curseFileId = entry.getCurseforgeFileId();
        if (curseFileId != null && !curseFileId.isBlank()) {
            try {
                CurseForgeClient.CurseForgeFile file = CurseForgeClient.fetchFileByIdOrVersion(
                        entry.getCurseforgeProjectId(),
                        curseFileId,
                        CrossPlatformRuntime.mcVersion(),
                        CrossPlatformRuntime.loaderName()
                );
                if (file != null && file.fileName != null && !file.fileName.isBlank()) {
                    return file.fileName;
                }
            } catch (Exception ignored) {
            }
        }
        String directUrl = entry.getDirectUrl();
        if (directUrl != null && !directUrl.isBlank()) {
            String name = DlcDownloadUtil.extractFileNameFromUrl(directUrl);
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        return null;
    }

    /**
     * Fetches metadata from both remote sources and orders the candidates by
     * getDownloadPriorityList. Only the exact strings "directurl", "curseforge" and "modrinth" are
     * recognised, other names are ignored, and repeated names add repeated candidates. The single
     * direct URL is used only when the URL list is empty. If no candidate results and a lookup
     * failed, the first IOException is thrown. Exceptions other than IOException from the clients
     * are not caught here.
     */
    private List<DownloadCandidate> buildDownloadCandidates(DlcRequiredEntry entry) throws IOException, InterruptedException {
        List<DownloadCandidate> candidates = new ArrayList<>();
        if (entry == null) {
            return candidates;
        }
        IOException fetchError = null;
        ModrinthClient.ModrinthVersion version = null;
        String modrinthVersionId = entry.getModrinthVersionId();
        if (modrinthVersionId != null && !modrinthVersionId.isBlank()) {
            try {
                version = ModrinthClient.fetchVersionByIdOrVersion(
                        entry.getModrinthProjectId(),
                        modrinthVersionId,
                        CrossPlatformRuntime.mcVersion(),
                        CrossPlatformRuntime.loaderName()
                );
            } catch (IOException ex) {
                fetchError = ex;
            }
        }
        CurseForgeClient.CurseForgeFile curseFile = null;
        String curseFileId = entry.getCurseforgeFileId();
        if (curseFileId != null && !curseFileId.isBlank()) {
            try {
                curseFile = CurseForgeClient.fetchFileByIdOrVersion(
                        entry.getCurseforgeProjectId(),
                        curseFileId,
                        CrossPlatformRuntime.mcVersion(),
                        CrossPlatformRuntime.loaderName()
                );
            } catch (IOException ex) {
                if (fetchError == null) {
                    fetchError = ex;
                }
            }
        }

        List<String> directUrls = new ArrayList<>();
        for (String url : entry.getDirectUrls()) {
            if (url != null && !url.isBlank()) {
                directUrls.add(url);
            }
        }
        if (directUrls.isEmpty() && entry.getDirectUrl() != null && !entry.getDirectUrl().isBlank()) {
            directUrls.add(entry.getDirectUrl());
        }
        List<String> order = entry.getDownloadPriorityList();
        for (String source : order) {
            if ("directurl".equals(source)) {
                for (String url : directUrls) {
                    candidates.add(new DownloadCandidate(url, null));
                }
            } else if ("curseforge".equals(source)) {
                if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                    candidates.add(new DownloadCandidate(curseFile.url, curseFile.fileName));
                }
            } else if ("modrinth".equals(source)) {
                if (version != null && version.url != null && !version.url.isBlank()) {
                    candidates.add(new DownloadCandidate(version.url, version.fileName));
                }
            }
        }
        if (candidates.isEmpty() && fetchError != null) {
            throw fetchError;
        }
        return candidates;
    }

    /**
     * A null fileNameOverride, as for direct URLs, leaves the name to the server's suggestion or
     * the entry's base name.
     */
    private static final class DownloadCandidate {
        private final String url;
        private final String fileNameOverride;

        private DownloadCandidate(String url, String fileNameOverride) {
            this.url = url;
            this.fileNameOverride = fileNameOverride;
        }
    }

    /**
     * Splits on the two-character sequence backslash-n, not on a real newline, so escaped line
     * breaks in tip text start new lines. Each piece is wrapped to at most 260 pixels, or to
     * f_96543_ minus 40 if that is smaller.
     */
    private void renderTooltip(GuiGraphics guiGraphics, DlcRequiredEntry entry, int mouseX, int mouseY) {
        if (entry == null) {
            return;
        }
        String tip = resolveTip(entry);
        if (tip == null || tip.isBlank()) {
            return;
        }
        List<FormattedCharSequence> lines = new ArrayList<>();
        int maxWidth = Math.min(260, this.f_96543_ - 40);
        for (String line : tip.split("\\\\n")) {
            lines.addAll(this.f_96547_.m_92923_(Component.m_237113_(line), maxWidth));
        }
        guiGraphics.m_280245_(this.f_96547_, lines, mouseX, mouseY);
    }

    /**
     * Looks up the tip under the key read from the options field f_92075_, then "en_us", then the
     * first value of the map, whose order depends on the map that getTips returns.
     */
    private String resolveTip(DlcRequiredEntry entry) {
        if (entry == null || entry.getTips().isEmpty()) {
            return "";
        }
        String lang = Minecraft.m_91087_().f_91066_.f_92075_;
        if (entry.getTips().containsKey(lang)) {
            return entry.getTips().get(lang);
        }
        if (entry.getTips().containsKey("en_us")) {
            return entry.getTips().get("en_us");
        }
        return entry.getTips().values().stream().findFirst().orElse("");
    }

    /**
     * The thumb height is proportional to the visible share, with a minimum of 12. For a 260-pixel
     * track showing 14 of 20 rows, the thumb is 182 high with 78 pixels of travel, and scrollIndex
     * 3 of 6 puts it 39 below the top. The track is drawn before the thumb so the thumb lies on
     * top.
     */
    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.f_96543_ - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int) ((float) scrollIndex / (float) maxScroll * maxTrack);
        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

}
