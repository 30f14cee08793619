/*
 * Spreads curses that an active spell lands on its first target to the nearest qualifying mob near
 * that target. afterCurse records one roll per cast in a map keyed by caster, spell key and game
 * time, so all impacts of that cast within a tick share one roll. resolve runs after every server
 * tick, empties the map and calls infect for each successful roll. register must be called once so
 * that resolve runs and the map is cleared when the server stops.
 */
package com.selberio.blightcaller.curse;

import com.selberio.blightcaller.Blightcaller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.internals.SpellExecution;
import net.spell_engine.internals.SpellParameters;

/**
 * Infectious Curses: a passive chance, rolled once per cast of an active spell, that the curses
 * the spell lands on its first target also spread to the nearest eligible mob in range, with the
 * source's remaining duration.
 *
 * <p>Rolls are queued from the impact callback and resolved after the server tick.
 */
public final class InfectiousCurses {

    /**
     * Holds one cast's outcome; success is fixed when the roll is created, source is set only on
     * success, and curses collects each distinct curse landed on the source.
     */
    private static final class Roll {
        final ServerLevel level;
        final LivingEntity caster;
        final boolean success;
        final double radius;
        LivingEntity source;
        final List<Holder<MobEffect>> curses = new ArrayList<>();

        Roll(ServerLevel level, LivingEntity caster, boolean success, double radius) {
            this.level = level;
            this.caster = caster;
            this.success = success;
            this.radius = radius;
        }
    }

    /**
     * An impact from the same caster and spell in a later game tick makes a new key, and therefore
     * a new roll.
     */
    private record Key(UUID caster, ResourceKey<Spell> spell, long tick) {}

    private static final Map<Key, Roll> ROLLS = new HashMap<>();

    private InfectiousCurses() {}

    /**
     * Resolving on the Post tick event means every impact queued during the tick is collected
     * before any spread happens.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> resolve());
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> ROLLS.clear());
    }

    /** Passive values {chance, radius, ...} of the caster, or null if it has none. */
    static double[] values(LivingEntity caster) {
        // Only players have passive values; v[0] is the chance tested against nextDouble in [0,
        // 1), so a chance of 0 never succeeds and 1 always does, and v[1] is the radius.
        if (caster instanceof Player player) {
            double[] v = SkillMarkers.passiveValues(player, "blightcaller:infectious_curses/");
            return (v != null && v.length >= 2) ? v : null;
        }
        return null;
    }

    static void afterCurse(LivingEntity caster, Holder<Spell> spell,
                           SpellExecution.ImpactContext context, LivingEntity target,
                           Holder<MobEffect> curse, CurseEntry entry) {
        try {
            if (!(target.level() instanceof ServerLevel level)
                    || spell.value().type != Spell.Type.ACTIVE || spell.unwrapKey().isEmpty()) {
                return;
            }

            // Channelled spells fire impacts on ticks; roll once per cast.
            boolean channelled = SpellParameters.isChanneled(spell.value());
            // On a channelled spell only impacts from the first channel tick are considered.
            if (channelled && context.channelTickIndex() > 0) {
                return;
            }

            Key key = new Key(caster.getUUID(), spell.unwrapKey().get(), level.getGameTime());
            Roll roll = ROLLS.get(key);
            // A failed roll is still stored, so later impacts in the tick are not rerolled; a
            // caster without the passive stores nothing and is checked again on each impact.
            if (roll == null) {
                double[] v = values(caster);
                if (v == null) return;
                roll = new Roll(level, caster, caster.getRandom().nextDouble() < v[0], v[1]);
                ROLLS.put(key, roll);
                // The first target hit becomes the source of the spread.
                if (roll.success) roll.source = target;
            }

            // Only curses that land on the source are copied, and the contains check means a curse
            // landed twice is copied once.
            if (roll.success && roll.source == target && !roll.curses.contains(curse)) {
                roll.curses.add(curse);
            }
        } catch (Exception e) {
            Blightcaller.LOGGER.error("Blightcaller: Infectious Curses roll failed", e);
        }
    }

    private static void resolve() {
        if (ROLLS.isEmpty()) return;
        // The map is emptied before infecting, so each roll is resolved at most once.
        List<Roll> rolls = new ArrayList<>(ROLLS.values());
        ROLLS.clear();

        for (Roll roll : rolls) {
            if (!roll.success || roll.source == null || roll.curses.isEmpty()) continue;
            try {
                infect(roll);
            } catch (Exception e) {
                Blightcaller.LOGGER.error("Blightcaller: Infectious Curses from {} failed",
                        roll.source, e);
            }
        }
    }

    private static void infect(Roll roll) {
        LivingEntity source = roll.source;
        UUID caster = roll.caster.getUUID();
        long now = roll.level.getGameTime();

        // The caster's own entry of each rolled curse on the source.
        List<CurseEntry> sources = new ArrayList<>();
        // sources stays index-aligned with roll.curses; an entry is null when the caster has no
        // entry of that curse on the source.
        for (Holder<MobEffect> curse : roll.curses) sources.add(SkillMarkers.own(source, curse, caster));
        // A mob qualifies if at least one rolled curse could be placed on it; the loop below
        // repeats these checks for the chosen mob.
        LivingEntity next = SkillMarkers.nearest(roll.level, source, roll.radius, roll.caster, caster,
                mob -> {
                    for (int j = 0; j < roll.curses.size(); j++) {
                        CurseEntry candidate = sources.get(j);
                        // With end 1050 and now 1049 one tick remains and the curse passes; with
                        // end equal to now it fails.
                        if (candidate != null && candidate.end - now >= 1.0
                                && SkillMarkers.benefits(mob, roll.curses.get(j), caster, candidate.end)
                                && (!Pestilence.isPestilence(roll.curses.get(j))
                                    || Pestilence.hasRoom(candidate.chain))) {
                            return true;
                        }
                    }
                    return false;
                });
        if (next == null) return;

        boolean placedAny = false;
        for (int i = 0; i < roll.curses.size(); i++) {
            Holder<MobEffect> curse = roll.curses.get(i);
            CurseEntry e = sources.get(i);
            if (e == null || e.end - now < 1.0 || !SkillMarkers.benefits(next, curse, caster, e.end)) {
                continue;
            }
            // Pestilence copies keep their chain and need room left in it.
            boolean pestilence = Pestilence.isPestilence(curse);
            if (pestilence && !Pestilence.hasRoom(e.chain)) continue;
            // The copy lasts the source's remaining time, for example end 1200 and now 1000 gives
            // 200 ticks, and uses the source's current amplifier.
            CurseApplication copy = new CurseApplication(curse, caster,
                    e.power, e.critical, e.criticalDamage, e.factor,
                    e.end - now, false, 0,
                    pestilence ? e.chain : null, true, Curses.amplifier(source, curse));
            CurseEntry placed = Curses.apply(next, copy);
            if (placed == null) continue;
            // The copy keeps the higher enervation of the placed entry and the source entry.
            placed.enervation = Math.max(placed.enervation, e.enervation);
            if (pestilence) Pestilence.addCarrier(next, placed);
            placedAny = true;
        }
        // The arc is drawn only when at least one curse was actually placed.
        if (placedAny) SkillMarkers.arc(roll.level, source, next);
    }
}
