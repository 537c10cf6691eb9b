/*
 * Draws one row of the DLC list and handles its button: item rows get an on/off toggle, non-root
 * path headers get an enable/disable-all button, and redirect rows get an open button. Group
 * headers and root path headers are labels only. Each render recomputes labels, enabled flags and
 * positions from the shared state in DlcRuntimeState and DlcPresetRuntimeState. When the mouse
 * rests on a row but not on a button, wrapped tooltip lines go to DlcTooltipContext. Clicks check
 * conflicts, then missing dependencies, then alarm items, switching to confirmation screens where
 * needed. Every change writes both the item flag and a runtime override.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.core.DlcConfig;
import com.selladex.dlc_manager.core.DlcConfigDlcSupport;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.core.DlcType;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.util.FormattedCharSequence;

/**
 * One widget is built per DlcListRow, and only the button that fits the row type is created. The
 * other button fields stay null, so every use checks them for null first.
 */
public class DlcListEntry extends WidgetListEntryBase<DlcListRow> {
    /**
     * Colours are ARGB values with opaque alpha. Group headers and redirect headers share the same
     * blue.
     */
    private static final int COLOR_GROUP = 0xFFBFD7FF;
    private static final int COLOR_PATH = 0xFF9AA7B1;
    private static final int COLOR_ITEM = 0xFFE6E6E6;
    private static final int COLOR_ENABLED = 0xFF7AC37A;
    private static final int COLOR_REDIRECT = 0xFFBFD7FF;

    private final DlcListRow row;
    private ButtonGeneric toggleButton;
    private ButtonGeneric groupToggleButton;
    private ButtonGeneric redirectButton;
    /**
     * Recomputed on each render from the current label so the button widens with longer text. The
     * height stays 18 once the button is created.
     */
    private int groupToggleWidth;
    private int groupToggleHeight;

    /**
     * ITEM rows, REDIRECT_ITEM rows and non-root PATH_HEADER rows get a button. GROUP_HEADER rows,
     * REDIRECT_HEADER rows and root path headers draw text only.
     */
    public DlcListEntry(int x, int y, int width, int height, boolean isOdd, DlcListRow row, int listIndex) {
        super(x, y, width, height, row, listIndex);
        this.row = row;

        if (row.getType() == DlcListRow.RowType.ITEM) {
            createToggleButton(width, height, row.getItem());
        } else if (row.getType() == DlcListRow.RowType.REDIRECT_ITEM) {
            createRedirectButton(width, height, row.getRedirectEntry());
        } else if (row.getType() == DlcListRow.RowType.PATH_HEADER && !row.isRootPath()) {
            createGroupToggleButton(width, height, row.getItems());
        }
    }

    private void createToggleButton(int width, int height, DlcItem item) {
        int buttonWidth = 64;
        int buttonHeight = 18;
        // Right-aligned with a 6px margin and centred vertically. For example, x 0, width 300 and
        // height 24 place the 64x18 button at x 230 (300-64-6) and y 3 ((24-18)/2).
        int bx = this.x + width - buttonWidth - 6;
        int by = this.y + (height - buttonHeight) / 2;
        this.toggleButton = new ButtonGeneric(bx, by, buttonWidth, buttonHeight, getToggleLabel(item));
        addButton(this.toggleButton, new ToggleListener(item));
    }

    private void createGroupToggleButton(int width, int height, List<DlcItem> items) {
        // A missing or empty item list leaves groupToggleButton null, so render and the hover test
        // skip it for this header.
        if (items == null || items.isEmpty()) {
            return;
        }

        // The width is at least 86, or the font's measure of the label plus 16 of padding. The
        // button sits left of a 64-wide slot with 6px gaps, so it lines up beside where item
        // toggles sit. For example, width 300 gives bx = 300-86-6-64-6 = 138.
        this.groupToggleWidth = Math.max(86, Minecraft.m_91087_().f_91062_.m_92895_(getGroupToggleState(items).label) + 16);
        this.groupToggleHeight = 18;
        int bx = this.x + width - this.groupToggleWidth - 6 - 64 - 6;
        int by = this.y + (height - this.groupToggleHeight) / 2;
        this.groupToggleButton = new ButtonGeneric(bx, by, this.groupToggleWidth, this.groupToggleHeight, getGroupToggleState(items).label);
        addButton(this.groupToggleButton, new GroupToggleListener(items));
    }

    private void createRedirectButton(int width, int height, DlcRedirectEntry entry) {
        if (entry == null) {
            return;
        }
        int buttonWidth = 64;
        int buttonHeight = 18;
        int bx = this.x + width - buttonWidth - 6;
        int by = this.y + (height - buttonHeight) / 2;
        // The label is the text for the key dlc_manager.redirect.open, resolved once at
        // construction because it never changes.
        this.redirectButton = new ButtonGeneric(bx, by, buttonWidth, buttonHeight,
                Component.m_237115_("dlc_manager.redirect.open").getString());
        addButton(this.redirectButton, new RedirectListener(entry));
    }

    /**
     * Row-specific drawing and button updates run before super.render, so the buttons draw with
     * this frame's labels and enabled flags. The tooltip hand-off runs last and only records lines
     * in DlcTooltipContext.
     */
    public void render(int mouseX, int mouseY, boolean hovered, GuiGraphics guiGraphics) {
        if (row.getType() == DlcListRow.RowType.GROUP_HEADER) {
            String label = Component.m_237115_(row.getGroupType().getDisplayKey()).getString();
            drawStringWithShadow(this.x + 6, this.y + 4, COLOR_GROUP, label, guiGraphics);
        } else if (row.getType() == DlcListRow.RowType.REDIRECT_HEADER) {
            drawStringWithShadow(this.x + 6, this.y + 4, COLOR_REDIRECT, row.getLabel(), guiGraphics);
        } else if (row.getType() == DlcListRow.RowType.PATH_HEADER) {
            drawString(this.x + 10, this.y + 4, COLOR_PATH, row.getLabel(), guiGraphics);
            if (groupToggleButton != null) {
                // Recomputed every frame because toggles in other rows and confirmation prompts
                // change the items' enabled flags between frames.
                GroupToggleState state = getGroupToggleState(row.getItems());
                if (state.show) {
                    // Repeats the constructor's sizing with the current label, so the switch
                    // between the enable text and the disable text can resize and reposition the
                    // button.
                    groupToggleWidth = Math.max(86, Minecraft.m_91087_().f_91062_.m_92895_(state.label) + 16);
                    int bx = this.x + width - groupToggleWidth - 6 - 64 - 6;
                    int by = this.y + (height - groupToggleHeight) / 2;
                    groupToggleButton.setX(bx);
                    groupToggleButton.setY(by);
                    groupToggleButton.setWidth(groupToggleWidth);
                    groupToggleButton.setHeight(groupToggleHeight);
                    groupToggleButton.setDisplayString(state.label);
                    groupToggleButton.setEnabled(state.enabled);
                } else {
                    // With nothing to offer, the button is blanked, disabled, given zero width and
                    // moved far left. A zero width also makes isMouseOverButton miss it, so the
                    // tooltip is not suppressed there.
                    groupToggleButton.setDisplayString("");
                    groupToggleButton.setEnabled(false);
                    groupToggleButton.setWidth(0);
                    groupToggleButton.setX(-10000);
                }
            }
        } else if (row.getType() == DlcListRow.RowType.REDIRECT_ITEM) {
            DlcRedirectEntry entry = row.getRedirectEntry();
            // The current language code. It is passed to the entry to pick its localized name.
            String lang = Minecraft.m_91087_().f_91066_.f_92075_;
            String label = entry == null ? "" : entry.resolveDisplayName(lang);
            drawString(this.x + 10, this.y + 4, COLOR_ITEM, label, guiGraphics);
            if (redirectButton != null) {
                // Recomputed from the button's own size each frame so it stays right-aligned with
                // a 6px margin as the row moves.
                int bx = this.x + width - redirectButton.getWidth() - 6;
                int by = this.y + (height - redirectButton.getHeight()) / 2;
                redirectButton.setX(bx);
                redirectButton.setY(by);
            }
        } else if (row.getType() == DlcListRow.RowType.ITEM) {
            DlcItem item = row.getItem();
            // The dirty flag means the enabled state differs from the runtime baseline. Writing it
            // back every frame keeps the item's flag in step with changes made by prompts or other
            // rows.
            boolean dirty = isDirty(item);
            item.setDirty(dirty);
            int nameColor = item.isEnabled() ? COLOR_ENABLED : COLOR_ITEM;
            String displayName = DlcDisplayNameUtil.resolveDisplayName(item);
            if (dirty) {
                String suffix = DlcMaLiLibScreen.getPendingSuffix(item);
                String label = displayName + suffix;
                // A dirty row is drawn as a styled component with the pending suffix appended, and
                // with the final drop-shadow flag false. Clean rows use the plain drawString path.
                guiGraphics.m_280614_(Minecraft.m_91087_().f_91062_, Component.m_237113_(label).m_6270_(Style.f_131099_.m_131155_(true)), this.x + 10, this.y + 4, nameColor, false);
            } else {
                drawString(this.x + 10, this.y + 4, nameColor, displayName, guiGraphics);
            }
            if (toggleButton != null) {
                toggleButton.setDisplayString(getToggleLabel(item));
                boolean missing = DlcRuntimeState.hasMissingDependencies(item);
                boolean blocked = DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier());
                // A preset block disables the button outright. Otherwise an enabled item can
                // always be turned off, but a disabled item with missing dependencies cannot be
                // turned on. For example, enabled=false, missing=true and blocked=false give
                // false.
                toggleButton.setEnabled(!blocked && (item.isEnabled() || !missing));
            }
        }

        super.render(mouseX, mouseY, hovered, guiGraphics);

        // The tooltip is skipped while the pointer is over a button, so it does not cover the
        // button under the cursor.
        if (isMouseWithin(mouseX, mouseY) && !isMouseOverButton(mouseX, mouseY)) {
            if (this.row.getType() == DlcListRow.RowType.ITEM) {
                DlcItem item = this.row.getItem();
                Font font = Minecraft.m_91087_().f_91062_;
                // The wrap width is the row width minus 20, capped at 280 and never below 160. For
                // example, width 400 gives 280 and width 150 gives 160.
                int maxWidth = Math.max(160, Math.min(this.width - 20, 280));
                List<FormattedCharSequence> lines = buildTooltipLines(font, item, maxWidth);
                if (!lines.isEmpty()) {
                    DlcTooltipContext.set(lines, mouseX, mouseY);
                }
            } else if (this.row.getType() == DlcListRow.RowType.REDIRECT_ITEM) {
                DlcRedirectEntry entry = this.row.getRedirectEntry();
                String tip = entry == null ? null : entry.resolveTip(Minecraft.m_91087_().f_91066_.f_92075_);
                if (tip == null || tip.isBlank()) {
                    // With no tip there is no tooltip, and returning here ends render because
                    // nothing else follows.
                    return;
                }
                Font font = Minecraft.m_91087_().f_91062_;
                int maxWidth = Math.max(160, Math.min(this.width - 20, 280));
                ArrayList<FormattedCharSequence> lines = new ArrayList<>();
                // The \R split with limit -1 keeps empty pieces, including trailing ones. Blank
                // lines in the tip therefore become empty rows instead of being dropped, and
                // non-empty lines are wrapped to maxWidth.
                for (String line : tip.split("\\R", -1)) {
                    if (line.isEmpty()) {
                        lines.add(FormattedCharSequence.f_13691_);
                    } else {
                        lines.addAll(font.m_92923_(Component.m_237113_(line), maxWidth));
                    }
                }
                if (!lines.isEmpty()) {
                    DlcTooltipContext.set(lines, mouseX, mouseY);
                }
            }
        }
    }

    /**
     * Checks every button this row may own, including the group button, which is hidden by being
     * moved rather than removed.
     */
    private boolean isMouseOverButton(int mouseX, int mouseY) {
        if (toggleButton != null && isMouseOverButton(toggleButton, mouseX, mouseY)) {
            return true;
        }
        if (redirectButton != null && isMouseOverButton(redirectButton, mouseX, mouseY)) {
            return true;
        }
        return groupToggleButton != null && isMouseOverButton(groupToggleButton, mouseX, mouseY);
    }

    /**
     * Uses half-open bounds, so a button of width 0 never contains the pointer.
     */
    private boolean isMouseOverButton(ButtonGeneric button, int mouseX, int mouseY) {
        int bx = button.getX();
        int by = button.getY();
        int bw = button.getWidth();
        int bh = button.getHeight();
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }

    private String getToggleLabel(DlcItem item) {
        return item.isEnabled()
                ? Component.m_237115_("dlc_manager.toggle.on").getString()
                : Component.m_237115_("dlc_manager.toggle.off").getString();
    }

    private void openRedirect(DlcRedirectEntry entry) {
        if (entry == null || entry.getRedirectUrl() == null || entry.getRedirectUrl().isBlank()) {
            return;
        }
        Screen parent = Minecraft.m_91087_().f_91080_;
        String lang = Minecraft.m_91087_().f_91066_.f_92075_;
        String notice = entry.resolveNotice(lang);
        Minecraft.m_91087_().m_91152_(new DlcRedirectConfirmScreen(parent, entry.getRedirectUrl(), notice));
    }

    /**
     * An item is eligible when enable-all is allowed for it, no dependency is missing, no preset
     * blocks it and it is still disabled. Any eligible item makes the button offer enable.
     * Otherwise, any enabled item makes it offer disable. Otherwise the button is hidden. For
     * example, A enabled and B disabled with missing deps gives the disable label.
     */
    private static GroupToggleState getGroupToggleState(List<DlcItem> items) {
        if (items == null || items.isEmpty()) {
            return new GroupToggleState("", false, false);
        }
        boolean anyEligibleDisabled = items.stream().anyMatch(item ->
                item.isAllowEnableByAll()
                        && !DlcRuntimeState.hasMissingDependencies(item)
                        && !DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier())
                        && !item.isEnabled());
        boolean anyEnabled = items.stream().anyMatch(DlcItem::isEnabled);
        if (anyEligibleDisabled) {
            return new GroupToggleState(Component.m_237115_("dlc_manager.group.enable").getString(), true, true);
        }
        if (anyEnabled) {
            return new GroupToggleState(Component.m_237115_("dlc_manager.group.disable").getString(), true, true);
        }
        return new GroupToggleState("", false, false);
    }

    /**
     * Holds the display names of missing dependencies for the prompt text, plus the items that
     * collectMissingDependencies says to enable if the user accepts.
     */
    private static final class DependencyCheck {
        private final List<String> names;
        private final List<DlcItem> items;

        private DependencyCheck(List<String> names, List<DlcItem> items) {
            this.names = names;
            this.items = items;
        }
    }

    /**
     * Holds the display names and items of conflicting entries that are currently enabled and
     * would be switched off to enable the target.
     */
    private static final class ConflictCheck {
        private final List<String> names;
        private final List<DlcItem> items;

        private ConflictCheck(List<String> names, List<DlcItem> items) {
            this.names = names;
            this.items = items;
        }
    }

    /**
     * The enabled flag and the show flag are set together by getGroupToggleState, and an empty
     * label goes with both being false.
     */
    private static final class GroupToggleState {
        private final String label;
        private final boolean enabled;
        private final boolean show;

        private GroupToggleState(String label, boolean enabled, boolean show) {
            this.label = label;
            this.enabled = enabled;
            this.show = show;
        }
    }

    /**
     * Looks up the current language first, then en_us, then the first value in the map's iteration
     * order. An empty map gives null, which buildTooltipLines treats as no text.
     */
    private String getTooltipText(DlcItem item) {
        Map<String, String> tips = item.getTooltips();
        if (tips.isEmpty()) {
            return null;
        }
        String lang = Minecraft.m_91087_().f_91066_.f_92075_;
        if (tips.containsKey(lang)) {
            return tips.get(lang);
        }
        if (tips.containsKey("en_us")) {
            return tips.get("en_us");
        }
        return tips.values().stream().findFirst().orElse(null);
    }

    private boolean isMouseWithin(int mouseX, int mouseY) {
        return mouseX >= this.x && mouseX < this.x + this.width
                && mouseY >= this.y && mouseY < this.y + this.height;
    }

    /**
     * Sections appear in this order: tooltip text, preset blockers, missing dependencies, the full
     * recursive dependency list, then conflicts. A blank separator row is added before a section
     * only when something is already present, so no tooltip starts with a blank row.
     */
    private List<FormattedCharSequence> buildTooltipLines(Font font, DlcItem item, int maxWidth) {
        ArrayList<FormattedCharSequence> lines = new ArrayList<>();
        String tooltip = getTooltipText(item);
        if (tooltip != null && !tooltip.isBlank()) {
            for (String line : tooltip.split("\\R", -1)) {
                if (line.isEmpty()) {
                    lines.add(FormattedCharSequence.f_13691_);
                } else {
                    lines.addAll(font.m_92923_(Component.m_237113_(line), maxWidth));
                }
            }
        }
        // deps is the whole transitive dependency chain. missing holds only the identifiers the
        // runtime state reports as unmet, so one name can appear in both sections.
        List<String> deps = collectDependencyNamesRecursive(item);
        List<String> conflicts = item.getConflicts();
        Set<String> missing = DlcRuntimeState.collectMissingDependencyIdentifiers(item);
        // Blocker names are resolved in the current language, and each one gets its own wrapped
        // dark-red line.
        List<String> presetBlockers = DlcPresetRuntimeState.getDlcBlockerNames(item.getIdentifier(), Minecraft.m_91087_().f_91066_.f_92075_);
        if (!presetBlockers.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
            }
            for (String blocker : presetBlockers) {
                Component line = Component.m_237110_("dlc_manager.preset.conflict", blocker)
                        .m_130940_(ChatFormatting.DARK_RED);
                lines.addAll(font.m_92923_(line, maxWidth));
            }
        }
        if (!missing.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
            }
            Component missingLabel = Component.m_237119_()
                    .m_7220_(Component.m_237115_("dlc_manager.tooltip.missing_dependencies").m_130940_(ChatFormatting.RED))
                    .m_130946_(":");
            lines.addAll(font.m_92923_(missingLabel, maxWidth));
            // Each missing identifier is turned into a display name and wrapped separately, so a
            // long name can span several rows.
            for (String dep : missing) {
                lines.addAll(font.m_92923_(Component.m_237113_(DlcDisplayNameUtil.resolveDisplayName(dep)), maxWidth));
            }
        }
        if (deps != null && !deps.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
            }
            Component depLabel = Component.m_237119_()
                    .m_7220_(Component.m_237115_("dlc_manager.tooltip.dependencies").m_130940_(ChatFormatting.GOLD))
                    .m_130946_(":");
            lines.addAll(font.m_92923_(depLabel, maxWidth));
            for (String dep : deps) {
                lines.addAll(font.m_92923_(Component.m_237113_(DlcDisplayNameUtil.resolveDisplayName(dep)), maxWidth));
            }
        }
        if (conflicts != null && !conflicts.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
            }
            Component conflictLabel = Component.m_237119_()
                    .m_7220_(Component.m_237115_("dlc_manager.tooltip.conflicts").m_130940_(ChatFormatting.DARK_RED))
                    .m_130946_(":");
            lines.addAll(font.m_92923_(conflictLabel, maxWidth));
            for (String conflict : conflicts) {
                lines.addAll(font.m_92923_(Component.m_237113_(DlcDisplayNameUtil.resolveDisplayName(conflict)), maxWidth));
            }
        }
        return lines;
    }

    /**
     * Walks the dependencies breadth-first. The LinkedHashSet keeps first-seen order and stops
     * repeat visits, so cycles end. For example, A→B, B→C and C→A gives [B, C, A]: the start item
     * shows up once when the chain loops back to it.
     */
    private static List<String> collectDependencyNamesRecursive(DlcItem item) {
        if (item == null) {
            return List.of();
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        addDependencyNames(item.getDependencies(), result, queue);
        while (!queue.isEmpty()) {
            String name = queue.poll();
            if (name == null || name.isBlank()) {
                continue;
            }
            // Identifiers the runtime state does not know stay in the result but are not expanded
            // further.
            DlcItem depItem = DlcRuntimeState.getItemByIdentifier(name);
            if (depItem == null) {
                continue;
            }
            addDependencyNames(depItem.getDependencies(), result, queue);
        }
        return new ArrayList<>(result);
    }

    private static void addDependencyNames(List<String> names, Set<String> result, ArrayDeque<String> queue) {
        if (names == null || names.isEmpty()) {
            return;
        }
        for (String name : names) {
            if (name == null || name.isBlank()) {
                continue;
            }
            // Set.add returns false for a name already seen, so each name is queued at most once.
            // That is what bounds the loop.
            if (result.add(name)) {
                queue.add(name);
            }
        }
    }

    /**
     * A disable click cascades through dependents immediately. An enable click may pass through
     * alarm, conflict or dependency prompts before anything changes.
     */
    private static class ToggleListener implements IButtonActionListener {
        private final DlcItem item;

        private ToggleListener(DlcItem item) {
            this.item = item;
        }

        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            // The label and the dirty flag are refreshed right after disabling. Render would also
            // correct them on the next frame.
            if (item.isEnabled()) {
                disableItemsWithDependents(List.of(item));
                updateToggleButtonLabel(button, item);
                item.setDirty(isDirty(item));
            } else {
                // The preset block is checked again at click time, even though render already
                // disables the button for blocked items.
                if (DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier())) {
                    return;
                }
                requestEnable(item, button);
            }
        }
    }

    /**
     * Non-static because openRedirect is an instance method of the entry.
     */
    private class RedirectListener implements IButtonActionListener {
        private final DlcRedirectEntry entry;

        private RedirectListener(DlcRedirectEntry entry) {
            this.entry = entry;
        }

        /**
         * openRedirect does nothing when the entry has no redirect URL or a blank one, so this
         * click then has no effect.
         */
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            openRedirect(entry);
        }
    }

    private static class GroupToggleListener implements IButtonActionListener {
        private final List<DlcItem> items;

        private GroupToggleListener(List<DlcItem> items) {
            this.items = items;
        }

        /**
         * Recomputes the group state at click time instead of trusting the label, because other
         * rows may have changed the items since the last frame.
         */
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            if (items == null || items.isEmpty()) {
                return;
            }
            GroupToggleState state = getGroupToggleState(items);
            if (!state.show) {
                return;
            }
            boolean anyEligibleDisabled = items.stream().anyMatch(item ->
                    item.isAllowEnableByAll()
                            && !DlcRuntimeState.hasMissingDependencies(item)
                            && !DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier())
                            && !item.isEnabled());
            if (anyEligibleDisabled) {
                // Only eligible items are targeted. Items that are blocked, lack dependencies or
                // disallow enable-all stay as they are.
                List<DlcItem> targets = items.stream()
                        .filter(item -> item.isAllowEnableByAll()
                                && !DlcRuntimeState.hasMissingDependencies(item)
                                && !DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier())
                                && !item.isEnabled())
                        .toList();
                DlcRuntimeState.ConflictBatchResult conflicts = DlcRuntimeState.collectConflicts(targets);
                if (!conflicts.getLines().isEmpty()) {
                    // Filtering happens before the prompt opens. Accepting the prompt therefore
                    // enables only the targets that no conflict line names, and then goes through
                    // the dependency and alarm steps.
                    List<DlcItem> filteredTargets = filterConflictTargets(targets, conflicts);
                    showBatchConflictPrompt(conflicts.getLines(), () -> continueBatchEnable(filteredTargets));
                    return;
                }
                continueBatchEnable(targets);
            } else {
                // With nothing eligible to enable, the click disables every item in the group
                // along with everything that depends on them.
                disableItemsWithDependents(items);
            }

            // Relabels only after immediate changes. The conflict branch returned earlier and
            // leaves the refresh to the prompt callback and later renders.
            if (button instanceof ButtonGeneric) {
                ButtonGeneric generic = (ButtonGeneric) button;
                state = getGroupToggleState(items);
                generic.setDisplayString(state.label);
                generic.setEnabled(state.enabled);
            }
        }
    }

    /**
     * Runs three steps in order: the dependency prompt, then the alarm prompt, then a direct
     * enable. Accepting the dependency prompt enables the dependencies and the targets itself, so
     * the alarm step is not reached on that path.
     */
    private static void continueBatchEnable(List<DlcItem> targets) {
        if (targets == null || targets.isEmpty()) {
            return;
        }
        DlcRuntimeState.DependencyBatchResult deps = DlcRuntimeState.collectMissingDependencies(targets);
        if (!deps.getLines().isEmpty()) {
            Component scopeLabel = Component.m_237115_("dlc_manager.scope.group");
            showBatchDependencyPrompt(deps.getLines(), deps.getItemsToEnable(), targets, scopeLabel);
            return;
        }
        List<DlcItem> alarmItems = targets.stream().filter(DlcItem::isAlarm).toList();
        if (!alarmItems.isEmpty()) {
            showBatchAlarmPrompt(alarmItems, () -> setItemsEnabled(targets, true));
            return;
        }
        setItemsEnabled(targets, true);
    }

    /**
     * Compares the current enabled flag with the runtime baseline for the item's id.
     */
    private static boolean isDirty(DlcItem item) {
        return DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled());
    }

    private static void updateToggleButtonLabel(ButtonBase button, DlcItem item) {
        if (button instanceof ButtonGeneric generic) {
            generic.setDisplayString(item.isEnabled()
                    ? Component.m_237115_("dlc_manager.toggle.on").getString()
                    : Component.m_237115_("dlc_manager.toggle.off").getString());
        }
    }

    /**
     * Alarm items first show their localized tooltip on DlcAlarmConfirmScreen. Its confirm
     * callback runs the usual conflict and dependency checks and then refreshes a
     * DlcMaLiLibScreen.
     */
    private static void requestEnable(DlcItem item, ButtonBase button) {
        if (item == null) {
            return;
        }
        if (item.isAlarm()) {
            Screen returnScreen = Minecraft.m_91087_().f_91080_;
            String tip = resolveLocalized(item.getTooltips());
            Minecraft.m_91087_().m_91152_(new DlcAlarmConfirmScreen(returnScreen, tip, () -> {
                attemptEnable(item, button);
                if (returnScreen instanceof DlcMaLiLibScreen screen) {
                    screen.refreshAfterStateChange();
                }
            }));
            return;
        }
        attemptEnable(item, button);
    }

    /**
     * Conflicts are checked before dependencies. Accepting the conflict prompt disables the
     * conflicting items and enables this item directly.
     */
    private static void attemptEnable(DlcItem item, ButtonBase button) {
        ConflictCheck conflicts = getConflicts(item);
        if (!conflicts.items.isEmpty()) {
            showConflictPrompt(item, conflicts, button);
            return;
        }
        DependencyCheck dependencies = getMissingDependencies(item);
        if (!dependencies.names.isEmpty()) {
            showDependencyPrompt(item, dependencies, button);
            return;
        }
        item.setEnabled(true);
        // The override records the user's choice in the runtime state, and isDirty then measures
        // it against the baseline.
        DlcRuntimeState.setOverride(item.getId(), true);
        updateToggleButtonLabel(button, item);
        item.setDirty(isDirty(item));
    }

    /**
     * Uses the same lookup order as getTooltipText (current language, then en_us, then the first
     * value), but falls back to an empty string instead of null.
     */
    private static String resolveLocalized(Map<String, String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        String lang = Minecraft.m_91087_().f_91066_.f_92075_;
        if (values.containsKey(lang)) {
            return values.get(lang);
        }
        if (values.containsKey("en_us")) {
            return values.get("en_us");
        }
        return values.values().stream().findFirst().orElse("");
    }

    private static void showBatchAlarmPrompt(List<DlcItem> alarmItems, Runnable onConfirm) {
        Screen returnScreen = Minecraft.m_91087_().f_91080_;
        String tip = buildBatchAlarmTip(alarmItems);
        Minecraft.m_91087_().m_91152_(new DlcAlarmConfirmScreen(returnScreen, tip, () -> {
            if (onConfirm != null) {
                onConfirm.run();
            }
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        }));
    }

    /**
     * Builds name and tip blocks separated by a blank line. For example, A with tip "x" followed
     * by B with no tip gives "A\nx\n\nB".
     */
    private static String buildBatchAlarmTip(List<DlcItem> alarmItems) {
        if (alarmItems == null || alarmItems.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (DlcItem item : alarmItems) {
            if (item == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(DlcDisplayNameUtil.resolveDisplayName(item));
            String tip = resolveLocalized(item.getTooltips());
            if (tip != null && !tip.isBlank()) {
                sb.append("\n").append(tip);
            }
        }
        return sb.toString();
    }

    /**
     * Removes every target named on either side of any conflict line. For example, targets A, B, C
     * and line (A, Z) give [B, C]. Null items are dropped, and items without an identifier are
     * kept. If no target has a usable identifier, the result is empty.
     */
    private static List<DlcItem> filterConflictTargets(List<DlcItem> targets, DlcRuntimeState.ConflictBatchResult conflicts) {
        if (targets == null || targets.isEmpty()) {
            return List.of();
        }
        Set<String> targetIds = new HashSet<>();
        for (DlcItem item : targets) {
            if (item == null || item.getIdentifier() == null || item.getIdentifier().isBlank()) {
                continue;
            }
            targetIds.add(item.getIdentifier());
        }
        if (targetIds.isEmpty()) {
            return List.of();
        }
        if (conflicts == null || conflicts.getLines().isEmpty()) {
            return targets;
        }
        Set<String> skipped = new HashSet<>();
        for (DlcRuntimeState.ConflictLine line : conflicts.getLines()) {
            String left = line.getLeftName();
            String right = line.getRightName();
            if (left != null && targetIds.contains(left)) {
                skipped.add(left);
            }
            if (right != null && targetIds.contains(right)) {
                skipped.add(right);
            }
        }
        if (skipped.isEmpty()) {
            return targets;
        }
        return targets.stream()
                .filter(item -> item != null && (item.getIdentifier() == null || !skipped.contains(item.getIdentifier())))
                .toList();
    }

    /**
     * Display names are deduplicated in first-seen order, so one dependency needed along several
     * lines is listed once in the prompt.
     */
    private static DependencyCheck getMissingDependencies(DlcItem item) {
        DlcRuntimeState.DependencyBatchResult result = DlcRuntimeState.collectMissingDependencies(List.of(item));
        if (result.getLines().isEmpty()) {
            return new DependencyCheck(List.of(), List.of());
        }
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (DlcRuntimeState.DependencyLine line : result.getLines()) {
            names.add(DlcDisplayNameUtil.resolveDisplayName(line.getDependencyName()));
        }
        return new DependencyCheck(new ArrayList<>(names), result.getItemsToEnable());
    }

    /**
     * Counts only conflicts that resolve to a known item that is currently enabled. Disabled or
     * unknown conflict names need no prompt.
     */
    private static ConflictCheck getConflicts(DlcItem item) {
        List<String> conflicts = item.getConflicts();
        if (conflicts == null || conflicts.isEmpty()) {
            return new ConflictCheck(List.of(), List.of());
        }
        List<DlcItem> toDisable = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String name : conflicts) {
            if (name == null || name.isBlank()) {
                continue;
            }
            DlcItem conflictItem = DlcRuntimeState.getItemByIdentifier(name);
            if (conflictItem != null && conflictItem.isEnabled()) {
                toDisable.add(conflictItem);
                names.add(DlcDisplayNameUtil.resolveDisplayName(name));
            }
        }
        return new ConflictCheck(names, toDisable);
    }

    /**
     * The formatted prefix takes the comma-joined names, and the conflict word is appended in dark
     * red.
     */
    private static Component buildConflictPromptMessage(String list) {
        return Component.m_237110_("dlc_manager.conflict.prompt_prefix", list)
                .m_7220_(Component.m_237115_("dlc_manager.conflict.word").m_130940_(ChatFormatting.DARK_RED));
    }

    private static Component buildConflictLine(String left, String right) {
        return Component.m_237110_("dlc_manager.batch.conflicts_line_prefix", left, right)
                .m_7220_(Component.m_237115_("dlc_manager.conflict.word").m_130940_(ChatFormatting.DARK_RED));
    }

    /**
     * Puts a newline text component between entries, so there is no trailing newline. An empty
     * list gives an empty component.
     */
    private static Component joinLines(List<Component> lines) {
        MutableComponent result = Component.m_237119_();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                result = result.m_7220_(Component.m_237113_("\n"));
            }
            result = result.m_7220_(lines.get(i));
        }
        return result;
    }

    /**
     * Writes both the item flag and the runtime override for each non-null item. Null or empty
     * input does nothing.
     */
    private static void setItemsEnabled(Collection<DlcItem> items, boolean enabled) {
        if (items == null || items.isEmpty()) {
            return;
        }
        for (DlcItem item : items) {
            if (item == null) {
                continue;
            }
            item.setEnabled(enabled);
            DlcRuntimeState.setOverride(item.getId(), enabled);
        }
    }

    /**
     * Gathers the recursive dependents of every given item into an ordered set without duplicates,
     * switches them all off, and then collects the hidden dependencies from that set and switches
     * those off as well.
     */
    private static void disableItemsWithDependents(Collection<DlcItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        LinkedHashSet<DlcItem> toDisable = new LinkedHashSet<>();
        for (DlcItem item : items) {
            if (item == null) {
                continue;
            }
            toDisable.addAll(DlcRuntimeState.collectDependentsRecursive(item));
        }
        setItemsEnabled(toDisable, false);
        Set<DlcItem> hiddenDeps = DlcRuntimeState.collectHiddenDependenciesToDisable(toDisable);
        setItemsEnabled(hiddenDeps, false);
    }

    /**
     * The scroll position is remembered before leaving the list. Each outcome returns to the
     * previous screen first. Only acceptance runs the skip-and-enable callback and then the
     * refresh.
     */
    private static void showBatchConflictPrompt(List<DlcRuntimeState.ConflictLine> lines, Runnable onSkipConfirm) {
        List<Component> components = new ArrayList<>();
        for (DlcRuntimeState.ConflictLine line : lines) {
            components.add(buildConflictLine(
                    DlcDisplayNameUtil.resolveDisplayName(line.getLeftName()),
                    DlcDisplayNameUtil.resolveDisplayName(line.getRightName())));
        }
        Component message = joinLines(components);
        Screen returnScreen = Minecraft.m_91087_().f_91080_;
        if (returnScreen instanceof DlcMaLiLibScreen screen) {
            screen.rememberListScroll();
        }
        Component title = Component.m_237115_("dlc_manager.batch.conflicts_title").m_130940_(ChatFormatting.RED);
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            Minecraft.m_91087_().m_91152_(returnScreen);
            if (!accepted) {
                return;
            }
            if (onSkipConfirm != null) {
                onSkipConfirm.run();
            }
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        }, title, message,
                Component.m_237115_("dlc_manager.batch.conflicts_skip_enable"),
                Component.m_237115_("dlc_manager.confirm_no")));
    }

    /**
     * Each line pairs an item with a dependency it lacks. Accepting enables the listed
     * dependencies before the targets, and the enable button text includes the scope label.
     */
    private static void showBatchDependencyPrompt(List<DlcRuntimeState.DependencyLine> lines,
                                                  List<DlcItem> depsToEnable,
                                                  List<DlcItem> targets,
                                                  Component scopeLabel) {
        List<Component> components = new ArrayList<>();
        for (DlcRuntimeState.DependencyLine line : lines) {
            components.add(Component.m_237110_(
                    "dlc_manager.batch.dependencies_line",
                    DlcDisplayNameUtil.resolveDisplayName(line.getItemName()),
                    DlcDisplayNameUtil.resolveDisplayName(line.getDependencyName())));
        }
        Component message = joinLines(components);
        Screen returnScreen = Minecraft.m_91087_().f_91080_;
        if (returnScreen instanceof DlcMaLiLibScreen screen) {
            screen.rememberListScroll();
        }
        Component title = Component.m_237115_("dlc_manager.batch.dependencies_title");
        Component enableLabel = Component.m_237110_("dlc_manager.batch.enable_deps", scopeLabel);
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            Minecraft.m_91087_().m_91152_(returnScreen);
            if (!accepted) {
                return;
            }
            setItemsEnabled(depsToEnable, true);
            setItemsEnabled(targets, true);
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        }, title, message, enableLabel, Component.m_237115_("dlc_manager.confirm_no")));
    }

    /**
     * Accepting enables every collected dependency, then the item, and relabels the clicked
     * button. Refusing only returns to the list.
     */
    private static void showDependencyPrompt(DlcItem item, DependencyCheck dependencies, ButtonBase button) {
        if (dependencies.names.isEmpty()) {
            return;
        }
        Screen returnScreen = Minecraft.m_91087_().f_91080_;
        if (returnScreen instanceof DlcMaLiLibScreen screen) {
            screen.rememberListScroll();
        }
        String list = String.join(", ", dependencies.names);
        Component message = Component.m_237110_("dlc_manager.dependency.prompt", list);
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            Minecraft.m_91087_().m_91152_(returnScreen);
            if (!accepted) {
                return;
            }
            for (DlcItem dep : dependencies.items) {
                dep.setEnabled(true);
                DlcRuntimeState.setOverride(dep.getId(), true);
            }
            item.setEnabled(true);
            DlcRuntimeState.setOverride(item.getId(), true);
            updateToggleButtonLabel(button, item);
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        }, Component.m_237115_("dlc_manager.title"), message,
                Component.m_237115_("dlc_manager.dependency.enable"),
                Component.m_237115_("dlc_manager.confirm_no")));
    }

    /**
     * Accepting disables each enabled conflicting item before enabling this one, so the
     * conflicting items and this one are not left enabled together.
     */
    private static void showConflictPrompt(DlcItem item, ConflictCheck conflicts, ButtonBase button) {
        if (conflicts.items.isEmpty()) {
            return;
        }
        Screen returnScreen = Minecraft.m_91087_().f_91080_;
        if (returnScreen instanceof DlcMaLiLibScreen screen) {
            screen.rememberListScroll();
        }
        String list = String.join(", ", conflicts.names);
        Component message = buildConflictPromptMessage(list);
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            Minecraft.m_91087_().m_91152_(returnScreen);
            if (!accepted) {
                return;
            }
            for (DlcItem conflict : conflicts.items) {
                conflict.setEnabled(false);
                DlcRuntimeState.setOverride(conflict.getId(), false);
            }
            item.setEnabled(true);
            DlcRuntimeState.setOverride(item.getId(), true);
            updateToggleButtonLabel(button, item);
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        }, Component.m_237115_("dlc_manager.title"), message,
                Component.m_237115_("dlc_manager.conflict.resolve"),
                Component.m_237115_("dlc_manager.confirm_no")));
    }

    /**
     * Recorded applied targets are checked first: any listed path that exists, resolved against
     * the game directory when relative, counts as enabled. Otherwise the check falls back to the
     * item's file name in the type-specific locations.
     */
    private static boolean isEnabledInTargets(DlcItem item) {
        DlcConfig.DlcState state = DlcConfig.getState(item.getId());
        if (state != null && state.enabled && state.appliedTargets != null && !state.appliedTargets.isEmpty()) {
            for (String raw : state.appliedTargets) {
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                Path path = Path.of(raw);
                if (!path.isAbsolute()) {
                    path = DlcPaths.gameDir().resolve(path);
                }
                if (Files.exists(path)) {
                    return true;
                }
            }
        }
        String name = item.getSourcePath().getFileName().toString();
        List<Path> targetDirs;

        if (item.getType() == DlcType.UNKNOWN) {
            Path target = DlcPaths.resolveAppliedTarget(item.getAppliedTargetRaw());
            if (target == null) {
                return false;
            }
            // For a directory target the file name is resolved inside it. Config-type items are
            // judged by whether a backup exists for the target, not by the target file itself.
            boolean dirTarget = DlcPaths.isAppliedTargetDirectory(item.getAppliedTargetRaw(), target, item.getSourcePath());
            if (dirTarget) {
                Path resolved = target.resolve(name);
                if (item.isConfigType()) {
                    return DlcConfigDlcSupport.hasBackupForTarget(resolved);
                }
                return Files.exists(resolved);
            }
            if (item.isConfigType()) {
                return DlcConfigDlcSupport.hasBackupForTarget(target);
            }
            return Files.exists(target);
        }

        switch (item.getType()) {
            case MOD:
                targetDirs = List.of(DlcPaths.modsDir());
                break;
            case RESOURCE_PACK:
                targetDirs = List.of();
                break;
            case DATA_PACK:
                targetDirs = DlcPathConfig.getDatapackRoots();
                break;
            case TACZ_PACK:
                targetDirs = List.of(DlcPaths.taczDir());
                break;
            default:
                targetDirs = List.of();
                break;
        }

        // Resource packs are judged by pack selection instead of by a file in a directory.
        if (item.getType() == DlcType.RESOURCE_PACK) {
            return isResourcePackSelected(name);
        }

        if (targetDirs.isEmpty()) {
            return false;
        }

        // The file must exist in every target directory. For example, with two datapack roots, a
        // file found in only one gives false.
        for (Path dir : targetDirs) {
            if (!Files.exists(dir.resolve(name))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any Throwable from the repository lookup is turned into false.
     */
    private static boolean isResourcePackSelected(String fileName) {
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            PackRepository repo = minecraft.m_91099_();
            String packId = resolvePackId(repo, fileName);
            if (packId == null) {
                return false;
            }
            return repo.m_10523_().contains(packId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries "file/" plus the name first, then the bare name, then any repository id ending with
     * the name. For example, an id "pack/foo.zip" matches "foo.zip" on the third pass.
     */
    private static String resolvePackId(PackRepository repo, String fileName) {
        if (repo == null) {
            return null;
        }
        String fileId = "file/" + fileName;
        if (repo.m_10515_(fileId)) {
            return fileId;
        }
        if (repo.m_10515_(fileName)) {
            return fileName;
        }
        for (String id : repo.m_10514_()) {
            if (id.endsWith("/" + fileName) || id.endsWith(fileName)) {
                return id;
            }
        }
        return null;
    }
}
