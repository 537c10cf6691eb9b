/*
 * A client screen for browsing the file tree of the server described by a DlcServerEntry: it lists
 * one remote directory at a time and can upload a local file or folder into it, save a selected
 * entry locally (folders under a .zip name), or delete an entry after two confirmation dialogs.
 * Each network call goes through DlcServerConnection inside CompletableFuture.supplyAsync, and its
 * result is applied back through Minecraft.execute, where entries, listedPath, selectedIndex and
 * loading are updated. The loading flag makes refresh, goUp and openSelected ignore new requests
 * until the running call finishes. The list's scroll geometry (top at 90, bottom at f_96544_ - 40,
 * ROW_HEIGHT rows) is recomputed the same way in rendering, clicking, dragging and wheel handling,
 * so changing it in one place means changing it in all of them.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerFileEntry;
import com.selladex.dlc_manager.client.update.DlcUpdateFilePicker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerFileManagerScreen extends Screen {
    /**
     * Row pitch shared by drawing, click hit-testing and the visible-row count, so the three stay
     * aligned only while all of them use this constant.
     */
    private static final int ROW_HEIGHT = 18;

    private final Screen parent;
    /**
     * The server every DlcServerConnection call is sent to. Several methods declare a local named
     * entry holding a DlcServerFileEntry, which shadows this field inside them.
     */
    private final DlcServerEntry entry;
    private EditBox pathField;
    /** The directory the entries were listed from; the field may have been edited since. */
    private String listedPath = "";
    private List<DlcServerFileEntry> entries = new ArrayList<>();
    private int scrollIndex;
    /**
     * Index into entries, or -1 for none; cleared after every completed listing because indices
     * from an older list do not carry over.
     */
    private int selectedIndex = -1;
    /**
     * Row and time of the previous click, used to detect a double click; -1 and 0 mean no pending
     * first click.
     */
    private int lastClickIndex = -1;
    private long lastClickTime;

    private Button refreshButton;
    private Button upButton;
    private Button uploadButton;
    private Button saveButton;
    private Button deleteButton;
    private Button backButton;

    /**
     * Set before each async server call and cleared on the client thread when it completes; while
     * set, the loading text is drawn and refresh, goUp and openSelected return without acting.
     */
    private boolean loading;
    private boolean draggingScroll;
    /**
     * Distance from the top of the scroll thumb to the point where it was grabbed, so dragging
     * keeps that point under the mouse instead of snapping the thumb's top to it.
     */
    private int scrollDragOffset;

    public DlcServerFileManagerScreen(Screen parent, DlcServerEntry entry) {
        super(Component.m_237115_("dlc_manager.server.files_title"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void m_7856_() {
        int centerX = this.f_96543_ / 2;
        // The field is at least 160 wide and otherwise leaves 60 on each side, centred on centerX.
        int fieldWidth = Math.max(160, this.f_96543_ - 120);
        // A re-init (resize, or return from a dialog) keeps the current directory.
        String path = pathField == null ? "" : pathField.m_94155_();
        pathField = new EditBox(this.f_96547_, centerX - fieldWidth / 2, 36, fieldWidth, 20,
            Component.m_237115_("dlc_manager.server.files_path"));
        pathField.m_94199_(512);
        pathField.m_94144_(path);
        this.m_142416_(pathField);

        int buttonAreaLeft = 24;
        int buttonAreaRight = this.f_96543_ - 24;
        int buttonWidth = 90;
        int buttonHeight = 20;
        int row1Y = 62;

        int availableWidth = buttonAreaRight - buttonAreaLeft;
        // The four top buttons are spread with five equal gaps. Example: f_96543_ 480 gives
        // availableWidth 432, (432 - 360) / 5 = 14, so the buttons start at 38, 142, 246 and 350.
        int rowSpacing = Math.max(6, (availableWidth - buttonWidth * 4) / 5);

        int row1LeftStart = buttonAreaLeft + rowSpacing;

        refreshButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.files_refresh"), btn -> refresh())
            .m_252987_(row1LeftStart, row1Y, buttonWidth, buttonHeight)
            .m_253136_();
        deleteButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.files_delete"), btn -> confirmDelete())
            .m_252987_(row1LeftStart + buttonWidth + rowSpacing, row1Y, buttonWidth, buttonHeight)
            .m_253136_();
        saveButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.files_save"), btn -> saveSelected())
            .m_252987_(row1LeftStart + (buttonWidth + rowSpacing) * 2, row1Y, buttonWidth, buttonHeight)
            .m_253136_();
        uploadButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.files_upload"), btn -> uploadFile())
            .m_252987_(row1LeftStart + (buttonWidth + rowSpacing) * 3, row1Y, buttonWidth, buttonHeight)
            .m_253136_();

        // Up and Back sit in a bottom row, 6 either side of centerX.
        int row2Y = this.f_96544_ - 28;
        upButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.files_up"), btn -> goUp())
            .m_252987_(centerX - buttonWidth - 6, row2Y, buttonWidth, buttonHeight)
            .m_253136_();
        backButton = Button.m_253074_(Component.m_237115_("gui.back"), btn -> Minecraft.m_91087_().m_91152_(parent))
            .m_252987_(centerX + 6, row2Y, buttonWidth, buttonHeight)
            .m_253136_();

        this.m_142416_(refreshButton);
        this.m_142416_(upButton);
        this.m_142416_(uploadButton);
        this.m_142416_(saveButton);
        this.m_142416_(deleteButton);
        this.m_142416_(backButton);

        // Save starts disabled until a listing loads. refresh runs on every re-init, so a resize
        // reloads the listing from the kept path.
        updateSelectionState();
        refresh();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, 16, 0xFFFFFF);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("dlc_manager.server.files_path"),
            pathField.m_252754_(), pathField.m_252907_() - 10, 0xC8C8C8, false);

        renderList(guiGraphics);

        if (loading) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.server.files_loading"),
                centerX, this.f_96544_ - 62, 0xC8C8C8);
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void renderList(GuiGraphics guiGraphics) {
        int startY = 90;
        int endY = this.f_96544_ - 40;
        int listHeight = endY - startY;
        // Example: f_96544_ 300 gives endY 260 and listHeight 170, so 9 rows fit; 25 entries then
        // allow scrollIndex 0 to 16.
        int maxVisible = Math.max(1, listHeight / ROW_HEIGHT);
        int maxOffset = Math.max(0, entries.size() - maxVisible);
        // Clamp here because the list can shrink after a refresh while scrollIndex still points
        // past its new end.
        if (scrollIndex > maxOffset) {
            scrollIndex = maxOffset;
        }

        int y = startY;
        for (int i = 0; i < entries.size(); i++) {
            // Only rows scrollIndex through scrollIndex + maxVisible - 1 are drawn, and y advances
            // only for drawn rows, so the first drawn row sits at startY.
            if (i < scrollIndex || i >= scrollIndex + maxVisible) {
                continue;
            }
            DlcServerFileEntry entry = entries.get(i);
            boolean selected = (i == selectedIndex);
            if (selected) {
                int x1 = 24;
                int x2 = this.f_96543_ - 24;
                int y1 = y + 1;
                int y2 = y + ROW_HEIGHT - 3;
                guiGraphics.m_280509_(x1, y1, x2, y2, 0x33222222);
                guiGraphics.m_280509_(x1, y1, x2, y1 + 1, 0xFFFFFFFF);
                guiGraphics.m_280509_(x1, y2 - 1, x2, y2, 0xFFFFFFFF);
                guiGraphics.m_280509_(x1, y1, x1 + 1, y2, 0xFFFFFFFF);
                guiGraphics.m_280509_(x2 - 1, y1, x2, y2, 0xFFFFFFFF);
            }
            // Directories get a trailing slash and a different colour so they can be told apart
            // from files, which are the only rows that show a size.
            String label = entry.dir ? entry.name + "/" : entry.name;
            int color = entry.dir ? 0x6BA7FF : 0xE6E6E6;
            guiGraphics.m_280056_(this.f_96547_, label, 32, y + 4, color, false);

            if (!entry.dir) {
                // formatSize returns an empty string for sizes of zero or less, so such files show
                // no size text.
                String size = formatSize(entry.size);
                guiGraphics.m_280056_(this.f_96547_, size, this.f_96543_ - 90, y + 4, 0x9A9A9A, false);
            }
            y += ROW_HEIGHT;
        }

        drawScrollBar(guiGraphics, startY, endY, entries.size(), maxVisible, maxOffset);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int startY = 90;
        int endY = this.f_96544_ - 40;
        int listHeight = endY - startY;
        int maxVisible = Math.max(1, listHeight / ROW_HEIGHT);
        int maxOffset = Math.max(0, entries.size() - maxVisible);

        // The scroll thumb is tested before the rows so a press on it starts a drag instead of
        // selecting a row under it.
        if (startScrollDrag(mouseX, mouseY, startY, endY, entries.size(), maxVisible, maxOffset)) {
            return true;
        }

        if (mouseY >= startY && mouseY <= endY) {
            // Rows are counted from the first visible one, so scrollIndex is added to get the
            // index into entries. A row past the last entry or past the last drawn row is ignored.
            int row = (int) ((mouseY - startY) / ROW_HEIGHT) + scrollIndex;
            // Example: startY 90, scrollIndex 4 and a click at y 130 give (40 / 18) = 2, so row 6
            // is chosen.
            if (row >= 0 && row < entries.size() && row < scrollIndex + maxVisible) {
                long now = System.currentTimeMillis();
                // A second click on the same row within 250 ms counts as a double click and opens it
                if (row == lastClickIndex && now - lastClickTime <= 250) {
                    selectedIndex = row;
                    openSelected();
                    // Clearing the pending click stops a third quick click from counting as a
                    // second double click.
                    lastClickIndex = -1;
                    lastClickTime = 0;
                    return true;
                }
                selectedIndex = row;
                lastClickIndex = row;
                lastClickTime = now;
                updateSelectionState();
                return true;
            }
        }
        // Clicks outside the list go to the base class, which is where the buttons and the path
        // field receive them.
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScroll) {
            int startY = 90;
            int endY = this.f_96544_ - 40;
            int listHeight = endY - startY;
            int maxVisible = Math.max(1, listHeight / ROW_HEIGHT);
            int maxOffset = Math.max(0, entries.size() - maxVisible);
            // Drag handling uses the same geometry as renderList, so the thumb follows the mouse
            // and matches what is drawn next.
            updateScrollFromDrag(mouseY, startY, endY, entries.size(), maxVisible, maxOffset);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (draggingScroll) {
            // Releasing the mouse ends a thumb drag and consumes the release.
            draggingScroll = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int startY = 90;
        int endY = this.f_96544_ - 40;
        if (mouseY < startY || mouseY > endY) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        int listHeight = endY - startY;
        int maxVisible = Math.max(1, listHeight / ROW_HEIGHT);
        int maxOffset = Math.max(0, entries.size() - maxVisible);
        if (maxOffset > 0) {
            // Each wheel notch moves one row: a positive delta scrolls up, anything else scrolls
            // down, clamped to 0 through maxOffset.
            int step = delta > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxOffset, scrollIndex + step));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void refresh() {
        if (loading) {
            return;
        }
        loading = true;
        // The trimmed path is read on the client thread before the async task starts, and the same
        // value is stored as listedPath once the listing arrives.
        String path = pathField.m_94155_().trim();
        CompletableFuture.supplyAsync(() -> loadEntries(path))
            .whenComplete((list, throwable) -> Minecraft.m_91087_().execute(() -> {
                // The callback ignores throwable because loadEntries already turns every exception
                // into a null result.
                loading = false;
                // A failed listing yields null, which empties the list and shows an error, so no old
                // entries stay under the new path. Either way the selection is cleared, because the
                // old indices no longer apply.
                if (list == null) {
                    SystemToast.m_94869_(
                        Minecraft.m_91087_().m_91300_(),
                        SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                        Component.m_237115_("dlc_manager.server.files_list_failed"),
                        Component.m_237119_()
                    );
                }
                entries = list == null ? new ArrayList<>() : list;
                listedPath = path;
                selectedIndex = -1;
                updateSelectionState();
            }));
    }

    private List<DlcServerFileEntry> loadEntries(String path) {
        try {
            // The number passed here and in the upload, download and delete helpers is forwarded
            // to DlcServerConnection unchanged.
            return DlcServerConnection.listFiles(entry, 10000, path);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void goUp() {
        String current = pathField.m_94155_().trim();
        // A refresh asked for while loading is dropped, so the path is not changed then either.
        if (current.isEmpty() || loading) {
            return;
        }
        // Example: "maps/world/" becomes "maps/world", the last slash is at 4, so the field
        // becomes "maps"; "maps" or "/maps" (slash at 0 or missing) becomes the empty root path.
        String normalized = current.replace("\\", "/");
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        int idx = normalized.lastIndexOf('/');
        if (idx <= 0) {
            pathField.m_94144_("");
        } else {
            pathField.m_94144_(normalized.substring(0, idx));
        }
        refresh();
    }

    private void openSelected() {
        DlcServerFileEntry entry = getSelectedEntry();
        if (entry == null || !entry.dir || loading) {
            return;
        }
        String path = pathField.m_94155_().trim();
        // Opening joins the field's current text with the directory name; at the root the name
        // alone is used, so no leading slash is added.
        String next = path.isEmpty() ? entry.name : path + "/" + entry.name;
        pathField.m_94144_(next);
        refresh();
    }

    private void uploadFile() {
        Path file = DlcUpdateFilePicker.pickAnyFile(Component.m_237115_("dlc_manager.server.files_upload").getString());
        // A null result from the picker leaves the path, list and loading flag unchanged.
        if (file == null) {
            return;
        }
        String path = pathField.m_94155_().trim();
        // The remote name is the local file or folder name placed under the current field path,
        // e.g. "mods" + "a.jar" gives "mods/a.jar".
        String target = path.isEmpty() ? file.getFileName().toString() : path + "/" + file.getFileName().toString();
        // Upload does not go through the loading check itself; on success refresh is called only
        // after loading is cleared, otherwise refresh would return without reloading.
        loading = true;
        CompletableFuture.supplyAsync(() -> uploadPath(target, file))
            .whenComplete((ok, throwable) -> Minecraft.m_91087_().execute(() -> {
                loading = false;
                if (ok == null || !ok) {
                    SystemToast.m_94869_(
                        Minecraft.m_91087_().m_91300_(),
                        SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                        Component.m_237115_("dlc_manager.server.files_upload_failed"),
                        Component.m_237119_()
                    );
                } else {
                    refresh();
                }
            }));
    }

    private boolean upload(String target, Path file) {
        try {
            return DlcServerConnection.uploadFile(entry, 20000, target, file);
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean uploadPath(String target, Path source) {
        try {
            // A null or missing source yields false, which the caller shows as an upload failure
            // toast.
            if (source == null || !Files.exists(source)) {
                return false;
            }
            if (!Files.isDirectory(source)) {
                return upload(target, source);
            }
            // Directories are uploaded file by file, keeping their relative layout under the target path
            // allMatch stops at the first file that fails, so a directory upload can leave a
            // partial copy on the server. An empty directory counts as success.
            try (Stream<Path> walk = Files.walk(source)) {
                return walk
                    .filter(Files::isRegularFile)
                    .allMatch(file -> {
                        Path relative = source.relativize(file);
                        String rel = relative.toString().replace("\\", "/");
                        // Example: uploading folder "pack" to target "mods/pack" sends
                        // pack/data/x.json as "mods/pack/data/x.json"; backslashes are turned into
                        // slashes first so the remote path is the same on every OS.
                        String childTarget = target.isEmpty() ? rel : target + "/" + rel;
                        try {
                            return upload(childTarget, file);
                        } catch (Exception ignored) {
                            return false;
                        }
                    });
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    private void saveSelected() {
        DlcServerFileEntry entry = getSelectedEntry();
        if (entry == null) {
            return;
        }
        // The remote path uses the directory the list came from, so editing the field after
        // listing does not change which entry is saved.
        String basePath = listedPath;
        String remotePath = basePath.isEmpty() ? entry.name : basePath + "/" + entry.name;
        // A directory is offered under its name plus ".zip"; a file keeps its own name.
        String fileName = entry.dir ? entry.name + ".zip" : entry.name;
        Path target = DlcUpdateFilePicker.pickSaveFile(Component.m_237115_("dlc_manager.server.files_save").getString(), fileName);
        if (target == null) {
            return;
        }
        // Example: choosing folder C:/out for directory "maps" saves to C:/out/maps.zip; choosing
        // file C:/out/x for a directory saves to C:/out/x.zip; a file entry keeps whatever name
        // was chosen.
        if (Files.isDirectory(target)) {
            target = target.resolve(fileName);
        } else if (entry.dir && !target.toString().endsWith(".zip")) {
            target = target.resolveSibling(target.getFileName().toString() + ".zip");
        }
        // A final copy of target is needed because the lambda below cannot capture the reassigned
        // local.
        Path finalTarget = target;
        loading = true;
        CompletableFuture.supplyAsync(() -> download(remotePath, finalTarget))
            .whenComplete((ok, throwable) -> Minecraft.m_91087_().execute(() -> {
                loading = false;
                // A null ok covers the case where the async task completed with an exception
                // instead of a value.
                if (ok == null || !ok) {
                    SystemToast.m_94869_(
                        Minecraft.m_91087_().m_91300_(),
                        SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                        Component.m_237115_("dlc_manager.server.files_save_failed"),
                        Component.m_237119_()
                    );
                } else {
                    SystemToast.m_94869_(
                        Minecraft.m_91087_().m_91300_(),
                        SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                        Component.m_237115_("dlc_manager.server.files_save_success"),
                        Component.m_237119_()
                    );
                }
            }));
    }

    private boolean download(String remotePath, Path target) {
        try {
            return DlcServerConnection.downloadFile(entry, 20000, remotePath, target);
        } catch (Exception ignored) {
            return false;
        }
    }

    private void updateSelectionState() {
        if (saveButton != null) {
            // Only the save button's state follows the selection; the other buttons are left as
            // they were built.
            saveButton.f_93623_ = getSelectedEntry() != null;
        }
    }

    private void confirmDelete() {
        DlcServerFileEntry entry = getSelectedEntry();
        if (entry == null) {
            return;
        }
        Component title = Component.m_237115_("dlc_manager.server.files_delete");
        Component message = Component.m_237110_("dlc_manager.server.files_delete_confirm", entry.name);
        // The entry object and the directory it was listed from are captured now, so the later
        // delete targets this entry even if the list refreshes while the dialogs are open.
        String path = listedPath;
        // Both dialogs hand control back to this same instance, so its fields, including the path
        // and list, survive the confirmation round trip.
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(
            accepted -> {
                if (accepted) {
                    confirmDeleteAgain(entry, path);
                } else {
                    Minecraft.m_91087_().m_91152_(this);
                }
            },
            title,
            message,
            Component.m_237115_("dlc_manager.confirm_yes"),
            Component.m_237115_("dlc_manager.confirm_no")
        ));
    }

    private void confirmDeleteAgain(DlcServerFileEntry entry, String path) {
        Component title = Component.m_237115_("dlc_manager.server.files_delete");
        Component message = Component.m_237110_("dlc_manager.server.files_delete_confirm_again", entry.name);
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(
            accepted -> {
                if (accepted) {
                    // The delete is started before switching back; its result arrives later
                    // through Minecraft.execute and then refreshes this screen.
                    deleteSelected(entry, path);
                    Minecraft.m_91087_().m_91152_(this);
                } else {
                    Minecraft.m_91087_().m_91152_(this);
                }
            },
            title,
            message,
            Component.m_237115_("dlc_manager.confirm_yes"),
            Component.m_237115_("dlc_manager.confirm_no")
        ));
    }

    private void deleteSelected(DlcServerFileEntry entry, String path) {
        // The target path is built from the directory the entry was listed from (captured in
        // confirmDelete), not from the field, which may have been edited since.
        String target = path.isEmpty() ? entry.name : path + "/" + entry.name;
        loading = true;
        CompletableFuture.supplyAsync(() -> delete(target))
            .whenComplete((ok, throwable) -> Minecraft.m_91087_().execute(() -> {
                loading = false;
                // On failure the list is left as it was; on success refresh reloads it so the
                // deleted entry disappears.
                if (ok == null || !ok) {
                    SystemToast.m_94869_(
                        Minecraft.m_91087_().m_91300_(),
                        SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                        Component.m_237115_("dlc_manager.server.files_delete_failed"),
                        Component.m_237119_()
                    );
                } else {
                    refresh();
                }
            }));
    }

    private boolean delete(String path) {
        try {
            return DlcServerConnection.deleteFile(entry, 15000, path);
        } catch (Exception ignored) {
            return false;
        }
    }

    private DlcServerFileEntry getSelectedEntry() {
        // An out-of-range index, including -1 or one left over after the list shrank, yields null,
        // which every caller treats as no selection.
        if (selectedIndex >= 0 && selectedIndex < entries.size()) {
            return entries.get(selectedIndex);
        }
        return null;
    }

    private void drawScrollBar(GuiGraphics guiGraphics, int startY, int endY, int totalEntries, int maxVisible, int maxOffset) {
        // No bar is drawn when every entry fits; startScrollDrag and updateScrollFromDrag use the
        // same test, so they do nothing in that case either.
        if (totalEntries <= maxVisible) {
            return;
        }
        int barX = this.f_96543_ - 20;
        int barWidth = 6;
        // The thumb is proportional to the visible share, but at least 20 tall. Example:
        // listHeight 170, 9 visible of 25 gives 170 * 9 / 25 = 61.
        int barHeight = Math.max(20, (endY - startY) * maxVisible / Math.max(1, totalEntries));
        // The thumb travels the free track in proportion to scrollIndex / maxOffset; with 109 free
        // and scrollIndex 8 of 16 it starts at 90 + 54 = 144.
        int barY = startY + (endY - startY - barHeight) * scrollIndex / Math.max(1, maxOffset);
        guiGraphics.m_280509_(barX, startY, barX + barWidth, endY, 0xFF3B3B3B);
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }

    private boolean startScrollDrag(double mouseX, double mouseY, int startY, int endY, int totalEntries, int maxVisible, int maxOffset) {
        if (totalEntries <= maxVisible) {
            return false;
        }
        int barX = this.f_96543_ - 20;
        int barWidth = 6;
        int listHeight = endY - startY;
        int barHeight = Math.max(20, listHeight * maxVisible / Math.max(1, totalEntries));
        int barY = startY + (listHeight - barHeight) * scrollIndex / Math.max(1, maxOffset);
        if (mouseX >= barX && mouseX <= barX + barWidth && mouseY >= barY && mouseY <= barY + barHeight) {
            draggingScroll = true;
            // The grab offset is recorded so updateScrollFromDrag can subtract it from later mouse
            // positions.
            scrollDragOffset = (int) (mouseY - barY);
            return true;
        }
        return false;
    }

    private void updateScrollFromDrag(double mouseY, int startY, int endY, int totalEntries, int maxVisible, int maxOffset) {
        if (totalEntries <= maxVisible || maxOffset <= 0) {
            scrollIndex = 0;
            return;
        }
        int listHeight = endY - startY;
        int barHeight = Math.max(20, listHeight * maxVisible / Math.max(1, totalEntries));
        int trackMin = startY;
        int trackMax = endY - barHeight;
        // The thumb top is clamped to the track, then mapped back to a row offset. Example: track
        // 90 to 199, thumb top at 150 gives ratio 60 / 109 ≈ 0.55, times 16 rounds to 9.
        int newBarY = (int) Math.max(trackMin, Math.min(trackMax, mouseY - scrollDragOffset));
        double ratio = (double) (newBarY - trackMin) / (double) Math.max(1, (trackMax - trackMin));
        scrollIndex = Math.max(0, Math.min(maxOffset, (int) Math.round(ratio * maxOffset)));
    }

    private String formatSize(long size) {
        // Sizes of zero or less print nothing. The thresholds are strict, so 1024 prints "1024 B",
        // 1536 prints "1.5 KB" and 1048576 prints "1024.0 KB".
        if (size <= 0) {
            return "";
        }
        if (size > 1024 * 1024) {
            return String.format("%.1f MB", size / 1024.0 / 1024.0);
        }
        if (size > 1024) {
            return String.format("%.1f KB", size / 1024.0);
        }
        return size + " B";
    }
}
