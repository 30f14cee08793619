/*
 * Checks the trades command's text output: the wizard merchant lists three trades by level, a
 * librarian lists none, and reloading the config with wizard_merchant = false empties the
 * merchant's list until an empty config is loaded again.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job C6: the Wizard Merchant's Blightcaller trades, and the server config switch. */
class TradesTest extends GameTest {

    @Test
    void wizardMerchantOffersTheThreeTrades() {
        String offers = run("trades wizards:wizard_merchant");
        // Only the start and the end are pinned, so the level-5 emerald price between them is not
        // checked.
        assertTrue(offers.startsWith("""
                wizards:wizard_merchant offers 3 trades
                Level 1: 2 minecraft:emerald -> 8 runes:soul_stone
                Level 2: 18 minecraft:emerald -> 1 blightcaller:wand_blight
                Level 5: """), offers);
        assertTrue(offers.endsWith(" minecraft:emerald -> 1 blightcaller:grimoire_blight\n"), offers);
    }

    @Test
    void noTradesWhenSwitchedOffOrForOtherProfessions() throws Exception {
        assertEquals("minecraft:librarian offers 0 trades\n", run("trades minecraft:librarian"));
        reloadWith("[trades]\nwizard_merchant = false\n");
        try {
            assertEquals("wizards:wizard_merchant offers 0 trades\n", run("trades wizards:wizard_merchant"));
        } finally {
            // Restores the empty config even when the check fails, so later tests see the
            // merchant's trades again.
            reloadWith("");
        }
        assertTrue(run("trades wizards:wizard_merchant").startsWith("wizards:wizard_merchant offers 3 trades"));
    }
}
