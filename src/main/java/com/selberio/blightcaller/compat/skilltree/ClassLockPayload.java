/*
 * Carries the class-lock state from server to client. The codec writes the fields in a fixed order
 * and reads them back in that same order. On arrival, the registered handler forwards the payload
 * to whatever consumer setClientHandler installed; until then it does nothing. withoutToast strips
 * the one-off toast so stored state can be compared with later states.
 */
package com.selberio.blightcaller.compat.skilltree;

import com.selberio.blightcaller.Blightcaller;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The class-lock state for the client, with an optional toast for a refused unlock.
 */
public record ClassLockPayload(
        boolean enabled,
        boolean ownBlocked,
        List<ResourceLocation> blocked,
        boolean classTree,
        int toast
) implements CustomPacketPayload {

    public static final Type<ClassLockPayload> TYPE = new Type<>(Blightcaller.id("class_lock"));

    public static final StreamCodec<FriendlyByteBuf, ClassLockPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The write order here must match the read order below; changing either side alone
                // shifts every later field.
                buf.writeBoolean(p.enabled);
                buf.writeBoolean(p.ownBlocked);
                buf.writeVarInt(p.blocked.size());
                for (ResourceLocation tab : p.blocked) {
                    buf.writeResourceLocation(tab);
                }
                buf.writeBoolean(p.classTree);
                // The toast goes out as a single byte, so only values in the signed byte range
                // come back unchanged; the three constants fit.
                buf.writeByte(p.toast);
            },
            buf -> {
                boolean enabled = buf.readBoolean();
                boolean ownBlocked = buf.readBoolean();
                int size = buf.readVarInt();
                List<ResourceLocation> blocked = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    blocked.add(buf.readResourceLocation());
                }
                // classTree and toast are read inside the constructor call; Java evaluates
                // arguments left to right, so they are consumed after the list, matching the write
                // order.
                return new ClassLockPayload(enabled, ownBlocked, List.copyOf(blocked), buf.readBoolean(), buf.readByte());
            }
    );

    public static final int TOAST_NONE = 0;
    public static final int TOAST_BLIGHTCALLER = 1;
    public static final int TOAST_CLASS = 2;

    /** What is assumed without a connection: nothing is locked. */
    public static final ClassLockPayload NONE =
            new ClassLockPayload(false, false, List.of(), false, TOAST_NONE);

    private static Consumer<ClassLockPayload> clientHandler = payload -> {
    };

    public static void register(RegisterPayloadHandlersEvent event) {
        // Marked optional, so the other side may lack this channel and the connection still
        // proceeds.
        event.registrar("1").optional().playToClient(TYPE, STREAM_CODEC, (ClassLockPayload payload, IPayloadContext ctx) -> clientHandler.accept(payload));
    }

    public static void setClientHandler(Consumer<ClassLockPayload> handler) {
        clientHandler = handler;
    }

    /** This state without its toast. */
    public ClassLockPayload withoutToast() {
        // Record equality covers all five components, so clearing the toast lets a stored state
        // equal a fresh toastless one.
        return toast == TOAST_NONE
                ? this
                : new ClassLockPayload(enabled, ownBlocked, blocked, classTree, TOAST_NONE);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
