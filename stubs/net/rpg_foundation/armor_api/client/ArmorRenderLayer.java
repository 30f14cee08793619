// Stand-in for rpg_foundation's ArmorRenderLayer: an extra pass drawn after an armor piece.
package net.rpg_foundation.armor_api.client;

public interface ArmorRenderLayer {
    /** Layers run in ascending order. */
    default int preferredOrder() {
        return 0;
    }

    void render(ArmorRenderContext context);
}
