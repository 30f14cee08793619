package com.selberio.blightcaller.client.fx;

import com.selberio.blightcaller.config.BlightcallerClientConfig;
import com.selberio.blightcaller.curse.CurseView;
import com.selberio.blightcaller.item.BlightcallerItems;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.spell_engine.rpg_series.item.Armor;

/**
 * The cosmetic effects of the armor sets, client side only. Two strands:
 *
 * The blightspore robe sheds spores: from the shoulders when the chest piece is worn, from the
 * hem when the legs are.
 *
 * The hexbinder hood's eye glows for the curses its wearer owns: it counts the nearby living
 * entities that carry a curse of that player's and eases toward a brightness that grows with
 * that count.
 */
public final class SetFx {
    private SetFx() {}

    /** The spore stamp the robe's motes are spawned with. */
    public static final long ROBE_SPORE = 0x99D169FFL;
    private static final boolean FULL_SET_ONLY = false;

    /** Motes per second from the shoulders. */
    private static final float SHOULDER_PER_SECOND = 1.6f;
    /** Motes per second from the hem. */
    private static final float HEM_PER_SECOND = 1.2f;
    private static final float CURSED_BOOST = 0.0f;

    /**
     * Per tick: from dark to 0.45 takes 9 ticks rising, 18 fading.
     */
    private static final float EYE_IN = 0.05f;
    private static final float EYE_OUT = 0.025f;

    /**
     * Spores only near the camera; compared squared, against 1024.
     */
    private static final double RANGE = 32.0;

    /** The eye counts cursed entities within this reach of its wearer. */
    private static final double EYE_RANGE = 24.0;

    // eye glow per wearer: {prev, now, target}, cosmetic, client side
    private static final Map<UUID, float[]> EYES = new HashMap<>();
    /**
     * Rebuilt every tick; a key here means the wearer was seen with the hood this tick.
     */
    private static final Map<UUID, Integer> CURSED = new HashMap<>();

    public static void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Nothing moves while paused; the eye state is only dropped once the level is gone.
        if (level == null || mc.player == null || mc.isPaused()) {
            // Losing the level drops all eye state; a pause keeps it frozen as it is.
            if (level == null) {
                EYES.clear();
                CURSED.clear();
            }
            return;
        }

        boolean spores = BlightcallerClientConfig.blightsporeSpores();
        boolean eye = BlightcallerClientConfig.hexbinderEye();
        // Cleared first so wearers who left or took off the hood lose their target this tick.
        CURSED.clear();
        for (Player player : level.players()) {
            if (!player.isAlive()) continue;

            if (eye && wears(player, BlightcallerItems.hexbinderRobe, EquipmentSlot.HEAD)) {
                int n = ownCursed(level, player);
                CURSED.put(player.getUUID(), n);
                // A new wearer starts dark and eases in toward the target.
                float[] glow = EYES.computeIfAbsent(player.getUUID(), u -> new float[3]);
                glow[2] = target(n);
            }

            // Not for players hidden from the local player, farther than RANGE from the camera, or
            // the camera entity itself in first person, where the motes would fill the view.
            if (spores
                    && !player.isInvisibleTo(mc.player)
                    && player.position().distanceToSqr(mc.gameRenderer.getMainCamera().getPosition())
                    < RANGE * RANGE
                    && (player != mc.getCameraEntity()
                    || !mc.options.getCameraType().isFirstPerson())) {
                shed(level, player);
            }
        }

        Iterator<Map.Entry<UUID, float[]>> it = EYES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, float[]> e = it.next();
            float[] g = e.getValue();
            // Anyone not counted this tick fades toward zero.
            if (!CURSED.containsKey(e.getKey())) g[2] = 0.0f;
            // The previous value is kept for interpolation in eyeGlow().
            g[0] = g[1];
            // Steps toward the target and stops on it, never overshooting.
            g[1] = g[1] < g[2]
                    ? Math.min(g[2], g[1] + EYE_IN)
                    : Math.max(g[2], g[1] - EYE_OUT);
            // Dropped only once fully dark, so a fade-out finishes first.
            if (g[0] <= 0.0f && g[1] <= 0.0f && g[2] <= 0.0f) it.remove();
        }
    }

    /** The eye's brightness this partial tick, 0 for anyone without a glowing eye. */
    public static float eyeGlow(Entity entity, float partialTick) {
        float[] g = EYES.get(entity.getUUID());
        return g == null ? 0.0f : Mth.lerp(partialTick, g[0], g[1]);
    }

    /**
     * The glow target: 0.45 for one curse, approaching full brightness as more stack up.
     */
    static float target(int cursed) {
        if (cursed <= 0) return 0.0f;
        // 1 curse gives 0.45, 2 give 0.571, 3 give 0.665; it approaches 1 but never reaches it.
        return 1.0f - 0.55f * (float) Math.pow(0.78, cursed - 1);
    }

    /** Counts the living entities near the player that carry at least one curse of theirs. */
    private static int ownCursed(ClientLevel level, Player player) {
        UUID id = player.getUUID();
        int n = 0;
        // The box grows by 24 on every side, so this reach is box-shaped, not a sphere.
        for (LivingEntity mob : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(EYE_RANGE),
                e -> e != player && e.isAlive())) {
            CurseView view = CurseView.of(mob).orElse(null);
            if (view == null) continue;
            for (CurseView.Line line : view.lines()) {
                // A mob counts once however many of the player's curses it carries.
                if (line.of(id) != null) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    private static void shed(ClientLevel level, Player player) {
        Armor.Set<?> set = BlightcallerItems.blightsporeRobe;
        boolean top = wears(player, set, EquipmentSlot.CHEST);
        boolean bottom = wears(player, set, EquipmentSlot.LEGS);
        if (!top && !bottom) return;
        // Only a standing or crouching figure sheds.
        Pose pose = player.getPose();
        if (pose != Pose.STANDING && pose != Pose.CROUCHING) return;

        RandomSource random = level.random;
        float boost = 1.0f;
        // The body's own forward and side axes, so the motes leave from the shoulders.
        float yaw = player.yBodyRot * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        // The forward axis turned a quarter turn in the xz plane.
        double sx = -fz;
        double sz = fx;

        // Heights follow the player's bounding box.
        double scale = player.getBbHeight() / 1.8;
        // Checked once per tick: 1.6 / 20 = 0.08 chance, about 1.6 motes a second at 20 ticks per
        // second.
        if (top && random.nextFloat() < SHOULDER_PER_SECOND * boost / 20.0f) {
            double side = random.nextBoolean() ? 1.0 : -1.0;
            // 0.6 to 0.74 out to one side, up to 0.18 forward or back.
            double out = 0.6 + random.nextFloat() * 0.14;
            double fwd = (random.nextFloat() - 0.5) * 0.36;
            double y = (1.5 + random.nextFloat() * 0.2) * scale;
            // A slight sideways drift away from the shoulder.
            spore(level,
                    player.getX() + sx * side * out + fx * fwd,
                    player.getY() + y,
                    player.getZ() + sz * side * out + fz * fwd,
                    sx * side * 0.006,
                    sz * side * 0.006,
                    46 + random.nextInt(20),
                    0.013f, 1.0f);
        }
        // 1.2 / 20 = 0.06 chance per tick.
        if (bottom && random.nextFloat() < HEM_PER_SECOND * boost / 20.0f) {
            double a = random.nextFloat() * Mth.TWO_PI;
            double r = 0.44 + random.nextFloat() * 0.08;
            double y = (0.18 + random.nextFloat() * 0.14) * scale;
            // Around the hem, with a lower birth speed and a shorter life.
            double cx = Math.cos(a), cz = Math.sin(a);
            spore(level, player.getX() + cx * r, player.getY() + y, player.getZ() + cz * r,
                    cx * 0.004, cz * 0.004, 28 + random.nextInt(12), 0.008f, 0.95f);
        }
    }

    private static void spore(ClientLevel level, double x, double y, double z,
                              double vx, double vz, int life, float sink, float scale) {
        BlightParticle p = BlightParticle.spawn(level, BlightParticle.Kind.SPORE,
                x, y, z, vx, 0.0, vz, ROBE_SPORE, scale, null, null);
        // Only a mote that was actually spawned gets its life and sink.
        if (p != null) p.shed(life, sink);
    }

    /** Whether a player wears the set's piece in that slot. */
    static boolean wears(Player player, Armor.Set<?> set, EquipmentSlot slot) {
        if (set == null) return false;
        Item item = switch (slot) {
            case HEAD -> set.head;
            case CHEST -> set.chest;
            case LEGS -> set.legs;
            // FEET and every other slot resolve to the feet piece.
            default -> set.feet;
        };
        return is(player, slot, item);
    }

    private static boolean is(Player player, EquipmentSlot slot, Item item) {
        // A set with no piece for that slot never matches.
        return item != null && player.getItemBySlot(slot).is(item);
    }
}
