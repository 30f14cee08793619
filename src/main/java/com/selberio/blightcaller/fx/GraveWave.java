/*
 * Sends the grave wave ground effect from the server to clients. init hooks Spell Engine's cast
 * event: when a server player casts a spell whose release particles include an id equal to
 * PARTICLE, the caster's position and the spell's range are packed into a Payload and sent to the
 * caster and to every player tracking them. On the client, the payload goes to whatever handler
 * setClientHandler installed. register must run during payload handler registration so the packet
 * type is known on both sides.
 */
package com.selberio.blightcaller.fx;

import com.selberio.blightcaller.Blightcaller;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.api.spell.event.SpellEvents;
import net.spell_engine.api.spell.fx.ParticleGroup;
import net.spell_engine.internals.SpellParameters;

/**
 * The grave wave ground effect. When a player casts a spell whose release visuals include the
 * grave wave particle, the server sends its position and range to the caster and everyone tracking
 * them; the client draws it through the installed handler.
 */
public final class GraveWave {

    public static final ResourceLocation PARTICLE = Blightcaller.id("grave_wave");

    public record Payload(double x, double y, double z, float radius) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(Blightcaller.id("grave_wave"));
        /**
         * The writer and reader use the same order (x, y, z, radius); changing only one side would
         * misalign the stream.
         */
        public static final StreamCodec<FriendlyByteBuf, Payload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeDouble(p.x);
                    buf.writeDouble(p.y);
                    buf.writeDouble(p.z);
                    buf.writeFloat(p.radius);
                },
                buf -> new Payload(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Starts as a no-op, so payloads that arrive before the client installs its renderer are
     * dropped.
     */
    private static Consumer<Payload> clientHandler = p -> {
    };

    private GraveWave() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The payload is registered as optional under version "1", so a connection does not
        // require the other side to know it.
        event.registrar("1").optional().playToClient(Payload.TYPE, Payload.STREAM_CODEC,
                (payload, ctx) -> clientHandler.accept(payload));
    }

    /** The client wires its renderer here. */
    public static void setClientHandler(Consumer<Payload> handler) {
        clientHandler = handler;
    }

    public static void init() {
        SpellEvents.SPELL_CAST.register(args -> {
            try {
                if (args.caster() instanceof ServerPlayer player && hasWave(args.spell().value())) {
                    // The wave's radius is the spell's range as SpellParameters computes it for
                    // this player.
                    float radius = SpellParameters.getRange(player, args.spell());
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                            new Payload(player.getX(), player.getY(), player.getZ(), radius));
                }
            } catch (Exception e) {
                Blightcaller.LOGGER.error("Blightcaller: grave wave failed", e);
            }
        });
    }

    private static boolean hasWave(Spell spell) {
        // If release, its visuals or their particle list is missing, there is no wave; null groups
        // inside the list are skipped.
        if (spell.release == null || spell.release.visuals == null || spell.release.visuals.particles == null) {
            return false;
        }
        for (ParticleGroup group : spell.release.visuals.particles) {
            // Compares the group's id string with the full string form of PARTICLE, namespace
            // included.
            if (group != null && PARTICLE.toString().equals(group.id)) {
                return true;
            }
        }
        return false;
    }
}
