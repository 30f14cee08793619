// Stand-in for Minecraft's ToastComponent: the system toasts showing, by id.
package net.minecraft.client.gui.components.toasts;

import java.util.LinkedHashMap;
import java.util.Map;

public class ToastComponent {
    /**
     * Entries never expire here; Minecraft drops a toast once its display time ends.
     */
    public final Map<SystemToast.SystemToastId, SystemToast> toasts = new LinkedHashMap<>();
}
