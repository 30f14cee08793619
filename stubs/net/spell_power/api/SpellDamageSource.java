// Stand-in for Spell Power's SpellDamageSource: a damage source of a school, caused by the caster.
package net.spell_power.api;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

public final class SpellDamageSource {
    private SpellDamageSource() {}

    /**
     * A damage source caused (directly) by the attacker. Its type is the data damage type with the school's
     * id, else minecraft:magic, else a direct type with message id "spell_power.<school path>".
     */
    public static DamageSource create(SpellSchool school, LivingEntity attacker) {
        return new DamageSource(damageType(school, attacker), attacker, attacker);
    }

    private static Holder<DamageType> damageType(SpellSchool school, LivingEntity attacker) {
        Optional<Registry<DamageType>> registry = attacker.level().registryAccess().registry(Registries.DAMAGE_TYPE);
        if (registry.isPresent()) {
            for (ResourceLocation id : new ResourceLocation[] {school.id, ResourceLocation.withDefaultNamespace("magic")}) {
                var holder = registry.get().getHolder(ResourceKey.create(Registries.DAMAGE_TYPE, id));
                if (holder.isPresent()) {
                    return holder.get();
                }
            }
        }
        return Holder.direct(new DamageType(school.id.getNamespace() + "." + school.id.getPath(), 0.1F));
    }
}
