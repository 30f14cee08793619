// Stand-in for the mod setup of Spell Engine and Spell Power: attributes on entities, the damage-taken
// multiplier, the casting engine, its projectile type, particle types and items.
package net.spell_engine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.spell_engine.api.entity.SpellEngineAttributes;
import net.spell_engine.entity.SpellProjectile;
import net.spell_engine.fx.SpellEngineParticles;
import net.spell_engine.internals.SpellHelper;
import net.spell_engine.item.SpellEngineItems;
import net.spell_power.api.SpellPowerMechanics;
import net.spell_power.api.SpellSchools;

/** Called once by the launcher, like the real mods' constructors. */
public final class SpellEngineMod {
    private static boolean initialized;

    private SpellEngineMod() {}

    public static synchronized void init(IEventBus modBus) {
        if (initialized) {
            return;
        }
        initialized = true;
        modBus.addListener(EntityAttributeModificationEvent.class, SpellEngineMod::onAttributeModification);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, LivingIncomingDamageEvent.class, SpellEngineMod::onIncomingDamage);
        SpellHelper.init();
        SpellProjectile.TYPE.toString();
        SpellEngineParticles.magic_skull.toString();
        SpellEngineItems.SPELL_BOOK.get();
        SpellEngineItems.SCROLL.get();
    }

    /** Players get the spell power attributes; every living type with attributes gets damage taken. */
    @SuppressWarnings("unchecked")
    private static void onAttributeModification(EntityAttributeModificationEvent event) {
        List<Holder<Attribute>> playerAttributes = new ArrayList<>(List.of(
                SpellSchools.SOUL.attributeEntry,
                SpellPowerMechanics.CRITICAL_CHANCE.attributeEntry,
                SpellPowerMechanics.CRITICAL_DAMAGE.attributeEntry,
                SpellPowerMechanics.HASTE.attributeEntry));
        for (Holder<Attribute> attribute : playerAttributes) {
            if (!event.has(EntityType.PLAYER, attribute)) {
                event.add(EntityType.PLAYER, attribute);
            }
        }
        Holder<Attribute> damageTaken = SpellEngineAttributes.DAMAGE_TAKEN.entry;
        if (damageTaken == null) {
            return;
        }
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (type == EntityType.PLAYER || DefaultAttributes.hasSupplier(type)) {
                var living = (EntityType<? extends LivingEntity>) type;
                if (!event.has(living, damageTaken)) {
                    event.add(living, damageTaken);
                }
            }
        }
    }

    /** Multiplies incoming damage by the target's damage-taken value; a hit player's DAMAGE_TAKEN passives answer the attacker. */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof Player player && event.getSource().getEntity() instanceof LivingEntity attacker
                && attacker != player) {
            SpellHelper.trigger("DAMAGE_TAKEN", player, null, attacker);
        }
        Holder<Attribute> damageTaken = SpellEngineAttributes.DAMAGE_TAKEN.entry;
        if (damageTaken == null) {
            return;
        }
        var instance = event.getEntity().getAttributes().getInstance(damageTaken);
        if (instance != null) {
            event.setAmount((float) (event.getAmount() * Math.max(0.0, instance.getValue())));
        }
    }
}
