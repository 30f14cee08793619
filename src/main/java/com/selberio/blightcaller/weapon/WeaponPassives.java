/*
 * Wires two weapon passives into the game. init registers the Bone Spike custom impact, which only
 * sends bone and ash particles around the target. It also clears the Grave Mould patch caps when
 * the server stops, so patch queues do not carry over into the next server. onRegister builds and
 * registers the Grave Mould entity type when the entity type registry fires.
 */
package com.selberio.blightcaller.weapon;

import com.selberio.blightcaller.Blightcaller;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.spell_engine.api.spell.event.SpellHandlers;

import org.jetbrains.annotations.Nullable;

/**
 * Weapon passives: the Bone Spike impact visuals and the Grave Mould patch entity type.
 */
public final class WeaponPassives {
    /** Custom impact handler id of the Bone Spike visuals. */
    public static final ResourceLocation FX_BONE_SPIKE = Blightcaller.id("fx_bone_spike");

    /** Entity type id of the Grave Mould patch. */
    public static final ResourceLocation GRAVE_MOULD_ID = Blightcaller.id("grave_mould");
    /**
     * Stays null until onRegister runs for the entity type registry.
     */
    public static EntityType<GraveMouldEntity> GRAVE_MOULD;

    private WeaponPassives() {}

    public static void init() {
        SpellHandlers.registerCustomImpact(FX_BONE_SPIKE, (spell, power, caster, target, context) -> {
            return boneSpike(target);
        });
        // GraveMouldEntity keeps patch queues in a static map that would otherwise outlive the
        // server.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> GraveMouldEntity.clear());
    }

    public static void onRegister(RegisterEvent event) {
        if (event.getRegistryKey().equals(Registries.ENTITY_TYPE)) {
            // Five blocks wide, so GraveMouldEntity.boost uses a 2.5 block radius at this base
            // size.
            GRAVE_MOULD = EntityType.Builder.<GraveMouldEntity>of(GraveMouldEntity::new, MobCategory.MISC)
                    .sized(5.0F, 0.5F)
                    .fireImmune()
                    .clientTrackingRange(64)
                    .updateInterval(20)
                    .build("grave_mould");
            Registry.register(BuiltInRegistries.ENTITY_TYPE, GRAVE_MOULD_ID, GRAVE_MOULD);
        }
    }

    /**
     * Shared by every call, because Bone Spike is visual only.
     */
    private static final SpellHandlers.ImpactResult NO_EFFECT = new SpellHandlers.ImpactResult(false, false);

    private static SpellHandlers.ImpactResult boneSpike(@Nullable Entity target) {
        try {
            // Particles are sent from the server only, so on a client level or with no target
            // nothing happens.
            if (target != null && target.level() instanceof ServerLevel world) {
                double x = target.getX();
                double y = target.getY();
                double z = target.getZ();
                // For example, a width of 0.6 gives 0.15, which is raised to 0.2; a width of 1.4
                // gives 0.35.
                double spread = Math.max(0.2, target.getBbWidth() * 0.25);
                var bone = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BONE_BLOCK.defaultBlockState());
                // Bone shards at the feet, a short column of bone above them, then ash.
                world.sendParticles(bone, x, y + 0.1, z, 18, spread, 0.05, spread, 0.25);
                // Four bursts at 0.25, 0.55, 0.85 and 1.15 above the feet.
                for (int i = 0; i < 4; i++) {
                    world.sendParticles(bone, x, y + 0.25 + i * 0.3, z, 3, 0.08, 0.1, 0.08, 0.05);
                }
                world.sendParticles(ParticleTypes.WHITE_ASH, x, y + 0.4, z, 10, spread, 0.4, spread, 0.02);
            }
        } catch (Exception error) {
            // The error is caught and logged, so a failure in the visuals never reaches the spell
            // impact and NO_EFFECT is still returned.
            Blightcaller.LOGGER.error("Blightcaller: Bone Spike visuals failed", error);
        }
        return NO_EFFECT;
    }
}
