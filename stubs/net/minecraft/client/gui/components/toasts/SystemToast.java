// Stand-in for Minecraft's SystemToast: a title and message under an id; a new one replaces the
// one showing with the same id.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public record SystemToast(SystemToastId id, Component title, @Nullable Component message) {
    public static void addOrUpdate(ToastComponent toasts, SystemToastId id, Component title, @Nullable Component message) {
        toasts.toasts.put(id, new SystemToast(id, title, message));
    }

    public enum SystemToastId {
        PERIODIC_NOTIFICATION
    }
}
