/*
 * Checks the rules the spell behaviour rests on: how handler ids carry numbers, how modifier
 * spells add duration and amplifier and where the cap stops them, and how a re-cast by the same
 * caster is merged. It also checks how far Pestilence, Soul Migration and Blightbloom spread, and
 * how the predicates read their parameters. Each test starts from a cleared world with soul power
 * 10 and no critical chance. Every spell learned in a test is forgotten in a finally block, so
 * later tests see a plain player.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.blightcaller.curse.CurseEffects;
import com.selberio.blightcaller.curse.CurseImpacts;
import com.selberio.blightcaller.curse.Curses;
import com.selberio.blightcaller.curse.LastRites;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.spell_engine.api.entity.SpellEntityPredicates;
import net.spell_engine.api.spell.registry.SpellRegistry;
import net.spell_engine.internals.SpellExecution;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the spell jobs rest on: handler numbers, modifiers, re-casts and the limits of spreading. */
class SpellRulesTest extends GameTest {

    @BeforeEach
    void emptyWorld() {
        clearWorld();
        run("attribute Player spell_power:soul base set 10", "attribute Player spell_power:critical_chance base set 0");
    }

    @Test
    void handlerNumbersParseOrAreRefused() {
        // A bare handler id means factor 1; a suffix after a slash is trimmed and parsed.
        assertEquals(OptionalDouble.of(1.0), CurseImpacts.factorOf("blightcaller:curse"));
        assertEquals(OptionalDouble.of(0.25), CurseImpacts.factorOf("blightcaller:curse/ 0.25 "));
        // Negative, NaN and non-numeric suffixes are refused, and so is an id that only starts
        // with the handler name.
        for (String bad : new String[] {"blightcaller:curse/-1", "blightcaller:curse/NaN", "blightcaller:curse/x", "blightcaller:cursed"}) {
            assertEquals(OptionalDouble.empty(), CurseImpacts.factorOf(bad), bad);
        }
        // Last Rites takes two to four numbers; a fourth of 1 reads as true, and with only two the
        // third is 0 and the fourth false.
        assertEquals(Optional.of(new LastRites.Values(4, 1.5, 0.5, true)), LastRites.valuesOf("blightcaller:last_rites/4/1.5/0.5/1"));
        assertEquals(Optional.of(new LastRites.Values(2, 1, 0, false)), LastRites.valuesOf("blightcaller:last_rites/2/1"));
        // One number or five are refused, and so is a negative second number.
        assertEquals(Optional.empty(), LastRites.valuesOf("blightcaller:last_rites/2"));
        assertEquals(Optional.empty(), LastRites.valuesOf("blightcaller:last_rites/2/1/0/1/9"));
        assertEquals(Optional.empty(), LastRites.valuesOf("blightcaller:last_rites/2/-1"));
    }

    @Test
    void modifierSpellsAddDurationAndAmplifierUpToTheCap() {
        summon("minecraft:zombie", 2);
        run("spell learn Player blightcaller:tenacious_rot", "spell learn Player blightcaller:improved_enfeeble",
                "spell learn Player blightcaller:deep_frailty");
        try {
            run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]", "cast Player blightcaller:enfeeble @e[type=minecraft:zombie]");
            // Tenacious Rot lifts Soul Rot's time left to 14.00 s.
            assertTrue(run("blightcaller curse info @e[type=minecraft:zombie]").contains("Soul Rot from Player: 4.00 damage per tick, 14.00 s left"));
            // The zombie is found again as the first living non-player entity within five blocks
            // of the player's box.
            LivingEntity zombie = (LivingEntity) game.server().overworld().getEntities(null,
                    game.player().getBoundingBox().inflate(5), e -> e instanceof LivingEntity && e != game.player()).get(0);
            // Improved Enfeeble and Deep Frailty together bring Enfeeble's amplifier to 3.
            assertEquals(3, Curses.amplifier(zombie, CurseEffects.ENFEEBLE));
            var enfeeble = SpellRegistry.from(zombie.level()).getHolder(ResourceLocation.parse("blightcaller:enfeeble")).orElseThrow();
            var status = enfeeble.value().impacts.get(0);
            // The registered spell's impact is edited in place, so the inner finally must put the
            // cap back to 0 before any other test casts Enfeeble.
            status.action.status_effect.amplifier_cap = 2;
            try {
                // With a cap of 2 the computed amplifier stops at 2, though the modifiers would
                // give 3.
                assertEquals(2, CurseImpacts.amplifier(game.player(), enfeeble, status, new SpellExecution.ImpactContext()));
            } finally {
                status.action.status_effect.amplifier_cap = 0;
            }
        } finally {
            run("spell forget Player blightcaller:tenacious_rot", "spell forget Player blightcaller:improved_enfeeble",
                    "spell forget Player blightcaller:deep_frailty");
        }
    }

    @Test
    void aRecastBySameCasterKeepsOneEntryAndItsTickGrid() {
        summon("minecraft:zombie", 2);
        // The recast comes 30 ticks in, after one tick at 20 and 10 before the next.
        run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]", "tick step 30",
                "cast Player blightcaller:soul_rot @e[type=minecraft:zombie]");
        // The entry keeps its one tick done and its grid, so the next tick is 0.50 s away rather
        // than a fresh 1.00 s, while the time left reads 10.00 s.
        assertEquals("""
                Zombie: curse level 1, 1 curse, 1 entry
                - Soul Rot from Player: 4.00 damage per tick, 10.00 s left, next tick in 0.50 s, 1 tick done
                """, run("blightcaller curse info @e[type=minecraft:zombie]"));
    }

    @Test
    void pestilenceStopsAtItsCarrierLimitWhichModifiersRaise() {
        run("attribute Player spell_power:soul base set 1");
        // Without the modifier four of the seven mobs end up carrying Pestilence; with Improved
        // Pestilence five.
        assertEquals(4, carriersAfterSpread());
        clearWorld();
        run("spell learn Player blightcaller:improved_pestilence");
        try {
            assertEquals(5, carriersAfterSpread());
        } finally {
            run("spell forget Player blightcaller:improved_pestilence");
        }
    }

    private int carriersAfterSpread() {
        List<LivingEntity> mobs = new ArrayList<>();
        // One zombie at x = 2 and skeletons at 3 to 8, so the cast hits only the zombie and the
        // rest can only get Pestilence by spreading.
        for (int x = 2; x <= 8; x++) mobs.add(summon(x == 2 ? "minecraft:zombie" : "minecraft:skeleton", x));
        run("cast Player blightcaller:pestilence @e[type=minecraft:zombie]", "tick step 200");
        // The count includes the first target.
        return (int) mobs.stream().filter(mob -> Curses.hasCurse(mob, CurseEffects.PESTILENCE)).count();
    }

    @Test
    void lastRitesSumsTheCursesAndStrikesOnlyTheMarkedTarget() {
        run("attribute Player spell_power:soul base set 2");
        LivingEntity marked = summon("minecraft:zombie", 2);
        // The marked zombie carries Soul Rot and Pestilence; the skeleton summoned afterwards gets
        // Soul Rot only.
        run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]", "cast Player blightcaller:pestilence @e[type=minecraft:zombie]");
        LivingEntity other = summon("minecraft:skeleton", 4);
        run("cast Player blightcaller:soul_rot @e[type=minecraft:skeleton]", "cast Player blightcaller:last_rites");
        // Soul Rot 0.8 and Pestilence 0.5 per second, x 4 s x 1.5, x 1.21 at curse level 2; base strike 0.5 x 2 x 1.21.
        assertEquals(20.0F - ((0.8F + 0.5F) * 6 * 1.21F + 1.21F), marked.getHealth(), 1e-3);
        // The skeleton takes only its Soul Rot sum, 0.8 x 6 x 1.1 at curse level 1, and no base
        // strike.
        assertEquals(20.0F - 0.8F * 6 * 1.1F, other.getHealth(), 1e-3);
    }

    @Test
    void migratedCursesStopAfterTheJumpLimit() {
        run("spell learn Player blightcaller:soul_migration");
        try {
            List<LivingEntity> mobs = new ArrayList<>(List.of(summon("minecraft:zombie", 2)));
            run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]");
            for (int x = 4; x <= 10; x += 2) mobs.add(summon("minecraft:zombie", x));
            // Starts at -1 and rises once per kill, so it ends as kills minus one: three jumps
            // mean four carriers die and moves is 3.
            int moves = -1;
            for (LivingEntity carrier = mobs.get(0); carrier != null; moves++) {
                carrier.setHealth(0);
                // die is called right after setHealth(0), with a damage source that names no
                // attacker.
                carrier.die(new DamageSource(Holder.direct(new DamageType("genericKill", 0F)), null, null));
                // Two ticks let the migration land before the next carrier is looked for.
                run("tick step 2");
                carrier = mobs.stream().filter(m -> m.isAlive() && Curses.hasCurse(m, CurseEffects.SOUL_ROT)).findFirst().orElse(null);
            }
            // max_migrations is 3 by default.
            assertEquals(3, moves);
        } finally {
            run("spell forget Player blightcaller:soul_migration");
        }
    }

    @Test
    void blightbloomsFireAtMostThreePerTick() {
        run("spell learn Player blightcaller:blightbloom");
        try {
            List<LivingEntity> watchers = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                // Zombies sit 10 blocks apart at 2, 12 and on up to 42; each cast hits every
                // zombie present, so all five end up cursed.
                summon("minecraft:zombie", 10 * i + 2);
                run("cast Player blightcaller:enfeeble @e[type=minecraft:zombie]");
            }
            // Each skeleton stands two blocks past its zombie.
            for (int i = 0; i < 5; i++) watchers.add(summon("minecraft:skeleton", 10 * i + 4));
            run("kill @e[type=minecraft:zombie]", "tick step 1");
            // All five zombies die in one tick, but only the first three blooms fire then; the
            // other two follow on the next tick.
            assertEquals(List.of(true, true, true, false, false), watchers.stream().map(s -> Curses.hasCurse(s, CurseEffects.SOULBURN)).toList());
            run("tick step 1");
            assertTrue(watchers.stream().allMatch(s -> Curses.hasCurse(s, CurseEffects.SOULBURN)));
        } finally {
            run("spell forget Player blightcaller:blightbloom");
        }
    }

    @Test
    void predicatesReadTheirParamsOrFallBack() {
        LivingEntity zombie = summon("minecraft:zombie", 2);
        Entity player = game.player();
        // On the uncursed zombie a missing parameter fails while 0 passes; after one curse, the
        // unparsable abc passes and a trimmed 2 fails, so a bad or missing parameter falls back to
        // level 1.
        assertFalse(test("curse_level", zombie, player, null));
        assertTrue(test("curse_level", zombie, player, "0"));
        assertFalse(test("cursed", zombie, player, null));
        run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]");
        assertTrue(test("curse_level", zombie, player, "abc"));
        assertFalse(test("curse_level", zombie, player, " 2 "));
        assertTrue(test("cursed", zombie, player, null));
        // enemy holds for the zombie against the player and fails for the player against itself.
        assertTrue(test("enemy", zombie, player, null));
        assertFalse(test("enemy", player, player, null));
        // caster_has_spell looks at the second entity's spells: a blank id fails, a padded id is
        // trimmed, and the zombie as second entity fails.
        assertFalse(test("caster_has_spell", zombie, player, "blightcaller:soul_echo"));
        assertFalse(test("caster_has_spell", zombie, player, " "));
        run("spell learn Player blightcaller:soul_echo");
        try {
            assertTrue(test("caster_has_spell", zombie, player, " blightcaller:soul_echo "));
            assertFalse(test("caster_has_spell", zombie, zombie, "blightcaller:soul_echo"));
        } finally {
            run("spell forget Player blightcaller:soul_echo");
        }
    }

    private static boolean test(String predicate, Entity entity, Entity other, String param) {
        // Looks the predicate up under the blightcaller namespace and tests it with the target,
        // the other entity and the raw parameter string.
        return SpellEntityPredicates.get("blightcaller:" + predicate).test(new SpellEntityPredicates.Args(entity, other, param));
    }
}
