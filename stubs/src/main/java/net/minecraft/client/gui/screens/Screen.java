// Stand-in for the game's Screen (net.minecraft.client.gui.screens.Screen): a titled screen that keeps its widgets,
// passes input to them, draws them, and closes on Escape.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Unlike the game's Screen, posts no ScreenEvent.Init.Pre before laying out.
 */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component m_96636_() {
        return f_96539_;
    }

    /** Lays the screen out afresh at this size, then posts ScreenEvent.Init.Post (whose listeners may add widgets). */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, listener -> {
            children.add(listener);
            if (listener instanceof Renderable renderable) {
                renderables.add(renderable);
            }
        }));
    }

    protected void m_7856_() {
    }

    public void m_6574_(Minecraft minecraft, int width, int height) {
        m_6575_(minecraft, width, height);
    }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    protected void m_169413_() {
        children.clear();
        renderables.clear();
        m_7522_(null);
    }

    @Override
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : new ArrayList<>(renderables)) {
            renderable.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws nothing, where the game dims the world behind the screen or draws the dirt background.
     */
    public void m_280273_(GuiGraphics guiGraphics) {
    }

    public void m_86600_() {
    }

    /** Escape closes the screen when allowed; else the focused child gets the key; Tab moves the focus on. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        if (super.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        // Only Tab moves focus here, always forward even with Shift, and the key counts as
        // handled; the game also moves focus with the arrow keys, goes back on Shift+Tab and
        // returns false. With three widgets whose f_93623_ and f_93624_ are set and the third
        // focused, (2 + 1) % 3 picks the first; if no listed widget is focused, the index -1 picks
        // the first.
        if (keyCode != 258) {
            return false;
        }
        List<AbstractWidget> usable = new ArrayList<>();
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget && widget.f_93623_ && widget.f_93624_) {
                usable.add(widget);
            }
        }
        if (!usable.isEmpty()) {
            m_7522_(usable.get((usable.indexOf(m_7222_()) + 1) % usable.size()));
        }
        return true;
    }

    public boolean m_6913_() {
        return true;
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    public boolean m_7043_() {
        return true;
    }

    /** Opens the link of an OPEN_URL click event; false when the style has nothing to do. */
    public boolean m_5561_(Style style) {
        ClickEvent click = style == null ? null : style.m_131182_();
        if (click == null || click.m_130622_() != ClickEvent.Action.OPEN_URL) {
            return false;
        }
        // Opens the link at once, where the game may ask through a confirmation screen first and
        // also handles the other click actions.
        Util.m_137581_().m_137646_(click.m_130623_());
        return true;
    }
}
