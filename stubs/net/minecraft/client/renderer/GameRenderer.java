// Stand-in for Minecraft's GameRenderer: holds the main camera and the held-item renderer.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    public Camera getMainCamera() {
        return mainCamera;
    }
}
