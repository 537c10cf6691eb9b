/*
 * Draws one row of a server DLC list: a group heading, a path heading with an optional bulk
 * enable/disable button, or an item with its name and an ON/OFF button. The constructor picks
 * which button to build from the row type. render then refreshes labels, enabled state and
 * placement every frame from the items' current enabled flags and the preset blocked check, so
 * changes made elsewhere show on the next frame. Item clicks are passed to the parent screen's
 * handleToggle, while path-group clicks change the items' enabled flags directly, asking through a
 * confirm screen first when enabling needs dependencies or clashes with enabled items, then call
 * the screen's updateApplyState. getFilterStrings is a static helper that gathers the searchable
 * text of an item.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.core.DlcType;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * List entry for server DLC items in a malilib widget list.
 */
public class DlcServerListEntry extends WidgetListEntryBase<DlcServerListRow> {
    /**
     * Text colours for the draw calls, written as signed ints: COLOR_GROUP for group headers,
     * COLOR_PATH for path headers, and COLOR_ENABLED or COLOR_ITEM for item names depending on the
     * item's enabled flag.
     */
    private static final int COLOR_GROUP = -4204545;
    private static final int COLOR_PATH = -6641743;
    private static final int COLOR_ITEM = -1644826;
    private static final int COLOR_ENABLED = -8731782;

    /**
     * Kept as a typed field so render and the listeners can read the row type and items directly.
     */
    private final DlcServerListRow row;
    private final DlcServerMaLiLibScreen screen;
    /**
     * Non-null only for ITEM rows; render and the hover checks skip it when null.
     */
    private ButtonGeneric toggleButton;
    /**
     * Non-null only for non-root PATH_HEADER rows that have at least one item.
     */
    private ButtonGeneric groupToggleButton;
    /**
     * The width is recomputed on each render because the label can switch between the enable and
     * disable texts; the height stays 18 once set.
     */
    private int groupToggleWidth;
    private int groupToggleHeight;

    /**
     * Creates a list entry and adds the toggle button when needed.
     *
     * @param x Entry x.
     * @param y Entry y.
     * @param width Entry width.
     * @param height Entry height.
     * @param isOdd Odd row flag.
     * @param row Row data.
     * @param listIndex List index.
     * @param screen Parent screen.
     */
    public DlcServerListEntry(int x, int y, int width, int height, boolean isOdd, DlcServerListRow row, int listIndex, DlcServerMaLiLibScreen screen) {
        super(x, y, width, height, row, listIndex);
        this.row = row;
        this.screen = screen;
        // GROUP_HEADER rows and the root path header get no button at all.
        if (row.getType() == DlcServerListRow.RowType.ITEM) {
            createToggleButton(width, height, row.getItem());
        } else if (row.getType() == DlcServerListRow.RowType.PATH_HEADER && !row.isRootPath()) {
            createGroupToggleButton(width, height, row.getItems());
        }
    }

    /**
     * Creates the right-aligned ON/OFF toggle button for a row.
     *
     * @param width Entry width.
     * @param height Entry height.
     * @param item Target item.
     */
    private void createToggleButton(int width, int height, DlcServerItem item) {
        int buttonWidth = 64;
        int buttonHeight = 18;
        // The button sits 6 px in from the right edge and is centred vertically, e.g. x=0,
        // width=300, height=22 gives bx=230, by=2.
        int bx = this.x + width - buttonWidth - 6;
        int by = this.y + (height - buttonHeight) / 2;
        this.toggleButton = new ButtonGeneric(bx, by, buttonWidth, buttonHeight, getToggleLabel(item));
        this.addButton(this.toggleButton, new ToggleListener(item));
    }

    /**
     * Creates a group toggle button shown at the left of the per-item toggle button.
     *
     * @param width Entry width.
     * @param height Entry height.
     * @param items Items under the path group.
     */
    private void createGroupToggleButton(int width, int height, List<DlcServerItem> items) {
        // With no items no button is created, so the field stays null and render only draws the
        // path text.
        if (items == null || items.isEmpty()) {
            return;
        }
        GroupToggleState state = getGroupToggleState(items);
        // The width is at least 86, otherwise the font call's value for the label plus 16, so
        // longer translated labels widen the button.
        this.groupToggleWidth = Math.max(86, Minecraft.m_91087_().f_91062_.m_92895_(state.label) + 16);
        this.groupToggleHeight = 18;
        // Places the group button left of the item-toggle column: 6 px right margin, 64 for that
        // column and a 6 px gap. With x=0, width=300 and a group width of 86, bx = 300-86-76 =
        // 138.
        int bx = this.x + width - this.groupToggleWidth - 6 - 64 - 6;
        int by = this.y + (height - this.groupToggleHeight) / 2;
        // Created even when the state is hidden (empty label); render then moves it away on the
        // first frame.
        this.groupToggleButton = new ButtonGeneric(bx, by, this.groupToggleWidth, this.groupToggleHeight, state.label);
        this.addButton(this.groupToggleButton, new GroupToggleListener(items));
    }

    /**
     * Renders text and updates tooltip data for item rows.
     *
     * @param mouseX Mouse X.
     * @param mouseY Mouse Y.
     * @param hovered Hovered flag.
     * @param guiGraphics Renderer.
     */
    @SuppressWarnings("resource")
    @Override
    public void render(int mouseX, int mouseY, boolean hovered, GuiGraphics guiGraphics) {
        // Each row type draws only its own text; buttons are drawn afterwards by super.render, so
        // they appear on top of the text.
        if (row.getType() == DlcServerListRow.RowType.GROUP_HEADER) {
            // Group header text.
            String label = Component.m_237115_(row.getGroupType().getDisplayKey()).getString();
            drawStringWithShadow(this.x + 6, this.y + 4, COLOR_GROUP, label, guiGraphics);
        } else if (row.getType() == DlcServerListRow.RowType.PATH_HEADER) {
            // Path header text.
            drawString(this.x + 10, this.y + 4, COLOR_PATH, row.getLabel(), guiGraphics);
            if (this.groupToggleButton != null) {
                GroupToggleState state = getGroupToggleState(row.getItems());
                if (state.show) {
                    // Uses the same width and position formula as createGroupToggleButton, so the
                    // button stays right-aligned when the label changes length.
                    this.groupToggleWidth = Math.max(86, Minecraft.m_91087_().f_91062_.m_92895_(state.label) + 16);
                    int bx = this.x + this.width - this.groupToggleWidth - 6 - 64 - 6;
                    int by = this.y + (this.height - this.groupToggleHeight) / 2;
                    this.groupToggleButton.setX(bx);
                    this.groupToggleButton.setY(by);
                    this.groupToggleButton.setWidth(this.groupToggleWidth);
                    this.groupToggleButton.setHeight(this.groupToggleHeight);
                    this.groupToggleButton.setDisplayString(state.label);
                    this.groupToggleButton.setEnabled(state.enabled);
                } else {
                    // When hidden, the button is emptied, disabled, given zero width and moved to
                    // x=-10000, so it neither shows nor matches the half-open hit test in
                    // isMouseOverButton.
                    this.groupToggleButton.setDisplayString("");
                    this.groupToggleButton.setEnabled(false);
                    this.groupToggleButton.setWidth(0);
                    this.groupToggleButton.setX(-10000);
                }
            }
        } else if (row.getType() == DlcServerListRow.RowType.ITEM) {
            // Item text and toggle button state.
            DlcServerItem item = row.getItem();
            // An item with a pending change has the screen's suffix appended and is drawn through
            // the styled-component call instead of drawString.
            boolean dirty = this.screen.isDirty(item);
            // The colour follows the item's current enabled flag, not its saved state.
            int nameColor = item.enabled ? COLOR_ENABLED : COLOR_ITEM;
            String displayName = this.screen.resolveDisplayName(item);
            if (dirty) {
                String suffix = this.screen.getPendingSuffix(item);
                String label = displayName + suffix;
                guiGraphics.m_280614_(Minecraft.m_91087_().f_91062_, Component.m_237113_(label).m_6270_(Style.f_131099_.m_131155_(true)), this.x + 10, this.y + 4, nameColor, false);
            } else {
                drawString(this.x + 10, this.y + 4, nameColor, displayName, guiGraphics);
            }
            if (this.toggleButton != null) {
                this.toggleButton.setDisplayString(getToggleLabel(item));
                // The label still shows the current state, but clicking is disabled while the
                // preset runtime state blocks this identifier.
                boolean blocked = DlcPresetRuntimeState.isDlcBlocked(item.identifier);
                this.toggleButton.setEnabled(!blocked);
            }
        }
        // Render buttons/widgets.
        super.render(mouseX, mouseY, hovered, guiGraphics);
        // Update tooltip context when hovering an item row.
        if (row.getType() == DlcServerListRow.RowType.ITEM && isMouseWithin(mouseX, mouseY) && !isMouseOverButton(mouseX, mouseY)) {
            // The tooltip is only offered when the pointer is inside the row but not over a
            // button, so hovering a button shows no item tooltip.
            DlcServerItem item = row.getItem();
            Font font = Minecraft.m_91087_().f_91062_;
            // Clamps the tooltip width to 160..280 from the row width minus 20: width 150 gives
            // 160, width 200 gives 180, width 400 gives 280.
            int maxWidth = Math.max(160, Math.min(this.width - 20, 280));
            List<FormattedCharSequence> lines = this.screen.buildTooltipLines(font, item, maxWidth);
            // The context is only set when there are lines; this method never clears it.
            if (!lines.isEmpty()) {
                DlcTooltipContext.set(lines, mouseX, mouseY);
            }
        }
    }

    /**
     * Checks whether mouse is over any row button.
     *
     * @param mouseX Mouse X.
     * @param mouseY Mouse Y.
     * @return True if hovering over a button.
     */
    private boolean isMouseOverButton(int mouseX, int mouseY) {
        // Each button is checked only when it exists; the item toggle is tested first.
        if (this.toggleButton == null) {
            return groupToggleButton != null && isMouseOverButton(groupToggleButton, mouseX, mouseY);
        }
        if (isMouseOverButton(this.toggleButton, mouseX, mouseY)) {
            return true;
        }
        return groupToggleButton != null && isMouseOverButton(groupToggleButton, mouseX, mouseY);
    }

    /**
     * Checks whether mouse is over one button bounds.
     *
     * @param button Button.
     * @param mouseX Mouse X.
     * @param mouseY Mouse Y.
     * @return True if hovering over the button.
     */
    private boolean isMouseOverButton(ButtonGeneric button, int mouseX, int mouseY) {
        int bx = button.getX();
        int by = button.getY();
        int bw = button.getWidth();
        int bh = button.getHeight();
        // The bounds are half-open: the right and bottom edges do not count, and a zero-width
        // button never matches.
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }

    /**
     * Resolves toggle button label for item state.
     *
     * @param item Target item.
     * @return Button label.
     */
    private String getToggleLabel(DlcServerItem item) {
        // A null item gets the off label.
        return (item != null && item.enabled)
                ? Component.m_237115_("dlc_manager.toggle.on").getString()
                : Component.m_237115_("dlc_manager.toggle.off").getString();
    }

    /**
     * Resolves group toggle button label and whether it should show an action.
     *
     * @param items Items under the path group.
     * @return Display state.
     */
    private GroupToggleState getGroupToggleState(List<DlcServerItem> items) {
        if (items == null || items.isEmpty()) {
            return new GroupToggleState("", false, false);
        }
        // Enabling takes priority: if any non-null, unblocked item is disabled, the label is
        // enable even when other items are enabled.
        boolean anyEligibleDisabled = items.stream()
                .anyMatch(item -> item != null
                        && !DlcPresetRuntimeState.isDlcBlocked(item.identifier)
                        && !item.enabled);
        // Blocked items count here, so a group whose only disabled items are blocked but which has
        // an enabled item offers disable.
        boolean anyEnabled = items.stream().anyMatch(item -> item != null && item.enabled);
        if (anyEligibleDisabled) {
            return new GroupToggleState(
                    Component.m_237115_("dlc_manager.group.enable").getString(),
                    true,
                    true);
        }
        // Example: A enabled and B disabled but blocked gives no eligible disabled item and one
        // enabled item, so the state is disable.
        if (anyEnabled) {
            return new GroupToggleState(
                    Component.m_237115_("dlc_manager.group.disable").getString(),
                    true,
                    true);
        }
        // Reached when every item is null, or disabled and blocked; enabled and show are always
        // equal in the returned states.
        return new GroupToggleState("", false, false);
    }

    /**
     * Checks whether mouse is within row bounds.
     *
     * @param mouseX Mouse X.
     * @param mouseY Mouse Y.
     * @return True if within row bounds.
     */
    private boolean isMouseWithin(int mouseX, int mouseY) {
        return mouseX >= this.x && mouseX < this.x + this.width && mouseY >= this.y && mouseY < this.y + this.height;
    }

    /**
     * Resolves search strings for filtering.
     *
     * @param item Target item.
     * @return Filter strings.
     */
    public static List<String> getFilterStrings(DlcServerItem item) {
        if (item == null) {
            return List.of();
        }
        // Order: identifier, name, every display-name value, every tip value, the raw type, then
        // the mapped type id. Duplicates are kept, so type "mod" adds "mod" twice.
        List<String> result = new ArrayList<>();
        if (item.identifier != null) {
            result.add(item.identifier);
        }
        if (item.name != null) {
            result.add(item.name);
        }
        if (item.displayNames != null) {
            result.addAll(item.displayNames.values());
        }
        if (item.tips != null) {
            // Include tip texts in the search.
            result.addAll(item.tips.values());
        }
        if (item.type != null) {
            result.add(item.type);
            // Adds the canonical id so a search for it matches whatever case the raw type uses.
            DlcType mapped = toDlcType(item);
            if (mapped != null) {
                result.add(typeId(mapped));
            }
        }
        return result;
    }

    /**
     * Maps the raw type string to DlcType.
     *
     * @param item Target item.
     * @return Mapped type or null.
     */
    private static DlcType toDlcType(DlcServerItem item) {
        if (item == null || item.type == null) {
            return null;
        }
        String type = item.type.toLowerCase();
        // Compares against each constant's id ignoring case; an unmatched string yields null, and
        // "other" maps to UNKNOWN. Example: "Resource" becomes RESOURCE_PACK.
        for (DlcType dlcType : DlcType.values()) {
            if (typeId(dlcType).equalsIgnoreCase(type)) {
                return dlcType;
            }
        }
        return null;
    }

    /**
     * Converts DlcType to its string id.
     *
     * @param type DLC type.
     * @return Type id.
     */
    private static String typeId(DlcType type) {
        // The switch has no default, so a new DlcType constant will not compile until it gets a
        // case here.
        return switch (type) {
            case MOD -> "mod";
            case RESOURCE_PACK -> "resource";
            case DATA_PACK -> "data";
            case TACZ_PACK -> "tacz";
            case UNKNOWN -> "other";
        };
    }

    /**
     * Button listener for toggling an item.
     */
    private class ToggleListener implements IButtonActionListener {
        private final DlcServerItem item;

        /**
         * Captures the target item.
         *
         * @param item Target item.
         */
        private ToggleListener(DlcServerItem item) {
            this.item = item;
        }

        /**
         * Handles toggle button clicks.
         *
         * @param button Button instance.
         * @param mouseButton Mouse button id.
         */
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            // The cast relies on the button registered in createToggleButton; the screen handles
            // all item toggle logic.
            DlcServerListEntry.this.screen.handleToggle(item, (ButtonGeneric) button);
        }
    }

    /**
     * Button listener for toggling a whole path group.
     */
    private class GroupToggleListener implements IButtonActionListener {
        private final List<DlcServerItem> items;

        /**
         * Captures group items.
         *
         * @param items Items under the path group.
         */
        private GroupToggleListener(List<DlcServerItem> items) {
            this.items = items;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            if (items == null || items.isEmpty()) {
                return;
            }
            // The state is recomputed from the current flags at click time rather than from the
            // label the button shows.
            GroupToggleState state = getGroupToggleState(items);
            if (!state.show) {
                return;
            }
            // Uses the same test as getGroupToggleState to choose between the enable and disable
            // paths.
            boolean anyEligibleDisabled = items.stream()
                    .anyMatch(item -> item != null
                            && !DlcPresetRuntimeState.isDlcBlocked(item.identifier)
                            && !item.enabled);
            if (anyEligibleDisabled) {
                // Only unblocked, disabled items are targets; blocked and already enabled items
                // are left alone.
                List<DlcServerItem> targets = items.stream()
                        .filter(item -> item != null
                                && !DlcPresetRuntimeState.isDlcBlocked(item.identifier)
                                && !item.enabled)
                        .toList();
                DependencyBatch deps = collectDependencies(targets);
                ConflictBatch conflicts = collectConflicts(targets);
                // Conflicts are checked before dependencies. When both exist, only the conflict
                // prompt appears, and accepting it also enables the missing dependencies without
                // asking again.
                if (!conflicts.names.isEmpty()) {
                    Component message = Component.m_237110_(
                            "dlc_manager.conflict.prompt_prefix",
                            String.join(", ", conflicts.names));
                    // The confirm screen replaces the current one, and the callback first returns
                    // to the parent screen. On accept, each conflicting item is disabled and then
                    // the dependencies and targets are enabled; cancel changes nothing. The return
                    // skips the label refresh below, so the next render updates it.
                    Minecraft.m_91087_().m_91152_(new ConfirmScreen(
                            accepted -> {
                                Minecraft.m_91087_().m_91152_(DlcServerListEntry.this.screen);
                                if (accepted) {
                                    for (DlcServerItem conflict : conflicts.items) {
                                        if (conflict != null) {
                                            conflict.enabled = false;
                                        }
                                    }
                                    enableItems(deps.missingItems, targets);
                                }
                            },
                            Component.m_237115_("dlc_manager.conflict.word"),
                            message,
                            Component.m_237115_("dlc_manager.conflict.resolve"),
                            Component.m_237115_("gui.cancel")));
                    return;
                }
                if (!deps.names.isEmpty()) {
                    Component message = Component.m_237110_(
                            "dlc_manager.dependency.prompt",
                            String.join(", ", deps.names));
                    // Same flow for dependencies only: accepting enables the missing dependencies
                    // and the targets.
                    Minecraft.m_91087_().m_91152_(new ConfirmScreen(
                            accepted -> {
                                Minecraft.m_91087_().m_91152_(DlcServerListEntry.this.screen);
                                if (accepted) {
                                    enableItems(deps.missingItems, targets);
                                }
                            },
                            Component.m_237115_("dlc_manager.dependency.enable"),
                            message,
                            Component.m_237115_("dlc_manager.dependency.enable"),
                            Component.m_237115_("gui.cancel")));
                    return;
                }
                // With no conflicts and no missing dependencies, the items are enabled at once
                // without a prompt.
                enableItems(deps.missingItems, targets);
            } else {
                // The disable path turns off every non-null item, including blocked ones.
                for (DlcServerItem item : items) {
                    if (item != null) {
                        item.enabled = false;
                    }
                }
                DlcServerListEntry.this.screen.updateApplyState();
            }
            // Refreshes the label right away for the paths that changed flags without a prompt.
            if (button instanceof ButtonGeneric generic) {
                state = getGroupToggleState(items);
                generic.setDisplayString(state.label);
                generic.setEnabled(state.enabled);
            }
        }

        private void enableItems(List<DlcServerItem> missing, List<DlcServerItem> targets) {
            // Missing dependencies are enabled before the targets, then the screen is told once to
            // update its apply state.
            if (missing != null) {
                for (DlcServerItem item : missing) {
                    if (item != null) {
                        item.enabled = true;
                    }
                }
            }
            for (DlcServerItem item : targets) {
                if (item != null) {
                    item.enabled = true;
                }
            }
            DlcServerListEntry.this.screen.updateApplyState();
        }

        /**
         * Collects dependencies that the targets need but that are not targets themselves and are
         * not already enabled. Example: targets A and B, where A depends on B and C, and C is
         * disabled. B is skipped as a target, so names and missingItems both hold C. missingIds
         * removes duplicates across targets and keeps first-seen order.
         */
        private DependencyBatch collectDependencies(List<DlcServerItem> targets) {
            DependencyBatch batch = new DependencyBatch();
            if (targets == null || targets.isEmpty()) {
                return batch;
            }
            Set<String> targetIds = new LinkedHashSet<>();
            for (DlcServerItem item : targets) {
                if (item != null && item.identifier != null) {
                    targetIds.add(item.identifier);
                }
            }
            for (DlcServerItem item : targets) {
                if (item == null || item.dependencies == null) {
                    continue;
                }
                for (String depId : item.dependencies) {
                    if (depId == null || depId.isBlank() || targetIds.contains(depId)) {
                        continue;
                    }
                    DlcServerItem dep = DlcServerListEntry.this.screen.getItemByIdentifier(depId);
                    if (dep != null && dep.enabled) {
                        continue;
                    }
                    // Identifiers are recorded even when getItemByIdentifier finds no item. Such
                    // identifiers appear in the prompt but not in missingItems, so they are listed
                    // but cannot be enabled.
                    if (!batch.missingIds.add(depId)) {
                        continue;
                    }
                    String name = DlcServerListEntry.this.screen.resolveDisplayName(dep);
                    // Falls back to the raw identifier when no usable display name comes back.
                    if (name == null || name.isBlank()) {
                        name = depId;
                    }
                    batch.names.add(name);
                    if (dep != null) {
                        batch.missingItems.add(dep);
                    }
                }
            }
            return batch;
        }

        /**
         * Only known, currently enabled items count as conflicts; unknown or disabled ids and
         * conflicts between targets themselves are ignored.
         */
        private ConflictBatch collectConflicts(List<DlcServerItem> targets) {
            ConflictBatch batch = new ConflictBatch();
            if (targets == null || targets.isEmpty()) {
                return batch;
            }
            Set<String> targetIds = new LinkedHashSet<>();
            for (DlcServerItem item : targets) {
                if (item != null && item.identifier != null) {
                    targetIds.add(item.identifier);
                }
            }
            for (DlcServerItem item : targets) {
                if (item == null || item.conflicts == null) {
                    continue;
                }
                for (String conflictId : item.conflicts) {
                    if (conflictId == null || conflictId.isBlank() || targetIds.contains(conflictId)) {
                        continue;
                    }
                    DlcServerItem conflict = DlcServerListEntry.this.screen.getItemByIdentifier(conflictId);
                    if (conflict == null || !conflict.enabled) {
                        continue;
                    }
                    if (!batch.conflictIds.add(conflictId)) {
                        continue;
                    }
                    // Unlike the dependency case, there is no fallback to the identifier here, and
                    // names stays parallel to items.
                    batch.names.add(DlcServerListEntry.this.screen.resolveDisplayName(conflict));
                    batch.items.add(conflict);
                }
            }
            return batch;
        }
    }

    /**
     * label is empty whenever show is false. enabled and show are always set together.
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
     * missingIds removes duplicates and keeps order; names can be longer than missingItems because
     * unknown identifiers are named but have no item.
     */
    private static final class DependencyBatch {
        private final Set<String> missingIds = new LinkedHashSet<>();
        private final List<String> names = new ArrayList<>();
        private final List<DlcServerItem> missingItems = new ArrayList<>();
    }

    /**
     * conflictIds removes duplicates; names and items are filled together, so they stay the same
     * length and order.
     */
    private static final class ConflictBatch {
        private final Set<String> conflictIds = new LinkedHashSet<>();
        private final List<String> names = new ArrayList<>();
        private final List<DlcServerItem> items = new ArrayList<>();
    }
}
