/*
 * Turns the placeholder text in Blightcaller skill node descriptions into concrete numbers on the
 * client. On each login, scan walks the spell registry of the client level and registers a tooltip
 * token for every passive or modifier spell in the "blightcaller" namespace. Each token calls
 * fill, which reads values from the configuration, from skill markers found in the impacts, from
 * the spell itself and, for modifiers, from the spell they modify. Damage values scale with the
 * local player's soul spell power, and number gives German clients a decimal comma. A placeholder
 * that no source matches stays in the text unchanged.
 */
package com.selberio.blightcaller.client;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.config.BlightcallerConfig;
import com.selberio.blightcaller.curse.CurseImpacts;
import com.selberio.blightcaller.curse.EnfeebleEffect;
import com.selberio.blightcaller.curse.SkillMarkers;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.api.spell.registry.SpellRegistry;
import net.spell_engine.api.spell.tooltip.TooltipTokens;
import net.spell_power.api.SpellPower;
import net.spell_power.api.SpellSchools;

import org.jetbrains.annotations.Nullable;

/**
 * Fills the placeholders in the descriptions of the Blightcaller passive and modifier skill nodes
 * with values taken from the spell data, the skill markers ({@link SkillMarkers}) and the
 * configuration. The values are plugged in through a {@link TooltipTokens#registerCustom custom
 * token} per skill node, registered when the player logs in.
 */
public final class SkillNodeTooltips {
    /** Spell pattern of the modifiers that change the Enfeeble effect. */
    private static final ResourceLocation ENFEEBLE = Blightcaller.id("enfeeble");
    /**
     * Compared with the entity predicate id of target conditions, both for a passive's trigger
     * conditions and for the level 1 bonus sums in levelBonus.
     */
    private static final String CURSE_LEVEL = Blightcaller.id("curse_level").toString();
    /**
     * In levelBonus, the parameter of a condition with this predicate id names the skill node that
     * a target modifier needs.
     */
    private static final String CASTER_SPELL = Blightcaller.id("caster_has_spell").toString();

    /**
     * Only static members, so no instance is ever created.
     */
    private SkillNodeTooltips() {
    }

    /**
     * Registration waits for login because scan reads spells from the client level, which it needs
     * to exist; every login runs the scan again.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, e -> scan());
    }

    private static void scan() {
        var level = Minecraft.getInstance().level;
        // Without a level no token is registered, and the descriptions stay raw until a later
        // login finds one.
        if (level == null) {
            return;
        }
        SpellRegistry.stream(level)
                .forEach(entry -> {
                    var id = entry.key().location();
                    var spell = entry.value();
                    // Other namespaces and other spell types are skipped, so only Blightcaller
                    // passive and modifier nodes get a token.
                    if (!"blightcaller".equals(id.getNamespace())
                            || (spell.type != Spell.Type.PASSIVE
                                && spell.type != Spell.Type.MODIFIER)) {
                        return;
                    }
                    // Only the id is captured here; the spell is taken from the tooltip arguments
                    // each time, so the values follow the current data and player.
                    TooltipTokens.registerCustom(id, args -> {
                        try {
                            return fill(args.description(), id, args.spellEntry().value());
                        } catch (Exception e) {
                            Blightcaller.LOGGER.error("Blightcaller: skill node tooltip of {} failed", id, e);
                            return args.description();
                        }
                    });
                });
    }

    /**
     * Every replace swaps all copies of a placeholder, so the first source that fills it wins and
     * later sources find nothing. For example, when both a blightbloom and a soul_echo impact are
     * present, {soulburn_duration} comes from whichever impact comes first in the list.
     */
    static String fill(String description, ResourceLocation id, Spell spell) {
        // A description without '{' has no placeholders, which skips every lookup below.
        if (description.indexOf('{') < 0) {
            return description;
        }
        // Placeholders whose values come from the configuration.
        description = description.replace("{migration_range}",
                        number(BlightcallerConfig.get(BlightcallerConfig.SOUL_MIGRATION_RANGE)))
                .replace("{migration_jumps}",
                        Integer.toString(BlightcallerConfig.get(BlightcallerConfig.SOUL_MIGRATION_MAX_JUMPS)));
        // Impacts of the spell itself and of all its modifiers.
        var impacts = new ArrayList<Spell.Impact>(spell.impacts);
        // Summed effect amplifier additions of the modifiers.
        int amplifierAdd = 0;
        // Summed range additions of the modifiers.
        float rangeAdd = 0;
        // When there are several modifiers, the pattern of the last one is kept, while amplifier
        // and range additions are summed over all of them.
        String modifierSpell = null;
        if (spell.modifiers != null) {
            for (var modifier : spell.modifiers) {
                impacts.addAll(modifier.impacts);
                modifierSpell = modifier.spell_pattern;
                amplifierAdd += modifier.effect_amplifier_add;
                rangeAdd += modifier.range_add;
            }
        }
        // Duration of the soulburn effect applied by the impacts, -1 if there is none.
        float soulburnDuration = -1;
        // The spell's own impacts come before the modifier impacts, and the last matching soulburn
        // effect sets the duration.
        for (var check : impacts) {
            if (check.action != null
                    && check.action.type == Spell.Impact.Action.Type.STATUS_EFFECT
                    && check.action.status_effect != null
                    && Blightcaller.id("soulburn").toString().equals(check.action.status_effect.effect_id)) {
                soulburnDuration = check.action.status_effect.duration;
            }
        }
        // Each impact with a marker handler is sent by the marker prefix to one group of
        // placeholders; impacts without a handler add nothing.
        for (var impact : impacts) {
            var marker = SkillMarkers.handler(impact);
            if (marker == null) {
                continue;
            }
            if (marker.startsWith("blightcaller:deepening_rot/")) {
                var v = SkillMarkers.values(marker, "blightcaller:deepening_rot/");
                // Requiring v[0] > 0 prevents division by zero. Example: 0.05 per tick and a
                // maximum of 0.3 give 0.3 / 0.05 = 6; subtracting 1e-9 stops a quotient just above
                // 6 from rounding up to 7, and the +1 then gives 7 ticks.
                if (v != null && v.length >= 2 && v[0] > 0) {
                    description = description
                            .replace("{rot_per_tick}", percent(v[0]))
                            .replace("{rot_max}", percent(v[1]))
                            .replace("{rot_ticks}",
                                    Integer.toString((int) Math.ceil(v[1] / v[0] - 1e-9) + 1));
                }
            } else if (marker.startsWith("blightcaller:spreading_rot/")) {
                var v = SkillMarkers.values(marker, "blightcaller:spreading_rot/");
                if (v != null && v.length >= 1) {
                    description = description.replace("{spread_range}", number(v[0]));
                }
            } else if (marker.startsWith("blightcaller:power_sap/")) {
                var v = SkillMarkers.values(marker, "blightcaller:power_sap/");
                // Two values are needed: the sap fraction and its duration in seconds. A fraction
                // of 0.2 shows as 20% and as 10% for bosses.
                if (v != null && v.length >= 2) {
                    // Bosses are shown with half of the sap.
                    description = description
                            .replace("{sap}", percent(v[0]))
                            .replace("{sap_boss}", percent(v[0] * 0.5))
                            .replace("{sap_seconds}", number(v[1]));
                }
            } else if (marker.startsWith("blightcaller:enervation/")) {
                var v = SkillMarkers.values(marker, "blightcaller:enervation/");
                // The boss value is half, so 0.3 shows as 30% and 15%.
                if (v != null && v.length >= 1) {
                    description = description
                            .replace("{enervation}", percent(v[0]))
                            .replace("{enervation_boss}", percent(v[0] * 0.5));
                }
            } else if (marker.startsWith("blightcaller:blightbloom/")) {
                var v = SkillMarkers.values(marker, "blightcaller:blightbloom/");
                // This prefix needs three values: range, soulburn duration and a damage factor
                // that damage turns into damage per second.
                if (v != null && v.length >= 3) {
                    description = description
                            .replace("{bloom_range}", number(v[0]))
                            .replace("{soulburn_duration}", number(v[1]))
                            .replace("{soulburn_damage}", damage(v[2]));
                }
            } else if (marker.startsWith("blightcaller:soul_echo/")) {
                var v = SkillMarkers.values(marker, "blightcaller:soul_echo/");
                if (v != null && v.length >= 2) {
                    description = description
                            .replace("{soulburn_duration}", number(v[0]))
                            .replace("{soulburn_damage}", damage(v[1]));
                }
            } else if (marker.startsWith("blightcaller:infectious_curses/")) {
                var v = SkillMarkers.values(marker, "blightcaller:infectious_curses/");
                // The first value is a chance shown as a percent, and the second is a range.
                if (v != null && v.length >= 2) {
                    description = description
                            .replace("{infect_chance}", percent(v[0]))
                            .replace("{infect_range}", number(v[1]));
                }
            } else if (marker.startsWith("blightcaller:coup_de_grace/")) {
                var v = SkillMarkers.values(marker, "blightcaller:coup_de_grace/");
                // Both values are fractions, so 0.25 and 0.5 show as 25% and 50%.
                if (v != null && v.length >= 2) {
                    description = description
                            .replace("{coup_health}", percent(v[0]))
                            .replace("{coup_bonus}", percent(v[1]));
                }
            } else if (marker.startsWith("blightcaller:lingering_rend/")) {
                var v = SkillMarkers.values(marker, "blightcaller:lingering_rend/");
                // A single value gives the rend time in seconds.
                if (v != null && v.length >= 1) {
                    description = description.replace("{rend_seconds}", number(v[0]));
                }
            } else if (marker.startsWith("blightcaller:rapid_contagion/")) {
                var v = SkillMarkers.values(marker, "blightcaller:rapid_contagion/");
                if (v != null && v.length >= 1) {
                    // The two configured values are divided by 20 to show ticks as seconds, so a
                    // setting of 60 shows as 3.
                    description = description
                            .replace("{contagion_interval}", number(v[0]))
                            .replace("{contagion_base}", number(
                                    BlightcallerConfig.get(BlightcallerConfig.PESTILENCE_SPREAD_INTERVAL) / 20.0))
                            .replace("{first_spread}", number(
                                    BlightcallerConfig.get(BlightcallerConfig.PESTILENCE_FIRST_SPREAD) / 20.0));
                }
            } else if (marker.startsWith("blightcaller:wide_contagion/")) {
                var v = SkillMarkers.values(marker, "blightcaller:wide_contagion/");
                if (v != null && v.length >= 1) {
                    // The marker value is added to the configured radius. With a radius of 4 and a
                    // marker value of 2 the text shows 2, 6 and 4.
                    double contagionRange = BlightcallerConfig.get(BlightcallerConfig.PESTILENCE_SPREAD_RADIUS);
                    description = description
                            .replace("{contagion_range}", number(v[0]))
                            .replace("{spread_range_new}", number(contagionRange + v[0]))
                            .replace("{spread_range_base}", number(contagionRange));
                }
            } else {
                // Any other marker counts only if CurseImpacts gives it a factor and a soulburn
                // effect was found among the impacts, since the duration comes from that effect.
                var factor = CurseImpacts.factorOf(marker);
                if (factor.isPresent() && soulburnDuration >= 0) {
                    description = description
                            .replace("{soulburn_damage}", damage(factor.getAsDouble()))
                            .replace("{soulburn_duration}", number(soulburnDuration));
                }
            }
        }
        // Runs only when the last modifier targets Enfeeble and changes the amplifier. The base
        // shows amplifier 1, and the others show 1 plus the summed addition, once with the boss
        // flag off and once with it on.
        if (ENFEEBLE.toString().equals(modifierSpell) && amplifierAdd != 0) {
            description = description
                    .replace("{frailty_base}", percent(
                            EnfeebleEffect.bonus(1, false)))
                    .replace("{frailty}", percent(
                            EnfeebleEffect.bonus(1 + amplifierAdd, false)))
                    .replace("{frailty_boss}", percent(
                            EnfeebleEffect.bonus(1 + amplifierAdd, true)));
        }
        // Passive skill nodes read their values from their own spell data.
        if (spell.type == Spell.Type.PASSIVE) {
            // Passive nodes fill these placeholders from their own range, triggers, cost and
            // impacts.
            description = description.replace("{relic_range}", number(spell.range));
            if (spell.passive != null && spell.passive.triggers != null) {
                for (var trigger : spell.passive.triggers) {
                    if (trigger.target_conditions == null) {
                        continue;
                    }
                    for (var condition : trigger.target_conditions) {
                        // The condition parameter is put in as written, without any number
                        // formatting.
                        if (CURSE_LEVEL.equals(condition.entity_predicate_id)
                                && condition.entity_predicate_param != null) {
                            description = description.replace("{spike_curse_level}",
                                    condition.entity_predicate_param);
                        }
                    }
                }
            }
            description = description.replace("{mould_max}",
                    Integer.toString(BlightcallerConfig.get(BlightcallerConfig.GRAVE_MOULD_MAX_PATCHES)));
            // "{spike_damage}": the first damage impact of the spell.
            if (description.contains("{spike_damage}")) {
                // Only the spell's own impacts are searched, not those of its modifiers.
                for (var impact : spell.impacts) {
                    if (impact.action != null
                            && impact.action.type == Spell.Impact.Action.Type.DAMAGE
                            && impact.action.damage != null) {
                        description = description.replace("{spike_damage}",
                                hit(impact.action.damage.spell_power_coefficient));
                        // Stops at the first damage impact, so later damage impacts never set the
                        // value.
                        break;
                    }
                }
            }
            for (var impact : spell.impacts) {
                var marker = SkillMarkers.handler(impact);
                if (marker != null && marker.startsWith("blightcaller:mould_rot/")) {
                    var v = SkillMarkers.values(marker, "blightcaller:mould_rot/");
                    if (v != null && v.length >= 1) {
                        // The fraction from the mould_rot marker is shown as a percent; this is
                        // the one marker checked in the passive branch.
                        description = description.replace("{mould_bonus}", percent(v[0]));
                    }
                }
            }
            // Once the first status effect impact replaces {hex_duration}, the placeholder is
            // gone, so later impacts change nothing and the first one wins.
            for (var impact : spell.impacts) {
                if (impact.action != null
                        && impact.action.type == Spell.Impact.Action.Type.STATUS_EFFECT
                        && impact.action.status_effect != null) {
                    description = description.replace("{hex_duration}",
                            number(impact.action.status_effect.duration));
                }
            }
            if (spell.cost != null && spell.cost.cooldown != null) {
                description = description.replace("{hex_cooldown}", number(spell.cost.cooldown.duration));
            }
        }
        // The modified spell is looked up by its pattern in the client registry; if the lookup
        // fails, the whole block below is skipped.
        var modified = modifierSpell == null ? null : spell(modifierSpell);
        if (modified != null) {
            // Range of the modified spell with and without the added range.
            if (rangeAdd != 0) {
                // Example: a base range of 8 with 4 added shows 12 and 8.
                description = description
                        .replace("{gravebind_range}", number(modified.range + rangeAdd))
                        .replace("{gravebind_base}", number(modified.range));
            }
            // Pestilence: carrier count with and without the amplifier addition.
            if (Blightcaller.id("pestilence").toString().equals(modifierSpell) && amplifierAdd != 0) {
                // The carrier count is the configured maximum plus the summed amplifier additions,
                // so 3 with +2 shows 5 and 3.
                int base = BlightcallerConfig.get(BlightcallerConfig.PESTILENCE_MAX_CARRIERS);
                description = description
                        .replace("{carriers}", Integer.toString(base + amplifierAdd))
                        .replace("{carriers_base}", Integer.toString(base));
            }
            // "{burst_base}": radius of the area impact of the modified spell.
            if (modified.area_impact != null) {
                description = description.replace("{burst_base}",
                        number(modified.area_impact.radius));
            }
            // Curse level 1 power bonus of the modified spell, without and with this node.
            double[] bonus = levelBonus(modified, id.toString());
            // Example: bonus {0.1, 0.25} shows 10% and 25%, and the "max" variants are three times
            // those, 30% and 75%.
            if (bonus != null) {
                description = description
                        .replace("{rites_bonus}", percent(bonus[1]))
                        .replace("{rites_base}", percent(bonus[0]))
                        .replace("{focus_bonus}", percent(bonus[1]))
                        .replace("{focus_base}", percent(bonus[0]))
                        .replace("{focus_max}", percent(bonus[1] * 3))
                        .replace("{focus_max_base}", percent(bonus[0] * 3));
            }
        }
        // "{power_multiplier}" and "{burst_range}" straight from the modifiers.
        if (spell.modifiers != null) {
            // These are read from each modifier in turn, and the first one that fills a
            // placeholder sets the value.
            for (var modifier : spell.modifiers) {
                if (modifier.power_modifier != null
                        && modifier.power_modifier.power_multiplier != 0) {
                    // A multiplier of 0 counts as not set and leaves the placeholder in place.
                    description = description.replace("{power_multiplier}",
                            percent(modifier.power_modifier.power_multiplier));
                }
                if (modifier.replacing_area_impact != null) {
                    description = description.replace("{burst_range}",
                            number(modifier.replacing_area_impact.radius));
                }
            }
        }
        // Placeholders that were not matched are still in the returned text.
        return description;
    }

    /**
     * Sums the power multipliers of the target modifiers of a spell that require curse level 1.
     * Returns {sum without caster spell condition, that sum plus the modifiers requiring the
     * given node as caster spell}, or null if no modifier requires the node.
     */
    @Nullable
    private static double[] levelBonus(Spell spell, String spellId) {
        // base collects level 1 modifiers with no caster condition; extra collects those that need
        // the given node.
        double base = 0;
        double extra = 0;
        boolean found = false;
        for (var impact : spell.impacts) {
            if (impact.target_modifiers == null) {
                continue;
            }
            for (var tm : impact.target_modifiers) {
                // Modifiers without conditions apply no matter the curse level, so they are left
                // out of the level 1 sums.
                if (tm.modifier == null || tm.conditions == null) {
                    continue;
                }
                boolean levelOne = false;
                String requiredSpell = null;
                for (var condition : tm.conditions) {
                    if (CURSE_LEVEL.equals(condition.entity_predicate_id)
                            && "1".equals(String.valueOf(condition.entity_predicate_param).trim())) {
                        levelOne = true;
                    } else if (CASTER_SPELL.equals(condition.entity_predicate_id)) {
                        requiredSpell = condition.entity_predicate_param;
                    }
                }
                if (!levelOne) {
                    continue;
                }
                // Modifiers whose caster condition names a different node match neither branch and
                // are skipped.
                if (requiredSpell == null) {
                    base += tm.modifier.power_multiplier;
                } else if (spellId.equals(requiredSpell.trim())) {
                    extra += tm.modifier.power_multiplier;
                    found = true;
                }
            }
        }
        // Example: base 0.1 and extra 0.15 give {0.1, 0.25}; if no modifier names the node, the
        // result is null and the caller skips the bonus placeholders.
        return found ? new double[]{base, base + extra} : null;
    }

    @Nullable
    private static Spell spell(String id) {
        // Returns null when there is no level, the id cannot be parsed, or no spell is registered
        // under it.
        var level = Minecraft.getInstance().level;
        var location = ResourceLocation.tryParse(id);
        if (level == null || location == null) {
            return null;
        }
        return level.registryAccess().registry(SpellRegistry.KEY)
                .map(r -> r.get(location))
                .orElse(null);
    }

    /**
     * Hit damage for a spell power coefficient, based on the player's soul spell power;
     * the bare coefficient if there is no player.
     */
    private static String hit(double coefficient) {
        // Without a player, the bare coefficient is shown instead of damage.
        var player = Minecraft.getInstance().player;
        if (player == null) {
            return number(coefficient);
        }
        double power = SpellPower.getSpellPower(SpellSchools.SOUL, player).baseValue();
        // The value is rounded to one decimal. Power 10 and coefficient 0.85 give 8.5.
        return number(Math.round(power * coefficient * 10.0) / 10.0);
    }

    /**
     * Damage per second of a curse factor that ticks every configured curse tick interval,
     * based on the player's soul spell power; the bare factor if there is no player.
     */
    private static String damage(double factor) {
        var player = Minecraft.getInstance().player;
        if (player == null) {
            return number(factor);
        }
        // Only the base value of soul power is used here.
        double power = SpellPower.getSpellPower(SpellSchools.SOUL, player).baseValue();
        int interval = BlightcallerConfig.get(
                BlightcallerConfig.CURSE_TICK_INTERVAL);
        // The factor applies once per interval, so it is multiplied by 20 / interval for a value
        // per second. Power 10, factor 0.2 and interval 40 give 10 × 0.2 × 20 / 40 = 1.0, which
        // shows as "1".
        return number(Math.round(power * factor * 20.0 / interval * 10.0) / 10.0);
    }

    /** Whole numbers without decimals, other numbers with one decimal place. */
    private static String number(double value) {
        // Rounding to three decimals first cleans up float noise, so 5.000000000000001 from 0.05 ×
        // 100 prints as "5".
        value = Math.round(value * 1000.0) / 1000.0;
        // Whole numbers print with no decimals; anything else is formatted by String.format to one
        // decimal, so 2.25 becomes "2.3".
        if (Math.abs(value - Math.rint(value)) < 1e-6) {
            return Long.toString(Math.round(value));
        }
        // German uses a decimal comma.
        var formatted = String.format(Locale.ROOT, "%.1f", value);
        // Any selected language code starting with "de" gets a comma in place of the point, so
        // 12.5 shows as "12,5".
        String lang = Minecraft.getInstance().getLanguageManager().getSelected();
        return lang != null && lang.startsWith("de") ? formatted.replace('.', ',') : formatted;
    }

    /**
     * Example: 0.125 shows as "12.5%", or "12,5%" for German.
     */
    private static String percent(double fraction) {
        return number(fraction * 100.0) + "%";
    }
}
