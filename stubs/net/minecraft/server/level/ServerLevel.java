// Stand-in for Minecraft's ServerLevel: stores entities, answers queries by id, UUID, box, class and
// predicate, advances game time and ticks its entities. Particles, hits and sounds are sent to the clients
// of the players near them; the sounds played are also kept in a list.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level {
    /** Players farther than this from a particle burst are not sent it. */
    private static final double PARTICLE_RANGE = 32.0;

    private final MinecraftServer server;
    private final Map<Integer, Entity> byId = new LinkedHashMap<>();
    private final Map<UUID, Entity> byUuid = new LinkedHashMap<>();
    private final List<SoundEvent> playedSounds = new ArrayList<>();

    public ServerLevel(MinecraftServer server) {
        super(false, server.registryAccess());
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    // ---- entity storage ----

    /**
     * Adds an entity; posts EntityJoinLevelEvent first (cancelled: not added). False when it is
     * already in this level or the event was cancelled.
     */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || byId.containsKey(entity.getId()) || byUuid.containsKey(entity.getUUID())) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        byId.put(entity.getId(), entity);
        byUuid.put(entity.getUUID(), entity);
        return true;
    }

    /** Drops an entity from this level's storage and posts EntityLeaveLevelEvent. */
    public void removeEntity(Entity entity) {
        if (byId.remove(entity.getId()) != null) {
            byUuid.remove(entity.getUUID());
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    @Override
    public @Nullable Entity getEntity(int id) {
        Entity entity = byId.get(id);
        if (entity != null) return entity;
        for (Entity owner : byId.values()) {
            for (PartEntity<?> part : partsOf(owner)) {
                if (part.getId() == id) return part;
            }
        }
        return null;
    }

    public @Nullable Entity getEntity(UUID uuid) {
        return byUuid.get(uuid);
    }

    /** Every stored entity, in the order they were added (removed ones are swept on the next tick). */
    public Iterable<Entity> getAllEntities() {
        return List.copyOf(byId.values());
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : byId.values()) {
            if (entity instanceof ServerPlayer player && !player.isRemoved()) players.add(player);
        }
        return players;
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : List.copyOf(byId.values())) {
            if (entity.isRemoved()) continue;
            if (entity != except && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                found.add(entity);
            }
            for (PartEntity<?> part : partsOf(entity)) {
                if (part != except && part.getBoundingBox().intersects(box) && predicate.test(part)) {
                    found.add(part);
                }
            }
        }
        return found;
    }

    private static PartEntity<?>[] partsOf(Entity entity) {
        PartEntity<?>[] parts = entity.isMultipartEntity() ? entity.getParts() : null;
        return parts == null ? new PartEntity<?>[0] : parts;
    }

    // ---- ticking ----

    /**
     * One game tick: game time advances, then every entity still in the level keeps its old position
     * and ticks, wrapped in
     * EntityTickEvent.Pre (cancelled: the entity skips this tick) and EntityTickEvent.Post.
     * Entities removed by then leave the storage.
     */
    public void tick() {
        setGameTime(getGameTime() + 1);
        // Every stored entity ticks here, passengers included, whereas Minecraft ticks a passenger
        // only through its vehicle.
        for (Entity entity : List.copyOf(byId.values())) {
            if (entity.isRemoved()) continue;
            entity.setOldPosAndRot();
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) continue;
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        for (Entity entity : List.copyOf(byId.values())) {
            if (entity.isRemoved()) removeEntity(entity);
        }
    }

    // ---- particles and sounds ----

    /**
     * Sends a particle burst to the players within 32 blocks; returns how many players that is. Each player's client
     * adds the count particles, spread around the point by the distances (normally distributed), at random speeds.
     */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        int reached = 0;
        for (ServerPlayer player : players()) {
            if (player.position().distanceToSqr(x, y, z) >= PARTICLE_RANGE * PARTICLE_RANGE) continue;
            reached++;
            PacketDistributor.connection.receive(player, ctx -> {
                Level level = ctx.player().level();
                // With a count of 0 nothing is added here, whereas Minecraft's client then adds
                // one particle whose velocity is the distances scaled by the speed.
                for (int i = 0; i < count; i++) {
                    level.addParticle(type, x + level.random.nextGaussian() * xDist, y + level.random.nextGaussian() * yDist,
                            z + level.random.nextGaussian() * zDist, level.random.nextGaussian() * speed,
                            level.random.nextGaussian() * speed, level.random.nextGaussian() * speed);
                }
            });
        }
        return reached;
    }

    /**
     * Tells the clients of the level's players of a hit: each client gives its copy of the entity the hit, with the
     * source's damage type and its copy of the attacker.
     */
    public void broadcastDamageEvent(Entity entity, DamageSource source) {
        // Every player in the level gets the hit here, whereas Minecraft sends it only to the
        // players tracking the entity, and to the entity itself when it is a player.
        for (ServerPlayer player : players()) {
            PacketDistributor.connection.receive(player, ctx -> {
                Level level = ctx.player().level();
                Entity attacker = source.getEntity() == null ? null : level.getEntity(source.getEntity().getId());
                if (level.getEntity(entity.getId()) instanceof LivingEntity twin) {
                    twin.handleDamageEvent(new DamageSource(source.typeHolder(), attacker));
                }
            });
        }
    }

    /**
     * Records the sound and sends it to each player but {@code except} within 16 blocks (16 times the volume when
     * louder): the player's client plays it there, through the connection payloads take.
     */
    @Override
    public void playSound(@Nullable Player except, double x, double y, double z,
                          SoundEvent sound, SoundSource source, float volume, float pitch) {
        playedSounds.add(sound);
        double range = 16.0 * Math.max(1.0F, volume);
        for (ServerPlayer player : players()) {
            if (player != except && player.position().distanceToSqr(x, y, z) < range * range) {
                PacketDistributor.connection.receive(player,
                        ctx -> ctx.player().level().playLocalSound(x, y, z, sound, source, volume, pitch, false));
            }
        }
    }

    /** Every sound played in this level, oldest first. */
    public List<SoundEvent> playedSounds() {
        return playedSounds;
    }
}
