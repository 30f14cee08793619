package com.selberio.blightcaller.compat.skilltree.client;

import com.selberio.blightcaller.compat.skilltree.ClassLockPayload;
import com.selberio.blightcaller.compat.skilltree.SkillTab;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side view of the {@link ClassLockPayload} state. The state is
 * reset when the player logs out.
 */
public final class ClassLockClient {
    /**
     * Swapped as a whole payload and never modified in place. Volatile lets a payload set by
     * accept be seen by the threads that read it.
     */
    private static volatile ClassLockPayload state = ClassLockPayload.NONE;

    private ClassLockClient() {}

    public static void init() {
        ClassLockPayload.setClientHandler(ClassLockClient::accept);
        // Reset on logout so a lock from one server does not carry over to the next one.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class,
                event -> state = ClassLockPayload.NONE);
    }

    private static void accept(ClassLockPayload payload) {
        state = payload;
        // 0: no toast, 1: Blightcaller toast, anything else: class toast
        if (payload.toast() != ClassLockPayload.TOAST_NONE) {
            Minecraft mc = Minecraft.getInstance();
            String body = payload.toast() == ClassLockPayload.TOAST_BLIGHTCALLER
                    ? "blightcaller" : "class";
            // The toast is added through mc.execute on the client thread. addOrUpdate with the
            // same id replaces a toast that is still showing instead of stacking a second one.
            mc.execute(() -> SystemToast.addOrUpdate(mc.getToasts(),
                    SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                    Component.translatable("skill.blightcaller.class_lock.toast.title"),
                    Component.translatable("skill.blightcaller.class_lock.toast." + body)));
        }
    }

    public static boolean enabled() {
        return state.enabled();
    }

    public static boolean classTree() {
        return state.classTree();
    }

    /** True when Blightcaller's own tree is blocked on this client. */
    public static boolean ownBlocked() {
        // The own-blocked flag counts only while the lock is enabled.
        return state.enabled() && state.ownBlocked();
    }

    /** True when the roots of the given category are blocked. Blightcaller's
     *  own category follows the own-blocked flag, every other category the
     *  blocked set. */
    public static boolean rootsBlocked(ResourceLocation categoryId) {
        // Read once into a local so every check below uses the same payload, even if a new one
        // arrives during the call.
        ClassLockPayload s = state;
        if (!s.enabled()) {
            return false;
        }
        if (SkillTab.BLIGHTCALLER_CATEGORY.equals(categoryId)) {
            return s.ownBlocked();
        }
        return s.blocked().contains(categoryId);
    }
}
