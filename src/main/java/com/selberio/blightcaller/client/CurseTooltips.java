/*
 * Adds calculated curse lines to spell tooltips on the client. register hooks each login, and scan
 * then walks the client spell registry, installing a guarded appender for every spell that has a
 * curse handler, a Last Rites impact or a curse-level bonus. append builds its lines in a fixed
 * order: the level bonus, then the first Last Rites impact, then one line per distinct curse
 * handler through curseLine. curseLine finds the status impact that applies the curse and formats
 * damage, slow, weaken or mark figures. impactsOf flattens the spell's own impacts and its
 * modifiers' impacts, and every scan over impacts relies on that order.
 */
package com.selberio.blightcaller.client;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.attribute.BlightcallerAttributes;
import com.selberio.blightcaller.config.BlightcallerConfig;
import com.selberio.blightcaller.curse.CurseImpacts;
import com.selberio.blightcaller.curse.CursePredicates;
import com.selberio.blightcaller.curse.Curses;
import com.selberio.blightcaller.curse.EnfeebleEffect;
import com.selberio.blightcaller.curse.GravebindEffect;
import com.selberio.blightcaller.curse.LastRites;
import com.selberio.blightcaller.curse.Pestilence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.api.spell.registry.SpellRegistry;
import net.spell_engine.api.spell.tooltip.TooltipTokens;
import net.spell_engine.internals.SpellModifiers;
import net.spell_power.api.SpellPower;
import net.spell_power.api.SpellSchools;

import org.jetbrains.annotations.Nullable;

/**
 * Appends computed curse lines to spell tooltips: damage per second, duration and total
 * for damaging curses; percentages for weaken and slow curses; the duration of mark curses;
 * Pestilence spread parameters; the curse-level bonus and Last Rites values.
 *
 * With a player the caster's own figures are used; without one, the base values.
 */
public final class CurseTooltips {

    /**
     * Translation keys for I18n.get; each format receives its arguments in the order given at its
     * call site, for example DAMAGE_KEY gets name, per-second damage, duration and total.
     */
    private static final String DAMAGE_KEY = "spell.tooltip.blightcaller.curse_damage";
    private static final String WEAKEN_KEY = "spell.tooltip.blightcaller.curse_weaken";
    private static final String LEVEL_KEY = "spell.tooltip.blightcaller.curse_level_bonus";
    private static final String SLOW_KEY = "spell.tooltip.blightcaller.curse_slow";
    private static final String MARK_KEY = "spell.tooltip.blightcaller.curse_mark";
    private static final String SPREAD_KEY = "spell.tooltip.blightcaller.curse_spread";
    private static final String LAST_RITES_KEY = "spell.tooltip.blightcaller.last_rites";
    private static final String LAST_RITES_BASE_KEY = "spell.tooltip.blightcaller.last_rites_base";
    private static final String LAST_RITES_BASE_SINGLE_KEY = "spell.tooltip.blightcaller.last_rites_base_single";

    /**
     * Compared as strings with condition.entity_predicate_id, so the toString form of these ids
     * must match the text the spell data carries.
     */
    private static final String CURSE_LEVEL_PREDICATE = Blightcaller.id("curse_level").toString();
    private static final String CASTER_SPELL_PREDICATE = Blightcaller.id("caster_has_spell").toString();

    /** Keys we have already registered an appender for. */
    private static final Set<ResourceLocation> OWN = new HashSet<>();

    private CurseTooltips() {
    }

    /**
     * Each call adds another listener, so a second call would make every login scan twice.
     */
    public static void register() {
        // Scan on each login, once the client level exists.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, event -> scan());
    }

    private static void scan() {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a client level nothing is registered; the next login tries again.
        if (level == null) {
            return;
        }
        SpellRegistry.stream(level).forEach(entry -> {
            ResourceLocation key = entry.key().location();
            // Spells without curse parts get no appender here, and any appender registered earlier
            // for them is left in place.
            if (!hasCurseParts(entry.value())) {
                return;
            }
            // Keys already in OWN are registered again on every scan, and unclaimed keys are
            // taken; a key whose appender came from elsewhere is skipped.
            if (OWN.contains(key) || TooltipTokens.customFor(key) == null) {
                TooltipTokens.registerCustom(key, args -> {
                    try {
                        return append(args.description(), args.spellEntry(), args.player());
                    } catch (Exception e) {
                        // A failing tooltip falls back to the plain description.
                        Blightcaller.LOGGER.error("Blightcaller: curse tooltip of {} failed", key, e);
                        return args.description();
                    }
                });
                // Recording the key lets later scans tell this class's appender apart from one
                // registered by other code.
                OWN.add(key);
            }
        });
    }

    /** Whether the spell carries anything worth a line: a curse handler, a curse-level
     *  bonus, or Last Rites. */
    private static boolean hasCurseParts(Spell spell) {
        // The first impact with a curse handler, Last Rites values or a positive curse-level bonus
        // is enough. The bonus is checked through levelBonus(impact), which passes no player.
        for (Spell.Impact impact : impactsOf(spell)) {
            if (handlerOf(impact) != null || lastRitesOf(impact) != null
                    || levelBonus(impact) > 0) {
                return true;
            }
        }
        return false;
    }

    /** The description with the calculated curse lines appended. */
    static String append(String description, Holder<Spell> spellEntry, @Nullable Player player) {
        Spell spell = spellEntry.value();
        List<String> lines = new ArrayList<>(2);

        // Curse-level bonus of damage and Last Rites impacts.
        double bonus = 0;
        // levels is the largest count of distinct curse-level parameters within a single impact,
        // and bonus is the largest per-level bonus; the two may come from different impacts.
        int levels = 0;
        for (Spell.Impact impact : impactsOf(spell)) {
            // Only DAMAGE impacts and Last Rites custom impacts count toward the curse-level
            // bonus.
            if (impact.action == null || (impact.action.type != Spell.Impact.Action.Type.DAMAGE
                    && lastRitesOf(impact) == null)) {
                continue;
            }
            Set<String> parameters = new HashSet<>();
            double impactBonus = 0;
            for (var modifier : impact.target_modifiers) {
                // With a player, caster-has-spell conditions are checked against that player, so
                // the bonus can differ from the one hasCurseParts saw.
                double modifierBonus = levelBonus(modifier, player);
                if (modifierBonus > 0) {
                    impactBonus += modifierBonus;
                    // levelBonus returns a positive value only when conditions is non-null, so
                    // this stream has a list to read; the set collects distinct curse-level
                    // parameters.
                    modifier.conditions.stream()
                            .filter(c -> CURSE_LEVEL_PREDICATE.equals(c.entity_predicate_id))
                            .forEach(c -> parameters.add(String.valueOf(c.entity_predicate_param)));
                }
            }
            if (impactBonus > 0) {
                levels = Math.max(levels, parameters.size());
                // Example: three modifiers with parameters 1, 2 and 3, each with multiplier 0.1,
                // give impactBonus 0.3 and three parameters, so 0.1 per level and levels 3.
                bonus = Math.max(bonus, impactBonus / Math.max(1, parameters.size()));
            }
        }
        if (bonus > 0) {
            // The level count shown is capped at 3; a bonus of 0.1 prints as "10%".
            lines.add(I18n.get(LEVEL_KEY, percent(bonus), Math.min(levels, 3)));
        }

        // Last Rites: the Soul Power base when set, then delay and factor.
        for (Spell.Impact impact : impactsOf(spell)) {
            LastRites.Values values = lastRitesOf(impact);
            if (values == null) {
                continue;
            }
            // With no player, Soul Power is 0, so the base line shows 0.
            if (values.base() > 0) {
                double soulPower = player == null ? 0
                        : SpellPower.getSpellPower(SpellSchools.SOUL, player).baseValue();
                lines.add(I18n.get(values.single() ? LAST_RITES_BASE_SINGLE_KEY : LAST_RITES_BASE_KEY,
                        number(values.base() * soulPower)));
            }
            lines.add(I18n.get(LAST_RITES_KEY, number(values.seconds()), number(values.factor())));
            break; // only the first Last Rites impact is described
        }

        // A handler that appears on several impacts still yields at most one line, because add
        // returns false for repeats.
        Set<String> described = new HashSet<>();
        for (Spell.Impact impact : impactsOf(spell)) {
            String handler = handlerOf(impact);
            if (handler == null || !described.add(handler)) {
                continue;
            }
            String line = curseLine(spellEntry, player, handler);
            if (line != null) {
                lines.add(line);
            }
        }
        if (lines.isEmpty()) {
            return description;
        }
        // Lines follow the description after a single space and are separated by spaces; when
        // there are no lines the description comes back unchanged.
        return description + " " + String.join(" ", lines);
    }

    @Nullable
    private static String curseLine(Holder<Spell> spellEntry, @Nullable Player player, String handler) {
        Spell spell = spellEntry.value();
        OptionalDouble baseFactor = CurseImpacts.factorOf(handler);
        Spell.Impact statusImpact = null;
        Holder<MobEffect> curse = null;
        if (player != null) {
            // With a player, CurseImpacts picks the status impact and curse; if it finds none, the
            // impact scan below is used instead.
            CurseImpacts.CurseSource source = CurseImpacts.curseSource(player, spellEntry, handler);
            if (source != null) {
                statusImpact = source.impact();
                curse = source.curse();
            }
        }
        if (curse == null) {
            // The last curse-carrying status impact before the handler's impact.
            for (Spell.Impact impact : impactsOf(spell)) {
                if (handler.equals(handlerOf(impact))) {
                    break;
                }
                Holder<MobEffect> candidate = curseOf(impact);
                if (candidate != null) {
                    statusImpact = impact;
                    curse = candidate;
                }
            }
        }
        if (curse == null || statusImpact == null || baseFactor.isEmpty()) {
            return null;
        }
        // The caster's effect_duration_add values are summed onto the base duration. A negative
        // result is clamped to 0, then scaled by the duration bonus; for example, 8 plus 2 with a
        // bonus of 0.25 gives 12.5.
        float baseDuration = statusImpact.action.status_effect.duration;
        if (player != null) {
            for (var modifier : SpellModifiers.ofImpact(player, spellEntry, statusImpact)) {
                baseDuration += modifier.effect_duration_add;
            }
        }
        double factor = baseFactor.getAsDouble();
        double duration = Math.max(0.0, baseDuration)
                * (1 + BlightcallerAttributes.curseDurationBonus(player));
        String name = curse.value().getDisplayName().getString();
        // Curses that deal no damage get a slow line (Gravebind), a weaken line (Enfeeble) or, for
        // any other curse, a mark line with name and duration.
        if (!Curses.dealsDamage(curse.value())) {
            if (curse.value() instanceof EnfeebleEffect || curse.value() instanceof GravebindEffect) {
                // level ends as the highest and floor as the lowest amplifier among this spell's
                // impacts that apply the curse; the MIN_VALUE sentinel shows that none were found.
                int level = Integer.MIN_VALUE;
                int floor = Integer.MAX_VALUE;
                for (Spell.Impact impact : impactsOf(spell)) {
                    if (curse.equals(curseOf(impact))) {
                        level = Math.max(level, impact.action.status_effect.amplifier);
                        floor = Math.min(floor, impact.action.status_effect.amplifier);
                    }
                }
                if (level == Integer.MIN_VALUE) {
                    level = floor = 0; // no impact of this spell applies the curse
                }
                if (curse.value() instanceof GravebindEffect) {
                    // The slow line gives the percentage for the highest amplifier first, then for
                    // the lowest.
                    return I18n.get(SLOW_KEY, name, number(duration),
                            percent(GravebindEffect.slow(level)), percent(GravebindEffect.slow(floor)));
                }
                // Amplifier modifiers of the caster's first matching impact raise the weaken level.
                if (player != null) {
                    for (Spell.Impact impact : impactsOf(spell)) {
                        if (curse.equals(curseOf(impact))) {
                            // Only the caster's modifiers for the first matching impact are added,
                            // because the break that follows stops the search.
                            for (var modifier : SpellModifiers.ofImpact(player, spellEntry, impact, null)) {
                                level += modifier.effect_amplifier_add;
                            }
                            break;
                        }
                    }
                }
                return I18n.get(WEAKEN_KEY, name, number(duration),
                        percent(EnfeebleEffect.bonus(level, false)),
                        percent(EnfeebleEffect.bonus(level, true)));
            }
            return I18n.get(MARK_KEY, name, number(duration));
        }
        // With no player, power is 0, so per-second damage and total both print as 0.
        double power = player == null ? 0 : SpellPower.getSpellPower(SpellSchools.SOUL, player).baseValue();
        double interval = BlightcallerConfig.get(BlightcallerConfig.CURSE_TICK_INTERVAL);
        double perTick = power * factor;
        // Example: power 10 and factor 0.5 give 5 per tick; with an interval of 10 ticks that is 5
        // × 20 / 10 = 10 per second. The total treats duration as seconds, so a duration of 6
        // gives 5 × 6 × 20 / 10 = 60.
        double perSecond = perTick * 20.0 / interval;
        double total = perTick * duration * 20.0 / interval;
        String line = I18n.get(DAMAGE_KEY, name, number(perSecond), number(duration), number(total));
        if (Pestilence.isPestilence(curse)) {
            // Pestilence also states its spread interval, radius and carrier cap.
            int max = Pestilence.maxCarriers(player, spellEntry, statusImpact, null);
            // The spread interval is configured in ticks and shown in seconds; for example, 40
            // becomes 2.
            double every = BlightcallerConfig.get(BlightcallerConfig.PESTILENCE_SPREAD_INTERVAL) / 20.0;
            line += " " + I18n.get(SPREAD_KEY, number(every),
                    number(BlightcallerConfig.get(BlightcallerConfig.PESTILENCE_SPREAD_RADIUS)), max);
        }
        return line;
    }

    /**
     * Spell impacts come first, then each modifier's impacts in order. Null lists and null
     * modifiers are skipped, and each call builds a new list.
     */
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

    /** The curse handler of a custom impact, or null when the handler has no curse factor. */
    @Nullable
    private static String handlerOf(Spell.Impact impact) {
        if (impact == null || impact.action == null
                || impact.action.type != Spell.Impact.Action.Type.CUSTOM
                || impact.action.custom == null) {
            return null;
        }
        String handler = impact.action.custom.handler;
        // Handlers without a curse factor, such as a Last Rites handler, give null here even
        // though the impact is custom.
        return CurseImpacts.factorOf(handler).isPresent() ? handler : null;
    }

    /** The curse of a status impact, or null for everything that is not a curse. */
    @Nullable
    private static Holder<MobEffect> curseOf(Spell.Impact impact) {
        if (impact == null || impact.action == null
                || impact.action.type != Spell.Impact.Action.Type.STATUS_EFFECT
                || impact.action.status_effect == null
                || impact.action.status_effect.effect_id == null) {
            return null;
        }
        // tryParse gives null for a malformed id. An unregistered id or a non-curse effect also
        // ends in null, through the empty holder and the filter.
        ResourceLocation id = ResourceLocation.tryParse(impact.action.status_effect.effect_id);
        if (id == null) {
            return null;
        }
        return BuiltInRegistries.MOB_EFFECT.getHolder(id)
                .filter(Curses::isCurse)
                .orElse(null);
    }

    /** Last Rites values of a custom impact, or null. */
    @Nullable
    private static LastRites.Values lastRitesOf(Spell.Impact impact) {
        if (impact == null || impact.action == null
                || impact.action.type != Spell.Impact.Action.Type.CUSTOM
                || impact.action.custom == null) {
            return null;
        }
        // An empty Optional, meaning the handler has no Last Rites values, becomes null for
        // callers.
        return LastRites.valuesOf(impact.action.custom.handler).orElse(null);
    }

    /** The sum of the power multipliers of the impact's curse-level target modifiers. */
    private static double levelBonus(Spell.Impact impact) {
        if (impact == null || impact.target_modifiers == null) {
            return 0;
        }
        double sum = 0;
        for (var modifier : impact.target_modifiers) {
            // No player is passed, so each caster-has-spell condition is checked with null.
            sum += levelBonus(modifier, null);
        }
        return sum;
    }

    /** The bonus of one curse-level target modifier, or 0 when a caster-has-spell
     *  condition is not met by the given player. */
    private static double levelBonus(Spell.Impact.TargetModifier target, @Nullable Player player) {
        if (target == null || target.modifier == null || target.conditions == null) {
            return 0;
        }
        boolean isLevel = false;
        // Null conditions are skipped. A single unmet caster-has-spell condition zeroes the
        // modifier even when a curse-level condition is present.
        for (Spell.TargetCondition condition : target.conditions) {
            if (condition == null) {
                continue;
            }
            if (CURSE_LEVEL_PREDICATE.equals(condition.entity_predicate_id)) {
                isLevel = true;
            } else if (CASTER_SPELL_PREDICATE.equals(condition.entity_predicate_id)
                    && !CursePredicates.hasSpell(player, condition.entity_predicate_param)) {
                return 0;
            }
        }
        // A modifier without a curse-level condition gives 0, and a negative multiplier is clamped
        // to 0.
        return isLevel ? Math.max(0, target.modifier.power_multiplier) : 0;
    }

    /** Formats a number the way spell tooltip tokens do. */
    private static String number(double value) {
        // The value is narrowed to float before formatting, so very precise doubles are rounded.
        return TooltipTokens.formattedNumber((float) value);
    }

    /** A fraction as a percentage with one decimal, trailing zeroes dropped. */
    private static String percent(double fraction) {
        // Rounds to one decimal: 0.1234 becomes round(123.4) = 123 and then 12.3, giving "12.3%".
        // For 0.25 the result 25.0 is whole, so the integer branch prints "25%".
        double percent = Math.round(fraction * 1000.0) / 10.0;
        String text = percent == Math.rint(percent)
                ? Integer.toString((int) percent)
                : Double.toString(percent);
        return text + "%";
    }
}
