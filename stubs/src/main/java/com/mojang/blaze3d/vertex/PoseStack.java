// Stand-in for the game's PoseStack (com.mojang.blaze3d.vertex.PoseStack): the transform stack; since nothing is
// rendered, pushes, pops and translations change nothing.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public void m_85836_() {
    }

    public void m_85849_() {
    }

    public void m_85841_(float x, float y, float z) {
    }
}
