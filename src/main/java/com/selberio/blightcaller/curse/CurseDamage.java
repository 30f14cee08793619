package com.selberio.blightcaller.curse;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.weapon.GraveMouldEntity;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.spell_power.api.SpellPower;
import net.spell_power.api.SpellSchools;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves one curse entry into actual damage: which caster the hit is attributed to, what a
 * snapshot is worth on the target (base × factor × critical × soul vulnerability), and how the
 * hit lands.
 */
public final class CurseDamage {

    /** The curse damage type. */
    public static final ResourceKey<DamageType> CURSE = ResourceKey.create(
            Registries.DAMAGE_TYPE, Blightcaller.id("curse"));

    private CurseDamage() {}

    /** The value of a curse entry on the target, with the target's soul vulnerability; never negative. */
    public static double amount(LivingEntity target, CurseEntry entry) {
        var vulnerability = SpellPower.getVulnerability(target, SpellSchools.SOUL);
        // For example power 10, factor 0.5 and base multiplier 0.2 give 6. A critical hit with
        // criticalDamage 1.5 and bonus 0 then gives 9, because criticalDamage is a full
        // multiplier, not an added fraction.
        double value = entry.power * entry.factor * (1.0 + vulnerability.powerBaseMultiplier());
        if (entry.critical) value *= entry.criticalDamage + vulnerability.criticalDamageBonus();
        // Negative vulnerability can push the value below zero, and the clamp keeps it at zero.
        return Math.max(0.0, value);
    }

    /** One tick of a curse entry, scaled by {@code scale}. */
    public static boolean tick(LivingEntity target, CurseEntry entry, double scale) {
        // With a tick number of 1.
        return tick(target, entry, scale, 1);
    }

    /**
     * One tick of a curse entry, scaled by {@code scale} and the caster's bonuses;
     * {@code tickNumber} drives the Deepening Rot bonus. A tick with no damage is skipped.
     */
    public static boolean tick(LivingEntity target, CurseEntry entry, double scale, int tickNumber) {
        // Server only, and a dying target takes no further curse ticks.
        if (!(target.level() instanceof ServerLevel level) || target.isDeadOrDying()) return false;
        // The caster may be null here and is passed as null to the bonus lookups. The hit then has
        // no attacker.
        LivingEntity caster = resolveCaster(level, entry.caster);
        // Each bonus multiplies as (1 + bonus), so the bonuses compound instead of adding up.
        float amount = (float) (amount(target, entry) * scale * (1.0 + DeepeningRot.bonus(caster, tickNumber))
                * (1.0 + SkillMarkers.coupDeGrace(caster, target))
                * (1.0 + GraveMouldEntity.boost(entry.caster, target)));
        // A zero or negative amount never calls hurt.
        if (amount <= 0.0f) return false;
        return hurt(target, new CurseDamageSource(type(level), caster), amount);
    }

    /**
     * Deals damage through the normal hurt path, but clears the target's invulnerability window
     * for the hit and restores it afterwards.
     */
    public static boolean hurt(LivingEntity target, CurseDamageSource source, float amount) {
        // Both fields are saved, zeroed for this hit, and restored in finally, even if hurt
        // throws. A curse tick then does not wait for the invulnerability window and does not
        // reset it for other hits.
        int invulnerableTime = target.invulnerableTime;
        float lastHurt = target.lastHurt;
        target.invulnerableTime = 0;
        target.lastHurt = 0.0f;
        try {
            return target.hurt(source, amount);
        } finally {
            target.invulnerableTime = invulnerableTime;
            target.lastHurt = lastHurt;
        }
    }

    public static Holder<DamageType> type(ServerLevel level) {
        // Throws if the curse damage type is not in the registry.
        return level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(CURSE);
    }

    /** Resolves a curse's caster to a living entity that is still in the world, or {@code null}. */
    public static @Nullable LivingEntity resolveCaster(ServerLevel level, @Nullable UUID caster) {
        if (caster == null) return null;
        MinecraftServer server = level.getServer();
        // Players are looked up across the whole server, so a caster in another dimension still
        // resolves. Other entities are looked up only in this level.
        ServerPlayer player = server.getPlayerList().getPlayer(caster);
        if (player != null) return player.isRemoved() ? null : player;
        Entity entity = level.getEntity(caster);
        return entity instanceof LivingEntity le && !le.isRemoved() ? le : null;
    }
}
