// Stand-in for NeoForge's PacketDistributor: sends server-to-client payloads to chosen players.
// Each send encodes the payload with its registered codec and hands the decoded copy to the receiving connection.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

public final class PacketDistributor {
    /** Host plumbing: how a payload for one player is handled; a client in this process replaces it. */
    public interface Connection {
        void receive(ServerPlayer target, Consumer<IPayloadContext> handling);
    }

    /** Without a client in this process the handler runs at once, on the sending thread, for the server player. */
    public static Connection connection = (target, handling) -> handling.accept(new Context(target));

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(List.of(player), payload, payloads);
    }

    /** To every player tracking {@code entity}; the entity itself is not included. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(trackingPlayers(entity), payload, payloads);
    }

    /** To every player tracking {@code entity}, and to the entity itself when it is a player. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        List<ServerPlayer> targets = trackingPlayers(entity);
        if (entity instanceof ServerPlayer self) {
            targets.add(0, self);
        }
        send(targets, payload, payloads);
    }

    /** To every player of {@code level} within {@code radius} blocks of the point, except {@code excluded}. */
    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<ServerPlayer> targets = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player == excluded) {
                continue;
            }
            double dx = player.getX() - x;
            double dy = player.getY() - y;
            double dz = player.getZ() - z;
            if (dx * dx + dy * dy + dz * dz < radius * radius) {
                targets.add(player);
            }
        }
        send(targets, payload, payloads);
    }

    /**
     * The players that track an entity: players of the same server level, other than the entity,
     * within its type's client tracking range (in chunks of 16 blocks) measured horizontally.
     */
    private static List<ServerPlayer> trackingPlayers(Entity entity) {
        List<ServerPlayer> targets = new ArrayList<>();
        if (!(entity.level() instanceof ServerLevel level)) {
            return targets;
        }
        // Real NeoForge sends to the players in the server's own entity tracking set, where view
        // distance can also cap the range. This stub instead takes every other player of the level
        // within the type's range, measured horizontally.
        double range = entity.getType().clientTrackingRange() * 16.0;
        for (ServerPlayer player : level.players()) {
            if (player == entity) {
                continue;
            }
            double dx = player.getX() - entity.getX();
            double dz = player.getZ() - entity.getZ();
            if (dx * dx + dz * dz <= range * range) {
                targets.add(player);
            }
        }
        return targets;
    }

    /**
     * Real NeoForge bundles several payloads for one player into a single packet. This stub
     * delivers each payload separately, the first one before the extras, player by player.
     */
    private static void send(List<ServerPlayer> targets, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer target : targets) {
            deliver(target, payload);
            for (CustomPacketPayload more : payloads) {
                deliver(target, more);
            }
        }
    }

    /** Encodes the payload for one player and runs the registered handler with the decoded copy. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(ServerPlayer target, CustomPacketPayload payload) {
        NetworkRegistry.PayloadRegistration<T> registration =
                (NetworkRegistry.PayloadRegistration<T>) NetworkRegistry.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " was sent but never registered");
        }
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = registration.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(target.level().registryAccess());
        codec.encode(buf, (T) payload);
        T copy = codec.decode(buf);
        connection.receive(target, context -> registration.handler().handle(copy, context));
    }

    /** Delivery context without a client: work queued by the handler runs right away, on the sending thread. */
    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (Throwable t) {
                return CompletableFuture.failedFuture(t);
            }
        }
    }
}
