/*
 * Shows a scrollable notice panel with a title, an optional subhead and a markdown body, all taken
 * from DlcNoticeConfig for the client's current language. layoutText recomputes all geometry,
 * re-wraps the text and clamps scrolling; it runs during setup, at the start of every m_88315_
 * call, and when the language or the loaded content changes. The body may come from a URL:
 * beginContentResolve starts an async fetch, and m_86600_ polls the future and installs the result
 * or the configured fallback. Mouse handlers share the scroll fields for wheel scrolling,
 * scrollbar clicks and drags, and clicks on styled text.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.notice.DlcNoticeMarkdownRenderer;
import com.selladex.dlc_manager.core.DlcNoticeConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class DlcNoticeScreen extends Screen {
    private final Screen parent;
    private final DlcNoticeConfig config;
    private Checkbox neverShowBox;
    private Button readButton;
    /**
     * Wrapped body rows. A heading row can be taller than lineStep and a horizontal-rule row is
     * drawn as a line instead of text, so y positions must always be accumulated row by row using
     * the renderer's heights.
     */
    private List<FormattedCharSequence> bodyLines = List.of();
    private List<FormattedCharSequence> subheadLines = List.of();
    private FormattedCharSequence subheadLine;
    private String titleText = "";
    private String subheadText = "";
    private boolean subheadEnabled = false;
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    /**
     * How many pixels the body is scrolled up. It is kept within 0..maxScroll by layoutText, the
     * wheel handler and dragging.
     */
    private int scrollOffset;
    private int maxScroll;
    private int contentTop;
    private int contentBottom;
    private int visibleHeight;
    private int totalContentHeight;
    /**
     * f_92710_ plus 2; the base row height, also used as the wheel scroll step.
     */
    private int lineStep;
    /**
     * The wrap width last given to the markdown renderer. It is reused for heading scale and line
     * height lookups so they match the wrapping.
     */
    private int markdownWidth;
    private int scrollbarX;
    private int scrollbarTop;
    private int scrollbarBottom;
    private int scrollbarHeight;
    private boolean draggingScrollbar;
    /**
     * The mouse y and the scroll offset at the moment the drag began; drag movement is applied
     * relative to these values, not step by step.
     */
    private int dragStartY;
    private int dragStartScroll;
    /**
     * The language the current content was resolved for. Comparing it with the client language
     * detects a language switch.
     */
    private String contentLang = "";
    private String resolvedContents = "";
    /**
     * True while contentFuture is pending; m_86600_ clears both once the future completes.
     */
    private boolean loadingRemoteContent;
    private CompletableFuture<String> contentFuture;

    public DlcNoticeScreen(Screen parent, DlcNoticeConfig config) {
        super(Component.m_237115_("dlc_manager.notice_title"));
        this.parent = parent;
        this.config = config;
    }

    @Override
    protected void m_7856_() {
        layoutText();
        // With ONCE frequency no checkbox is created, so neverShowBox is null and m_7379_ leaves
        // the config's never-show flag as it was.
        boolean showNeverBox = config.getShowFrequency() != DlcNoticeConfig.ShowFrequency.ONCE;
        // The checkbox row sits 34 px above the panel bottom, inside the footer that layoutText
        // reserves.
        int checkboxY = panelTop + panelHeight - 34;
        int checkboxX = panelLeft + 14;
        if (showNeverBox) {
            neverShowBox = new Checkbox(checkboxX, checkboxY, 56, 20, Component.m_237115_("dlc_manager.notice.never_show"), config.isNeverShow());
            this.m_142416_(neverShowBox);
        } else {
            neverShowBox = null;
        }
        int buttonWidth = 80;
        // Right-aligned with the same 14 px inset as the checkbox, and on the same row.
        int buttonX = panelLeft + panelWidth - buttonWidth - 14;
        readButton = Button.m_253074_(Component.m_237115_("dlc_manager.notice.read"), btn -> this.m_7379_())
                .m_252987_(buttonX, checkboxY, buttonWidth, 18)
                .m_253136_();
        this.m_142416_(readButton);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Reading the language on every call lets the notice follow a language switch while it is
        // open. A switch starts a new resolve and skips collecting any old future.
        String lang = Minecraft.m_91087_().f_91066_.f_92075_;
        if (!Objects.equals(lang, contentLang)) {
            beginContentResolve(lang);
            layoutText();
            return;
        }
        // getNow on a finished future returns its value without blocking. A null or blank value,
        // or a future that completed exceptionally (getNow then throws), falls back to the config
        // text.
        if (loadingRemoteContent && contentFuture != null && contentFuture.isDone()) {
            String fallback = config.getContents().resolve(contentLang);
            try {
                String loaded = contentFuture.getNow(fallback);
                resolvedContents = (loaded == null || loaded.isBlank()) ? fallback : loaded;
            } catch (Exception ignored) {
                resolvedContents = fallback;
            }
            loadingRemoteContent = false;
            contentFuture = null;
            layoutText();
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        // Layout is redone every frame, so size changes and newly loaded content take effect
        // without re-running setup, at the cost of re-wrapping all text on every frame.
        layoutText();
        int right = panelLeft + panelWidth;
        int bottom = panelTop + panelHeight;
        int panel = 0xCC101215;
        int border = 0xFF2A2F36;
        guiGraphics.m_280509_(panelLeft, panelTop, right, bottom, panel);
        guiGraphics.m_280509_(panelLeft, panelTop, right, panelTop + 2, border);
        guiGraphics.m_280509_(panelLeft, bottom - 1, right, bottom, border);
        guiGraphics.m_280509_(panelLeft, panelTop, panelLeft + 2, bottom, border);
        guiGraphics.m_280509_(right - 1, panelTop, right, bottom, border);
        int titleY = panelTop + 10;
        guiGraphics.m_280137_(this.f_96547_, titleText, this.f_96543_ / 2, titleY, 0xFFFFFF);
        if (subheadEnabled && !subheadLines.isEmpty()) {
            int subheadY = titleY + 12;
            int subheadStep = this.f_96547_.f_92710_ + 2;
            for (FormattedCharSequence line : subheadLines) {
                int subheadWidth = this.f_96547_.m_92724_(line);
                // Subhead lines are right-aligned to the inner edge, but clamped to the left inset
                // so a line wider than the panel starts at the left edge.
                int subheadX = panelLeft + panelWidth - 14 - subheadWidth;
                int minX = panelLeft + 14;
                if (subheadX < minX) {
                    subheadX = minX;
                }
                guiGraphics.m_280649_(this.f_96547_, line, subheadX, subheadY, 0xBFC7D5, false);
                subheadY += subheadStep;
            }
        }
        int textX = panelLeft + 14;
        int textY = contentTop - scrollOffset;
        // The m_280588_ call on the content rectangle is paired with m_280618_ in the finally
        // block, so the pair stays matched even if drawing a line throws.
        guiGraphics.m_280588_(panelLeft + 2, contentTop, panelLeft + panelWidth - 2, contentBottom);
        try {
            for (FormattedCharSequence line : bodyLines) {
                // A horizontal-rule row draws a 1 px grey line at its vertical middle instead of
                // text, and it still advances one lineStep.
                if (DlcNoticeMarkdownRenderer.isHrLine(line)) {
                    int y = textY + (lineStep / 2);
                    if (y >= contentTop && y <= contentBottom - 1) {
                        int x2 = panelLeft + panelWidth - 14;
                        guiGraphics.m_280509_(textX, y, x2, y + 1, 0xFF5A5A5A);
                    }
                    textY += lineStep;
                    continue;
                }
                float scale = DlcNoticeMarkdownRenderer.getHeadingScale(f_96547_, line, markdownWidth);
                int drawHeight = DlcNoticeMarkdownRenderer.getLineHeight(f_96547_, line, lineStep, markdownWidth);
                // Only rows lying within the content band are drawn; rows cut by the edges are
                // skipped, not clipped. textY still advances for every row so later positions stay
                // correct.
                if (textY >= contentTop && textY <= contentBottom - drawHeight + 1) {
                    // Heading coordinates are divided by the scale so that, after scaling, they
                    // land at textX and textY. For example, scale 1.5 and textY 60 draw at 40 in
                    // scaled space.
                    if (scale > 1f) {
                        guiGraphics.m_280168_().m_85836_();
                        guiGraphics.m_280168_().m_85841_(scale, scale, 1f);
                        guiGraphics.m_280649_(this.f_96547_, line, (int) (textX / scale), (int) (textY / scale), 0xFFFFFF, false);
                        guiGraphics.m_280168_().m_85849_();
                    } else {
                        guiGraphics.m_280649_(this.f_96547_, line, textX, textY, 0xE6E6E6, false);
                    }
                }
                textY += drawHeight;
            }
        } finally {
            guiGraphics.m_280618_();
        }
        drawScrollBar(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void layoutText() {
        int minDim = Math.min(this.f_96543_, this.f_96544_);
        // The padding is 3% of the smaller of f_96543_ and f_96544_, clamped to 12..20. For
        // example, a smaller side of 270 gives 8, which is raised to 12, and 800 gives 24, which
        // is capped at 20.
        int padding = Math.max(12, Math.min(20, (int) (minDim * 0.03f)));
        panelWidth = Math.max(260, this.f_96543_ - padding * 2);
        panelLeft = (this.f_96543_ - panelWidth) / 2;
        panelTop = padding;
        // 28 is the 14 px text inset on each side.
        int contentWidth = panelWidth - 28;
        String lang = Minecraft.m_91087_().f_91066_.f_92075_;
        if (!Objects.equals(lang, contentLang)) {
            beginContentResolve(lang);
        }
        titleText = config.getTitle().resolve(lang);
        subheadText = config.getSubhead().text.resolve(lang);
        subheadEnabled = config.getSubhead().enabled;
        // Priority order: resolved content, then a loading message while a fetch runs, then the
        // config text for the language.
        String contents = resolvedContents;
        if (contents == null || contents.isBlank()) {
            contents = loadingRemoteContent
                    ? Component.m_237115_("dlc_manager.notice.loading").getString()
                    : config.getContents().resolve(lang);
        }
        subheadLines = subheadEnabled && !subheadText.isBlank()
                ? wrapMultiline(subheadText, Math.max(40, contentWidth))
                : List.of();
        subheadLine = subheadLines.isEmpty() ? null : subheadLines.get(0);
        bodyLines = wrapMarkdown(contents, contentWidth);
        lineStep = this.f_96547_.f_92710_ + 2;
        int bodyHeight = bodyLines.size() * lineStep;
        // Added on top of the row count times lineStep so the scroll limit covers the full drawn
        // height of taller headings.
        int headingExtra = countHeadingExtra();
        panelHeight = Math.max(160, this.f_96544_ - padding * 2);
        int titleY = panelTop + 10;
        int subheadHeight = 0;
        if (subheadEnabled && !subheadLines.isEmpty()) {
            subheadHeight = subheadLines.size() * lineStep;
        }
        // The body starts 18 px below the title, then below the subhead block, then a further 4 px
        // gap.
        contentTop = titleY + 18 + subheadHeight + 4;
        // contentBottom ends up 34 px above the panel bottom (26 + 8), which is the same y at
        // which m_7856_ places the checkbox and button.
        int checkboxY = panelTop + panelHeight - 26;
        contentBottom = checkboxY - 8;
        scrollbarTop = contentTop;
        scrollbarBottom = contentBottom;
        scrollbarX = panelLeft + panelWidth - 10;
        visibleHeight = Math.max(10, contentBottom - contentTop);
        totalContentHeight = bodyHeight + headingExtra;
        // Example: 40 rows at step 11 make 440 px; with a 300 px view maxScroll is 140. The clamp
        // below keeps the offset valid when the content shrinks or the view grows.
        maxScroll = Math.max(0, totalContentHeight - visibleHeight);
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
    }

    private void beginContentResolve(String lang) {
        // contentLang is set before anything else so later m_86600_ and layoutText calls see a
        // match and do not start the resolve again.
        contentLang = lang == null ? "" : lang;
        String fallback = config.getContents().resolve(contentLang);
        String url = config.getContentUrl(contentLang);
        // With no URL the config text is used immediately and no async work is started.
        if (url == null || url.isBlank()) {
            resolvedContents = fallback;
            loadingRemoteContent = false;
            contentFuture = null;
            return;
        }
        resolvedContents = Component.m_237115_("dlc_manager.notice.loading").getString();
        loadingRemoteContent = true;
        // A copy is taken so the async task uses the language at start, even if contentLang
        // changes before it finishes.
        String langKey = contentLang;
        // Runs on the common fork-join pool. A null or blank remote result returns the fallback
        // here, and m_86600_ repeats that check when collecting.
        contentFuture = CompletableFuture.supplyAsync(() -> {
            String remote = config.resolveContents(langKey);
            if (remote == null || remote.isBlank()) {
                return fallback;
            }
            return remote;
        });
    }

    private List<FormattedCharSequence> wrapMultiline(String text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }
        // \R matches any line break, and limit -1 keeps trailing empty pieces, so every blank
        // line, including trailing ones, becomes an empty row.
        for (String line : text.split("\\R", -1)) {
            if (line.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
            } else {
                lines.addAll(this.f_96547_.m_92923_(Component.m_237113_(line), maxWidth));
            }
        }
        return lines;
    }

    private List<FormattedCharSequence> wrapMarkdown(String text, int maxWidth) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        // Recorded only when there is text. An empty body leaves the previous width in place,
        // which does no harm because there are then no rows to measure.
        markdownWidth = maxWidth;
        return DlcNoticeMarkdownRenderer.wrapMarkdown(f_96547_, text, maxWidth);
    }

    /**
     * Sums how far each row exceeds lineStep. For example, a heading drawn 18 px tall with
     * lineStep 11 adds 7.
     */
    private int countHeadingExtra() {
        int extra = 0;
        for (FormattedCharSequence line : bodyLines) {
            int drawHeight = DlcNoticeMarkdownRenderer.getLineHeight(f_96547_, line, lineStep, markdownWidth);
            if (drawHeight > lineStep) {
                extra += drawHeight - lineStep;
            }
        }
        return extra;
    }

    @Override
    public void m_7379_() {
        if (neverShowBox != null) {
            config.setNeverShow(neverShowBox.m_93840_());
        }
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (maxScroll <= 0) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        // The offset moves lineStep pixels per unit of delta. A positive delta lowers the offset
        // and so scrolls toward the top.
        scrollOffset -= (int) (delta * lineStep);
        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Walks the rows with the same heights used for drawing to find the row under the cursor,
        // then the style at that x. m_5561_ receives the style, and a true result consumes the
        // click. Clicks past the row's end, or where no style is handled, fall through to the
        // scrollbar check and then to super.
        if (button == 0 && isOverContent(mouseX, mouseY)) {
            int textX = panelLeft + 14;
            int textY = contentTop - scrollOffset;
            for (FormattedCharSequence line : bodyLines) {
                float scale = DlcNoticeMarkdownRenderer.getHeadingScale(f_96547_, line, markdownWidth);
                int lineHeight = DlcNoticeMarkdownRenderer.getLineHeight(f_96547_, line, lineStep, markdownWidth);
                if (mouseY >= textY && mouseY < textY + lineHeight) {
                    int relX = (int) mouseX - textX;
                    int lineWidth = Math.round(f_96547_.m_92724_(line) * scale);
                    if (relX >= 0 && relX <= lineWidth) {
                        // For headings, x is converted back to unscaled font units. For example,
                        // relX 30 at scale 1.5 gives 20.
                        int styleX = scale > 1f ? (int) (relX / scale) : relX;
                        Style style = findStyleAt(line, styleX);
                        if (style != null && this.m_5561_(style)) {
                            return true;
                        }
                    }
                    // Only the row under the cursor is checked, so the walk stops after it
                    // whatever the outcome.
                    break;
                }
                textY += lineHeight;
            }
        }
        // A click on the scrollbar first jumps so the thumb centres on the cursor, then records
        // the starting point for dragging.
        if (button == 0 && isOverScrollbar(mouseX, mouseY)) {
            updateScrollFromDrag(mouseY);
            draggingScrollbar = true;
            dragStartY = (int) mouseY;
            dragStartScroll = scrollOffset;
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (draggingScrollbar && button == 0) {
            // scrollbarHeight comes from the last drawScrollBar call. The ratio maps thumb travel
            // to scroll range: for example, maxScroll 140 over a 96 px free track means 10 px of
            // mouse movement scrolls about 15 px.
            int maxTrack = Math.max(1, scrollbarBottom - scrollbarTop - scrollbarHeight);
            int delta = (int) mouseY - dragStartY;
            int next = dragStartScroll + (int) Math.round(delta * ((double) maxScroll / maxTrack));
            scrollOffset = Math.max(0, Math.min(maxScroll, next));
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing the left button ends a drag and consumes the event; other releases go to
        // super.
        if (draggingScrollbar && button == 0) {
            draggingScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    private boolean isOverContent(double mouseX, double mouseY) {
        return mouseX >= panelLeft + 14
                && mouseX <= panelLeft + panelWidth - 14
                && mouseY >= contentTop
                && mouseY <= contentBottom;
    }

    private Style findStyleAt(FormattedCharSequence sequence, int x) {
        // Single-element arrays let the lambda update these values from inside the callback.
        int[] width = new int[] {0};
        Style[] result = new Style[] {null};
        // Adds the width of each code point, measured as plain text, until the running width
        // passes x. It returns that code point's style, or null if x lies beyond the text.
        // Returning false stops the walk early.
        sequence.m_13731_((index, style, codePoint) -> {
            if (result[0] != null) {
                return false;
            }
            String text = new String(Character.toChars(codePoint));
            int w = this.f_96547_.m_92895_(text);
            if (width[0] + w > x) {
                result[0] = style;
                return false;
            }
            width[0] += w;
            return true;
        });
        return result[0];
    }

    private void drawScrollBar(GuiGraphics guiGraphics) {
        if (maxScroll <= 0 || totalContentHeight <= 0) {
            return;
        }
        int trackHeight = contentBottom - contentTop;
        if (trackHeight <= 0) {
            return;
        }
        scrollbarX = panelLeft + panelWidth - 10;
        scrollbarTop = contentTop;
        scrollbarBottom = contentBottom;
        int barWidth = 4;
        // Thumb height is proportional to the visible fraction, with a minimum of 12 px. For
        // example, track 300, visible 300 and total 440 give 300 * 300 / 440 = 204.
        scrollbarHeight = Math.max(12, trackHeight * visibleHeight / Math.max(1, totalContentHeight));
        int maxTrack = Math.max(1, trackHeight - scrollbarHeight);
        // maxScroll is positive because of the check at the top, so the division is defined. At
        // maxScroll the thumb touches the track bottom.
        int barY = scrollbarTop + (int) ((float) scrollOffset / maxScroll * maxTrack);
        guiGraphics.m_280509_(scrollbarX, scrollbarTop, scrollbarX + barWidth, scrollbarBottom, 0xFF2B2B2B);
        guiGraphics.m_280509_(scrollbarX, barY, scrollbarX + barWidth, barY + scrollbarHeight, 0xFF6B6B6B);
    }

    private boolean isOverScrollbar(double mouseX, double mouseY) {
        if (maxScroll <= 0) {
            return false;
        }
        int barWidth = 4;
        int barX = panelLeft + panelWidth - 10;
        // The hit area extends 2 px beyond each side of the 4 px bar, over the full track height.
        return mouseX >= barX - 2
                && mouseX <= barX + barWidth + 2
                && mouseY >= scrollbarTop
                && mouseY <= scrollbarBottom;
    }

    private void updateScrollFromDrag(double mouseY) {
        int trackHeight = contentBottom - contentTop;
        if (trackHeight <= 0 || totalContentHeight <= 0) {
            return;
        }
        int barHeight = Math.max(12, trackHeight * visibleHeight / Math.max(1, totalContentHeight));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        // Centres the thumb on the cursor. For example, the cursor at contentTop + 150 with a 204
        // px thumb gives barTop 48; over a 96 px free track with maxScroll 140, next = round(48 /
        // 96 * 140) = 70.
        int barTop = (int) mouseY - contentTop - (barHeight / 2);
        int next = (int) Math.round((double) barTop / maxTrack * maxScroll);
        scrollOffset = Math.max(0, Math.min(maxScroll, next));
    }
}
