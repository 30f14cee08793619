/*
 * Reads spell and skill tooltips as text on the client with soul power 10, checking the curse
 * figures each handler adds, how a learned spell changes Enfeeble's numbers, live values in skill
 * descriptions and German decimal commas. Setup and teardown set and restore the attribute, the
 * learned spell and the language.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Client mode: jobs F3 and D6, the spell tooltip line of each handler, and German numbers in skill descriptions. */
@GameTest.ClientMode
class ClientTooltipsTest extends GameTest {

    @BeforeEach
    void soulPower() {
        // All expected figures below are computed from this soul power of 10.
        run("attribute Player spell_power:soul base set 10", "tick step 1");
    }

    @AfterEach
    void reset() {
        // Undoing the attribute, the learned spell and the language keeps each test's figures
        // independent of test order.
        run("attribute Player spell_power:soul base set 0", "spell forget Player blightcaller:improved_enfeeble", "language en_us", "tick step 1");
    }

    @Test
    void spellTooltipsShowTheCastersCurseFigures() {
        // 4 damage per second over 10 s gives the 40 in total.
        assertEquals("Soul Rot\nRots the target's soul, dealing damage over time. Soul Rot: 4 damage per second for 10 s, 40 in total\n",
                run("tooltip spell blightcaller:soul_rot"));
    }

    @Test
    void eachCurseHandlerAddsItsOwnKindOfLine() {
        // 2.5 per second over 12 s is 30 in total, followed by the spread line.
        assertEquals("Pestilence\nInfects the target with a plague that deals damage over time and jumps to nearby enemies."
                + " Pestilence: 2.5 damage per second for 12 s, 30 in total Spreads every 2 s to mobs within 5 blocks, up to 4 carriers\n",
                run("tooltip spell blightcaller:pestilence"));
        assertEquals("Gravebind\nSends a grave wave around you that chains enemies to the ground and slows them."
                + " Gravebind: 5 s, slows by 60% down to 30%\n", run("tooltip spell blightcaller:gravebind"));
        assertEquals("Drain Soul\nChannels a beam that tears at the target's soul, marking it with Soul Rend and dealing damage;"
                + " cursed targets take more. +10% damage per curse level of the target (up to 3 levels) Soul Rend: marks the target for 4 s\n",
                run("tooltip spell blightcaller:drain_soul"));
        assertEquals("Last Rites\nDetonates your curses on the enemies around you, dealing their remaining damage at once."
                + " +10% damage per curse level of the target (up to 3 levels) At least 5 damage on a single curse"
                + " Detonates the next 4 s of curse damage at 1.5 times\n", run("tooltip spell blightcaller:last_rites"));
        String enfeeble = "Enfeeble\nCurses the target to take more damage from every source. Enfeeble: 8 s, the target takes %s more damage (%s if resistant)\n";
        assertEquals(enfeeble.formatted("10%", "5%"), run("tooltip spell blightcaller:enfeeble"));
        // Learning improved_enfeeble raises the bonus from 10% to 15%, and the resistant share
        // stays at half: 5% becomes 7.5%.
        run("spell learn Player blightcaller:improved_enfeeble", "tick step 1");
        assertEquals(enfeeble.formatted("15%", "7.5%"), run("tooltip spell blightcaller:enfeeble"));
    }

    @Test
    void skillNodesShowLiveValuesFromSpellDataConfigAndSoulPower() {
        // Skill descriptions take their numbers from live data: 1.2 s against the base 2 s, and 4
        // s of Soulburn at 2 damage per second.
        assertEquals("Rapid Contagion\nPestilence spreads every 1.2 s instead of 2 s.\n", run("tooltip skill blightcaller_rapid_contagion"));
        assertEquals("Blightbloom\nCursed enemies burst when they die and put Soulburn on the enemies within 3 blocks for 4 s"
                + " (2 damage per second).\n", run("tooltip skill blightcaller_blightbloom"));
        assertEquals("+1% Soul Spell Power\n", run("tooltip skill blightcaller_boost"));
    }

    @Test
    void germanFillsDecimalsWithAComma() {
        run("language de_de");
        assertEquals("Rasche Ansteckung\nPestilenz springt alle 1,2 s über statt alle 2 s.\n", run("tooltip spell blightcaller:rapid_contagion"));
        // In this skill description only the number format follows the language: the words stay
        // English while 7,5% takes the comma.
        assertEquals("Deep Frailty\nEnfeeble raises damage taken by 15% (7,5% on bosses) and saps 10% of the target's damage"
                + " (5% on bosses) for 6 s.\n", run("tooltip skill blightcaller_deep_frailty"));
    }
}
