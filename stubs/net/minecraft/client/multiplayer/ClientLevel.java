// Stand-in for Minecraft's ClientLevel: the client twin of a level. Holds the entities the client
// knows, sends particles to the particle engine and sounds to the sound manager.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level {
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    /** How much of the sky light reaches the ground (1 by day, lower at night). */
    public float skyDarken = 1f;

    public ClientLevel(RegistryAccess registryAccess) {
        super(true, registryAccess);
    }

    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public void removeEntity(int id) {
        // Only drops the map entry; Minecraft's removeEntity also marks the entity removed with a
        // given reason.
        entities.remove(id);
    }

    @Override
    public @Nullable Entity getEntity(int id) {
        return entities.get(id);
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(entities.values());
    }

    public List<Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof Player player) players.add(player);
        }
        return players;
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities.values())) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public float getSkyDarken(float partialTick) {
        return skyDarken;
    }

    @Override
    public void addParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        addParticle(options, false, x, y, z, xd, yd, zd);
    }

    public void addParticle(ParticleOptions options, boolean force, double x, double y, double z,
                            double xd, double yd, double zd) {
        // Force is ignored and nothing is culled; Minecraft drops unforced particles over 32
        // blocks from the camera or thinned by the particle setting.
        Minecraft.getInstance().particleEngine.createParticle(options, this, x, y, z, xd, yd, zd);
    }

    /** Only the local player's own sounds play here; the server sends everyone else's. */
    @Override
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        if (except != null && except == Minecraft.getInstance().player) {
            playLocalSound(x, y, z, sound, source, volume, pitch, false);
        }
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
        // distanceDelay is ignored; Minecraft delays a sound over 10 blocks away by its distance
        // at 40 blocks per second.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound.getLocation(), source, volume,
                pitch, random, false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }
}
