/*
 * Follows curses over game ticks: damage every interval with a partial last payment, an interval
 * taken from the world's server config, kill credit for the caster, what clearing or expiring the
 * visible effect does to the entries, immunity and resistance, and how attribute modifiers are
 * restored on rejoin and stripped on death. Zombies start at 20 health, and the expected health
 * values below are traced from that.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.blightcaller.curse.CurseApplication;
import com.selberio.blightcaller.curse.CurseEffects;
import com.selberio.blightcaller.curse.Curses;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.spell_engine.api.entity.SpellEngineAttributes;
import net.spell_power.api.SpellPower;
import net.spell_power.api.SpellSchools;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs A5 and A6: curse damage over time, and how curses live and end. */
class CurseLifecycleTest extends GameTest {

    @BeforeEach
    void emptyWorld() {
        clearWorld();
    }

    @Test
    void damageEveryIntervalWithFractionalLastTick() {
        LivingEntity zombie = summon("minecraft:zombie", 2);
        // Power 8 × factor 0.5 gives 4 damage for each 20-tick interval, over 2.5 s.
        run("blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 2.5 8 0.5");
        run("tick step 20");
        // After the first interval: 20 − 4 = 16, then 12 after the second.
        assertEquals(16.0F, zombie.getHealth());
        run("tick step 20");
        assertEquals(12.0F, zombie.getHealth());
        // The last half second pays half a tick.
        run("tick step 20");
        // The remaining half second pays 4 × 0.5 = 2, giving 10, after which the curse is gone.
        assertEquals(10.0F, zombie.getHealth());
        assertTrue(run("blightcaller curse info @e[type=minecraft:zombie]").contains("carries no curses"));
    }

    @Test
    void tickIntervalFollowsTheWorldsServerConfig() throws Exception {
        // With a 10-tick interval, 20 ticks hold two payments of 4, so 20 − 8 = 12, where the
        // default interval would give 16.
        reloadWith("[curses]\ncurse_tick_interval = 10\n");
        try {
            LivingEntity zombie = summon("minecraft:zombie", 2);
            run("blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 3 8 0.5", "tick step 20");
            assertEquals(12.0F, zombie.getHealth());
        } finally {
            // Restores the default config even when the assertion fails, since the world and its
            // config outlive the test.
            reloadWith("");
        }
    }

    @Test
    void casterIsCreditedWithTheKill() {
        LivingEntity zombie = summon("minecraft:zombie", 2);
        var power = new SpellPower.Result(SpellSchools.SOUL, 30.0, 0.0, 1.0);
        Curses.apply(zombie, CurseApplication.cast(CurseEffects.SOULBURN, game.player(), power, 1.0, 100, zombie.getRandom()));
        // Power 30 on Soulburn is expected to kill within 20 ticks. The death message names Player
        // as the caster whose curse did it.
        assertEquals("Zombie withered away under Player's curse\nStepped 20 ticks\n", run("tick step 20"));
    }

    @Test
    void removingTheEffectDropsTheEntriesButExpiryOnlyHidesIt() {
        LivingEntity zombie = summon("minecraft:zombie", 2);
        // Clearing the effect drops the curse entries too, so 40 ticks later no damage has been
        // dealt.
        run("blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 5 8 0.5",
                "effect clear @e[type=minecraft:zombie]", "tick step 40");
        assertEquals(20.0F, zombie.getHealth());

        LivingEntity other = summon("minecraft:zombie", 4);
        // Giving the same effect again for 1 s shortens only what is shown. The 5 s entry keeps
        // paying, and three intervals in 60 ticks take 12, leaving 8.
        run("blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 5 8 0.5",
                "effect give @e[type=minecraft:zombie] blightcaller:soul_rot 1", "tick step 60");
        assertEquals(8.0F, other.getHealth());
    }

    @Test
    void immuneRefusesAndResistantHalvesEnfeeble() {
        summon("minecraft:armor_stand", 2);
        // The armor stand is refused outright, with its own feedback line.
        assertEquals("Armor Stand could not be cursed with Soul Rot\n",
                run("blightcaller curse apply @e[type=minecraft:armor_stand] blightcaller:soul_rot 3"));

        LivingEntity zombie = summon("minecraft:zombie", 4);
        LivingEntity dragon = summon("minecraft:ender_dragon", 6);
        run("blightcaller curse apply @e[type=!minecraft:player] blightcaller:enfeeble 5");
        AttributeInstance normal = zombie.getAttribute(SpellEngineAttributes.DAMAGE_TAKEN.entry);
        AttributeInstance resistant = dragon.getAttribute(SpellEngineAttributes.DAMAGE_TAKEN.entry);
        // The dragon's damage-taken bonus above 1.0 is half the zombie's. The check after it keeps
        // this from passing with both bonuses at zero.
        assertEquals(normal.getValue() - 1.0, 2 * (resistant.getValue() - 1.0), 1e-9);
        assertTrue(normal.getValue() > 1.0);
    }

    @Test
    void rejoiningRestoresTheCurseModifiersThatWereNotSaved() {
        // Gravebind lowers movement speed through an attribute modifier.
        run("blightcaller curse apply @p blightcaller:gravebind 30");
        AttributeInstance speed = game.player().getAttribute(Attributes.MOVEMENT_SPEED);
        double slowed = speed.getValue();
        assertTrue(slowed < speed.getBaseValue());
        // Removing the player, stripping every modifier and placing the player again imitates a
        // load from save. The curse system must then put the slow back on.
        game.server().getPlayerList().remove(game.player());
        // Attribute modifiers are transient: a player loaded from its save comes back without them.
        for (var modifier : List.copyOf(speed.getModifiers())) speed.removeModifier(modifier.id());
        game.server().getPlayerList().placeNewPlayer(game.player());
        assertEquals(slowed, speed.getValue(), 1e-9);
        // The launcher and its player outlive this test, so the curse is cleared for later tests.
        run("blightcaller curse clear @p");
    }

    @Test
    void deathStripsTheCurseModifiers() {
        LivingEntity zombie = summon("minecraft:zombie", 2);
        run("blightcaller curse apply @e[type=minecraft:zombie] blightcaller:gravebind 5");
        assertTrue(zombie.getAttribute(Attributes.MOVEMENT_SPEED).getValue() < 0.23);
        run("kill @e[type=minecraft:zombie]");
        // After death the speed is back at the zombie's base of 0.23, so the modifiers were
        // removed along with the curse.
        assertEquals(0.23, zombie.getAttribute(Attributes.MOVEMENT_SPEED).getValue(), 1e-9);
    }
}
