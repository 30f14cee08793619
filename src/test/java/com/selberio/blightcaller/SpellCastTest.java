/*
 * Casts the Blightcaller spells through console commands against mobs summoned at set distances,
 * then checks health, attributes, curse entries and the payloads sent toward the client. Each test
 * starts from a cleared world with soul spell power 10 and no critical chance, so the damage
 * numbers are fixed. Curse state is read either through Curses or through the curse info command,
 * whose text is compared in full. The client handlers of MomentPackets and GraveWave are swapped
 * for list collectors so each test can see exactly what the server sent.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.blightcaller.curse.CurseEffects;
import com.selberio.blightcaller.curse.Curses;
import com.selberio.blightcaller.curse.GravebindFlight;
import com.selberio.blightcaller.fx.GraveWave;
import com.selberio.blightcaller.fx.MomentPackets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.spell_engine.api.entity.SpellEngineAttributes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs B1-B7 and B14: spells cast from the console run their impacts and the curse handlers. */
class SpellCastTest extends GameTest {

    @BeforeEach
    void emptyWorld() {
        clearWorld();
        // A critical chance of 0 keeps every hit at its base value, so the expected health values
        // can be exact.
        run("attribute Player spell_power:soul base set 10", "attribute Player spell_power:critical_chance base set 0");
    }

    @Test
    void curseSpellAppliesItsCurseWithTheCastersPowerAndDurationBonus() {
        LivingEntity zombie = summon("minecraft:zombie", 2);
        // The duration bonus is raised to 120 for this one cast; the finally block sets it back to
        // 100 even if the assertion fails, so later tests keep the plain duration.
        run("attribute Player blightcaller:curse_duration base set 120");
        try {
            assertEquals("Player cast Soul Rot on 1 target\n", run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]"));
        } finally {
            run("attribute Player blightcaller:curse_duration base set 100");
        }
        assertEquals("""
                Zombie: curse level 1, 1 curse, 1 entry
                - Soul Rot from Player: 4.00 damage per tick, 12.00 s left, next tick in 1.00 s, 0 ticks done
                """, run("blightcaller curse info @e[type=minecraft:zombie]"));
        // Forty game ticks give two Soul Rot ticks of 4.00 one second apart: 20 - 2 x 4 = 12.
        run("tick step 40");
        assertEquals(12.0F, zombie.getHealth());
    }

    @Test
    void enfeebleRaisesDamageTaken() {
        LivingEntity weak = summon("minecraft:zombie", -2);
        // The weak zombie is cursed before the plain one is summoned, so only it carries Enfeeble.
        run("cast Player blightcaller:enfeeble @e[type=minecraft:zombie]");
        LivingEntity plain = summon("minecraft:zombie", 2);
        assertEquals(1.1, weak.getAttribute(SpellEngineAttributes.DAMAGE_TAKEN.entry).getValue(), 1e-9);
        // The plain zombie loses 6 (20 to 14) and the enfeebled one 6 x 1.1 = 6.6 (20 to 13.4);
        // the test steps three ticks before reading health.
        run("cast Player blightcaller:hex_bolt @e[type=minecraft:zombie]", "tick step 3");
        assertEquals(14.0F, plain.getHealth(), 1e-4);
        assertEquals(13.4F, weak.getHealth(), 1e-4);
    }

    @Test
    void gravebindWaveSlowsEnemiesAroundTheCasterAndBossesLess() {
        LivingEntity zombie = summon("minecraft:zombie", 2);
        LivingEntity dragon = summon("minecraft:ender_dragon", 5);
        LivingEntity far = summon("minecraft:zombie", 9);
        assertEquals("Player cast Gravebind on 2 targets\n", run("cast Player blightcaller:gravebind"));
        // The wave cuts movement speed to 40% of the zombie's 0.23; the dragon gets amplifier 0
        // and the zombie 9 blocks away is not hit, matching the 2 targets reported.
        assertEquals(0.23 * 0.4, zombie.getAttribute(Attributes.MOVEMENT_SPEED).getValue(), 1e-9);
        assertEquals(1, Curses.amplifier(zombie, CurseEffects.GRAVEBIND));
        assertEquals(0, Curses.amplifier(dragon, CurseEffects.GRAVEBIND));
        assertEquals(0, Curses.curseCount(far));
    }

    @Test
    void gravebindHoldsBackAFlyingMobsMotionButNotAWalkersOnTheGround() {
        LivingEntity bound = summon("minecraft:phantom", 2);
        LivingEntity free = summon("minecraft:phantom", 4);
        LivingEntity walker = summon("minecraft:zombie", 6);
        // Both mobs get Gravebind at 10 directly, then every non-player gets the same motion along
        // z before a single tick.
        run("blightcaller curse apply " + bound.getUUID() + " blightcaller:gravebind 10",
                "blightcaller curse apply " + walker.getUUID() + " blightcaller:gravebind 10",
                "data merge entity @e[type=!minecraft:player] {Motion:[0,0,0.5]}", "tick step 1");
        // The bound phantom moves only GravebindFlight.factor of 0.5, while the free phantom and
        // the bound zombie on the ground move the full 0.5.
        assertEquals(0.5 * GravebindFlight.factor(Curses.amplifier(bound, CurseEffects.GRAVEBIND)), bound.getZ(), 1e-9);
        assertEquals(0.5, free.getZ(), 1e-9);
        assertEquals(0.5, walker.getZ(), 1e-9);
    }

    @Test
    void pestilenceSpreadsFromCarrierToCarrier() {
        List<MomentPackets.Swarm> swarms = new ArrayList<>();
        // Swarm packets are collected and rites packets are dropped.
        MomentPackets.setClientHandlers(rites -> {}, swarms::add);
        LivingEntity zombie = summon("minecraft:zombie", 2);
        LivingEntity skeleton = summon("minecraft:skeleton", 4);
        // After 21 ticks the pestilence has reached the skeleton, and exactly one Swarm packet,
        // zombie to skeleton, was sent.
        run("cast Player blightcaller:pestilence @e[type=minecraft:zombie]", "tick step 21");
        assertTrue(Curses.hasCurse(skeleton, CurseEffects.PESTILENCE));
        assertEquals(List.of(new MomentPackets.Swarm(zombie.getId(), skeleton.getId())), swarms);
    }

    @Test
    void lastRitesDetonatesTheCastersCurses() {
        List<MomentPackets.Rites> sent = new ArrayList<>();
        MomentPackets.setClientHandlers(sent::add, swarm -> {});
        // Power 2 keeps Last Rites' damage well below the zombie's 20 health.
        run("attribute Player spell_power:soul base set 2");
        LivingEntity zombie = summon("minecraft:zombie", 2);
        run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]");
        // Soulburn is applied directly so the zombie holds two curses, the curse level 2 that the
        // expected damage below uses.
        run("blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soulburn 5");
        assertEquals("Player cast Last Rites on 1 target\n", run("cast Player blightcaller:last_rites"));
        // Soul Rot 0.8 per second x 4 s x 1.5, raised 10% by curse level 2, plus the base strike of 0.5 x power.
        assertEquals(20.0F - (0.8F * 4 * 1.5F * 1.21F + 0.5F * 2 * 1.21F), zombie.getHealth(), 1e-3);
        // Last Rites removes the Soul Rot entry but leaves Soulburn in place.
        assertEquals(0, Curses.entries(zombie, CurseEffects.SOUL_ROT).size());
        assertEquals(1, Curses.entries(zombie, CurseEffects.SOULBURN).size());
        // The Rites packet is only seen after a tick; its first mask is Soul Rot's.
        run("tick step 1");
        assertEquals(1, sent.size());
        assertEquals(zombie.getId(), sent.get(0).main());
        assertEquals(MomentPackets.SOUL_ROT, sent.get(0).masks()[0]);
    }

    @Test
    void markerImpactsOfModifierSpellsFollowTheSpell() {
        LivingEntity zombie = summon("minecraft:zombie", 2);
        LivingEntity skeleton = summon("minecraft:skeleton", 5);
        // Both modifiers are learned for these two casts only and forgotten in finally, so no
        // other test casts with them.
        run("spell learn Player blightcaller:spreading_rot", "spell learn Player blightcaller:enervation");
        try {
            run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]", "cast Player blightcaller:enfeeble @e[type=minecraft:zombie]");
        } finally {
            run("spell forget Player blightcaller:spreading_rot", "spell forget Player blightcaller:enervation");
        }
        // Spreading Rot carried Soul Rot from the zombie to the skeleton three blocks away.
        assertTrue(Curses.hasCurse(skeleton, CurseEffects.SOUL_ROT));
        float before = game.player().getHealth();
        // A 10 damage hit from the enfeebled zombie is expected to reach the player as 8.5, a 15%
        // cut.
        game.player().hurt(new DamageSource(Holder.direct(new DamageType("mob", 0.1F)), zombie, zombie), 10.0F);
        assertEquals(8.5F, before - game.player().getHealth(), 1e-4);
    }

    @Test
    void wailingScreamEnfeeblesTheEnemiesAround() {
        summon("minecraft:zombie", 3);
        // The zombie at 8 blocks is outside the scream, so only the one at 3 is enfeebled, with
        // 5.00 s left.
        summon("minecraft:zombie", 8);
        assertEquals("Player cast Wailing Scream on 1 target\n", run("cast Player blightcaller:wailing_scream"));
        assertEquals("""
                Zombie: curse level 1, 1 curse, 1 entry
                - Enfeeble from Player, 5.00 s left
                Zombie carries no curses
                """, run("blightcaller curse info @e[type=minecraft:zombie]"));
    }

    @Test
    void castingTheWaveSpellSendsTheGraveWave() {
        List<GraveWave.Payload> waves = new ArrayList<>();
        GraveWave.setClientHandler(waves::add);
        // Only Gravebind sends a wave: exactly one payload (0, 64, 0, 6.0), and the Soul Rot cast
        // adds none.
        run("cast Player blightcaller:gravebind", "cast Player blightcaller:soul_rot");
        assertEquals(List.of(new GraveWave.Payload(0, 64, 0, 6.0F)), waves);
    }
}
