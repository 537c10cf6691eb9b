// Stand-in for the game's PoseStack (com.mojang.blaze3d.vertex.PoseStack): the transform stack; only its depth is kept
// since nothing is rendered.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    private int depth;

    public void m_85836_() {
        depth++;
    }

    public void m_85849_() {
        depth--;
    }

    public void m_85841_(float x, float y, float z) {
    }
}
