/*
 * Measures how the player's curse_duration attribute stretches a curse cast through Curses.apply,
 * by comparing the expiry of a 100-tick Soul Rot with the world's game time. The robe test equips
 * a full set and then strips it, and the cap test raises the attribute and then restores it, so
 * later tests find the player as before.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selberio.blightcaller.curse.CurseApplication;
import com.selberio.blightcaller.curse.CurseEffects;
import com.selberio.blightcaller.curse.CurseEntry;
import com.selberio.blightcaller.curse.Curses;

import net.minecraft.world.entity.LivingEntity;
import net.spell_power.api.SpellPower;
import net.spell_power.api.SpellSchools;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job C4: the player's Curse Duration lengthens the curses it lays, up to the server config's cap. */
class CurseDurationTest extends GameTest {

    @BeforeEach
    void emptyWorld() {
        clearWorld();
    }

    /** Ticks a 100-tick Soul Rot from the player lasts on a fresh zombie at x. */
    private static long cursedTicks(int x) {
        LivingEntity zombie = summon("minecraft:zombie", x);
        var power = new SpellPower.Result(SpellSchools.SOUL, 10.0, 0.0, 1.0);
        CurseEntry entry = Curses.apply(zombie, CurseApplication.cast(CurseEffects.SOUL_ROT, game.player(), power, 1.0, 100, zombie.getRandom()));
        // expires is an absolute game time, so subtracting the current time gives the length just
        // laid.
        return entry.expires() - game.server().overworld().getGameTime();
    }

    @Test
    void wornRobeLengthensThePlayersCurses() {
        assertEquals(100, cursedTicks(2));
        for (String piece : new String[] {"head", "chest", "legs", "feet"}) {
            run("item replace entity Player armor." + piece + " with blightcaller:hexbinder_robe_" + piece);
        }
        // A fresh zombie at another x is used because the first one still carries its curse. The
        // full robe set stretches 100 ticks to 140.
        assertEquals(140, cursedTicks(4));
        for (String piece : new String[] {"head", "chest", "legs", "feet"}) {
            run("item replace entity Player armor." + piece + " with minecraft:air");
        }
    }

    @Test
    void bonusIsCappedByMaxCurseDurationBonus() {
        run("attribute Player blightcaller:curse_duration base set 300");
        try {
            // A value of 300 would more than double the length, but the bonus is held at the
            // default cap of 0.6: 100 × 1.6 = 160.
            assertEquals(160, cursedTicks(2));
        } finally {
            // Runs even when the assertion fails, so the raised attribute cannot leak into later
            // tests of the class.
            run("attribute Player blightcaller:curse_duration base set 100");
        }
    }
}
