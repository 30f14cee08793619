/*
 * Checks, in client mode without the healthbars mod, that a cursed zombie's Jade tooltip lists its
 * curse level and each curse with the time left.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Job E2 without Health Bars: the AUTO priority leaves every curse to Jade. */
@GameTest.ClientMode(without = "healthbars")
class ClientWithoutHealthBarsTest extends GameTest {

    @Test
    void autoPriorityListsTheCursesInJade() {
        run("summon minecraft:zombie 0 64 4", "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 10", "tick step 1");
        // One tick after a 10 s Soul Rot is laid, the line shows 9.9 s left.
        assertEquals("Zombie:\n  Curse level 1\n  Soul Rot Soul Rot 9.9 s\n", run("jade @e[type=minecraft:zombie]"));
    }
}
