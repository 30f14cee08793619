// Stand-in for Minecraft's Particle: position, velocity, age and simple gravity/friction motion.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    /**
     * Fixed here; Minecraft's Particle constructor picks a random lifetime.
     */
    protected int lifetime = 20;
    protected float gravity;
    protected float friction = 0.98f;
    protected float rCol = 1f;
    protected float gCol = 1f;
    protected float bCol = 1f;
    protected float alpha = 1f;
    protected float roll;
    protected float oRoll;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
    }

    public abstract ParticleRenderType getRenderType();

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        // No ground slowdown here; Minecraft also scales xd and zd by 0.7 on ticks ending
        // onGround.
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    /** Moves by the delta; with physics, a vertical move into a block stops at it. */
    public void move(double dx, double dy, double dz) {
        // Only vertical moves collide, against a fixed 0.2-block box; Minecraft collides the
        // particle's box on all axes.
        if (hasPhysics && dy != 0
                && !level.noCollision(null, new AABB(x - 0.1, y + dy, z - 0.1, x + 0.1, y + dy + 0.2, z + 0.1))) {
            onGround = dy < 0;
            dy = 0;
            yd = 0;
        } else if (dy != 0) {
            onGround = false;
        }
        setPos(x + dx, y + dy, z + dz);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setColor(float r, float g, float b) {
        rCol = r;
        gCol = g;
        bCol = b;
    }

    protected int getLightColor(float partialTick) {
        return LevelRenderer.getLightColor(level, BlockPos.containing(x, y, z));
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }
}
