package com.selberio.blightcaller.fx;

import com.selberio.blightcaller.Blightcaller;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The server → client per-moment payloads for the mod, registered on one optional registrar (version "1"):
 * <b>rites</b> — the burst around one of the Blightcaller's swings — and <b>swarm</b> — particles sped
 * from one entity at a struck entity.
 *
 * Each payload carries small primitives and dispatches through a handler set with
 * {@link #setClientHandlers}.
 */
public final class MomentPackets {

    // ---- rites payload --------------------------------------------------------------------------
    public static final int SOULBURN = 1;
    /**
     * The flags are distinct powers of two so they combine with OR. For example, SOULBURN |
     * PESTILENCE = 5 marks both rites for one target.
     */
    public static final int SOUL_ROT = 2;
    public static final int PESTILENCE = 4;
    public static final int OTHER = 8;

    /**
     * A burst to fire client-side around entity {@code main}: {@code masks} carries one byte per
     * {@code targets} entry, a combination of the rite flags ({@link #SOULBURN}, {@link #SOUL_ROT},
     * {@link #PESTILENCE}, {@link #OTHER}) to show for that entity.
     */
    public record Rites(int main, int[] targets, byte[] masks) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Rites> TYPE = new CustomPacketPayload.Type<>(Blightcaller.id("rites"));
        /** The most targets one payload carries: the encoder writes no more than the decoder reads. */
        public static final int MAX_TARGETS = 256;
        public static final StreamCodec<FriendlyByteBuf, Rites> STREAM_CODEC = StreamCodec.of((buf, p) -> {
            buf.writeVarInt(p.main);
            int n = Math.min(p.targets.length, MAX_TARGETS);
            buf.writeVarInt(n);
            // Each target id is written directly before its mask byte, so masks must be at least
            // as long as targets. Only the low 8 bits of each mask are sent, so every flag must
            // stay below 256.
            for (int i = 0; i < n; i++) { buf.writeVarInt(p.targets[i]); buf.writeByte(p.masks[i]); }
        }, buf -> {
            int main = buf.readVarInt();
            // The arrays are sized from this capped count. A bogus length therefore cannot force a
            // huge allocation.
            int n = Math.min(buf.readVarInt(), MAX_TARGETS); // cap against a malformed packet
            int[] targets = new int[n];
            byte[] masks = new byte[n];
            for (int i = 0; i < n; i++) { targets[i] = buf.readVarInt(); masks[i] = buf.readByte(); }
            return new Rites(main, targets, masks);
        });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- swarm payload --------------------------------------------------------------------------
    /** Particles drawn out near entity {@code from}, aimed at entity {@code to} (a strike). */
    public record Swarm(int from, int to) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Swarm> TYPE = new CustomPacketPayload.Type<>(Blightcaller.id("swarm"));
        public static final StreamCodec<FriendlyByteBuf, Swarm> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeVarInt(p.from); buf.writeVarInt(p.to); },
                buf -> new Swarm(buf.readVarInt(), buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- client-side dispatch -------------------------------------------------------------------
    private static Consumer<Rites> ritesHandler = p -> {};
    /**
     * These start as no-ops, so payloads that arrive before setClientHandlers runs are dropped.
     */
    private static Consumer<Swarm> swarmHandler = p -> {};

    private MomentPackets() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Optional means the other side need not register this channel. Changing "1" changes the
        // version both sides compare. enqueueWork moves each handler off the network thread onto
        // the main thread.
        event.registrar("1").optional()
                .playToClient(Rites.TYPE, Rites.STREAM_CODEC, (p, ctx) -> ctx.enqueueWork(() -> ritesHandler.accept(p)))
                .playToClient(Swarm.TYPE, Swarm.STREAM_CODEC, (p, ctx) -> ctx.enqueueWork(() -> swarmHandler.accept(p)));
    }

    /** Wires the client handlers. */
    public static void setClientHandlers(Consumer<Rites> rites, Consumer<Swarm> swarm) {
        ritesHandler = rites;
        swarmHandler = swarm;
    }

    /** Sends the rites payload to players within 64 blocks of the caster. */
    public static void sendRites(ServerLevel level, Entity caster, Rites rites) {
        // A null excluded player means nobody within the 64-block radius is skipped.
        PacketDistributor.sendToPlayersNear(level, null, caster.getX(), caster.getY(), caster.getZ(), 64,
                rites);
    }

    /** Sends the swarm payload to the players tracking {@code to} — a strike from {@code from}. */
    public static void sendSwarm(Entity from, Entity to) {
        // Players tracking an entity do not include that entity itself. A struck player is sent
        // nothing by this call.
        PacketDistributor.sendToPlayersTrackingEntity(to, new Swarm(from.getId(), to.getId()));
    }
}
