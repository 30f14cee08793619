/*
 * Checks that the server config is written into the world folder with its defaults, that a reload
 * takes the world's values, and that reads fall back to the defaults once the server config is
 * unloaded.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.blightcaller.config.BlightcallerConfig;

import java.nio.file.Files;

import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

/** Job C5: the server config lives in the world, and reads give the defaults until the world's file is loaded. */
class ServerConfigTest extends GameTest {

    @Test
    void valuesAreDefaultsBeforeTheWorldLoadsAndTheWorldsAfter() throws Exception {
        String written = Files.readString(gameDir.resolve("world/serverconfig/blightcaller-server.toml"));
        // The file written at world creation carries the default bonus cap of 0.6.
        assertTrue(written.contains("max_curse_duration_bonus = 0.6") && written.contains("wizard_merchant = true"), written);

        reloadWith("[curses]\nmax_curse_duration_bonus = 1.5\n");
        try {
            assertEquals(1.5, BlightcallerConfig.get(BlightcallerConfig.MAX_CURSE_DURATION_BONUS));
            // Unloading every server config imitates the time before a world is loaded.
            for (ModConfig config : game.container().getConfigs()) {
                if (config.getType() == ModConfig.Type.SERVER) config.unload();
            }
            // Once unloaded, reads give the defaults: the 0.6 cap and a 20-tick interval.
            assertEquals(0.6, BlightcallerConfig.get(BlightcallerConfig.MAX_CURSE_DURATION_BONUS));
            assertEquals(20, BlightcallerConfig.get(BlightcallerConfig.CURSE_TICK_INTERVAL));
        } finally {
            reloadWith("");
        }
    }
}
