/*
 * A screen that lets the player pick files under the game directory and send them to a chosen DLC
 * server. The player browses folders inside the game directory, ticking single files or whole
 * folders. Each tick stores a game-directory-relative path with forward slashes in one shared
 * selection set, and the checkbox states are computed from that set. The push button opens two
 * confirmations in a row, and only then does startPush run the upload off the render thread. The
 * upload carries the selection and the overwrite or diff mode, and a toast reports the result.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerPushScreen extends Screen {
    private static final int LINE_HEIGHT = 10;
    private static final int CHECKBOX_SIZE = 8;
    private static final int CHECKBOX_X = 12;

    private final Screen parent;
    private final DlcServerEntry entry;
    /**
     * Absolute and normalized once, so every startsWith and relativize check below compares paths
     * in the same form.
     */
    private final Path rootDir;
    private Path currentDir;

    private Button modeButton;
    private Button pushButton;
    private Button backButton;
    private Button upButton;
    private Button clearButton;

    /**
     * Starts in overwrite mode; doPush sends "overwrite" when this is true and "diff" when it is
     * false.
     */
    private boolean overwriteMode = true;
    private boolean pushing;
    private String statusText;
    private String errorText;

    /**
     * Holds relative paths such as "config/foo.toml"; insertion order is kept, and that is the
     * order in which doPush sends them.
     */
    private final Set<String> selectedFiles = new LinkedHashSet<>();
    /**
     * Maps a directory to every regular file beneath it. An entry stays for the life of the
     * screen, so later lookups reuse the first scan.
     */
    private final Map<Path, List<String>> dirFilesCache = new HashMap<>();

    /**
     * Rows for currentDir with directories first; replaced wholesale by refreshEntries.
     */
    private List<FileEntry> entries = List.of();
    private int scrollIndex;
    private boolean draggingScrollBar;

    public DlcServerPushScreen(Screen parent, DlcServerEntry entry) {
        super(Component.m_237115_("dlc_manager.server.push_title"));
        this.parent = parent;
        this.entry = entry;
        this.rootDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        this.currentDir = rootDir;
    }

    @Override
    protected void m_7856_() {
        // The bottom row sits 28 px above f_96544_. The mode button starts 6 px after the mode
        // label, which m_88315_ draws at x 20, so the label never overlaps the button.
        int buttonHeight = 20;
        int bottomY = this.f_96544_ - 28;

        int modeWidth = 96;
        int pushWidth = 96;
        int backWidth = 96;
        int gap = 6;

        Component modeLabel = Component.m_237115_("dlc_manager.server.push_mode");
        int modeLabelWidth = this.f_96547_.m_92852_(modeLabel);
        int modeX = 20 + modeLabelWidth + 6;
        modeButton = Button.m_253074_(Component.m_237119_(), btn -> toggleMode())
                .m_252987_(modeX, bottomY, modeWidth, buttonHeight)
                .m_253136_();

        int rightMargin = 10;
        // Back is anchored 10 px from the right edge, and push sits one 6 px gap to its left.
        int backX = this.f_96543_ - rightMargin - backWidth;
        int pushX = backX - gap - pushWidth;
        pushButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.push_start"), btn -> confirmPush())
                .m_252987_(pushX, bottomY, pushWidth, buttonHeight)
                .m_253136_();
        backButton = Button.m_253074_(Component.m_237115_("gui.back"), btn -> Minecraft.m_91087_().m_91152_(parent))
                .m_252987_(backX, bottomY, backWidth, buttonHeight)
                .m_253136_();

        int topButtonY = 56;
        upButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.push_up"), btn -> goUp())
                .m_252987_(20, topButtonY, 70, buttonHeight)
                .m_253136_();
        clearButton = Button.m_253074_(Component.m_237110_("dlc_manager.server.push_clear_selection", 0), btn -> clearSelection())
                .m_252987_(this.f_96543_ - 20 - 140, topButtonY, 140, buttonHeight)
                .m_253136_();

        m_142416_(modeButton);
        m_142416_(pushButton);
        m_142416_(backButton);
        m_142416_(upButton);
        m_142416_(clearButton);

        // Lists the root folder and then sets labels and enabled flags from the fresh state.
        refreshEntries();
        updateLabels();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, 20, 0xFFFFFF);
        guiGraphics.m_280614_(this.f_96547_,
                Component.m_237110_("dlc_manager.server.push_current_dir", getCurrentDirLabel()), 20, 36, 0xC8C8C8, false);

        if (!selectedFiles.isEmpty()) {
            guiGraphics.m_280614_(this.f_96547_,
                    Component.m_237110_("dlc_manager.server.push_selected_count", selectedFiles.size()), 20, 48, 0xC8C8C8, false);
        }
        if (errorText != null && !errorText.isBlank()) {
            guiGraphics.m_280056_(this.f_96547_, errorText, 20, 48, 0xE6E6E6, false);
        }

        int listTop = 80;
        int listBottom = this.f_96544_ - 60;
        // With f_96544_ at 240, the list spans 80 to 180, so 10 rows fit.
        int maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int totalLines = entries.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // The wheel handler lowers scrollIndex without an upper limit, so the index is clamped
        // here each frame once the list length is known.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            FileEntry entry = entries.get(i);
            int rowY = listTop + (i - scrollIndex) * LINE_HEIGHT;
            // A directory's state comes from a full recursive file list, cached after the first
            // frame.
            SelectionState state = getEntryState(entry);
            drawCheckbox(guiGraphics, CHECKBOX_X, rowY + 1, CHECKBOX_SIZE, state);
            int color = entry.isDir ? 0x66A8FF : 0xE6E6E6;
            String label = entry.isDir ? entry.name + "/" : entry.name;
            guiGraphics.m_280056_(this.f_96547_, label, CHECKBOX_X + CHECKBOX_SIZE + 6, rowY, color, false);
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible);

        Component modeLabel = Component.m_237115_("dlc_manager.server.push_mode");
        guiGraphics.m_280614_(this.f_96547_, modeLabel, 20, this.f_96544_ - 23, 0xC8C8C8, false);

        if (pushing) {
            String text = (statusText == null) ? "" : statusText;
            guiGraphics.m_280137_(this.f_96547_, text, centerX, this.f_96544_ - 48, 0xC8C8C8);
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int listTop = 80;
            int listBottom = this.f_96544_ - 60;
            int maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
            // Maps the click's y to a row. For example, y 105 with scrollIndex 3 gives (105-80)/10
            // = 2, plus 3, which is row 5.
            int index = (int) ((mouseY - listTop) / LINE_HEIGHT) + scrollIndex;
            if (mouseY >= listTop && mouseY <= listBottom && index >= 0 && index < entries.size() && index < scrollIndex + maxVisible) {
                FileEntry entry = entries.get(index);
                // Click area reaches a bit past the checkbox itself
                if (mouseX >= CHECKBOX_X && mouseX <= 24) {
                    toggleEntry(entry);
                    return true;
                }
                // A click elsewhere on a file row does nothing here and falls through to the
                // scroll bar check and super.
                if (entry.isDir) {
                    openDirectory(entry.path);
                    return true;
                }
            }

            // The bar is a 6 px column 10 px in from the right edge, matching drawScrollBar.
            int barX = this.f_96543_ - 10;
            if (mouseX >= barX && mouseX <= barX + 6 && mouseY >= listTop && mouseY <= listBottom) {
                draggingScrollBar = true;
                updateScrollFromDrag(mouseY);
                return true;
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            draggingScrollBar = false;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollBar) {
            updateScrollFromDrag(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (delta != 0) {
            // A positive delta moves up one row; only the lower bound is clamped here.
            scrollIndex = Math.max(0, scrollIndex - (int) Math.signum(delta));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void updateScrollFromDrag(double mouseY) {
        int listTop = 80;
        int listBottom = this.f_96544_ - 60;
        int total = entries.size();
        int visible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int maxScroll = Math.max(0, total - visible);
        // When everything fits, there is nothing to scroll and the later division by maxBarTravel
        // is avoided.
        if (maxScroll <= 0) {
            scrollIndex = 0;
            return;
        }
        // Uses the same bar size and travel as drawScrollBar. For example, with 40 entries and 10
        // visible over 100 px, the bar is 25 px, the travel 75 and maxScroll 30.
        int barHeight = Math.max(10, ((listBottom - listTop) * visible) / total);
        int maxBarTravel = (listBottom - listTop) - barHeight;
        // Centers the bar on the pointer. For example, y 130 gives 130-80-12 = 38, and
        // round(38*30/75) = 15.
        int relY = (int) mouseY - listTop - barHeight / 2;
        relY = Math.max(0, Math.min(maxBarTravel, relY));
        scrollIndex = (int) Math.round(relY * ((double) maxScroll / (double) maxBarTravel));
    }

    private void toggleMode() {
        // The mode is frozen while an upload is running, so the value sent cannot change
        // underneath it.
        if (pushing) {
            return;
        }
        overwriteMode = !overwriteMode;
        updateLabels();
    }

    /**
     * Each button is null-checked so this method can run before the buttons exist, and every
     * enabled flag is recomputed from pushing, the selection and currentDir.
     */
    private void updateLabels() {
        if (modeButton != null) {
            Component modeLabel = overwriteMode
                    ? Component.m_237115_("dlc_manager.server.push_mode_overwrite")
                    : Component.m_237115_("dlc_manager.server.push_mode_diff");
            modeButton.m_93666_(modeLabel);
            modeButton.f_93623_ = !pushing;
        }
        if (pushButton != null) {
            pushButton.f_93623_ = !pushing;
        }
        if (backButton != null) {
            backButton.f_93623_ = !pushing;
        }
        if (clearButton != null) {
            clearButton.m_93666_(Component.m_237110_("dlc_manager.server.push_clear_selection", selectedFiles.size()));
            // Clearing is possible only when something is selected and no upload is running.
            clearButton.f_93623_ = !pushing && !selectedFiles.isEmpty();
        }
        if (upButton != null) {
            // Going up is disabled at the root because goUp refuses to leave rootDir.
            upButton.f_93623_ = !pushing && !currentDir.equals(rootDir);
        }
    }

    private void confirmPush() {
        // Pushing an empty selection only shows a toast and never opens the confirmations.
        if (selectedFiles.isEmpty()) {
            SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                    Component.m_237115_("dlc_manager.server.push_no_selection"), Component.m_237119_());
            return;
        }
        Component title = Component.m_237115_("dlc_manager.server.push_title");
        // The first confirmation names the selected count and the current mode.
        Component message = Component.m_237110_("dlc_manager.server.push_confirm", buildTargetLabel(), getModeLabel());
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            if (accepted) {
                confirmPushAgain();
            } else {
                // Declining either confirmation hands this screen back to m_91152_ with the
                // selection untouched.
                Minecraft.m_91087_().m_91152_(this);
            }
        }, title, message, Component.m_237115_("dlc_manager.confirm_yes"), Component.m_237115_("dlc_manager.confirm_no")));
    }

    private void confirmPushAgain() {
        Component title = Component.m_237115_("dlc_manager.server.push_title");
        Component message = Component.m_237115_("dlc_manager.server.push_confirm_again");
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            if (accepted) {
                // This screen is restored first and the upload starts after it, so the status line
                // and disabled buttons show on return.
                Minecraft.m_91087_().m_91152_(this);
                startPush();
            } else {
                Minecraft.m_91087_().m_91152_(this);
            }
        }, title, message, Component.m_237115_("dlc_manager.confirm_yes"), Component.m_237115_("dlc_manager.confirm_no")));
    }

    private void startPush() {
        // Guards against a second upload while one is in flight.
        if (pushing) {
            return;
        }
        pushing = true;
        statusText = Component.m_237115_("dlc_manager.server.pushing").getString();
        updateLabels();
        // doPush runs on the common async pool. The result is handed to Minecraft.execute, so
        // pushing, the toasts and the labels change on the client thread.
        CompletableFuture.supplyAsync(this::doPush).whenComplete((ok, throwable) -> Minecraft.m_91087_().execute(() -> {
            pushing = false;
            // ok is null when the future failed, so both a false result and an exception lead to
            // the failure toast.
            if (ok != null && ok) {
                SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                        Component.m_237115_("dlc_manager.server.push_success"), Component.m_237119_());
            } else {
                SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                        Component.m_237115_("dlc_manager.server.push_failed"), Component.m_237119_());
            }
            updateLabels();
        }));
    }

    private boolean doPush() {
        try {
            // The selection is copied before it is sent, so the list passed on is a snapshot.
            List<String> files = new ArrayList<>(selectedFiles);
            if (files.isEmpty()) {
                return false;
            }
            // The selection is always sent as the file list with an empty first list. The mode is
            // sent as the string "overwrite" or "diff", with a 20000 ms timeout.
            return DlcServerConnection.push(entry, 20000, List.of(), files,
                    overwriteMode ? "overwrite" : "diff",
                    CrossPlatformRuntime.playerName(), CrossPlatformRuntime.playerUuid());
        } catch (Exception ignored) {
            // Any exception becomes a plain false, and the caller shows it as the failure toast.
            return false;
        }
    }

    private String buildTargetLabel() {
        return Component.m_237110_("dlc_manager.server.push_selected_count", selectedFiles.size()).getString();
    }

    private String getModeLabel() {
        return overwriteMode
                ? Component.m_237115_("dlc_manager.server.push_mode_overwrite").getString()
                : Component.m_237115_("dlc_manager.server.push_mode_diff").getString();
    }

    /**
     * Scroll goes back to the top for the new folder, and the up button's state follows
     * currentDir.
     */
    private void refreshEntries() {
        entries = listEntries(currentDir);
        scrollIndex = 0;
        updateLabels();
    }

    private List<FileEntry> listEntries(Path dir) {
        List<FileEntry> result = new ArrayList<>();
        // A missing or non-directory path yields an empty list rather than an error.
        if (dir == null || !Files.isDirectory(dir)) {
            return result;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path path : stream) {
                if (path == null) {
                    continue;
                }
                boolean isDir = Files.isDirectory(path);
                String name = path.getFileName() == null ? path.toString() : path.getFileName().toString();
                result.add(new FileEntry(path, name, isDir));
            }
        } catch (Exception ignored) {
            // Ignore listing errors; a partial or empty list is acceptable.
        }
        // Sorting on !isDir puts false first, so directories come before files and each group is
        // ordered by lower-cased name.
        result.sort(Comparator.comparing((FileEntry entry) -> !entry.isDir).thenComparing(entry -> entry.name.toLowerCase()));
        return result;
    }

    /**
     * Opens only a folder that still lies under rootDir after normalizing, so ".." segments cannot
     * lead outside it.
     */
    private void openDirectory(Path dir) {
        if (dir == null) {
            return;
        }
        Path normalized = dir.toAbsolutePath().normalize();
        if (!normalized.startsWith(rootDir) || !Files.isDirectory(normalized)) {
            return;
        }
        currentDir = normalized;
        refreshEntries();
    }

    /**
     * Moves one level up but never above rootDir; at the root it does nothing.
     */
    private void goUp() {
        if (currentDir == null || currentDir.equals(rootDir)) {
            return;
        }
        Path parent = currentDir.getParent();
        if (parent == null || !parent.startsWith(rootDir)) {
            return;
        }
        currentDir = parent;
        refreshEntries();
    }

    /**
     * A file is ALL or NONE by whether its relative path is in the selection. A directory is
     * PARTIAL once its files show both selected and unselected, ALL if every file is selected, and
     * NONE if none are or it has no files.
     */
    private SelectionState getEntryState(FileEntry entry) {
        if (entry == null) {
            return SelectionState.NONE;
        }
        if (!entry.isDir) {
            String rel = toRelative(entry.path);
            return (rel != null && selectedFiles.contains(rel)) ? SelectionState.ALL : SelectionState.NONE;
        }
        List<String> files = getDirFiles(entry.path);
        if (files.isEmpty()) {
            return SelectionState.NONE;
        }
        boolean anySelected = false;
        boolean anyUnselected = false;
        for (String file : files) {
            if (selectedFiles.contains(file)) {
                anySelected = true;
            } else {
                anyUnselected = true;
            }
            if (anySelected && anyUnselected) {
                return SelectionState.PARTIAL;
            }
        }
        return anySelected ? SelectionState.ALL : SelectionState.NONE;
    }

    /**
     * A file flips in or out, using add's false result to detect that it was already present. A
     * directory with at least one unselected file gets all its files added; otherwise all of them
     * are removed. For example, 2 of 3 selected becomes 3 of 3, and a second click empties it.
     */
    private void toggleEntry(FileEntry entry) {
        if (entry == null) {
            return;
        }
        if (!entry.isDir) {
            String rel = toRelative(entry.path);
            if (rel == null || rel.isBlank()) {
                return;
            }
            if (!selectedFiles.add(rel)) {
                selectedFiles.remove(rel);
            }
            updateLabels();
            return;
        }
        List<String> files = getDirFiles(entry.path);
        // Empty folders, or folders that could not be read, are ignored, since there is nothing to
        // select.
        if (files.isEmpty()) {
            return;
        }
        boolean allSelected = true;
        for (String file : files) {
            if (!selectedFiles.contains(file)) {
                allSelected = false;
                break;
            }
        }
        if (allSelected) {
            selectedFiles.removeAll(files);
        } else {
            selectedFiles.addAll(files);
        }
        updateLabels();
    }

    private List<String> getDirFiles(Path dir) {
        if (dir == null) {
            return List.of();
        }
        List<String> cached = dirFilesCache.get(dir);
        if (cached != null) {
            return cached;
        }
        List<String> files = new ArrayList<>();
        // Walks every depth beneath dir and keeps only regular files, so folders themselves never
        // enter the selection.
        try (Stream<Path> stream = Files.walk(dir)) {
            stream.filter(Files::isRegularFile).forEach(path -> {
                String rel = toRelative(path);
                if (rel != null && !rel.isBlank()) {
                    files.add(rel);
                }
            });
        } catch (Exception ignored) {
            // Ignore scanning errors; keep what was collected before the failure.
        }
        dirFilesCache.put(dir, files);
        return files;
    }

    /**
     * Gives the key used in selectedFiles. It is null for paths outside rootDir and for rootDir
     * itself, and backslashes become slashes so keys look the same on every platform.
     */
    private String toRelative(Path path) {
        if (path == null) {
            return null;
        }
        Path normalized = path.toAbsolutePath().normalize();
        if (!normalized.startsWith(rootDir)) {
            return null;
        }
        Path relative = rootDir.relativize(normalized);
        String rel = relative.toString();
        if (rel.isBlank()) {
            return null;
        }
        return rel.replace('\\', '/');
    }

    private void clearSelection() {
        selectedFiles.clear();
        updateLabels();
    }

    /**
     * Shows the folder as "/" at the root, or as "/" plus its relative path, such as
     * "/config/sub".
     */
    private String getCurrentDirLabel() {
        if (currentDir == null || currentDir.equals(rootDir)) {
            return "/";
        }
        String rel = rootDir.relativize(currentDir).toString().replace('\\', '/');
        return "/" + rel;
    }

    /**
     * Draws a filled square in the outline colour with a black inset one pixel in from each side,
     * then adds either a green inner square for ALL or, at size 8, a 2 px grey bar from y+3 to y+5
     * for PARTIAL.
     */
    private void drawCheckbox(GuiGraphics guiGraphics, int x, int y, int size, SelectionState state) {
        boolean checked = state == SelectionState.ALL;
        int color = checked ? 0xFF66FF66 : 0xFF777777;
        guiGraphics.m_280509_(x, y, x + size, y + size, color);
        guiGraphics.m_280509_(x + 1, y + 1, x + size - 1, y + size - 1, 0xFF000000);
        if (checked) {
            guiGraphics.m_280509_(x + 2, y + 2, x + size - 2, y + size - 2, 0xFF66FF66);
        } else if (state == SelectionState.PARTIAL) {
            int barY = y + (size / 2) - 1;
            guiGraphics.m_280509_(x + 2, barY, x + size - 2, barY + 2, 0xFFBBBBBB);
        }
    }

    /**
     * Drawn only when rows overflow. The thumb's offset is the travel scaled by
     * scrollIndex/maxScroll; with travel 75, index 15 and maxScroll 30, it sits 37 px below top.
     */
    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int total, int visible) {
        if (total <= visible) {
            return;
        }
        int barHeight = Math.max(10, ((bottom - top) * visible) / total);
        int barX = this.f_96543_ - 10;
        int maxScroll = total - visible;
        int barY = top + ((bottom - top - barHeight) * scrollIndex) / Math.max(1, maxScroll);
        guiGraphics.m_280509_(barX, top, barX + 6, bottom, 0xFF2B2B2B);
        guiGraphics.m_280509_(barX, barY, barX + 6, barY + barHeight, 0xFFCCCCCC);
    }

    private enum SelectionState {
        NONE,
        PARTIAL,
        ALL
    }

    /**
     * One listed row holding the full path used for navigation and selection, the name shown, and
     * whether the row opens as a folder.
     */
    private static final class FileEntry {
        private final Path path;
        private final String name;
        private final boolean isDir;

        private FileEntry(Path path, String name, boolean isDir) {
            this.path = path;
            this.name = name;
            this.isDir = isDir;
        }
    }
}
