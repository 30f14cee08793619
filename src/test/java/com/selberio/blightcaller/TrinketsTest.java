/*
 * Drives the game through commands to test the Blightcaller Curios trinkets. Worn items and the
 * grave_ember effect must add the curse_duration values that the game's trinkets.json gives them.
 * An equip sound must play once for each new item. A worn relic must refuse removal in survival
 * while its item cooldown, a cast spell's cooldown or its triggered effect runs. All tests share
 * one static game, so state that one test leaves behind carries into the next.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.blightcaller.attribute.BlightcallerAttributes;
import com.selberio.blightcaller.trinket.BlightcallerTrinkets;

import java.io.IOException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job C3: the Curios trinkets, their attributes from trinkets.json, the relic lock and the relic effects. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrinketsTest extends GameTest {
    /**
     * Replacing the relic with air is the take-off attempt; when the relic is locked, the command
     * reports that no target accepted the item.
     */
    private static final String TAKE_OFF_RELIC = "item replace entity Player curios:spell_trinket with minecraft:air";

    /**
     * Reads 100 with nothing worn, which is the base the checks below scale from.
     */
    private static double curseDuration() {
        return game.player().getAttributeValue(BlightcallerAttributes.CURSE_DURATION);
    }

    /** The value trinkets.json gives an item (or effect) for the curse duration attribute. */
    private static double fileCurseDuration(String group, String id) throws IOException {
        // Returns the value of the first curse_duration entry in the attributes array under group,
        // then id; if the id has no such entry, it throws an AssertionError naming the id.
        for (var attribute : ItemsTest.json(gameDir.resolve("config/blightcaller/trinkets.json")).getAsJsonObject(group)
                .getAsJsonObject(id).getAsJsonArray("attributes")) {
            if (attribute.getAsJsonObject().get("attribute").getAsString().equals("blightcaller:curse_duration")) {
                return attribute.getAsJsonObject().get("value").getAsDouble();
            }
        }
        throw new AssertionError(id);
    }

    /**
     * Orders 1 and 2 make these two tests run first; the tests without an order run after them.
     */
    @Test
    @Order(1)
    void wornRingAddsItsTrinketsJsonAttributesAndShowsItsLore() throws IOException {
        assertEquals("Replaced a slot on Player with [Rotheart Ring]\n",
                run("item replace entity Player curios:ring with blightcaller:rotheart_ring"));
        // The file value is a fraction of the base, so a value of 0.25 would expect 100 × 1.25 =
        // 125.
        assertEquals(100 * (1 + fileCurseDuration("items", "blightcaller:rotheart_ring")), curseDuration(), 1e-5);
        run("item replace entity Player curios:ring with minecraft:air");
        assertEquals(100.0, curseDuration());

        assertEquals("No targets accepted item into slot curios:necklace\n",
                run("item replace entity Player curios:necklace with blightcaller:witchbone_ring"));
        // Held in the main hand, the necklace gives a tooltip with its name first, then its lore
        // line.
        run("item replace entity Player weapon.mainhand with blightcaller:witchbone_necklace");
        assertEquals("Witchbone Necklace\nSmall bones that rattle when a hex takes hold.\n", run("tooltip Player"));
    }

    @Test
    @Order(2)
    void equipSoundOnlyAfterJoiningAndForAnotherItem() {
        var sounds = game.server().overworld().playedSounds();
        // The 101 ticks are stepped before the count is taken, so the rotheart necklace's own
        // equip is never counted.
        run("item replace entity Player curios:necklace with blightcaller:rotheart_necklace", "tick step 101");
        int before = sounds.size();
        // Two identical swaps add exactly one sound: the first swap changes the item, and the
        // repeat with the same item plays nothing.
        run("item replace entity Player curios:necklace with blightcaller:witchbone_necklace",
                "item replace entity Player curios:necklace with blightcaller:witchbone_necklace");
        assertEquals(before + 1, sounds.size());
        assertEquals(SoundEvents.ARMOR_EQUIP_GOLD.value(), sounds.get(before));
    }

    @Test
    void relicStaysOnWhileItsItemCooldownRunsUnlessCreative() {
        run("item replace entity Player curios:spell_trinket with blightcaller:grave_candle");
        // A 20-tick cooldown on the candle item locks the worn relic while in survival.
        game.player().getCooldowns().addCooldown(BuiltInRegistries.ITEM.get(BlightcallerTrinkets.GRAVE_CANDLE), 20);
        assertEquals("No targets accepted item into slot curios:spell_trinket\n", run(TAKE_OFF_RELIC));
        // Creative mode lifts the lock; the finally block puts survival back for the tests that
        // follow.
        game.player().setGameMode(GameType.CREATIVE);
        try {
            assertTrue(run(TAKE_OFF_RELIC).startsWith("Replaced a slot on Player"));
        } finally {
            game.player().setGameMode(GameType.SURVIVAL);
        }
        run("item replace entity Player curios:spell_trinket with blightcaller:grave_candle", "tick step 20");
        assertTrue(run(TAKE_OFF_RELIC).startsWith("Replaced a slot on Player"));
    }

    @Test
    void relicStaysOnWhileItsSpellCoolsDown() {
        run("item replace entity Player curios:spell_trinket with blightcaller:blight_orb", "cast Player blightcaller:blight_surge");
        assertEquals("No targets accepted item into slot curios:spell_trinket\n", run(TAKE_OFF_RELIC));
        // The spell's cooldown is 30 seconds.
        run("tick step 600");
        // After the 600 ticks, which are 30 seconds at 20 ticks per second, the lock has lifted.
        assertTrue(run(TAKE_OFF_RELIC).startsWith("Replaced a slot on Player"));
    }

    @Test
    void wornRelicFiresOnItsTriggerAndStaysOnWhileItCoolsDown() {
        run("summon minecraft:zombie 0 64 4", "item replace entity Player curios:spell_trinket with blightcaller:grave_candle");
        // A quarter of the casts light the candle: forty casts all failing is a one-in-100,000 case.
        for (int cast = 0; cast < 40 && !game.player().hasEffect(BlightcallerTrinkets.GRAVE_EMBER.entry); cast++) {
            // Each cast gets 10 ticks; the loop stops at the first grave_ember or after 40 casts.
            run("cast Player blightcaller:hex_bolt @e[type=minecraft:zombie]", "tick step 10");
        }
        assertTrue(game.player().hasEffect(BlightcallerTrinkets.GRAVE_EMBER.entry));
        assertEquals("No targets accepted item into slot curios:spell_trinket\n", run(TAKE_OFF_RELIC));
        // Clearing the effect and the zombie, then stepping 400 ticks, lets the relic's cooldown
        // run out.
        run("effect clear Player", "kill @e[type=minecraft:zombie]", "tick step 400");
        assertTrue(run(TAKE_OFF_RELIC).startsWith("Replaced a slot on Player"));
    }

    @Test
    void relicEffectTakesItsAttributesFromTrinketsJson() throws IOException {
        // Read first rather than assumed to be 100, since a trinket left on by an earlier test can
        // already add to it.
        double before = curseDuration();
        run("effect give Player blightcaller:grave_ember 5");
        try {
            // The effect adds 100 times its file value on top, so before = 100 with a value of 0.2
            // expects 120.
            assertEquals(before + 100 * fileCurseDuration("effects", "blightcaller:grave_ember"), curseDuration(), 1e-5);
        } finally {
            // Clearing in finally keeps the effect's bonus from reaching later tests.
            run("effect clear Player");
        }
    }
}
