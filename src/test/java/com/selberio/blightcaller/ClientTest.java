/*
 * Checks curse display on a client with Jade and Health Bars installed: Jade tooltip text for
 * cursed mobs in list and compact styles, which curse time a viewer sees, how the display priority
 * chooses between Jade and icons, item tooltips and the HUD row. Mobs are cursed by command or by
 * a direct Curses.apply call, time passes by tick steps, and each result is read back as text from
 * the jade, tooltip and frame commands.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.blightcaller.curse.CurseApplication;
import com.selberio.blightcaller.curse.CurseEffects;
import com.selberio.blightcaller.curse.Curses;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.spell_power.api.SpellPower;
import net.spell_power.api.SpellSchools;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Client mode with Jade and Health Bars: jobs E1, E2, F2, F3 and F10's HUD row, and the Jade rules behind them. */
@GameTest.ClientMode
class ClientTest extends GameTest {

    @BeforeEach
    void showAllCursesAsList() {
        // Resetting priority and style before each test keeps a setting changed by one test, such
        // as the compact style, from carrying into the next.
        clearWorld();
        run("config blightcaller set curse_display.priority JADE", "jade config blightcaller:curses.style LIST");
    }

    @Test
    void jadeListsCursesWithTheirSecondsAndTheFrameDrawsThem() {
        run("summon minecraft:zombie 0 64 4", "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 10 8 0.5",
                "tick step 30");
        // Thirty ticks are 1.5 s, so the 10 s Soul Rot shows 8.5 s.
        assertEquals("Zombie:\n  Curse level 1\n  Soul Rot Soul Rot 8.5 s\n", run("jade @e[type=minecraft:zombie]"));
        String frame = run("frame");
        // The 24 cutout vertices are the zombie's body; the particle list holds at least one
        // blightcaller particle.
        assertTrue(frame.contains("entity_cutout 24") && frame.contains("Particles: blightcaller:"), frame);
    }

    @Test
    void compactStyleShowsOneRowAndListStyleOneLinePerCurse() {
        run("summon minecraft:zombie 0 64 4", "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 10 8 0.5",
                "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:enfeeble 30", "tick step 1");
        // One tick in, the times read 9.9 s and 30 s: as the expected strings show, times under
        // ten seconds keep one decimal and longer ones are whole seconds.
        assertEquals("Zombie:\n  Curse level 2\n  Soul Rot Soul Rot 9.9 s\n  Enfeeble Enfeeble 30 s\n", run("jade @e[type=minecraft:zombie]"));
        run("jade config blightcaller:curses.style COMPACT");
        // Compact puts the level and every curse on a single row.
        assertEquals("Zombie:\n  Curse level 2 Soul Rot 9.9 s Enfeeble 30 s\n", run("jade @e[type=minecraft:zombie]"));
    }

    @Test
    void theViewersOwnCurseShowsItsOwnTimeAndAForeignOneTheLongest() {
        LivingEntity mine = summon("minecraft:zombie", 1);
        summon("minecraft:skeleton", 2);
        run("blightcaller curse apply @e[type=!minecraft:player] blightcaller:soul_rot 20");
        // The zombie also gets the player's own Soul Rot, lasting 100 ticks, beside the 20 s curse
        // from the command.
        Curses.apply(mine, CurseApplication.cast(CurseEffects.SOUL_ROT, game.player(),
                new SpellPower.Result(SpellSchools.SOUL, 8, 0, 1), 0.5, 100, RandomSource.create()));
        run("tick step 20");
        // The viewer sees their own cast's time, 100 − 20 = 80 ticks = 4.0 s, not the longer
        // foreign curse; the skeleton, with only the foreign curse, shows 20 − 1 = 19 s.
        assertEquals("Zombie:\n  Curse level 1\n  Soul Rot Soul Rot 4.0 s\n", run("jade @e[type=minecraft:zombie]"));
        assertEquals("Skeleton:\n  Curse level 1\n  Soul Rot Soul Rot 19 s\n", run("jade @e[type=minecraft:skeleton]"));
    }

    @Test
    void withHealthBarsOnlyTheJadePriorityListsTheCurses() {
        run("summon minecraft:zombie 0 64 4", "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 10", "tick step 1");
        // Under AUTO and ICONS, with Health Bars present, the curse lines are left out and only
        // the level row stays.
        for (String priority : new String[] {"AUTO", "ICONS"}) {
            run("config blightcaller set curse_display.priority " + priority);
            assertEquals("Zombie:\n  Curse level 1\n", run("jade @e[type=minecraft:zombie]"), priority);
        }
        run("config blightcaller set curse_display.priority JADE");
        assertEquals("Zombie:\n  Curse level 1\n  Soul Rot Soul Rot 9.9 s\n", run("jade @e[type=minecraft:zombie]"));
    }

    @Test
    void itemTooltipsShowTheLoreUnderTheNameThenTheSpellsWithTheirCurseFigures() {
        assertTrue(run("tooltip item blightcaller:wand_gravemother")
                .startsWith("Grave Mother's Wand\nCut from the bones of the Grave Mother's brood.\nHex Bolt\n"));
        // Soul power 8 fills in the spell line: 0.8 damage per second over 4 s is 3.2 in total.
        // The finally block puts the attribute back to 0 even when the check fails.
        run("attribute Player spell_power:soul base set 8", "tick step 1");
        try {
            assertEquals("Blight Wand\nHex Bolt\nHurls a bolt of hexed soul that deals damage and sets the target on Soulburn."
                    + " Soulburn: 0.8 damage per second for 4 s, 3.2 in total\n", run("tooltip item blightcaller:wand_blight"));
        } finally {
            run("attribute Player spell_power:soul base set 0");
        }
    }

    @Test
    void theCursedMobInTheCrosshairGetsTheHudRowAndUnderJadeNoIcons() {
        run("config blightcaller set curse_display.priority AUTO", "summon minecraft:zombie 0 64 2",
                "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 10", "tick step 1");
        // Under AUTO the zombie in the crosshair gets the HUD row in the GUI and its icons in the
        // level.
        String frame = run("frame");
        assertTrue(frame.contains("GUI draws: blightcaller_flat") && frame.contains("Level draws: entity_cutout 24, blightcaller_flat"), frame);
        // Jade priority with the HUD row off draws neither; the finally block restores the HUD row
        // for later tests.
        run("config blightcaller set curse_display.priority JADE", "config blightcaller set curse_display.hud_row OFF", "tick step 1");
        try {
            frame = run("frame");
            assertTrue(frame.contains("GUI draws: none") && !frame.contains("Level draws: entity_cutout 24, blightcaller_flat"), frame);
        } finally {
            run("config blightcaller set curse_display.hud_row AUTO");
        }
    }
}
