/*
 * Starts the game with BetterEnd added to the mod list and checks that the general creative tab
 * lists both Dragonbone blight items.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** With BetterEnd running, the Dragonbone weapons exist without the tweak. */
class BetterEndTest extends GameTest {

    static void beforeStart(List<String> mods) {
        mods.add("betterend");
    }

    @Test
    void dragonboneWeaponsComeWithBetterEnd() {
        String tab = run("creativetab blightcaller:general");
        // The leading dash and trailing space match a whole list entry, so a longer id sharing the
        // prefix cannot satisfy the check.
        assertTrue(tab.contains("- blightcaller:wand_dragonbone_blight ") && tab.contains("- blightcaller:grimoire_dragonbone_blight "), tab);
    }
}
