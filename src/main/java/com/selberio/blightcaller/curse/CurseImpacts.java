package com.selberio.blightcaller.curse;

import com.selberio.blightcaller.Blightcaller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.api.spell.event.SpellHandlers;
import net.spell_engine.api.spell.registry.SpellRegistry;
import net.spell_engine.internals.SpellExecution;
import net.spell_engine.internals.SpellModifiers;
import net.spell_engine.internals.impact.SpellImpacts;
import net.spell_power.api.SpellPower;

import org.jetbrains.annotations.Nullable;

/**
 * The custom impact handler {@code blightcaller:curse/<factor>}. The curse status effect impact
 * before it in the same spell provides the effect, the duration and the amplifier, including
 * the modifiers.
 *
 * <p>Parameterized handlers are registered on {@link ServerAboutToStartEvent}, once the spell
 * registry is available.
 */
public final class CurseImpacts {
    /**
     * The factor follows the slash, so "blightcaller:curse/0.5" deals half the spell power. The
     * plain id has no slash and does not match this prefix.
     */
    public static final String PREFIX = "blightcaller:curse/";

    /** The handler without parameter, factor 1. */
    public static final ResourceLocation PLAIN = Blightcaller.id("curse");

    /** One warning per spell and handler. */
    private static final Set<String> warned = new HashSet<>();

    private CurseImpacts() {}

    /** Registers the plain handler and the listener that registers the parameterized ones. */
    public static void register() {
        // The plain handler needs no spell data and is registered immediately. Parameterized ids
        // are only known once the spell registry has loaded.
        register(PLAIN.toString(), 1.0D);
        NeoForge.EVENT_BUS.addListener(ServerAboutToStartEvent.class, CurseImpacts::onServerAboutToStart);
    }

    /** Registers a handler with the given factor. Returns false if the handler is no valid id. */
    private static boolean register(String handler, double factor) {
        // An id that does not parse returns false, and the caller logs a warning.
        ResourceLocation id = ResourceLocation.tryParse(handler);
        if (id == null) {
            return false;
        }
        // A failing handler is logged and reported as not applied instead of throwing out of the
        // spell engine.
        SpellHandlers.registerCustomImpact(id, (spell, power, caster, target, context) -> {
            try {
                return curse(handler, factor, spell, power, caster, target, context);
            } catch (Exception e) {
                Blightcaller.LOGGER.error("Blightcaller: curse impact {} of {} failed", handler, spell.getRegisteredName(), e);
                return new SpellHandlers.ImpactResult(false, false);
            }
        });
        return true;
    }

    /**
     * Applies the curse to {@code target}, extending existing entries.
     */
    public static SpellHandlers.ImpactResult curse(
            String handler, double factor,
            Holder<Spell> spell, SpellPower.Result power,
            LivingEntity caster, @Nullable Entity target, SpellExecution.ImpactContext context
    ) {
        return curse(handler, factor, spell, power, caster, target, context, true);
    }

    /**
     * Applies the curse to {@code target}.
     *
     * @param extend whether the application may extend existing entries
     * @return an applied result if an entry was created
     */
    public static SpellHandlers.ImpactResult curse(
            String handler, double factor,
            Holder<Spell> spell, SpellPower.Result power,
            LivingEntity caster, @Nullable Entity target, SpellExecution.ImpactContext context,
            boolean extend
    ) {
        LivingEntity living = Curses.living(target);
        // Non-living, client-side, dead and dying targets get nothing.
        if (living == null || living.level().isClientSide() || living.isDeadOrDying()) {
            return new SpellHandlers.ImpactResult(false, false);
        }
        CurseSource source = curseSource(caster, spell, handler, living);
        if (source == null) {
            // Set.add returns false for a pair it already holds, which limits the warning to one
            // per spell and handler.
            if (warned.add(spell.getRegisteredName() + "|" + handler)) {
                Blightcaller.LOGGER.warn("Blightcaller: spell {} has the curse impact {} without a curse status effect "
                        + "(effect in #blightcaller:curses) before it", spell.getRegisteredName(), handler);
            }
            return new SpellHandlers.ImpactResult(false, false);
        }

        int ticks = baseDurationTicks(caster, spell, source.impact(), context);
        // Snapshot of the spell power, scaled by the context multiplier.
        SpellPower.Result snapshot = new SpellPower.Result(power.school(), power.baseValue() * multiplier(context, spell),
                power.criticalChance(), power.criticalDamage());
        CurseApplication app = CurseApplication.cast(source.curse(), caster, snapshot, factor, ticks, caster.getRandom())
                .withAmplifier(amplifier(caster, spell, source.impact(), context));
        if (!extend) {
            app = app.withoutExtension();
        }
        // Pestilence starts a chain limited to a maximum number of carriers.
        if (Pestilence.isPestilence(source.curse())) {
            // The carrier limit follows the same status impact and charge modifier as the duration
            // and the amplifier.
            app = Pestilence.startChain(app, Pestilence.maxCarriers(caster, spell, source.impact(), context.chargeModifier()));
        }
        CurseEntry entry = Curses.apply(living, app);
        // afterCast also runs when no entry was created. InfectiousCurses only runs for a created
        // entry.
        Pestilence.afterCast(living, app, entry);
        if (entry != null) {
            InfectiousCurses.afterCurse(caster, spell, context, living, source.curse(), entry);
        }
        // The impact counts as applied only when Curses.apply returned an entry.
        return new SpellHandlers.ImpactResult(entry != null, false);
    }

    /** The total context multiplier of the impact. */
    public static float multiplier(SpellExecution.ImpactContext context, Holder<Spell> spell) {
        return context.distance(1.0F).total(spell);
    }

    /** A curse status effect impact and its curse. */
    public record CurseSource(Spell.Impact impact, Holder<MobEffect> curse) {}

    /**
     * The curse status effect impact before {@code handler} in the caster's {@code spell},
     * including modifiers. {@code null} if there is none.
     */
    @Nullable
    public static CurseSource curseSource(LivingEntity caster, Holder<Spell> spell, String handler) {
        return curseSource(caster, spell, handler, null);
    }

    /**
     * As {@link #curseSource(LivingEntity, Holder, String)}, preferring the last curse impact
     * whose {@code target_modifiers} allow {@code target}. Falls back to the last curse impact.
     */
    @Nullable
    public static CurseSource curseSource(LivingEntity caster, Holder<Spell> spell, String handler,
                                          @Nullable LivingEntity target) {
        // Impacts are read in spell order with the caster's modifiers included. Only curse impacts
        // that come before the handler are candidates.
        List<Spell.Impact> impacts = SpellModifiers.extendedImpactsOf(caster, spell).impacts();
        CurseSource last = null;
        CurseSource allowed = null;
        for (Spell.Impact impact : impacts) {
            if (impact == null || impact.action == null) {
                continue;
            }
            if (impact.action.type == Spell.Impact.Action.Type.CUSTOM
                    && impact.action.custom != null
                    && handler.equals(impact.action.custom.handler)) {
                // The first impact with a matching handler ends the search. If no curse impact
                // comes before it, or no impact matches the handler, the result is null.
                return allowed != null ? allowed : last;
            }
            Holder<MobEffect> curse = curseOf(impact);
            if (curse == null) {
                continue;
            }
            last = new CurseSource(impact, curse);
            // With a null target, allowed stays null, so the last curse impact before the handler
            // wins.
            if (target != null && SpellImpacts.evaluateImpactConditions(
                    target, caster, impact.target_modifiers).allowed()) {
                allowed = last;
            }
        }
        return null;
    }

    /** The amplifier of the curse status effect, with the modifiers, capped if a cap is set. */
    public static int amplifier(LivingEntity caster, Holder<Spell> spell, Spell.Impact statusImpact, SpellExecution.ImpactContext context) {
        Spell.Impact.Action.StatusEffect status = statusImpact.action.status_effect;
        int amplifier = status.amplifier;
        int cap = status.amplifier_cap;
        for (Spell.Modifier modifier : SpellModifiers.ofImpact(caster, spell, statusImpact, context.chargeModifier())) {
            amplifier += modifier.effect_amplifier_add;
            cap += modifier.effect_amplifier_cap_add;
        }
        // The cap only applies when the base cap is positive. For example, amplifier 1 with cap 2
        // and a modifier adding 3 and 1 gives min(4, 3) = 3. With a base cap of 0, modifiers that
        // raise the cap have no effect. Negative totals end as 0.
        if (status.amplifier_cap > 0) {
            amplifier = Math.min(amplifier, cap);
        }
        return Math.max(0, amplifier);
    }

    /** The curse of a status effect impact, null if it removes an effect, cannot be resolved or is no curse. */
    @Nullable
    private static Holder<MobEffect> curseOf(Spell.Impact impact) {
        if (impact.action.type != Spell.Impact.Action.Type.STATUS_EFFECT
                || impact.action.status_effect == null
                || impact.action.status_effect.effect_id == null
                || impact.action.status_effect.remove != null) {
            return null;
        }
        ResourceLocation id = ResourceLocation.tryParse(impact.action.status_effect.effect_id);
        if (id == null) {
            return null;
        }
        // Effects that are unregistered or not curses yield null, so they are never chosen as a
        // source.
        return BuiltInRegistries.MOB_EFFECT.getHolder(id).filter(Curses::isCurse).orElse(null);
    }

    /** The curse duration in ticks, status effect duration plus all modifiers, rounded. */
    public static int baseDurationTicks(LivingEntity caster, Holder<Spell> spell, Spell.Impact statusImpact, SpellExecution.ImpactContext context) {
        float seconds = statusImpact.action.status_effect.duration;
        for (Spell.Modifier modifier : SpellModifiers.ofImpact(caster, spell, statusImpact, context.chargeModifier())) {
            seconds += modifier.effect_duration_add;
        }
        // Seconds convert at 20 ticks each. For example, 4.5 s plus a 1.25 s modifier is 5.75 s,
        // which becomes 115 ticks. Negative totals become 0.
        return Math.max(0, Math.round(seconds * 20F));
    }

    /** The factor of a handler id: empty for other handlers and invalid factors. */
    public static OptionalDouble factorOf(@Nullable String handler) {
        if (handler == null) {
            return OptionalDouble.empty();
        }
        if (handler.equals(PLAIN.toString())) {
            return OptionalDouble.of(1.0D);
        }
        if (!handler.startsWith(PREFIX)) {
            return OptionalDouble.empty();
        }
        try {
            // For example, "blightcaller:curse/0.25" gives 0.25, and surrounding spaces are
            // trimmed. NaN, infinities and negative numbers give empty, as does text that does not
            // parse.
            double factor = Double.parseDouble(handler.substring(PREFIX.length()).trim().toLowerCase(Locale.ROOT));
            return !Double.isNaN(factor) && !Double.isInfinite(factor) && factor >= 0.0D
                    ? OptionalDouble.of(factor) : OptionalDouble.empty();
        } catch (NumberFormatException e) {
            return OptionalDouble.empty();
        }
    }

    private static void onServerAboutToStart(ServerAboutToStartEvent event) {
        try {
            // Without a spell registry, no parameterized handler is registered and the impact
            // stays unknown to the spell engine.
            Registry<Spell> spells = event.getServer().registryAccess().registry(SpellRegistry.KEY).orElse(null);
            if (spells == null) {
                return;
            }
            for (Spell spell : spells) {
                // Impacts inside modifiers are scanned too, so a handler that appears only in a
                // modifier is still registered.
                for (Spell.Impact impact : impactsOf(spell)) {
                    if (impact == null || impact.action == null || impact.action.type != Spell.Impact.Action.Type.CUSTOM
                            || impact.action.custom == null) {
                        continue;
                    }
                    String handler = impact.action.custom.handler;
                    // An id that is already registered is skipped, so it is registered once even
                    // when many spells share it or the server starts again.
                    if (handler == null || !handler.startsWith(PREFIX) || SpellHandlers.customImpact.containsKey(handler)) {
                        continue;
                    }
                    OptionalDouble factor = factorOf(handler);
                    if (factor.isEmpty() || !register(handler, factor.getAsDouble())) {
                        Blightcaller.LOGGER.warn("Blightcaller: invalid curse impact '{}', expected {}<factor>", handler, PREFIX);
                    }
                }
            }
        } catch (Exception e) {
            Blightcaller.LOGGER.error("Blightcaller: registering curse impacts failed", e);
        }
    }

    /** All impacts of a spell, of the base spell and of its modifiers. */
    private static List<Spell.Impact> impactsOf(Spell spell) {
        List<Spell.Impact> impacts = new ArrayList<>();
        if (spell.impacts != null) {
            impacts.addAll(spell.impacts);
        }
        if (spell.modifiers != null) {
            for (Spell.Modifier modifier : spell.modifiers) {
                if (modifier != null && modifier.impacts != null) {
                    impacts.addAll(modifier.impacts);
                }
            }
        }
        return impacts;
    }
}
