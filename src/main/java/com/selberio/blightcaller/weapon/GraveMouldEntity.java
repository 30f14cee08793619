package com.selberio.blightcaller.weapon;

import com.selberio.blightcaller.config.BlightcallerConfig;
import com.selberio.blightcaller.curse.SkillMarkers;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.entity.SpellCloud;

import org.jetbrains.annotations.Nullable;

/**
 * Grave Mould patch: a spell cloud that strengthens its caster's hits on targets standing
 * inside it, by the mould_rot value of the cloud's spell.
 *
 * Each caster keeps at most the configured number of patches; when a new one appears,
 * the oldest ones begin to despawn.
 */
public class GraveMouldEntity extends SpellCloud {
    private static final int WITHER_TICKS = 10;

    /** Live patches per caster, oldest first. Cleaned lazily by liveness and on stop. */
    private static final Map<UUID, ArrayDeque<GraveMouldEntity>> PATCHES = new HashMap<>();

    private boolean counted;
    private double boost;

    public GraveMouldEntity(EntityType<? extends SpellCloud> type, Level world) {
        super(type, world);
    }

    @Override
    public void tick() {
        super.tick();
        // Runs once per entity, server only, after the first super.tick. The flag is set even when
        // there is no owner, so an ownerless patch is never queued and keeps boost 0.
        if (!counted && !isRemoved() && !level().isClientSide()) {
            counted = true;
            // Once on the server: update the size and count the patch against the caster's cap.
            this.refreshDimensions();
            count();
        }
    }

    private void count() {
        var caster = getOwner();
        if (caster == null) {
            return;
        }
        this.boost = boostOf(getSpellEntry());
        var queue = PATCHES.computeIfAbsent(caster.getUUID(), key -> new ArrayDeque<>());
        // Removed and despawning patches leave the queue first, so the cap counts only live ones.
        queue.removeIf(patch -> patch.isRemoved() || patch.isDespawning());
        queue.addLast(this);
        // A configured cap of 0 or less still allows one patch.
        int max = Math.max(1, BlightcallerConfig.get(BlightcallerConfig.GRAVE_MOULD_MAX_PATCHES));
        // Evicts oldest first. With a cap of 3, a fourth patch makes the first wither over
        // WITHER_TICKS, and that one stops giving a boost at once because it has left the queue.
        while (queue.size() > max) {
            var old = queue.pollFirst();
            if (old != null && old != this) {
                old.beginDespawn(WITHER_TICKS);
            }
        }
    }

    /** Drops removed patches from the cap queues. */
    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        if (!level().isClientSide()) {
            PATCHES.values().forEach(queue -> queue.remove(this));
            // Drops empty queues so the isEmpty shortcut in boost holds.
            PATCHES.values().removeIf(ArrayDeque::isEmpty);
        }
    }

    private static double boostOf(@Nullable Holder<Spell> spell) {
        if (spell == null || spell.value().impacts == null) {
            return 0;
        }
        for (var impact : spell.value().impacts) {
            var custom = SkillMarkers.handler(impact);
            if (custom != null && custom.startsWith("blightcaller:mould_rot/")) {
                var params = SkillMarkers.values(custom, "blightcaller:mould_rot/");
                if (params != null && params.length >= 1) {
                    return params[0];
                }
            }
        }
        return 0;
    }

    /** Strength modifier every hit of the caster gets while the target stands inside one
     *  of the caster's patches (the strongest counted boost, patches do not stack). */
    public static double boost(@Nullable UUID caster, LivingEntity target) {
        if (caster == null || PATCHES.isEmpty()) {
            return 0;
        }
        var queue = PATCHES.get(caster);
        if (queue == null) {
            return 0;
        }
        // Distance is measured in 3D from the target's mid-height to the patch position. The
        // radius is half the patch width, so a width of 5.0 gives 2.5.
        var pos = target.position().add(0, target.getBbHeight() / 2.0, 0);
        double best = 0;
        for (var patch : queue) {
            // Patches that cannot beat the current best are skipped, so the strongest wins.
            if (patch.boost <= best || patch.isRemoved() || !patch.isActive() || patch.level() != target.level()) {
                continue;
            }
            double radius = patch.getBbWidth() / 2.0;
            if (pos.distanceToSqr(patch.position()) <= radius * radius) {
                best = patch.boost;
            }
        }
        return best;
    }

    static void clear() {
        PATCHES.clear();
    }
}
