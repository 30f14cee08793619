package com.selberio.blightcaller.curse;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Curse damage attributed to its caster, with a death message that names the caster, or the
 * victim's kill credit when there is no caster.
 */
public class CurseDamageSource extends DamageSource {

    public CurseDamageSource(Holder<DamageType> type, @Nullable Entity caster) {
        // No direct entity; the caster is the causing entity.
        super(type, null, caster);
    }

    @Override
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String key = "death.attack." + type().msgId();
        Entity killer = getEntity();
        // Without a caster, the victim's kill credit is named instead.
        if (killer == null) killer = victim.getKillCredit();
        // The ".player" key takes a second argument, the killer; the bare key takes only the
        // victim.
        return killer != null
                ? Component.translatable(key + ".player", victim.getDisplayName(), killer.getDisplayName())
                : Component.translatable(key, victim.getDisplayName());
    }
}
