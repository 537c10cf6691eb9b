// Stand-in for the game's CycleButton (net.minecraft.client.gui.components.CycleButton): a button labelled
// "caption: value" that steps to the next value when pressed.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component caption;
    private final List<T> values;
    private final Function<T, Component> valueText;
    private int index;

    private CycleButton(int x, int y, int width, int height, Component caption, List<T> values, int index,
                        Function<T, Component> valueText) {
        super(x, y, width, height, Component.m_237119_());
        this.caption = caption;
        this.values = values;
        this.index = index;
        this.valueText = valueText;
        m_93666_(label());
    }

    public static <T> Builder<T> m_168894_(Function<T, Component> valueText) {
        return new Builder<>(valueText);
    }

    @Override
    public void m_5691_() {
        // Always steps forward; the game's CycleButton steps backward while Shift is held.
        index = (index + 1) % values.size();
        m_93666_(label());
    }

    public T m_168883_() {
        return values.get(index);
    }

    private Component label() {
        return Component.m_237110_("options.generic_value", caption, valueText.apply(m_168883_()));
    }

    public static class Builder<T> {
        private final Function<T, Component> valueText;
        private List<T> values = List.of();
        private T initial;

        public Builder(Function<T, Component> valueText) {
            this.valueText = valueText;
        }

        @SafeVarargs
        public final Builder<T> m_168961_(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> m_168948_(T value) {
            this.initial = value;
            return this;
        }

        public CycleButton<T> m_168930_(int x, int y, int width, int height, Component caption) {
            return new CycleButton<>(x, y, width, height, caption, values, Math.max(0, values.indexOf(initial)),
                    valueText);
        }
    }
}
