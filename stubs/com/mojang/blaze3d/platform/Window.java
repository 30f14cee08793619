// Stand-in for Mojang's Window: the framebuffer size and GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    /**
     * These are fixed start values in this stub; Minecraft's Window reads them from the GLFW
     * window.
     */
    public int width = 854;
    public int height = 480;
    public double guiScale = 2;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }
}
