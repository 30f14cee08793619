// Stand-in for Spell Engine's spell execution: releases a cast, delivers it and runs its impacts in order.
package net.spell_engine.internals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.api.spell.event.SpellEvents;
import net.spell_engine.api.spell.event.SpellHandlers;
import net.spell_engine.entity.SpellCloud;
import net.spell_engine.entity.SpellProjectile;
import net.spell_engine.internals.casting.SpellCast;
import net.spell_engine.internals.casting.SpellCaster;
import net.spell_engine.internals.container.SpellContainerSource;
import net.spell_engine.internals.impact.SpellImpacts;
import net.spell_engine.internals.target.EntityRelations;
import net.spell_engine.internals.target.SpellTarget;
import net.spell_engine.utils.TargetHelper;
import net.spell_power.api.SpellDamageSource;
import net.spell_power.api.SpellPower;
import net.spell_power.api.SpellSchool;
import net.spell_power.api.SpellSchools;

import org.jetbrains.annotations.Nullable;

public final class SpellHelper {
    /** A channel tick still to come. */
    private record Channel(LivingEntity caster, Holder<Spell> spell, List<Entity> targets, int index, long due) {}

    private static final List<Channel> CHANNELS = new ArrayList<>();
    /** Players seen casting: the cast lasts from the press through its cast time, and at least the tick after it. */
    private static final List<Player> CASTING = new ArrayList<>();

    private SpellHelper() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
            for (Channel channel : List.copyOf(CHANNELS)) {
                if (!channel.caster().isAlive()) {
                    CHANNELS.remove(channel);
                } else if (channel.caster().level().getGameTime() >= channel.due()) {
                    CHANNELS.remove(channel);
                    release(channel.caster(), channel.spell(), channel.targets(), channel.index());
                }
            }
            CASTING.removeIf(player -> {
                SpellCast.Process process = player.getSpellCastProcess();
                if (process != null && process.spellCastTicksSoFar(player.level().getGameTime()) <= Math.max(1, process.length())) return false;
                player.setSpellCastProcess(null);
                return true;
            });
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> {
            CHANNELS.clear();
            CASTING.clear();
        });
    }

    /**
     * Casts a spell at the aimed entities: fires SPELL_CAST and the SPELL_CAST passives, then releases
     * it; a channelled spell releases again on each of its channel ticks, spread over its cast time.
     * Returns the targets, or null while the spell cools down.
     */
    @Nullable
    public static List<Entity> cast(LivingEntity caster, Holder<Spell> spell, List<? extends Entity> aimed) {
        if (coolingDown(caster, spell)) {
            return null;
        }
        startCooldown(caster, spell);
        List<Entity> targets = targets(caster, spell, aimed);
        SpellEvents.SPELL_CAST.invoke(listener -> listener.onSpellCast(new SpellEvents.CastArgs(caster, spell, targets)));
        trigger("SPELL_CAST", caster, spell, targets.isEmpty() ? caster : targets.get(0));
        Spell.Cast cast = spell.value().active == null ? null : spell.value().active.cast;
        if (caster instanceof Player player) {
            player.setSpellCastProcess(new SpellCast.Process(spell, caster.level().getGameTime(), cast == null ? 0 : Math.round(cast.duration * 20F), targets));
            if (!CASTING.contains(player)) CASTING.add(player);
        }
        if (SpellParameters.isChanneled(spell.value())) {
            int every = Math.max(1, Math.round(cast.duration * 20F / cast.channelTicks()));
            long now = caster.level().getGameTime();
            for (int i = 1; i < cast.channelTicks(); i++) {
                CHANNELS.add(new Channel(caster, spell, targets, i, now + (long) i * every));
            }
        }
        release(caster, spell, targets, 0);
        return targets;
    }

    private static void release(LivingEntity caster, Holder<Spell> spell, List<Entity> targets, int channelTick) {
        var context = new SpellExecution.ImpactContext().power(schoolPower(caster, spell)).channeled(1F, channelTick);
        for (Entity target : targets) {
            deliver(caster, spell, target, context);
        }
    }

    /** AIM: the aimed entities (else the one in the caster's view); AREA: enemies around the caster; SELF. */
    private static List<Entity> targets(LivingEntity caster, Holder<Spell> spell, List<? extends Entity> aimed) {
        // Only SELF and AREA are told apart here; every other target type, BEAM for example, is
        // handled as AIM in this stub, whereas Spell Engine gives each type its own targeting.
        String type = spell.value().target == null ? "AIM" : spell.value().target;
        if (type.equals("SELF")) {
            return List.of(caster);
        }
        float range = SpellParameters.getRange(caster, spell);
        if (type.equals("AREA")) {
            return new ArrayList<>(around(caster, caster.position(), range));
        }
        if (!aimed.isEmpty()) {
            return new ArrayList<>(aimed);
        }
        Entity seen = TargetHelper.targetFromRaycast(caster, range, e -> e instanceof LivingEntity
                && EntityRelations.actionAllowed(SpellTarget.FocusMode.DIRECT, SpellTarget.Intent.HARMFUL, caster, e));
        return seen == null ? new ArrayList<>() : new ArrayList<>(List.of(seen));
    }

    /** Living entities within the radius of the point that a harmful area action may hit. */
    private static List<LivingEntity> around(LivingEntity caster, Vec3 center, double radius) {
        return caster.level().getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius),
                e -> e != caster && e.isAlive() && e.position().distanceTo(center) <= radius
                        && EntityRelations.actionAllowed(SpellTarget.FocusMode.AREA, SpellTarget.Intent.HARMFUL, caster, e));
    }

    /** Sends the spell to one target: at once, as a projectile, or as a cloud where the target stands. */
    public static void deliver(LivingEntity caster, Holder<Spell> spell, Entity target, SpellExecution.ImpactContext context) {
        Spell.Deliver deliver = spell.value().deliver;
        String type = deliver == null || deliver.type == null ? "DIRECT" : deliver.type;
        if (type.equals("PROJECTILE")) {
            SpellProjectile.launch(caster, spell, target, deliver.velocity, context);
        } else if (type.equals("CLOUD") && deliver.cloud != null && deliver.cloud.entity_type_id != null) {
            var entityType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.tryParse(deliver.cloud.entity_type_id));
            if (entityType != null && caster.level() instanceof ServerLevel level && entityType.create(level) instanceof SpellCloud cloud) {
                cloud.setPos(target.position());
                cloud.onCreatedFromSpell(caster, spell, Math.round(deliver.cloud.time_to_live_seconds * 20F));
                level.addFreshEntity(cloud);
            }
        } else {
            // Any delivery type other than PROJECTILE or CLOUD hits the target at once in this
            // stub, METEOR and STASH_EFFECT included. Spell Engine delivers each of those its own
            // way.
            hit(caster, spell, target, context);
        }
    }

    /** The spell reaching a target: its impacts there, then on the others within its area impact. */
    public static void hit(LivingEntity caster, Holder<Spell> spell, Entity target, SpellExecution.ImpactContext context) {
        performImpacts(caster, spell, target, context);
        float radius = spell.value().area_impact == null ? 0 : spell.value().area_impact.radius;
        for (Spell.Modifier modifier : SpellModifiers.of(caster, spell)) {
            if (modifier.replacing_area_impact != null) {
                radius = modifier.replacing_area_impact.radius;
            }
        }
        if (radius > 0) {
            for (LivingEntity other : around(caster, target.position(), radius)) {
                if (other != target) {
                    performImpacts(caster, spell, other, context);
                }
            }
        }
    }

    /** A cloud's impacts on every entity inside it. */
    public static void cloudImpact(SpellCloud cloud) {
        if (!(cloud.getOwner() instanceof LivingEntity owner) || cloud.getSpellEntry() == null) {
            return;
        }
        var context = new SpellExecution.ImpactContext().power(schoolPower(owner, cloud.getSpellEntry()));
        for (LivingEntity inside : cloud.level().getEntitiesOfClass(LivingEntity.class, cloud.getBoundingBox(),
                e -> e != owner && e.isAlive()
                        && EntityRelations.actionAllowed(SpellTarget.FocusMode.AREA, SpellTarget.Intent.HARMFUL, owner, e))) {
            performImpacts(owner, cloud.getSpellEntry(), inside, context);
        }
    }

    /**
     * The spell's impacts and those its caster's modifiers add, in order, on one target. An impact whose
     * target modifiers refuse the target is skipped; the matching ones scale its power. An active spell
     * then triggers the caster's SPELL_IMPACT passives. True if any impact applied.
     */
    public static boolean performImpacts(LivingEntity caster, Holder<Spell> spell, Entity target,
                                         SpellExecution.ImpactContext context) {
        SpellPower.Result plain = context.power() != null ? context.power() : schoolPower(caster, spell);
        float multiplier = 1F;
        for (Spell.Modifier modifier : SpellModifiers.of(caster, spell)) {
            if (modifier.power_modifier != null) {
                multiplier += modifier.power_modifier.power_multiplier;
            }
        }
        boolean applied = false;
        for (Spell.Impact impact : SpellModifiers.extendedImpactsOf(caster, spell).impacts()) {
            if (impact == null || impact.action == null || impact.action.type == null || target.isRemoved()) {
                continue;
            }
            float scale = multiplier;
            if (target instanceof LivingEntity living) {
                var conditions = SpellImpacts.evaluateImpactConditions(living, caster, impact.target_modifiers);
                if (!conditions.allowed()) {
                    continue;
                }
                scale *= conditions.powerMultiplier();
            }
            var power = new SpellPower.Result(plain.school(), plain.baseValue() * scale, plain.criticalChance(), plain.criticalDamage());
            applied |= performImpact(caster, spell, impact, target, power, context);
        }
        if (spell.value().type == Spell.Type.ACTIVE) {
            trigger("SPELL_IMPACT", caster, spell, target);
        }
        return applied;
    }

    private static boolean performImpact(LivingEntity caster, Holder<Spell> spell, Spell.Impact impact, Entity target,
                                         SpellPower.Result power, SpellExecution.ImpactContext context) {
        var action = impact.action;
        switch (action.type) {
            case DAMAGE -> {
                if (!(target instanceof LivingEntity living) || action.damage == null) {
                    return false;
                }
                var value = power.random(SpellPower.getVulnerability(living, power.school()));
                float amount = (float) (value.amount() * action.damage.spell_power_coefficient * context.total(spell));
                // Every damage impact lands in full, also right after another hit.
                living.invulnerableTime = 0;
                return amount > 0 && living.hurt(SpellDamageSource.create(power.school(), caster), amount);
            }
            case STATUS_EFFECT -> {
                var status = action.status_effect;
                if (!(target instanceof LivingEntity living) || status == null || status.effect_id == null) {
                    return false;
                }
                var effect = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.tryParse(status.effect_id));
                if (effect.isEmpty()) {
                    return false;
                }
                if (status.remove != null) {
                    return living.removeEffect(effect.get());
                }
                float seconds = status.duration;
                int amplifier = status.amplifier;
                int cap = status.amplifier_cap;
                for (Spell.Modifier modifier : SpellModifiers.ofImpact(caster, spell, impact, context.chargeModifier())) {
                    seconds += modifier.effect_duration_add;
                    amplifier += modifier.effect_amplifier_add;
                    cap += modifier.effect_amplifier_cap_add;
                }
                if (status.amplifier_cap > 0) {
                    amplifier = Math.min(amplifier, cap);
                }
                int ticks = Math.round(seconds * 20F);
                return ticks > 0 && living.addEffect(new MobEffectInstance(effect.get(), ticks, Math.max(0, amplifier)), caster);
            }
            case CUSTOM -> {
                var handler = action.custom == null || action.custom.handler == null ? null
                        : SpellHandlers.customImpact.get(action.custom.handler);
                return handler != null && handler.onSpellImpact(spell, power, caster, target, context).applied();
            }
            // HEAL, FIRE, SPAWN, TELEPORT and the other action types apply nothing in this stub
            // and report false, whereas Spell Engine carries them out.
            default -> {
                return false;
            }
        }
    }

    /**
     * Casts the caster's passives with a trigger of this type: the spell matches, the target meets the
     * conditions, the chance rolls and the passive does not cool down. The trigger target is the one
     * an AIM passive hits.
     */
    public static void trigger(String type, LivingEntity caster, @Nullable Holder<Spell> spell, Entity target) {
        if (!(caster instanceof Player player) || caster.level().isClientSide()) {
            return;
        }
        for (Holder<Spell> passive : SpellContainerSource.passiveSpellsOf(player)) {
            var triggers = passive.value().passive == null ? null : passive.value().passive.triggers;
            for (Spell.Trigger trigger : triggers == null ? List.<Spell.Trigger>of() : triggers) {
                if (type.equals(trigger.type)
                        && (trigger.spell == null || spell != null && SpellModifiers.matches(trigger.spell, spell.getRegisteredName()))
                        && (!(target instanceof LivingEntity living) || SpellImpacts.conditionsMet(trigger.target_conditions, living, caster))
                        && !coolingDown(caster, passive) && caster.getRandom().nextFloat() < trigger.chance) {
                    startCooldown(caster, passive);
                    var context = new SpellExecution.ImpactContext().power(schoolPower(caster, passive));
                    for (Entity hit : targets(caster, passive, List.of(target))) {
                        deliver(caster, passive, hit, context);
                    }
                    break;
                }
            }
        }
    }

    /** The caster's power in the spell's school (Soul when it names none). */
    private static SpellPower.Result schoolPower(LivingEntity caster, Holder<Spell> spell) {
        ResourceLocation id = spell.value().school == null ? null : ResourceLocation.tryParse(spell.value().school);
        SpellSchool school = id == null ? null : SpellSchools.getSchool(id);
        return SpellPower.getSpellPower(school == null ? SpellSchools.SOUL : school, caster);
    }

    private static boolean coolingDown(LivingEntity caster, Holder<Spell> spell) {
        return caster instanceof SpellCaster.Player player && player.getCooldownManager().isCoolingDown(spell);
    }

    private static void startCooldown(LivingEntity caster, Holder<Spell> spell) {
        var cost = spell.value().cost;
        if (caster instanceof SpellCaster.Player player && cost != null && cost.cooldown != null && cost.cooldown.duration > 0) {
            player.getCooldownManager().set(spell, Math.round(cost.cooldown.duration * 20F));
        }
    }
}
