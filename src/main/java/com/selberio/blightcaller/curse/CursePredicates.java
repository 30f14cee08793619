/*
 * Registers four spell-engine entity predicates under mod ids: a minimum curse level on the
 * target, the caster owning a named spell, a harmful action against the target being allowed, and
 * the target carrying any curse. Each lambda catches every exception, logs it and returns false,
 * so a failing check rejects the entity instead of propagating. The predicates exist only after
 * register() has run. hasSpell and parseLevel are the shared helpers the lambdas call.
 */
package com.selberio.blightcaller.curse;

import com.selberio.blightcaller.Blightcaller;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.spell_engine.api.entity.SpellEntityPredicates;
import net.spell_engine.internals.container.SpellContainerSource;
import net.spell_engine.internals.target.EntityRelations;
import net.spell_engine.internals.target.SpellTarget;

import org.jetbrains.annotations.Nullable;

/**
 * Entity predicates on curses and casters, registered into {@link SpellEntityPredicates}.
 */
public final class CursePredicates {

    /**
     * Private constructor, since the class only holds static members.
     */
    private CursePredicates() {
    }

    public static void register() {
        // Target's curse level is at least the param. Param absent or unparsable means 1.
        SpellEntityPredicates.register(Blightcaller.id("curse_level"), (args) -> {
            try {
                final var target = Curses.living(args.entity());
                // A null living target fails. Param "3" requires curseLevel >= 3, while an empty
                // or unparsable param falls back to 1.
                return target != null && Curses.curseLevel(target) >= parseLevel(args.param());
            } catch (final Exception e) {
                Blightcaller.LOGGER.error("Blightcaller: predicate curse_level failed", e);
                return false;
            }
        });
        // The caster has the spell named by the param.
        SpellEntityPredicates.register(Blightcaller.id("caster_has_spell"), (args) -> {
            try {
                // Here args.other() is the caster being checked, whereas the other predicates read
                // the target from args.entity().
                return hasSpell(args.other(), args.param());
            } catch (final Exception e) {
                Blightcaller.LOGGER.error("Blightcaller: predicate caster_has_spell failed", e);
                return false;
            }
        });
        // Target is alive, not the caster itself, and a harmful action against it is allowed.
        SpellEntityPredicates.register(Blightcaller.id("enemy"), (args) -> {
            try {
                final var target = Curses.living(args.entity());
                if (target == null) return false;

                // The pattern binding rejects a null or non-living other. Reference inequality
                // stops a caster from counting as its own enemy before the relation check runs.
                return args.other() instanceof LivingEntity caster
                        && target != caster && target.isAlive()
                        && EntityRelations.actionAllowed(
                        SpellTarget.FocusMode.DIRECT, SpellTarget.Intent.HARMFUL,
                        caster, target);
            } catch (final Exception e) {
                Blightcaller.LOGGER.error("Blightcaller: predicate enemy failed", e);
                return false;
            }
        });
        // Target is carrying at least one curse.
        SpellEntityPredicates.register(Blightcaller.id("cursed"), (args) -> {
            try {
                final var target = Curses.living(args.entity());
                return target != null && Curses.curseCount(target) > 0;
            } catch (final Exception e) {
                Blightcaller.LOGGER.error("Blightcaller: predicate cursed failed", e);
                return false;
            }
        });
    }

    /**
     * Whether the player has a spell with the given id among their modifiers or passives.
     */
    public static boolean hasSpell(@Nullable Entity caster, @Nullable String spellId) {
        // Null, blank or non-player input returns false before any parsing.
        if (!(caster instanceof Player player) || spellId == null || spellId.isBlank()) {
            return false;
        }
        // The id is trimmed so padded text like " a:b " still matches. tryParse yields null rather
        // than throwing on malformed ids.
        final var id = ResourceLocation.tryParse(spellId.trim());
        if (id == null) return false;

        final var sources = SpellContainerSource.getSpellsOf(player);
        if (sources == null) return false;

        for (final var list : List.of(sources.modifiers(), sources.passives())) {
            for (final var holder : list) {
                // A holder with no registry key maps to an empty Optional and never matches.
                if (holder.unwrapKey().map(k -> k.location().equals(id)).orElse(false)) {
                    return true;
                }
            }
        }
        return false;
    }

    static int parseLevel(String param) {
        // A missing param means level 1.
        if (param == null || param.isBlank()) return 1;
        try {
            // Text past the int range throws NumberFormatException and also ends up as 1.
            return Integer.parseInt(param.trim());
        } catch (final NumberFormatException e) {
            return 1;
        }
    }

}
