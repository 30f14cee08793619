/*
 * Learns one passive spell per test and checks how it changes curses and spells: moving curses off
 * a dead mob, hexing an attacker, Soulburn around corpses, copying curses, stronger drains and
 * ticks, Grave Mould patches and Bone Spike. The learn helper records the spell so the after-each
 * hook can forget it, keeping each player free of the previous test's passive. Worlds are cleared
 * and soul power set to 10 with no critical chance before each test, so the health values are
 * exact.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.blightcaller.curse.CurseEffects;
import com.selberio.blightcaller.curse.Curses;
import com.selberio.blightcaller.weapon.GraveMouldEntity;

import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs B8-B13: the passives a player learns or holds change what curses and spells do. */
class SpellPassiveTest extends GameTest {
    /**
     * Only one spell is tracked: each learn call overwrites it.
     */
    private String learned;

    @BeforeEach
    void emptyWorld() {
        clearWorld();
        run("attribute Player spell_power:soul base set 10", "attribute Player spell_power:critical_chance base set 0");
    }

    @AfterEach
    void forget() {
        if (learned != null) run("spell forget Player " + learned);
        learned = null;
    }

    private void learn(String spell) {
        learned = spell;
        // Fails at once if the output lacks "learned", so a missing spell shows up here rather
        // than as a wrong number later.
        assertTrue(run("spell learn Player " + spell).contains("learned"));
    }

    @Test
    void soulMigrationMovesTheCursesOfADeadTarget() {
        learn("blightcaller:soul_migration");
        summon("minecraft:zombie", 2);
        LivingEntity skeleton = summon("minecraft:skeleton", 4);
        // Two ticks after the kill, the zombie's single Soul Rot entry has moved to the skeleton.
        run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]", "kill @e[type=minecraft:zombie]", "tick step 2");
        assertEquals(1, Curses.entries(skeleton, CurseEffects.SOUL_ROT).size());
    }

    @Test
    void vengefulHexEnfeeblesWhoeverHitsThePlayer() {
        learn("blightcaller:vengeful_hex");
        LivingEntity zombie = summon("minecraft:zombie", 2);
        // The zombie is named as the source of the damage, which is the attacker Vengeful Hex
        // answers with Enfeeble.
        run("damage Player 2 minecraft:generic by @e[type=minecraft:zombie]");
        assertTrue(Curses.hasCurse(zombie, CurseEffects.ENFEEBLE));
    }

    @Test
    void blightbloomPutsSoulburnAroundTheCorpse() {
        learn("blightcaller:blightbloom");
        summon("minecraft:zombie", 2);
        summon("minecraft:skeleton", 4);
        // Enfeeble makes the zombie cursed; after it dies, the nearby skeleton holds one Soulburn
        // entry at 2.00 per tick.
        run("cast Player blightcaller:enfeeble @e[type=minecraft:zombie]", "kill @e[type=minecraft:zombie]", "tick step 2");
        assertEquals("""
                Skeleton: curse level 1, 1 curse, 1 entry
                - Soulburn from Player: 2.00 damage per tick, 3.95 s left, next tick in 0.95 s, 0 ticks done
                """, run("blightcaller curse info @e[type=minecraft:skeleton]"));
    }

    @Test
    void infectiousCursesCopyTheSpellsCursesOnSomeCasts() {
        learn("blightcaller:infectious_curses");
        summon("minecraft:zombie", 2);
        LivingEntity skeleton = summon("minecraft:skeleton", 5);
        // One roll per cast at a 20% chance: sixty casts all failing is a one-in-a-million case.
        for (int cast = 0; cast < 60 && !Curses.hasCurse(skeleton, CurseEffects.SOUL_ROT); cast++) {
            // The loop stops as soon as the skeleton is cursed, so the number of casts differs
            // from run to run.
            run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]", "tick step 1");
        }
        assertTrue(Curses.hasCurse(skeleton, CurseEffects.SOUL_ROT));
    }

    @Test
    void predicatesInTargetModifiersRaiseTheDrainOnCursedTargets() {
        LivingEntity first = summon("minecraft:zombie", 2);
        run("cast Player blightcaller:drain_soul @e[type=minecraft:zombie]");
        // The Soul Rend mark lands first, so the hit already meets curse level 1: 0.2 x 10 x 1.1.
        assertEquals(20.0F - 2.2F, first.getHealth(), 1e-4);
        // Clearing removes the first zombie and its marks, so the second cast starts on a fresh
        // target.
        clearWorld();
        learn("blightcaller:improved_drain_soul");
        LivingEntity second = summon("minecraft:zombie", 2);
        run("cast Player blightcaller:drain_soul @e[type=minecraft:zombie]");
        // With Improved Drain Soul the hit becomes 2.0 x 1.1 x 1.05, about 2.31.
        assertEquals(20.0F - 2.0F * 1.1F * 1.05F, second.getHealth(), 1e-4);
        run("tick step 60");
        // After sixty more ticks the zombie has taken six hits of that same size in all.
        assertEquals(20.0F - 6 * 2.0F * 1.1F * 1.05F, second.getHealth(), 1e-3);
    }

    @Test
    void deepeningRotRaisesEachFurtherTick() {
        learn("blightcaller:deepening_rot");
        LivingEntity zombie = summon("minecraft:zombie", 2);
        run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]", "tick step 60");
        // Sixty game ticks give three Soul Rot ticks, each 0.2 above the one before: 4.0, 4.2 and
        // 4.4, so 20 - 12.6 = 7.4.
        assertEquals(20.0F - 4.0F - 4.2F - 4.4F, zombie.getHealth(), 1e-4);
    }

    @Test
    void coupDeGraceRaisesCurseTicksOnWeakTargets() {
        learn("blightcaller:coup_de_grace");
        LivingEntity zombie = summon("minecraft:zombie", 2);
        // Health 5 of 20 is 25%, below the 30% line.
        zombie.setHealth(5.0F);
        run("attribute Player spell_power:soul base set 2");
        // Twenty game ticks give one Soul Rot tick at power 2: 0.80 x 1.5 = 1.2.
        run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]", "tick step 20");
        // Below 30% health Soul Rot's 0.80 per tick is raised by 50%.
        assertEquals(5.0F - 1.2F, zombie.getHealth(), 1e-4);
    }

    @Test
    void graveMouldPatchGrowsWhereBlightBurstHitsAndRaisesCurseTicks() {
        learn("blightcaller:grave_mould");
        LivingEntity zombie = summon("minecraft:zombie", 2);
        run("cast Player blightcaller:blight_burst @e[type=minecraft:zombie]", "tick step 3");
        // Blight Burst takes 5, leaving 15 before any curse ticks.
        assertEquals(15.0F, zombie.getHealth(), 1e-4);
        // The patch gives the player's curse ticks on this zombie a 0.25 boost.
        assertEquals(0.25, GraveMouldEntity.boost(game.player().getUUID(), zombie), 1e-9);
        // One Soul Rot tick of 4.00 x 1.25 = 5 brings the zombie from 15 to 10.
        run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]", "tick step 20");
        // The patch's own first impact (Soulburn) ticks later; Soul Rot's 4.00 is raised by 25%.
        assertEquals(10.0F, zombie.getHealth(), 1e-4);
        assertTrue(Curses.hasCurse(zombie, CurseEffects.SOULBURN));
    }

    @Test
    void boneSpikeStrikesHexBoltTargetsFromCurseLevelTwo() {
        learn("blightcaller:bone_spike");
        LivingEntity zombie = summon("minecraft:zombie", 2);
        run("cast Player blightcaller:hex_bolt @e[type=minecraft:zombie]", "tick step 3");
        // Curse level 1 after the bolt (Soulburn): no spike.
        assertEquals(14.0F, zombie.getHealth(), 1e-4);
        // Soul Rot adds a second curse, so the next bolt meets level 2 and lands its 6 plus the
        // spike's 5.
        run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]", "cast Player blightcaller:hex_bolt @e[type=minecraft:zombie]", "tick step 3");
        assertEquals(14.0F - 6.0F - 5.0F, zombie.getHealth(), 1e-4);
    }
}
