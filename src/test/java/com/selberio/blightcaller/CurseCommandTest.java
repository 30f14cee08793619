/*
 * Drives the curse command through the console and compares its exact feedback: apply with and
 * without power and factor, refusal of effects that are not curses, skipping of targets that are
 * not living, the info listing after a recast, and clear with and without a named curse. Every
 * test first empties the world of all but the player, because the tests of a class share one
 * launcher.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs A2-A4: the curse command's apply, info and clear, with their feedback. */
class CurseCommandTest extends GameTest {

    /**
     * The launcher lives for the whole class, so mobs and curses left by an earlier test would
     * otherwise match these selectors.
     */
    @BeforeEach
    void emptyWorld() {
        clearWorld();
    }

    @Test
    void applyReportsDamagePowerAndFactor() {
        summon("minecraft:zombie", 2);
        // Damage per tick is power times factor: 8 × 0.5 gives 4.00.
        assertEquals("Cursed Zombie with Soul Rot for 3.00 s: 4.00 damage per tick (power 8.00, factor 0.50)\n",
                run("blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 3 8 0.5"));
        // Without power and factor: the console's default power 10 and factor 0.25.
        assertEquals("Cursed Zombie with Soulburn for 2.00 s: 2.50 damage per tick (power 10.00, factor 0.25)\n",
                run("blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soulburn 2"));
    }

    @Test
    void applyRefusesEffectsThatAreNotCurses() {
        summon("minecraft:zombie", 2);
        assertEquals("minecraft:speed is not a curse\n", run("blightcaller curse apply @e minecraft:speed 3"));
        // The refused apply laid nothing, which the info line shows.
        assertTrue(run("blightcaller curse info @e[type=minecraft:zombie]").contains("carries no curses"));
    }

    @Test
    void applySkipsTargetsThatAreNotLiving() {
        run("summon blightcaller:grave_mould 5 64 0");
        summon("minecraft:zombie", 2);
        // The selector also matches the grave mould, yet the output names only the zombie, so that
        // target is passed over without a line of its own.
        String out = run("blightcaller curse apply @e[type=!minecraft:player] blightcaller:enfeeble 4");
        assertEquals("Cursed Zombie with Enfeeble for 4.00 s\n", out);
    }

    @Test
    void infoListsEveryEntryAndARecastReplacesTheCastersEntry() {
        summon("minecraft:zombie", 2);
        // The second Soul Rot from the same caster replaces the first instead of adding an entry.
        // After 20 ticks it therefore shows 5 − 1 = 4.00 s left and one damage tick done, and
        // Enfeeble shows 4 − 1 = 3.00 s.
        run("blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 3 8 0.5",
                "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 5 8 0.5",
                "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:enfeeble 4",
                "tick step 20");
        assertEquals("""
                Zombie: curse level 2, 2 curses, 2 entries
                - Soul Rot from no caster: 4.00 damage per tick, 4.00 s left, next tick in 1.00 s, 1 tick done
                - Enfeeble from no caster, 3.00 s left
                """, run("blightcaller curse info @e[type=minecraft:zombie]"));
    }

    @Test
    void clearRemovesAllOrOneCurse() {
        summon("minecraft:zombie", 2);
        run("blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 3",
                "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soulburn 3",
                "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:enfeeble 3");
        // Naming a curse removes only that one. Clearing without a name takes the other two, and a
        // further clear reports 0 rather than failing.
        assertEquals("Removed 1 curse from Zombie\n", run("blightcaller curse clear @e[type=minecraft:zombie] blightcaller:soulburn"));
        assertEquals("Removed 2 curses from Zombie\n", run("blightcaller curse clear @e[type=minecraft:zombie]"));
        assertEquals("Removed 0 curses from Zombie\n", run("blightcaller curse clear @e[type=minecraft:zombie]"));
        assertEquals("Zombie carries no curses\n", run("blightcaller curse info @e[type=minecraft:zombie]"));
    }
}
