/*
 * Runs the client-side parts of the DLC manager. It draws a scrollable notice panel on the title
 * screen and handles clicks, wheel scrolling and scrollbar drags on it. It opens the manager,
 * update and server screens from commands, and it runs the startup checks. It also adds enabled
 * resource-pack DLCs to the pack selection. The render, click, scroll and drag handlers each
 * rebuild the panel layout from the config, so hit tests match what was drawn. They share the
 * static notice text cache, scroll offset and drag state. Startup checks run once on a background
 * thread, then hand their results to the client thread, which chains the prompt screens together.
 */
package com.selladex.dlc_manager.client;

import com.selladex.dlc_manager.client.notice.DlcNoticeManager;
import com.selladex.dlc_manager.client.notice.DlcNoticeMarkdownRenderer;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen;
import com.selladex.dlc_manager.client.screen.DlcPackReleaseUpdateScreen;
import com.selladex.dlc_manager.client.screen.DlcRequiredDownloadScreen;
import com.selladex.dlc_manager.client.screen.DlcSelfUpdateScreen;
import com.selladex.dlc_manager.client.screen.DlcServerListScreen;
import com.selladex.dlc_manager.client.screen.DlcServerManagerScreen;
import com.selladex.dlc_manager.client.screen.DlcServerPasswordScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdateChangelogScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen;
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.client.server.DlcServerCache;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerList;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.client.update.DlcUpdateMeta;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcNoticeConfig;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;

public final class DlcClientRuntime {
    /**
     * Cleared on the client thread when a check run finishes; it blocks a second run from starting
     * while one is in flight.
     */
    private static volatile boolean startupCheckRunning = false;
    /**
     * Set to true at the very start of a run rather than at its end, so the startup checks run at
     * most once per process, even when the title screen was left before the results arrived.
     */
    private static volatile boolean startupChecksCompleted = false;
    /**
     * Set when the self-update screen is actually opened; it is read both on the background thread
     * and again when the prompt chain is built, so the self-update prompt appears at most once per
     * process.
     */
    private static volatile boolean selfUpdatePrompted = false;
    /**
     * Language key that the cached title, subhead and body were resolved for; any change in the
     * key makes updateTitleNoticeText reset and resolve them all again.
     */
    private static String titleNoticeLang = "";
    private static String titleNoticeTitle = "";
    private static String titleNoticeSubhead = "";
    private static boolean titleNoticeSubheadEnabled = false;
    private static String titleNoticeText = "";
    /**
     * True while a remote notice fetch is pending; during that time the panel body shows the
     * loading string.
     */
    private static boolean titleNoticeLoading = false;
    /**
     * Body scroll position in pixels from the top of the content; every handler clamps it to the
     * range 0 to maxScroll before using it.
     */
    private static int titleNoticeScrollOffset = 0;
    /**
     * True between a left-button press on the scrollbar and its release; any frame where the panel
     * is not shown clears it, so a stale drag cannot resume.
     */
    private static boolean titleNoticeDraggingScrollbar = false;
    /**
     * Mouse Y and scroll offset recorded at press time; drags are computed as an offset from this
     * point instead of adding up per-event deltas, so rounding does not drift.
     */
    private static int titleNoticeDragStartY = 0;
    private static int titleNoticeDragStartScroll = 0;
    /**
     * Pending remote contents fetch; it is polled without blocking on each layout build and
     * dropped after it completes or the language changes.
     */
    private static CompletableFuture<String> titleNoticeFuture;
    /**
     * Makes the first-run check happen once per process, whatever its outcome.
     */
    private static volatile boolean firstRunManagerHandled = false;
    /**
     * A file with this name in the DLC root records that the first-run manager screen has already
     * been shown; while it exists, the screen is not opened again on later launches.
     */
    private static final String FIRST_RUN_MARKER_NAME = "ShownOnFirstRun";

    private static final Logger LOGGER = LogUtils.getLogger();

    private DlcClientRuntime() {
    }

    /**
     * Returns the first AbstractWidget among the screen's children whose component contents are a
     * TranslatableContents with exactly this key, or null when none matches; key must be non-null
     * because equals is called on it.
     */
    public static AbstractWidget findButtonByKey(Screen screen, String key) {
        for (Object child : screen.m_6702_()) {
            if (child instanceof AbstractWidget widget
                    && widget.m_6035_().m_214077_() instanceof TranslatableContents contents
                    && key.equals(contents.m_237508_())) {
                return widget;
            }
        }
        return null;
    }

    public static boolean shouldShowMainMenuNoticeButton() {
        return DlcPathConfig.isNoticeDisplayModeMainMenuButton() && DlcNoticeManager.isNoticeEnabled();
    }

    public static boolean shouldShowMainMenuNoticePanel() {
        // The panel also needs a configured width and height above zero, so setting either to zero
        // or less turns the panel off even in panel mode.
        return DlcPathConfig.isNoticeDisplayModeMainMenuPanel() && DlcNoticeManager.isNoticeEnabled() && DlcPathConfig.getNoticePanelWidth() > 0 && DlcPathConfig.getNoticePanelHeight() > 0;
    }

    public static void openNoticeFromTitle(Screen parent) {
        DlcNoticeManager.forceShow(parent);
    }

    /**
     * Opens the manager screen on the first run only when a parent is given, the option is on, a
     * DLC root is configured and the marker is missing. The marker is created before the screen
     * opens, so a crash while it is showing still counts as shown. If the marker cannot be
     * written, nothing is opened.
     */
    public static void maybeOpenManagerOnFirstRun(Screen parent) {
        if (firstRunManagerHandled) {
            return;
        }
        // The flag is set before any check, so every early return below also counts as handled,
        // and failures are not retried later in the session.
        firstRunManagerHandled = true;
        if (parent == null || !DlcPathConfig.isShowOnFirstRun()) {
            return;
        }

        Path dlcRoot = DlcPathConfig.getDlcRoot();
        if (dlcRoot == null) {
            return;
        }

        Path markerPath = dlcRoot.resolve(FIRST_RUN_MARKER_NAME);
        try {
            if (Files.exists(markerPath)) {
                return;
            }
            // The directories are created first so the marker can be written into a root that does
            // not exist yet.
            Files.createDirectories(dlcRoot);
            Files.createFile(markerPath);
        } catch (IOException ignored) {
            return;
        }

        DlcMaLiLibScreen managerScreen = new DlcMaLiLibScreen(parent);
        // When the remote manager takes over showing the screen it returns true, and the local
        // open is skipped.
        if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
            return;
        }
        Minecraft.m_91087_().m_91152_(managerScreen);
    }

    public static void renderTitleNoticePanel(Screen screen, GuiGraphics guiGraphics) {
        // Integer.MIN_VALUE marks the mouse position as unknown, which makes the render skip the
        // drag-tracking step.
        renderTitleNoticePanel(screen, guiGraphics, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     * Builds the layout again on every frame, applies any active scrollbar drag, then draws the
     * frame, the centred title, the subhead lines, the clipped and scrolled body, and the
     * scrollbar last. Every reason for not drawing also ends a drag that is in progress.
     */
    public static void renderTitleNoticePanel(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (!shouldShowMainMenuNoticePanel() || screen == null || guiGraphics == null) {
            titleNoticeDraggingScrollbar = false;
            return;
        }

        DlcNoticeConfig config = DlcNoticeConfig.load();
        if (!config.isNoticeEnabled()) {
            titleNoticeDraggingScrollbar = false;
            return;
        }
        TitleNoticePanelLayout layout = buildTitleNoticePanelLayout(screen, config);
        if (layout == null) {
            titleNoticeDraggingScrollbar = false;
            return;
        }
        // Clamped before use because maxScroll can shrink between frames, for example when loaded
        // remote text replaces the loading line or the screen is resized.
        clampTitleNoticeScroll(layout.maxScroll);
        if (titleNoticeDraggingScrollbar && mouseY != Integer.MIN_VALUE && layout.maxScroll > 0) {
            // Converts pointer movement into a scroll offset by the ratio of scrollable content to
            // thumb travel. Example: maxScroll 300 and trackHeight 100 give a factor of 3, so a
            // 10-pixel drag moves the content 30 pixels. The minimum of 1 keeps the division
            // defined.
            int trackHeight = Math.max(1, layout.scrollbarBottom - layout.scrollbarTop - layout.scrollbarHeight);
            int delta = mouseY - titleNoticeDragStartY;
            int next = titleNoticeDragStartScroll + (int)Math.round((double)delta * ((double)layout.maxScroll / (double)trackHeight));
            titleNoticeScrollOffset = Math.max(0, Math.min(layout.maxScroll, next));
        }

        // One call covers the whole panel rectangle, and the next four draw one-pixel strips along
        // the top, bottom, left and right edges.
        guiGraphics.m_280509_(layout.x, layout.y, layout.right, layout.bottom, -871362027);
        guiGraphics.m_280509_(layout.x, layout.y, layout.right, layout.y + 1, -14012618);
        guiGraphics.m_280509_(layout.x, layout.bottom - 1, layout.right, layout.bottom, -14012618);
        guiGraphics.m_280509_(layout.x, layout.y, layout.x + 1, layout.bottom, -14012618);
        guiGraphics.m_280509_(layout.right - 1, layout.y, layout.right, layout.bottom, -14012618);

        int titleY = layout.y + layout.padding;
        guiGraphics.m_280137_(Minecraft.m_91087_().f_91062_, layout.title, layout.x + (layout.right - layout.x) / 2, titleY, 16777215);

        if (!layout.subheadLines.isEmpty()) {
            // Subhead rows begin one font line plus 2 pixels below the title and then advance by
            // lineStep each.
            int subheadY = titleY + Minecraft.m_91087_().f_91062_.f_92716_ + 2;
            for (FormattedCharSequence subheadLine : layout.subheadLines) {
                int subheadWidth = Minecraft.m_91087_().f_91062_.m_92724_(subheadLine);
                int subheadX = layout.x + (layout.right - layout.x - subheadWidth) / 2;
                // A subhead line wider than the text area would be centred to the left of the
                // padding, so its start is held at textX instead.
                if (subheadX < layout.textX) {
                    subheadX = layout.textX;
                }
                guiGraphics.m_280649_(Minecraft.m_91087_().f_91062_, subheadLine, subheadX, subheadY, 12568533, false);
                subheadY += layout.lineStep;
            }
        }

        // The body starts above textTop by the scroll offset. The call just below and the one in
        // the finally block are paired around the loop, and the finally keeps them paired even if
        // drawing a line throws.
        int drawY = layout.textTop - titleNoticeScrollOffset;
        guiGraphics.m_280588_(layout.x + 1, layout.textTop, layout.right - 1, layout.textBottom);
        try {
            for (FormattedCharSequence line : layout.bodyLines) {
                // A rule line always takes exactly one lineStep. Its one-pixel bar is drawn
                // halfway down that step, and only when the bar falls inside the text area.
                if (DlcNoticeMarkdownRenderer.isHrLine(line)) {
                    int hrY = drawY + layout.lineStep / 2;
                    if (hrY >= layout.textTop && hrY <= layout.textBottom - 1) {
                        guiGraphics.m_280509_(layout.textX, hrY, layout.textRight, hrY + 1, -10855846);
                    }
                    drawY += layout.lineStep;
                    continue;
                }

                float scale = DlcNoticeMarkdownRenderer.getHeadingScale(Minecraft.m_91087_().f_91062_, line, layout.textWidth);
                int lineHeight = DlcNoticeMarkdownRenderer.getLineHeight(Minecraft.m_91087_().f_91062_, line, layout.lineStep, layout.textWidth);
                // Drawing stops at the first line that would extend past textBottom, so a partly
                // visible line at the bottom is left out instead of being cut.
                if (drawY > layout.textBottom - lineHeight) {
                    break;
                }
                // Lines that end at or above textTop are scrolled out of view; they are skipped
                // but still advance drawY, so the lines after them land in the right place.
                if (drawY + lineHeight <= layout.textTop) {
                    drawY += lineHeight;
                    continue;
                }
                // Scaled headings have their position divided by the scale so that it maps back to
                // textX and drawY once the scale is applied. Example: scale 1.5 and textX 30 give
                // 20, which lands at 30 after scaling.
                if (scale > 1.0F) {
                    guiGraphics.m_280168_().m_85836_();
                    guiGraphics.m_280168_().m_85841_(scale, scale, 1.0F);
                    guiGraphics.m_280649_(Minecraft.m_91087_().f_91062_, line, (int)((float)layout.textX / scale), (int)((float)drawY / scale), 16777215, false);
                    guiGraphics.m_280168_().m_85849_();
                } else {
                    guiGraphics.m_280649_(Minecraft.m_91087_().f_91062_, line, layout.textX, drawY, 15132390, false);
                }
                drawY += lineHeight;
            }
        } finally {
            guiGraphics.m_280618_();
        }

        drawTitleNoticeScrollbar(guiGraphics, layout);
    }

    /**
     * Handles only the left button. A press on the scrollbar jumps the thumb to the pointer and
     * starts a drag. A press on the body walks the lines exactly as rendering does, and opens the
     * OPEN_URL link under the pointer if there is one. Returns true for any press inside the
     * panel, so the title screen does not also act on it.
     */
    public static boolean handleTitleNoticePanelClick(Screen screen, double mouseX, double mouseY, int button) {
        if (button != 0 || !shouldShowMainMenuNoticePanel() || screen == null) {
            return false;
        }
        DlcNoticeConfig config = DlcNoticeConfig.load();
        if (!config.isNoticeEnabled()) {
            return false;
        }
        TitleNoticePanelLayout layout = buildTitleNoticePanelLayout(screen, config);
        if (layout == null) {
            return false;
        }
        clampTitleNoticeScroll(layout.maxScroll);
        // Clamped before hit testing so the offset matches the positions that were last drawn.
        if (!layout.contains(mouseX, mouseY)) {
            return false;
        }
        if (layout.isOverScrollbar(mouseX, mouseY)) {
            // The thumb is first centred on the pointer, and the drag start is recorded after
            // that, so the drag continues from the jumped position without a jump of its own.
            updateTitleNoticeScrollFromTrack(layout, mouseY);
            titleNoticeDraggingScrollbar = true;
            titleNoticeDragStartY = (int) mouseY;
            titleNoticeDragStartScroll = titleNoticeScrollOffset;
            return true;
        }
        // Presses in the title, subhead or padding area are consumed without doing anything.
        if (!layout.isOverContent(mouseX, mouseY)) {
            return true;
        }
        // This walk must match the render loop line for line, rule lines and heading heights
        // included, or presses would hit the wrong line.
        int drawY = layout.textTop - titleNoticeScrollOffset;
        for (FormattedCharSequence line : layout.bodyLines) {
            if (DlcNoticeMarkdownRenderer.isHrLine(line)) {
                drawY += layout.lineStep;
                continue;
            }
            float scale = DlcNoticeMarkdownRenderer.getHeadingScale(Minecraft.m_91087_().f_91062_, line, layout.textWidth);
            int lineHeight = DlcNoticeMarkdownRenderer.getLineHeight(Minecraft.m_91087_().f_91062_, line, layout.lineStep, layout.textWidth);
            if (drawY > layout.textBottom - lineHeight) {
                break;
            }
            if (mouseY >= drawY && mouseY < (double)(drawY + lineHeight)) {
                int relX = (int) mouseX - layout.textX;
                // A line's hit width is its unscaled width times the heading scale, and the press
                // offset is divided by the scale again before the style lookup. Example: scale 2
                // and relX 50 look up the style at 25.
                int maxWidth = Math.round((float) Minecraft.m_91087_().f_91062_.m_92724_(line) * scale);
                if (relX >= 0 && relX <= maxWidth) {
                    int styleX = scale > 1.0F ? (int) ((float) relX / scale) : relX;
                    Style style = findStyleAt(line, styleX);
                    if (style != null) {
                        ClickEvent click = style.m_131182_();
                        if (click != null && click.m_130622_() == ClickEvent.Action.OPEN_URL) {
                            String url = click.m_130623_();
                            // Only a non-blank URL from an OPEN_URL click event is passed to the
                            // Util call; any other click action is ignored.
                            if (url != null && !url.isBlank()) {
                                Util.m_137581_().m_137646_(url);
                            }
                        }
                    }
                }
                // A press on a line is consumed even when the line has no link.
                return true;
            }
            drawY += lineHeight;
        }
        return true;
    }

    /**
     * Returns false outside the panel so the screen keeps its own scroll behaviour. Inside, each
     * wheel unit moves the content by one lineStep. A positive vertical amount scrolls toward the
     * top: with lineStep 11, amount 1 lowers the offset by 11 before it is clamped.
     */
    public static boolean handleTitleNoticePanelScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!shouldShowMainMenuNoticePanel() || screen == null) {
            return false;
        }
        DlcNoticeConfig config = DlcNoticeConfig.load();
        if (!config.isNoticeEnabled()) {
            return false;
        }
        TitleNoticePanelLayout layout = buildTitleNoticePanelLayout(screen, config);
        if (layout == null || !layout.contains(mouseX, mouseY)) {
            return false;
        }
        clampTitleNoticeScroll(layout.maxScroll);
        if (layout.maxScroll > 0 && verticalAmount != 0.0D) {
            titleNoticeScrollOffset -= (int)Math.round(verticalAmount * (double)layout.lineStep);
            clampTitleNoticeScroll(layout.maxScroll);
        }
        return true;
    }

    /**
     * Active only while a scrollbar drag is in progress. It uses the same formula as the render
     * step, measured from the press point, and ignores dragX and dragY. It ends the drag when the
     * notice is turned off or the content no longer overflows.
     */
    public static boolean handleTitleNoticePanelDrag(Screen screen, double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0 || !titleNoticeDraggingScrollbar || !shouldShowMainMenuNoticePanel() || screen == null) {
            return false;
        }
        DlcNoticeConfig config = DlcNoticeConfig.load();
        if (!config.isNoticeEnabled()) {
            titleNoticeDraggingScrollbar = false;
            return false;
        }
        TitleNoticePanelLayout layout = buildTitleNoticePanelLayout(screen, config);
        if (layout == null || layout.maxScroll <= 0) {
            titleNoticeDraggingScrollbar = false;
            return false;
        }
        int trackHeight = Math.max(1, layout.scrollbarBottom - layout.scrollbarTop - layout.scrollbarHeight);
        int delta = (int) mouseY - titleNoticeDragStartY;
        int next = titleNoticeDragStartScroll + (int)Math.round((double)delta * ((double)layout.maxScroll / (double)trackHeight));
        titleNoticeScrollOffset = Math.max(0, Math.min(layout.maxScroll, next));
        return true;
    }

    /**
     * Reports the release as handled only when it ends a scrollbar drag, so ordinary releases
     * still reach the screen.
     */
    public static boolean handleTitleNoticePanelRelease(Screen screen, double mouseX, double mouseY, int button) {
        if (button != 0) {
            return false;
        }
        if (titleNoticeDraggingScrollbar) {
            titleNoticeDraggingScrollbar = false;
            return true;
        }
        return false;
    }

    /**
     * Resolves the text for the current language and sizes the panel from the config. The width
     * and height have minimums of 120 and 60 and are capped at the screen size less 8, but never
     * below those minimums. The panel is then placed and kept on screen, and the title, optional
     * subhead and body are stacked inside it. The body is wrapped once at full width and again,
     * narrower, when it overflows and needs a scrollbar.
     */
    private static TitleNoticePanelLayout buildTitleNoticePanelLayout(Screen screen, DlcNoticeConfig config) {
        // Reads the language value from the client; the cache in updateTitleNoticeText is keyed on
        // it.
        String lang = Minecraft.m_91087_().f_91066_.f_92075_;
        updateTitleNoticeText(config, lang);
        String title = titleNoticeTitle;
        if (title == null || title.isBlank()) {
            title = Component.m_237115_("dlc_manager.notice_title").getString();
        }
        String body = titleNoticeText;
        if (body == null || body.isBlank()) {
            // An empty body shows the loading text while a remote fetch is pending, and otherwise
            // the local contents for the language.
            body = titleNoticeLoading ? Component.m_237115_("dlc_manager.notice.loading").getString() : config.getContents().resolve(lang);
        }
        String subhead = titleNoticeSubhead;
        boolean subheadEnabled = titleNoticeSubheadEnabled;
        int panelWidth = Math.max(120, DlcPathConfig.getNoticePanelWidth());
        int panelHeight = Math.max(60, DlcPathConfig.getNoticePanelHeight());
        // On a 100-pixel-wide screen the width stays at 120, and x is then forced to 0 because
        // maxX becomes max(0, -20) = 0.
        panelWidth = Math.min(panelWidth, Math.max(120, screen.f_96543_ - 8));
        panelHeight = Math.min(panelHeight, Math.max(60, screen.f_96544_ - 8));
        // The computed position is clamped so the panel stays inside the screen whenever it fits;
        // a panel larger than the screen is pinned to the top-left edge.
        int[] pos = DlcPathConfig.computeNoticePanelPosition(screen.f_96543_, screen.f_96544_, panelWidth, panelHeight, 0, 0);
        int x = pos[0];
        int y = pos[1];
        int maxX = Math.max(0, screen.f_96543_ - panelWidth);
        int maxY = Math.max(0, screen.f_96544_ - panelHeight);
        if (x < 0) {
            x = 0;
        } else if (x > maxX) {
            x = maxX;
        }
        if (y < 0) {
            y = 0;
        } else if (y > maxY) {
            y = maxY;
        }
        int right = x + panelWidth;
        int bottom = y + panelHeight;
        int padding = 6;
        int lineStep = Minecraft.m_91087_().f_91062_.f_92716_ + 2;
        int titleY = y + padding;
        // The body area starts one font line plus 4 pixels below the title row.
        int contentTop = titleY + Minecraft.m_91087_().f_91062_.f_92716_ + 4;
        List<FormattedCharSequence> subheadLines = List.of();
        if (subheadEnabled && subhead != null && !subhead.isBlank()) {
            subheadLines = wrapMultiline(subhead, Math.max(40, panelWidth - padding * 2));
            if (!subheadLines.isEmpty()) {
                // Each subhead line pushes the body down by one lineStep, plus a 2-pixel gap after
                // the block.
                contentTop += subheadLines.size() * lineStep + 2;
            }
        }
        int contentBottom = bottom - padding;
        // The visible height never drops below 10, even when a long subhead leaves no room below
        // it.
        int visibleHeight = Math.max(10, contentBottom - contentTop);
        int textX = x + padding;
        int scrollbarGap = 4;
        int scrollbarWidth = 4;
        int textRightNoBar = right - padding;
        int textWidthNoBar = Math.max(20, textRightNoBar - textX);
        // The first wrap assumes there is no scrollbar, which keeps the full width whenever
        // everything fits.
        List<FormattedCharSequence> bodyLines = DlcNoticeMarkdownRenderer.wrapMarkdown(Minecraft.m_91087_().f_91062_, body, textWidthNoBar);
        int totalContentHeight = computeTotalLineHeight(bodyLines, lineStep, textWidthNoBar);
        int maxScroll = Math.max(0, totalContentHeight - visibleHeight);
        int textRight = textRightNoBar;
        int textWidth = textWidthNoBar;
        int scrollbarX = textRight - scrollbarWidth;
        if (maxScroll > 0) {
            // Content overflows: narrow the text area to make room for the scrollbar and re-wrap
            textRight = Math.max(textX + 20, right - padding - scrollbarWidth - scrollbarGap);
            textWidth = Math.max(20, textRight - textX);
            bodyLines = DlcNoticeMarkdownRenderer.wrapMarkdown(Minecraft.m_91087_().f_91062_, body, textWidth);
            totalContentHeight = computeTotalLineHeight(bodyLines, lineStep, textWidth);
            maxScroll = Math.max(0, totalContentHeight - visibleHeight);
            scrollbarX = textRight + scrollbarGap;
        }
        // The thumb height is proportional to the visible share of the content, at least 12 and at
        // most the visible height. Example: visible 100 and total 400 give 25.
        int scrollbarHeight = Math.max(12, visibleHeight * visibleHeight / Math.max(1, totalContentHeight));
        if (scrollbarHeight > visibleHeight) {
            scrollbarHeight = visibleHeight;
        }
        // The scrollbar track spans exactly the body area, so contentTop and contentBottom fill
        // both the text and the scrollbar bounds.
        return new TitleNoticePanelLayout(
            x,
            y,
            right,
            bottom,
            padding,
            textX,
            textRight,
            contentTop,
            contentBottom,
            textWidth,
            lineStep,
            visibleHeight,
            totalContentHeight,
            maxScroll,
            scrollbarX,
            contentTop,
            contentBottom,
            scrollbarWidth,
            scrollbarHeight,
            title,
            subheadLines,
            bodyLines
        );
    }

    /**
     * Draws the track and then the thumb, only when the content overflows.
     */
    private static void drawTitleNoticeScrollbar(GuiGraphics guiGraphics, TitleNoticePanelLayout layout) {
        if (layout.maxScroll <= 0 || layout.visibleHeight <= 0) {
            return;
        }
        int barY = layout.scrollbarYForScroll(titleNoticeScrollOffset);
        guiGraphics.m_280509_(layout.scrollbarX, layout.scrollbarTop, layout.scrollbarX + layout.scrollbarWidth, layout.scrollbarBottom, -13948117);
        guiGraphics.m_280509_(layout.scrollbarX, barY, layout.scrollbarX + layout.scrollbarWidth, barY + layout.scrollbarHeight, -9737365);
    }

    /**
     * Maps the pointer so that the thumb's centre follows it. Example: scrollbarTop 50, thumb
     * height 20, visible height 100 and maxScroll 300, with the mouse at Y 100, give a bar top of
     * 40 over a track of 80, so the offset becomes 0.5 × 300 = 150.
     */
    private static void updateTitleNoticeScrollFromTrack(TitleNoticePanelLayout layout, double mouseY) {
        if (layout.maxScroll <= 0 || layout.visibleHeight <= 0) {
            titleNoticeScrollOffset = 0;
            return;
        }
        int maxTrack = Math.max(1, layout.visibleHeight - layout.scrollbarHeight);
        int barTop = (int) mouseY - layout.scrollbarTop - layout.scrollbarHeight / 2;
        int next = (int)Math.round((double)barTop / (double)maxTrack * layout.maxScroll);
        titleNoticeScrollOffset = Math.max(0, Math.min(layout.maxScroll, next));
    }

    /**
     * maxScroll is never negative as built by the layout, so the result always lies in the range 0
     * to maxScroll.
     */
    private static void clampTitleNoticeScroll(int maxScroll) {
        if (titleNoticeScrollOffset < 0) {
            titleNoticeScrollOffset = 0;
        } else if (titleNoticeScrollOffset > maxScroll) {
            titleNoticeScrollOffset = maxScroll;
        }
    }

    /**
     * Adds up the body height the same way rendering advances: a rule line counts one lineStep,
     * and any other line counts its renderer-reported height at this text width.
     */
    private static int computeTotalLineHeight(List<FormattedCharSequence> lines, int lineStep, int textWidth) {
        int total = 0;
        for (FormattedCharSequence line : lines) {
            if (DlcNoticeMarkdownRenderer.isHrLine(line)) {
                total += lineStep;
                continue;
            }
            total += DlcNoticeMarkdownRenderer.getLineHeight(Minecraft.m_91087_().f_91062_, line, lineStep, textWidth);
        }
        return total;
    }

    /**
     * Splits on any line-break sequence. The -1 limit keeps trailing empty pieces, so every blank
     * line, trailing ones included, stays a blank row. Each non-empty paragraph is wrapped through
     * the font at maxWidth, and blank text yields no lines at all.
     */
    private static List<FormattedCharSequence> wrapMultiline(String text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }
        String[] paragraphs = text.split("\\R", -1);
        for (String paragraph : paragraphs) {
            if (paragraph.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
                continue;
            }
            lines.addAll(Minecraft.m_91087_().f_91062_.m_92923_(Component.m_237113_(paragraph), maxWidth));
        }
        return lines;
    }

    /**
     * A snapshot of one frame's geometry and wrapped text; render and input handlers each build
     * their own and share only the static scroll state.
     */
    private static final class TitleNoticePanelLayout {
        private final int x;
        private final int y;
        private final int right;
        private final int bottom;
        private final int padding;
        private final int textX;
        private final int textRight;
        private final int textTop;
        private final int textBottom;
        private final int textWidth;
        private final int lineStep;
        private final int visibleHeight;
        private final int totalContentHeight;
        private final int maxScroll;
        private final int scrollbarX;
        private final int scrollbarTop;
        private final int scrollbarBottom;
        private final int scrollbarWidth;
        private final int scrollbarHeight;
        private final String title;
        private final List<FormattedCharSequence> subheadLines;
        private final List<FormattedCharSequence> bodyLines;

        private TitleNoticePanelLayout(int x, int y, int right, int bottom, int padding, int textX, int textRight, int textTop, int textBottom, int textWidth, int lineStep, int visibleHeight, int totalContentHeight, int maxScroll, int scrollbarX, int scrollbarTop, int scrollbarBottom, int scrollbarWidth, int scrollbarHeight, String title, List<FormattedCharSequence> subheadLines, List<FormattedCharSequence> bodyLines) {
            this.x = x;
            this.y = y;
            this.right = right;
            this.bottom = bottom;
            this.padding = padding;
            this.textX = textX;
            this.textRight = textRight;
            this.textTop = textTop;
            this.textBottom = textBottom;
            this.textWidth = textWidth;
            this.lineStep = lineStep;
            this.visibleHeight = visibleHeight;
            this.totalContentHeight = totalContentHeight;
            this.maxScroll = maxScroll;
            this.scrollbarX = scrollbarX;
            this.scrollbarTop = scrollbarTop;
            this.scrollbarBottom = scrollbarBottom;
            this.scrollbarWidth = scrollbarWidth;
            this.scrollbarHeight = scrollbarHeight;
            this.title = title;
            this.subheadLines = subheadLines;
            this.bodyLines = bodyLines;
        }

        /**
         * Every edge test is inclusive, so the right and bottom pixel edges count as inside.
         */
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX <= this.right && mouseY >= this.y && mouseY <= this.bottom;
        }

        private boolean isOverContent(double mouseX, double mouseY) {
            return mouseX >= this.textX && mouseX <= this.textRight && mouseY >= this.textTop && mouseY <= this.textBottom;
        }

        /**
         * Accepts 2 extra pixels on each side of the thin bar to make it easier to grab, and never
         * reports a hit when there is nothing to scroll.
         */
        private boolean isOverScrollbar(double mouseX, double mouseY) {
            if (this.maxScroll <= 0) {
                return false;
            }
            return mouseX >= this.scrollbarX - 2 && mouseX <= this.scrollbarX + this.scrollbarWidth + 2 && mouseY >= this.scrollbarTop && mouseY <= this.scrollbarBottom;
        }

        /**
         * The thumb top moves in proportion to the scroll offset over the travel left after the
         * thumb's own height. Example: offset 150 of 300 with 80 pixels of travel gives
         * scrollbarTop + 40.
         */
        private int scrollbarYForScroll(int scrollOffset) {
            if (this.maxScroll <= 0) {
                return this.scrollbarTop;
            }
            int maxTrack = Math.max(1, this.visibleHeight - this.scrollbarHeight);
            return this.scrollbarTop + (int)((float)scrollOffset / (float)this.maxScroll * maxTrack);
        }
    }

    // Returns the style of the character under the given horizontal pixel offset, or null past the end
    private static Style findStyleAt(FormattedCharSequence sequence, int x) {
        // The visitor lambda cannot assign to locals it captures, so the running width and the
        // result are held in one-element arrays.
        final int[] width = new int[] {0};
        final Style[] result = new Style[] {null};
        sequence.m_13731_((index, style, codePoint) -> {
            if (result[0] != null) {
                return false;
            }
            String s = new String(Character.toChars(codePoint));
            int w = Minecraft.m_91087_().f_91062_.m_92895_(s);
            // Picks the first character whose right edge passes x. Example: characters 6 pixels
            // wide and x 13 give edges 6, 12 and 18, so the third character's style is returned.
            if (width[0] + w > x) {
                result[0] = style;
                return false;
            }
            width[0] += w;
            return true;
        });
        return result[0];
    }

    /**
     * Returns false when server support is off or there is no player; otherwise the answer depends
     * on two further checks on the client and on the player, the second called with 2.
     */
    public static boolean canOpenServerManager() {
        if (!DlcPathConfig.isServerSupportOn()) {
            return false;
        } else {
            Minecraft minecraft = Minecraft.m_91087_();
            return minecraft.f_91074_ == null ? false : (minecraft.m_91091_() ? false : minecraft.f_91074_.m_20310_(2));
        }
    }

    /**
     * Uses the current screen as the parent so that closing the manager returns to it, unless the
     * remote manager shows it instead.
     */
    public static void openManagerFromCommand() {
        Minecraft minecraft = Minecraft.m_91087_();
        Screen parent = minecraft.f_91080_;
        DlcMaLiLibScreen managerScreen = new DlcMaLiLibScreen(parent);
        if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
            return;
        }
        minecraft.m_91152_(managerScreen);
    }

    public static void openSelfUpdateFromCommand() {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91152_(new DlcSelfUpdateScreen(minecraft.f_91080_, null));
    }

    public static void openUpdateManagerFromCommand() {
        Minecraft minecraft = Minecraft.m_91087_();
        DlcUpdateClient.openUpdateManager(minecraft.f_91080_);
    }

    /**
     * The update check runs on the calling thread. A null result or one without updates produces a
     * toast instead of the prompt.
     */
    public static void openUpdatePromptFromCommand() {
        Minecraft minecraft = Minecraft.m_91087_();
        DlcUpdateService.UpdateCheckResult result = DlcUpdateService.checkForUpdates();
        if (result != null && result.hasUpdates()) {
            DlcUpdateClient.showPrompt(minecraft.f_91080_, result);
        } else {
            SystemToast.m_94869_(minecraft.m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION, Component.m_237115_("dlc_manager.update.no_updates"), Component.m_237119_());
        }
    }

    /**
     * Uses the same gate as canOpenServerManager, then opens with a null parent.
     */
    public static void openServerManagerFromCommand() {
        if (!canOpenServerManager()) {
            return;
        }

        openServerManagerFromIngame(null);
    }

    /**
     * Falls back to the server list when there is no current server data. A saved entry with the
     * same key is preferred because it carries the stored password, and a missing password opens
     * the password screen. Otherwise server info is fetched off the client thread. On success the
     * entry is saved and the info cached before the manager screen opens; on failure the password
     * screen opens.
     */
    public static void openServerManagerFromIngame(Screen parent) {
        Minecraft minecraft = Minecraft.m_91087_();
        ServerData data = minecraft.m_91089_();
        if (data == null) {
            minecraft.m_91152_(new DlcServerListScreen(parent));
            return;
        }

        DlcServerEntry entry = createEntryFromServer(data);
        if (entry == null) {
            minecraft.m_91152_(new DlcServerListScreen(parent));
            return;
        }

        // The list is loaded before the lookup so that the match reflects what is saved.
        DlcServerList.load();
        DlcServerEntry existing = findEntryByKey(entry.getKey());
        if (existing != null) {
            entry = existing;
        }

        if (entry.password == null || entry.password.isBlank()) {
            minecraft.m_91152_(new DlcServerPasswordScreen(parent, entry, false, true));
            return;
        }

        DlcServerEntry finalEntry = entry;
        // The throwable is not inspected because fetchServerInfo already turns every Exception
        // into null. Both outcomes switch screens on the client thread through execute.
        CompletableFuture.supplyAsync(() -> fetchServerInfo(finalEntry)).whenComplete((info, throwable) -> minecraft.execute(() -> {
            if (info != null) {
                saveEntryToList(finalEntry);
                DlcServerCache.put(finalEntry.getKey(), info);
                minecraft.m_91152_(new DlcServerManagerScreen(parent, finalEntry, info, DlcServerManagerScreen.Tab.SERVERS, true));
            } else {
                minecraft.m_91152_(new DlcServerPasswordScreen(parent, finalEntry, false, true));
            }
        }));
    }

    /**
     * Runs on a named background thread, in this order: read the installed versions, check for a
     * pack release, collect pending changelogs, check for DLC updates, check for a self-update,
     * then check required downloads. The results go into final locals so the client-thread lambda
     * can capture them.
     */
    public static void runStartupChecksAsync(Screen screen) {
        if (startupCheckRunning) {
            return;
        }
        if (startupChecksCompleted) {
            return;
        }

        startupCheckRunning = true;
        startupChecksCompleted = true;
        new Thread(() -> {
            LOGGER.info("[dlc-manager] startup check begin");
            long startAt = System.currentTimeMillis();
            DlcUpdateService.UpdateCheckResult updateResult = null;
            boolean hasUpdate = false;
            DlcPackReleaseUpdateService.CheckResult packUpdateResult = null;
            boolean hasPackUpdate = false;
            DlcSelfUpdateService.SelfUpdateResult selfUpdateResult = null;
            boolean hasSelfUpdate = false;
            boolean hasRequired = false;
            List<DlcRequiredEntry> missing = List.of();
            boolean updateManagerOn = DlcPathConfig.isUpdateManagerOn();
            boolean selfUpdateAutoCheckOn = DlcPathConfig.isSelfUpdateAutoCheckOn();
            String changelogText = "";
            String changelogVersion = null;

            // Stays at 1.0.0 when there is no DLC root, no version file, or a blank value.
            String currentBaseVersion = "1.0.0";
            String currentDlcVersion = "1.0.0";
            Path dlcRoot = DlcPaths.dlcRoot();
            if (dlcRoot != null) {
                DlcUpdateVersion version = DlcUpdateVersion.load(dlcRoot);
                if (version != null) {
                    if (version.getBase() != null && !version.getBase().isBlank()) {
                        currentBaseVersion = version.getBase();
                    }
                    if (version.getDlc() != null && !version.getDlc().isBlank()) {
                        currentDlcVersion = version.getDlc();
                    }
                }
            }

            String repoUrl = DlcPathConfig.getUpdateGithubRepoUrl();
            if (repoUrl != null && !repoUrl.isBlank()) {
                long packAt = System.currentTimeMillis();
                packUpdateResult = DlcPackReleaseUpdateService.checkForUpdates(
                    DlcPathConfig.getModpackUrl(),
                    repoUrl,
                    currentBaseVersion,
                    currentDlcVersion,
                    DlcPackReleaseUpdateService.Side.CLIENT
                );
                // A pack update counts only when it has not been skipped and its client packages
                // are not already downloaded.
                boolean promptSkipped = packUpdateResult != null
                    && packUpdateResult.hasUpdate()
                    && DlcPackReleaseUpdateService.isPromptSkippedForUpdate(packUpdateResult, DlcPackReleaseUpdateService.Side.CLIENT);
                boolean alreadyDownloaded = packUpdateResult != null
                    && packUpdateResult.hasUpdate()
                    && DlcPackReleaseUpdateService.hasDownloadedClientPackages(packUpdateResult);
                hasPackUpdate = packUpdateResult != null && packUpdateResult.hasUpdate() && !alreadyDownloaded && !promptSkipped;
                LOGGER.info("[dlc-manager] pack update check done: hasUpdate={}, alreadyDownloaded={}, promptSkipped={}, took={}ms",
                    hasPackUpdate,
                    alreadyDownloaded,
                    promptSkipped,
                    System.currentTimeMillis() - packAt);
            }

            // A changelog is pending only when both the current DLC version and the last shown
            // version are set and they differ.
            if (updateManagerOn && dlcRoot != null) {
                DlcUpdateVersion currentVersion = DlcUpdateVersion.load(dlcRoot);
                if (currentVersion != null) {
                    String currentDlc = currentVersion.getDlc();
                    String shown = currentVersion.getChangelogShown();
                    if (currentDlc != null && !currentDlc.isBlank() && shown != null && !shown.isBlank() && !currentDlc.equals(shown)) {
                        List<DlcUpdateMeta> pending = collectPendingChangelogMeta(shown, currentDlc);
                        if (!pending.isEmpty()) {
                            changelogText = buildPendingChangelogText(pending, CrossPlatformRuntime.languageCode());
                            if (changelogText != null && !changelogText.isBlank()) {
                                changelogVersion = currentDlc;
                            }
                        }
                    }
                }
            }

            // Skipped once the update prompt has been shown in this session.
            if (updateManagerOn && !DlcUpdateClient.isPrompted()) {
                long updateAt = System.currentTimeMillis();
                updateResult = DlcUpdateService.checkForUpdates();
                boolean promptSkipped = updateResult != null && updateResult.hasUpdates() && DlcUpdateService.isPromptSkippedForUpdate(updateResult);
                hasUpdate = updateResult != null && updateResult.hasUpdates() && !promptSkipped;
                int updateCount = updateResult != null && updateResult.getUpdates() != null ? updateResult.getUpdates().size() : 0;
                LOGGER.info("[dlc-manager] update check done: hasUpdate={}, count={}, promptSkipped={}, took={}ms",
                    hasUpdate,
                    updateCount,
                    promptSkipped,
                    System.currentTimeMillis() - updateAt);
            }

            if (selfUpdateAutoCheckOn && !selfUpdatePrompted) {
                long selfAt = System.currentTimeMillis();
                selfUpdateResult = DlcSelfUpdateService.checkForUpdate();
                boolean promptSkipped = selfUpdateResult != null
                    && selfUpdateResult.hasUpdate
                    && DlcSelfUpdateService.isPromptSkippedForUpdate(selfUpdateResult);
                hasSelfUpdate = selfUpdateResult != null && selfUpdateResult.hasUpdate && !promptSkipped;
                LOGGER.info("[dlc-manager] self update check done: hasUpdate={}, promptSkipped={}, took={}ms",
                    hasSelfUpdate,
                    promptSkipped,
                    System.currentTimeMillis() - selfAt);
            }

            // Required downloads are checked only when no DLC update prompt will show and no skip
            // marker is present.
            if (!hasUpdate && !DlcRequiredManager.hasSkipMarker()) {
                long requiredAt = System.currentTimeMillis();
                hasRequired = DlcRequiredManager.hasMissingDownloadsForPrompt();
                if (hasRequired) {
                    missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
                }
                LOGGER.info("[dlc-manager] required check done: hasRequired={}, missingCount={}, took={}ms",
                    hasRequired,
                    missing.size(),
                    System.currentTimeMillis() - requiredAt);
            }

            boolean finalHasUpdate = hasUpdate;
            DlcUpdateService.UpdateCheckResult finalUpdateResult = updateResult;
            boolean finalHasPackUpdate = hasPackUpdate;
            DlcPackReleaseUpdateService.CheckResult finalPackUpdateResult = packUpdateResult;
            boolean finalHasSelfUpdate = hasSelfUpdate;
            DlcSelfUpdateService.SelfUpdateResult finalSelfUpdateResult = selfUpdateResult;
            boolean finalHasRequired = hasRequired;
            List<DlcRequiredEntry> finalMissing = missing;
            String finalChangelog = changelogText;
            String finalChangelogVersion = changelogVersion;
            Minecraft.m_91087_().execute(() -> {
                startupCheckRunning = false;
                LOGGER.info("[dlc-manager] startup check finished in {}ms", System.currentTimeMillis() - startAt);
                // If the title screen has already been left, nothing is shown, and because the
                // completed flag is already set, these prompts do not come back later in the
                // session.
                if (!(Minecraft.m_91087_().f_91080_ instanceof TitleScreen)) {
                    return;
                }
                // The chain is built from the inside out, so each later wrapper runs first. The
                // run order is self-update, pack update, changelog, update prompt, required
                // downloads, and then the notice.
                Runnable flow = () -> DlcNoticeManager.showFromTitle(screen);
                if (finalHasRequired && !finalMissing.isEmpty()) {
                    flow = wrapRequiredPrompt(screen, finalMissing, flow);
                }
                if (finalHasUpdate && finalUpdateResult != null) {
                    flow = wrapUpdatePrompt(screen, finalUpdateResult, flow);
                }
                if (finalChangelog != null && !finalChangelog.isBlank() && finalChangelogVersion != null && !finalChangelogVersion.isBlank()) {
                    flow = wrapChangelogPrompt(screen, finalChangelog, finalChangelogVersion, flow);
                }
                if (finalHasPackUpdate && finalPackUpdateResult != null) {
                    flow = wrapPackUpdatePrompt(screen, finalPackUpdateResult, flow);
                }
                // selfUpdatePrompted is checked again here because it is read earlier on the
                // background thread and can have been set since then.
                if (finalHasSelfUpdate && finalSelfUpdateResult != null && !selfUpdatePrompted) {
                    flow = wrapSelfUpdatePrompt(screen, finalSelfUpdateResult, flow);
                }
                flow.run();
            });
        }, "dlc-startup-check").start();
    }

    /**
     * Each wrapper shows its screen with a continuation screen as the parent; when that screen
     * returns to its parent, the next step runs. The prompted flag is set before the screen opens.
     */
    private static Runnable wrapSelfUpdatePrompt(Screen fallback, DlcSelfUpdateService.SelfUpdateResult result, Runnable next) {
        return () -> {
            if (result != null && result.hasUpdate) {
                selfUpdatePrompted = true;
                Screen continuation = createContinuationScreen(fallback, next);
                Minecraft.m_91087_().m_91152_(new DlcSelfUpdateScreen(continuation, result, true));
            } else {
                next.run();
            }
        };
    }

    private static Runnable wrapPackUpdatePrompt(Screen fallback, DlcPackReleaseUpdateService.CheckResult result, Runnable next) {
        return () -> {
            if (result != null && result.hasUpdate()) {
                Screen continuation = createContinuationScreen(fallback, next);
                Minecraft.m_91087_().m_91152_(new DlcPackReleaseUpdateScreen(continuation, result, true));
            } else {
                next.run();
            }
        };
    }

    private static Runnable wrapChangelogPrompt(Screen fallback, String changelog, String changelogVersion, Runnable next) {
        return () -> {
            if (changelog == null || changelog.isBlank() || changelogVersion == null || changelogVersion.isBlank()) {
                next.run();
                return;
            }
            Screen continuation = createContinuationScreen(fallback, next);
            // The callback records this version as shown and saves it before going on, so the same
            // changelog is not offered on the next launch.
            Minecraft.m_91087_().m_91152_(new DlcUpdateChangelogScreen(continuation, changelog, () -> {
                Path root = DlcPaths.dlcRoot();
                if (root != null) {
                    DlcUpdateVersion version = DlcUpdateVersion.load(root);
                    version.setChangelogShown(changelogVersion);
                    version.save(root);
                }
                Minecraft.m_91087_().m_91152_(continuation);
            }));
        };
    }

    private static Runnable wrapUpdatePrompt(Screen fallback, DlcUpdateService.UpdateCheckResult result, Runnable next) {
        return () -> {
            if (result != null && result.hasUpdates()) {
                // Marked before opening, so later startup checks in this session skip the DLC
                // update check.
                DlcUpdateClient.markPrompted();
                Screen continuation = createContinuationScreen(fallback, next);
                Minecraft.m_91087_().m_91152_(new DlcUpdatePromptScreen(continuation, result, true));
            } else {
                next.run();
            }
        };
    }

    private static Runnable wrapRequiredPrompt(Screen fallback, List<DlcRequiredEntry> missing, Runnable next) {
        return () -> {
            if (missing != null && !missing.isEmpty()) {
                // The required manager is marked as prompted before its screen opens.
                DlcRequiredManager.markPrompted();
                Screen continuation = createContinuationScreen(fallback, next);
                Minecraft.m_91087_().m_91152_(new DlcRequiredDownloadScreen(continuation, missing));
            } else {
                next.run();
            }
        };
    }

    // Placeholder screen that runs the next step of the prompt chain once opened, falling back if nothing else was shown
    private static Screen createContinuationScreen(Screen fallback, Runnable next) {
        return new Screen(Component.m_237119_()) {
            private boolean started;

            // Guarded by started, so the next step runs only the first time this hook fires on
            // this instance.
            @Override
            protected void m_7856_() {
                if (this.started) {
                    return;
                }
                this.started = true;
                Minecraft minecraft = Minecraft.m_91087_();
                next.run();
                // If the step left this empty placeholder as the current screen, the fallback is
                // opened instead of leaving a blank screen.
                if (minecraft.f_91080_ == this) {
                    minecraft.m_91152_(fallback);
                }
            }

            @Override
            public boolean m_6913_() {
                return false;
            }
        };
    }

    /**
     * Walks backward from the current version, following each meta's old version, until it reaches
     * the shown version. It stops early on missing meta, a new version that does not match the
     * cursor, or a version seen twice. Example: shown 1.0 and current 1.2 collect the metas for
     * 1.2 and 1.1, which are reversed so the oldest comes first. A broken chain returns the part
     * collected so far.
     */
    private static List<DlcUpdateMeta> collectPendingChangelogMeta(String shownVersion, String currentVersion) {
        if (shownVersion == null || shownVersion.isBlank() || currentVersion == null || currentVersion.isBlank() || shownVersion.equals(currentVersion)) {
            return List.of();
        }

        List<DlcUpdateMeta> reverse = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        String cursor = currentVersion;
        while (cursor != null && !cursor.isBlank() && !cursor.equals(shownVersion) && visited.add(cursor)) {
            DlcUpdateMeta meta = DlcUpdateService.loadMetaForVersion(cursor);
            if (meta == null) {
                break;
            }

            String oldVersion = meta.getDlcOld();
            String newVersion = meta.getDlcNew();
            if (oldVersion == null || oldVersion.isBlank() || newVersion == null || newVersion.isBlank() || !cursor.equals(newVersion)) {
                break;
            }

            reverse.add(meta);
            cursor = oldVersion;
        }

        if (reverse.isEmpty()) {
            return List.of();
        }
        Collections.reverse(reverse);
        return reverse;
    }

    /**
     * Skips metas with no changelog for the language. The remaining logs are joined by a blank
     * line, each under an "old -> new" header line, with the log text trimmed.
     */
    private static String buildPendingChangelogText(List<DlcUpdateMeta> metas, String lang) {
        if (metas == null || metas.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (DlcUpdateMeta meta : metas) {
            if (meta == null) {
                continue;
            }
            String log = meta.resolveChangelog(lang);
            if (log == null || log.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append("\n\n");
            }
            builder.append(safeVersion(meta.getDlcOld()))
                .append(" -> ")
                .append(safeVersion(meta.getDlcNew()))
                .append("\n")
                .append(log.trim());
        }
        return builder.toString();
    }

    /**
     * A blank version is shown as 1.0.0, the same default the startup check uses.
     */
    private static String safeVersion(String value) {
        return (value == null || value.isBlank()) ? "1.0.0" : value;
    }

    /**
     * Scans the repository, then for each enabled resource-pack DLC finds its pack id. An unknown
     * pack is copied into the directory the client call returns, and the repository is scanned
     * again. The id is added only if no matching id is already selected. A change applies the
     * selection, stores it in the options, saves them and triggers the client reload. Any
     * Throwable is logged, and the sync is not applied.
     */
    public static void syncEnabledResourcePacks() {
        Minecraft minecraft = Minecraft.m_91087_();
        PackRepository repo = minecraft.m_91099_();
        try {
            repo.m_10506_();
            // A LinkedHashSet keeps the existing selection order, so newly added packs end up
            // after it.
            Set<String> selected = new LinkedHashSet<>(repo.m_10523_());
            Set<String> originalSelected = new LinkedHashSet<>(selected);
            boolean modified = false;

            Map<DlcType, List<DlcItem>> grouped = new DlcScanner().scan();
            List<DlcItem> packs = grouped.getOrDefault(DlcType.RESOURCE_PACK, List.of());
            for (DlcItem item : packs) {
                if (!item.isEnabled()) {
                    continue;
                }
                String fileName = item.getSourcePath().getFileName().toString();
                String packId = resolvePackId(repo, fileName);
                if (packId == null) {
                    Path target = minecraft.m_245161_().resolve(fileName);
                    copyRecursive(item.getSourcePath(), target);
                    repo.m_10506_();
                    packId = resolvePackId(repo, fileName);
                    modified = true;
                }
                // Checking through isPackSelected stops a pack that is already selected under
                // another id form from being added a second time.
                if (packId != null && !isPackSelected(repo, selected, fileName)) {
                    if (selected.add(packId)) {
                        modified = true;
                    }
                }
            }

            // A copy sets modified even when its id still could not be resolved, so the selection
            // is then applied again unchanged.
            if (modified || !selected.equals(originalSelected)) {
                repo.m_10509_(selected);
                minecraft.f_91066_.f_92117_ = new ArrayList<>(selected);
                minecraft.f_91066_.m_92169_();
                minecraft.m_91391_();
            }
        } catch (Throwable t) {
            LOGGER.warn("[dlc-manager] resource pack sync failed", t);
        }
    }

    private static DlcServerEntry createEntryFromServer(ServerData data) {
        DlcServerEntry entry = new DlcServerEntry();
        entry.name = data.f_105362_;
        String ip = data.f_105363_ == null ? "" : data.f_105363_;
        String host = ip;
        int port = DlcPathConfig.getServerPort();

        int index = ip.lastIndexOf(':');
        if (index > 0 && index < ip.length() - 1) {
            if (ip.startsWith("[") && ip.contains("]")) {
                int end = ip.indexOf(']');
                if (end > 1) {
                    host = ip.substring(1, end);
                }
            } else {
                host = ip.substring(0, index);
            }
        }

        entry.host = host;
        entry.port = port;
        entry.useTcp = true;
        return entry;
    }

    /**
     * Any Exception becomes null, which openServerManagerFromIngame treats as a failed connection.
     */
    private static DlcServerInfo fetchServerInfo(DlcServerEntry entry) {
        try {
            return DlcServerConnection.fetchServerInfo(entry, 5000, currentPlayerName(), currentPlayerUuid());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Caches per language. On a language change it resets the text, the scroll and the drag, then
     * either uses the local contents or starts a remote fetch. A fetch that comes back blank falls
     * back to the local contents. Later calls poll the future without waiting.
     */
    private static void updateTitleNoticeText(DlcNoticeConfig config, String lang) {
        String langKey = lang == null ? "" : lang;
        if (!langKey.equals(titleNoticeLang)) {
            titleNoticeLang = langKey;
            titleNoticeTitle = config.getTitle().resolve(langKey);
            titleNoticeSubheadEnabled = config.getSubhead().enabled;
            titleNoticeSubhead = config.getSubhead().text.resolve(langKey);
            titleNoticeText = "";
            titleNoticeLoading = false;
            titleNoticeFuture = null;
            titleNoticeScrollOffset = 0;
            titleNoticeDraggingScrollbar = false;
            String url = config.getContentUrl(langKey);
            if (url != null && !url.isBlank()) {
                titleNoticeLoading = true;
                String fallback = config.getContents().resolve(langKey);
                titleNoticeFuture = CompletableFuture.supplyAsync(() -> {
                    String remote = config.resolveContents(langKey);
                    return remote != null && !remote.isBlank() ? remote : fallback;
                });
            } else {
                titleNoticeText = config.getContents().resolve(langKey);
            }
        }
        // isDone has been checked, so getNow does not block. A future that completed with an
        // exception throws here, and the local contents are used instead.
        if (titleNoticeLoading && titleNoticeFuture != null && titleNoticeFuture.isDone()) {
            String fallback = config.getContents().resolve(titleNoticeLang);
            try {
                String resolved = titleNoticeFuture.getNow(fallback);
                titleNoticeText = (resolved != null && !resolved.isBlank()) ? resolved : fallback;
            } catch (Exception ignored) {
                titleNoticeText = fallback;
            }
            titleNoticeLoading = false;
            titleNoticeFuture = null;
        }
    }

    /**
     * Prefers the name of the current player's profile, and falls back to the platform's player
     * name when there is no player or the name is blank.
     */
    private static String currentPlayerName() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_36316_() != null) {
            String name = minecraft.f_91074_.m_36316_().getName();
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        return CrossPlatformRuntime.playerName();
    }

    private static String currentPlayerUuid() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_36316_() != null && minecraft.f_91074_.m_36316_().getId() != null) {
            return minecraft.f_91074_.m_36316_().getId().toString();
        }
        return CrossPlatformRuntime.playerUuid();
    }

    /**
     * Linear search over the loaded list; a null key or no match returns null.
     */
    private static DlcServerEntry findEntryByKey(String key) {
        if (key == null) {
            return null;
        }
        for (DlcServerEntry entry : DlcServerList.getEntries()) {
            if (entry != null && key.equals(entry.getKey())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Reloads the list, then updates a matching entry's password, and its name when the new name
     * is not blank, or adds the entry when no key matches. The entry becomes the last selected key
     * before the list is saved.
     */
    private static void saveEntryToList(DlcServerEntry entry) {
        DlcServerList.load();
        List<DlcServerEntry> list = new ArrayList<>(DlcServerList.getEntries());
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            DlcServerEntry existing = list.get(i);
            if (existing == null || !entry.getKey().equals(existing.getKey())) {
                continue;
            }
            existing.password = entry.password;
            if (entry.name != null && !entry.name.isBlank()) {
                existing.name = entry.name;
            }
            found = true;
            break;
        }
        if (!found) {
            list.add(entry);
        }
        DlcServerList.setEntries(list);
        DlcServerList.setLastSelectedKey(entry.getKey());
        DlcServerList.save();
    }

    /**
     * Tries the "file/"-prefixed id first, then the bare file name, and then the scan below; null
     * means the repository does not list the pack.
     */
    private static String resolvePackId(PackRepository repo, String fileName) {
        String fileId = "file/" + fileName;
        if (repo.m_10515_(fileId)) {
            return fileId;
        }
        if (repo.m_10515_(fileName)) {
            return fileName;
        }
        for (String id : repo.m_10514_()) {
            // The last loop accepts any id ending in the file name after a path separator.
            if (id.endsWith("/" + fileName)) {
                return id;
            }
        }
        return null;
    }

    /**
     * Ids that the repository no longer lists are ignored, so a stale selection does not count as
     * selected.
     */
    private static boolean isPackSelected(PackRepository repo, Set<String> selected, String fileName) {
        String fileId = "file/" + fileName;
        for (String id : selected) {
            if (!repo.m_10515_(id)) {
                continue;
            }
            if (id.equals(fileId) || id.equals(fileName) || id.endsWith("/" + fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A directory is mirrored with its whole structure and its files are overwritten. A single
     * file is copied after its parent directory has been created.
     */
    private static void copyRecursive(Path source, Path target) throws IOException {
        if (Files.isDirectory(source)) {
            Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    Path relative = source.relativize(dir);
                    Files.createDirectories(target.resolve(relative));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path relative = source.relativize(file);
                    Files.copy(file, target.resolve(relative), StandardCopyOption.REPLACE_EXISTING);
                    return FileVisitResult.CONTINUE;
                }
            });
        } else {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
