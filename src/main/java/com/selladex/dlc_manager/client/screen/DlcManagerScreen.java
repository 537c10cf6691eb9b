/*
 * Lists the DLC items found by DlcScanner, grouped by type and then by folder, and applies the
 * current selections in a chosen mode. Setup builds the entry list from loadEntries and a cycle
 * button over RESTART_ONLY and TRY_HOT_RELOAD. It also adds apply and back buttons. applyChanges
 * passes the list's items and the selected mode to DlcApplier and then opens a ConfirmScreen whose
 * message depends on the result. Every path out of that dialog, apart from restarting, leads back
 * to the parent screen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.core.ApplyMode;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcManagerScreen extends Screen {
    private final Screen parent;
    private DlcEntryList entryList;
    private CycleButton<ApplyMode> modeButton;

    public DlcManagerScreen(Screen parent) {
        super(Component.m_237115_("dlc_manager.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The bounds 44 and f_96544_ - 72 keep the list clear of the title drawn at y 22 and of
        // the controls below it, which sit at f_96544_ - 56 and f_96544_ - 32.
        entryList = new DlcEntryList(this.f_96541_, this.f_96543_, this.f_96544_, 44, this.f_96544_ - 72, 26);
        this.m_142416_(entryList);

        // A fresh DlcScanner runs each time this method runs, so the rows reflect the files
        // present at that moment.
        entryList.setEntries(loadEntries());

        // Each mode is labelled with the translation of its getLabelKey. The button is 220 wide
        // and centred on f_96543_ / 2.
        CycleButton.Builder<ApplyMode> builder = CycleButton.m_168894_(mode -> Component.m_237115_(mode.getLabelKey()));
        modeButton = builder
                .m_168961_(ApplyMode.RESTART_ONLY, ApplyMode.TRY_HOT_RELOAD)
                .m_168948_(ApplyMode.RESTART_ONLY)
                .m_168930_(this.f_96543_ / 2 - 110, this.f_96544_ - 56, 220, 20, Component.m_237115_("dlc_manager.apply_mode"));
        this.m_142416_(modeButton);

        // Each of the two buttons is 100 wide with a 20 px gap between them. Together they span
        // f_96543_ / 2 - 110 to + 110, lining up with the mode button above.
        this.m_142416_(Button.m_253074_(Component.m_237115_("dlc_manager.apply"), btn -> applyChanges())
                .m_252987_(this.f_96543_ / 2 - 110, this.f_96544_ - 32, 100, 20)
                .m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237115_("dlc_manager.back"), btn -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 + 10, this.f_96544_ - 32, 100, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int padding = 24;
        int left = padding;
        int right = this.f_96543_ - padding;
        int top = 16;
        int bottom = this.f_96544_ - 20;
        int panel = 0xCC0F1114;
        int border = 0xFF2A2F36;
        int accent = 0xFF4C84FF;
        guiGraphics.m_280509_(left, top, right, bottom, panel);
        // The top and left edges are 2 px thick and the others 1 px. A 120 px accent strip then
        // overdraws the left part of the top edge.
        guiGraphics.m_280509_(left, top, right, top + 2, border);
        guiGraphics.m_280509_(left, bottom - 1, right, bottom, border);
        guiGraphics.m_280509_(left, top, left + 2, bottom, border);
        guiGraphics.m_280509_(right - 1, top, right, bottom, border);
        guiGraphics.m_280509_(left, top, left + 120, top + 2, accent);
        // Calling super between the panel and the title puts whatever the base class draws above
        // the panel and below the title.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 22, 0xFFFFFF);
    }

    private void applyChanges() {
        List<DlcItem> items = entryList.getItems();
        DlcApplier.ApplyResult result = DlcApplier.apply(items, modeButton.m_168883_());
        String message;
        // A result that needs a restart takes priority. Otherwise "reloaded" is shown only when
        // hot reload was both selected and reported done. For example, TRY_HOT_RELOAD with
        // hotReloaded false and no restart needed gives reopen_world.
        if (result.requiresRestart()) {
            message = "dlc_manager.message.restart";
        } else if (modeButton.m_168883_() == ApplyMode.TRY_HOT_RELOAD && result.hotReloaded()) {
            message = "dlc_manager.message.reloaded";
        } else {
            message = "dlc_manager.message.reopen_world";
        }

        // In RESTART_ONLY mode the dialog has restart-now and restart-later choices: accepting
        // calls m_91395_ and declining returns to parent. The other dialog only shows the message,
        // and either answer returns to parent.
        if (modeButton.m_168883_() == ApplyMode.RESTART_ONLY) {
            this.f_96541_.m_91152_(new ConfirmScreen(accepted -> {
                if (accepted) {
                    this.f_96541_.m_91395_();
                } else {
                    this.f_96541_.m_91152_(parent);
                }
            }, Component.m_237115_("dlc_manager.title"), Component.m_237115_(message),
                    Component.m_237115_("dlc_manager.restart_now"),
                    Component.m_237115_("dlc_manager.restart_later")));
        } else {
            this.f_96541_.m_91152_(new ConfirmScreen(accepted -> this.f_96541_.m_91152_(parent),
                    Component.m_237115_("dlc_manager.title"), Component.m_237115_(message)));
        }
    }

    /**
     * Builds a flat row list. Each DlcType that has items gets a group header, in enum order.
     * Within a type, each folder gets a path header, in sorted order, followed by its items in
     * scan order.
     */
    private List<DlcEntryList.Entry> loadEntries() {
        Map<DlcType, List<DlcItem>> grouped = new DlcScanner().scan();
        List<DlcEntryList.Entry> entries = new ArrayList<>();
        for (DlcType type : DlcType.values()) {
            List<DlcItem> items = grouped.get(type);
            if (items == null || items.isEmpty()) {
                continue;
            }
            entries.add(new DlcEntryList.GroupHeaderEntry(Component.m_237115_(type.getDisplayKey())));
            Map<String, List<DlcItem>> byPath = groupByRelativeFolder(items);
            for (Map.Entry<String, List<DlcItem>> group : byPath.entrySet()) {
                String key = group.getKey();
                // "__root__" covers items directly in the game directory and items whose path
                // could not be relativized. It gets a translated label, while other folder keys
                // are shown as is.
                Component label = "__root__".equals(key) ? Component.m_237115_("dlc_manager.group.root") : Component.m_237113_(key);
                entries.add(new DlcEntryList.PathHeaderEntry(label));
                for (DlcItem item : group.getValue()) {
                    entries.add(new DlcEntryList.DlcItemEntry(item));
                }
            }
        }
        return entries;
    }

    private Map<String, List<DlcItem>> groupByRelativeFolder(List<DlcItem> items) {
        // The TreeMap sorts keys by string order, so "__root__" comes after folders starting with
        // digits or uppercase letters and before ones starting with lowercase letters.
        Map<String, List<DlcItem>> grouped = new TreeMap<>();
        for (DlcItem item : items) {
            String label = resolveGroupLabel(item);
            grouped.computeIfAbsent(label, key -> new ArrayList<>()).add(item);
        }
        return grouped;
    }

    private String resolveGroupLabel(DlcItem item) {
        try {
            // Backslashes become "/" so paths group the same way on every OS. Example: game dir /g
            // and source /g/mods/extra/a.zip give "mods/extra/a.zip", which is cut at the last
            // slash to "mods/extra". A file directly in /g has no slash and lands in "__root__".
            String relative = DlcPaths.gameDir().relativize(item.getSourcePath()).toString().replace('\\', '/');
            int lastSlash = relative.lastIndexOf('/');
            if (lastSlash <= 0) {
                return "__root__";
            }
            return relative.substring(0, lastSlash);
        } catch (Exception ignored) {
            return "__root__";
        }
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
