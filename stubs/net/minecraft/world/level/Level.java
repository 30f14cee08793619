// Stand-in for Minecraft's Level: side flag, game time, registries, randomness, the blocks of a flat world
// (solid below y = 64, air above), block ray casts and entity queries. No chunks, fluids, light or weather.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class Level implements BlockGetter {
    /** The top of the flat world's ground: every block below this height is solid. */
    private static final int GROUND_TOP = 64;
    private static final BlockState GROUND = new Block(Block.Properties.of()).defaultBlockState();

    public final RandomSource random = RandomSource.create();
    private final boolean isClientSide;
    private final RegistryAccess registryAccess;
    private long gameTime;

    protected Level(boolean isClientSide, RegistryAccess registryAccess) {
        this.isClientSide = isClientSide;
        this.registryAccess = registryAccess;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public RandomSource getRandom() {
        return random;
    }

    /** Ticks this level has run. */
    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** The server this level runs on; null for a level that is not a server level. */
    public @Nullable MinecraftServer getServer() {
        return null;
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blockAt(pos.getX(), pos.getY(), pos.getZ());
    }

    private BlockState blockAt(int x, int y, int z) {
        // Every position below y 64 gives the one shared GROUND state and every other position
        // gives air, whatever x and z are; Minecraft's Level reads the loaded chunk instead.
        return y < GROUND_TOP ? GROUND : Blocks.AIR.defaultBlockState();
    }

    /** True when no block collision shape overlaps the box. */
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        // Only block shapes are tested and the entity argument is never read; Minecraft's
        // noCollision also checks entity collision boxes and the world border.
        int x0 = (int) Math.floor(box.minX);
        int y0 = (int) Math.floor(box.minY);
        int z0 = (int) Math.floor(box.minZ);
        int x1 = (int) Math.floor(box.maxX);
        int y1 = (int) Math.floor(box.maxY);
        int z1 = (int) Math.floor(box.maxZ);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockState state = blockAt(x, y, z);
                    if (state.isAir()) continue;
                    BlockPos pos = BlockPos.containing(x, y, z);
                    for (AABB part : state.getCollisionShape(this, pos).toAabbs()) {
                        if (part.move(x, y, z).intersects(box)) return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Walks the segment cell by cell and stops at the first cell whose block has a collision
     * shape (every stand-in block shape is empty or a full cube). Fluids are ignored: there are none.
     */
    public BlockHitResult clip(ClipContext context) {
        // The context's Block choice and entity are never read, so every shape kind tests the same
        // cube or nothing; Minecraft selects the collider, outline or visual shape per
        // ClipContext.Block.
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(delta.x);
        int stepY = (int) Math.signum(delta.y);
        int stepZ = (int) Math.signum(delta.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.z);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? (x + 1 - from.x) : (from.x - x));
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? (y + 1 - from.y) : (from.y - y));
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? (z + 1 - from.z) : (from.z - z));
        double t = 0.0;
        // The face entered last; for the starting cell it is the face facing back along the ray.
        Vec3 enteredNormal = delta.scale(-1.0);
        while (t <= 1.0) {
            BlockState state = blockAt(x, y, z);
            if (!state.isAir() && !state.getCollisionShape(this, BlockPos.containing(x, y, z)).isEmpty()) {
                return new BlockHitResult(from.add(delta.scale(t)), nearest(enteredNormal), BlockPos.containing(x, y, z));
            }
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                t = tMaxX;
                tMaxX += tDeltaX;
                x += stepX;
                enteredNormal = new Vec3(-stepX, 0, 0);
            } else if (tMaxY <= tMaxZ) {
                t = tMaxY;
                tMaxY += tDeltaY;
                y += stepY;
                enteredNormal = new Vec3(0, -stepY, 0);
            } else {
                t = tMaxZ;
                tMaxZ += tDeltaZ;
                z += stepZ;
                enteredNormal = new Vec3(0, 0, -stepZ);
            }
        }
        return BlockHitResult.miss(to, nearest(delta.scale(-1.0)), BlockPos.containing(to.x, to.y, to.z));
    }

    private static Direction nearest(Vec3 vector) {
        Direction best = null;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction direction : Direction.values()) {
            Vec3i normal = direction.getNormal();
            double dot = normal.getX() * vector.x + normal.getY() * vector.y + normal.getZ() * vector.z;
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    // ---- entities ----

    public abstract @Nullable Entity getEntity(int id);

    /** Entities (multipart pieces included) whose box overlaps {@code box}, other than {@code except}. */
    public abstract List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate);

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getEntities(null, box, entity -> true)) {
            if (type.isInstance(entity)) {
                T typed = type.cast(entity);
                if (predicate.test(typed)) found.add(typed);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    // ---- particles and sounds ----

    /** Shows a particle on this machine; a level with no one to show it to adds nothing. */
    public void addParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
    }

    /** Plays a sound to the players near the position, except {@code except}. */
    public abstract void playSound(@Nullable Player except, double x, double y, double z,
                                   SoundEvent sound, SoundSource source, float volume, float pitch);

    public void playSound(@Nullable Player except, double x, double y, double z,
                          Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /** Plays a sound on this machine only. A level with no local listener plays nothing. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source,
                               float volume, float pitch, boolean distanceDelay) {
    }
}
