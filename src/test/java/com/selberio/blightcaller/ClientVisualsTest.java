/*
 * Records the client's curse visuals with the frame command and checks them through vertex counts
 * per render type and particle counts per type. Helpers parse the frame text with regexes, and
 * graveboundFrame summons and curses a zombie in one step. Each test starts from an empty world in
 * first person, holding the Gravemother wand, with no helmet and silent curse ticks. It then
 * summons mobs, curses them by command or by cast, steps ticks and reads the next frame. Checks
 * that depend on distance or crowding compare these counts rather than exact images.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Client mode: the curse visuals of jobs F1 and F4-F10 as the frame records them, and the rules behind them: level of
 * detail by distance and crowding, the icon blink and the entity caps.
 */
@GameTest.ClientMode
class ClientVisualsTest extends GameTest {

    @BeforeEach
    void emptyWorldFirstPerson() {
        // The held wand, bare head and silent curse ticks form the baseline that later tests
        // change and measure against.
        clearWorld();
        // Curse ticks play no hurt sound here, so each frame's sounds are the moments' own (ClientSoundsTest has the hurt sound).
        run("perspective first_person", "item replace entity Player weapon.mainhand with blightcaller:wand_gravemother",
                "item replace entity Player armor.head with minecraft:air", "config blightcaller set curse_ticks.hurt_sound false",
                "tick step 100");
    }

    /** Vertices the frame drew with a render type in the level (0 for none). */
    private static int drawn(String frame, String type) {
        // The pattern reads only the line that starts with Level draws, and the word boundary
        // stops a type such as eyes from matching the end of a longer name. For "Level draws:
        // entity_cutout 24, blightcaller_flat 64" and type blightcaller_flat it returns 64.
        Matcher m = Pattern.compile("Level draws: .*\\b" + type + " (\\d+)").matcher(frame);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** Live particles of a type in the frame (0 for none). */
    private static int particles(String frame, String type) {
        // The same parsing applied to the Particles line; a type missing from that line counts as
        // 0.
        Matcher m = Pattern.compile("Particles: .*\\b" + type + " (\\d+)").matcher(frame);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** The frame drawn 20 ticks after a zombie summoned at {@code at} is Gravebound. */
    private static String graveboundFrame(String at) {
        // Summoning, cursing and twenty ticks run as one batch, so callers only choose the
        // position.
        run("summon minecraft:zombie " + at, "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:gravebind 10", "tick step 20");
        return run("frame");
    }

    @Test
    void hexbinderHoodEyeGlowsForTheWearersCursesSeenFromOutside() {
        run("item replace entity Player armor.head with blightcaller:hexbinder_robe_head", "perspective third_person_back",
                "summon minecraft:zombie 0 64 4", "tick step 20");
        String dark = run("frame");
        // With no curses yet, the hood draws with the ordinary cutout and eyes layers but no glow.
        assertTrue(drawn(dark, "entity_cutout") >= 72 && drawn(dark, "eyes") == 48, dark);
        assertEquals(0, drawn(dark, "blightcaller_eye_glow"), dark);
        run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]", "tick step 20");
        // Once the wearer has cursed the zombie the glow is drawn, and first person hides it
        // again.
        assertTrue(drawn(run("frame"), "blightcaller_eye_glow") > 0);
        run("perspective first_person", "tick step 1");
        assertEquals(0, drawn(run("frame"), "blightcaller_eye_glow"));
    }

    @Test
    void eachCurseShedsItsOwnParticles() {
        run("summon minecraft:zombie 0 64 6", "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 10",
                "summon minecraft:zombie 3 64 6", "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:pestilence 10", "tick step 10");
        String frame = run("frame");
        // Soul Rot drips rot and Pestilence sheds spores, each on its own zombie.
        assertTrue(frame.contains("blightcaller:rot_drip") && frame.contains("blightcaller:spore"), frame);
    }

    @Test
    void gravebindChainsAGraveboundMob() {
        run("summon minecraft:zombie 0 64 6", "tick step 2");
        // A lone zombie draws 24 cutout vertices, the baseline the chain counts build on.
        assertEquals(24, drawn(run("frame"), "entity_cutout"));
        run("blightcaller curse apply @e[type=minecraft:zombie] blightcaller:gravebind 10", "tick step 2");
        String frame = run("frame");
        // Gravebind adds chains worth more than ten zombie bodies, plus an eyes layer.
        assertTrue(drawn(frame, "entity_cutout") > 24 * 10 && drawn(frame, "eyes") > 0, frame);
    }

    @Test
    void graveboundMobOnTheGroundDrawsFloorAnchorsAndOneInTheAirNone() {
        int grounded = drawn(graveboundFrame("0 64 6"), "entity_cutout");
        // The kill and thirty ticks clear the first zombie and its chains before the airborne one
        // is measured.
        run("kill @e[type=minecraft:zombie]", "tick step 30");
        int airborne = drawn(graveboundFrame("0 70 6"), "entity_cutout");
        // Only the grounded mob gets floor anchors, so it draws over 240 more vertices; the
        // airborne one still has chains beyond the body's 24.
        assertTrue(grounded > airborne + 24 * 10 && airborne > 24, grounded + " " + airborne);
    }

    @Test
    void drainSoulBeamEndsAtTheCastsTargetBesideTheView() {
        run("summon minecraft:pig 4 64 1", "cast Player blightcaller:drain_soul @e[type=minecraft:pig]", "tick step 4");
        String frame = run("frame");
        // The pig stands off to the side of the view, and both the beam and the ghost render types
        // draw.
        assertTrue(drawn(frame, "entity_translucent_emissive") > 0 && drawn(frame, "blightcaller_ghost") > 0, frame);
    }

    @Test
    void drainSoulDrawsItsBeamOnlyWhileChannelled() {
        run("summon minecraft:zombie 0 64 6", "cast Player blightcaller:drain_soul @e[type=minecraft:zombie]", "tick step 4");
        assertTrue(drawn(run("frame"), "entity_translucent_emissive") > 0);
        // Seventy more ticks end the channel, and the beam stops drawing.
        run("tick step 70");
        assertEquals(0, drawn(run("frame"), "entity_translucent_emissive"));
    }

    @Test
    void blightBurstTrailsWhileInFlight() {
        run("summon minecraft:zombie 0 64 14", "cast Player blightcaller:blight_burst @e[type=minecraft:zombie]", "tick step 2");
        // Two ticks after the cast the projectile is still in flight and its trail draws.
        assertTrue(drawn(run("frame"), "entity_translucent_emissive") > 0);
    }

    @Test
    void castingWithAWandSparksAtItsTip() {
        run("perspective third_person_back", "summon minecraft:zombie 0 64 6", "cast Player blightcaller:enfeeble @e[type=minecraft:zombie]",
                "tick step 1");
        // In third person a single cast gives exactly one hex ember at the wand tip.
        assertTrue(run("frame").contains("blightcaller:hex_ember 1"));
        run("perspective first_person", "tick step 100");
        // In first person three casts in five spark: twenty without a spark is a one-in-10^8 case. The ticks between
        // the casts leave no earlier tip of the wand to draw on.
        boolean sparked = false;
        for (int cast = 0; cast < 20 && !sparked; cast++) {
            sparked = run("tick step 5", "cast Player blightcaller:enfeeble @e[type=minecraft:zombie]", "tick step 2", "frame")
                    .contains("blightcaller:hex_ember");
        }
        assertTrue(sparked);
        // With an empty hand there is no wand tip, so the cast sparks nothing.
        run("tick step 100", "item replace entity Player weapon.mainhand with minecraft:air",
                "cast Player blightcaller:enfeeble @e[type=minecraft:zombie]", "tick step 1");
        assertFalse(run("frame").contains("blightcaller:hex_ember"));
    }

    @Test
    void theServersParticlesAndTheGamesOwnTypesShowOnTheClient() {
        run("attribute Player spell_power:soul base set 10", "spell learn Player blightcaller:blightbloom", "summon minecraft:zombie 0 64 5",
                "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soulburn 10", "tick step 20");
        try {
            // Soulburn on the zombie shows the game's own sculk_soul particles.
            assertTrue(particles(run("frame"), "minecraft:sculk_soul") > 0);
            run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]", "kill @e[type=minecraft:zombie]", "tick step 1");
            // Killing a cursed zombie with Blightbloom learned gives dust; the Gravebind cast then
            // gives Spell Engine smoke.
            assertTrue(particles(run("frame"), "minecraft:dust") > 0);
            run("cast Player blightcaller:gravebind", "tick step 3");
            assertTrue(particles(run("frame"), "spell_engine:smoke_medium") > 0);
        } finally {
            // The finally block forgets Blightbloom and resets soul power even when an assert
            // fails.
            run("spell forget Player blightcaller:blightbloom", "attribute Player spell_power:soul base set 0");
        }
    }

    @Test
    void iconsAboveTheNameTagOnePerCurseWithTheirSeconds() {
        run("summon minecraft:zombie 0 64 6", "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 10",
                "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:enfeeble 5", "tick step 1");
        String frame = run("frame");
        // Two curses give two icons and 64 flat vertices, and the text lists Enfeeble's 5 s before
        // Soul Rot's 10 s even though Enfeeble came second.
        assertTrue(drawn(frame, "blightcaller_flat") == 64 && frame.contains("Text: 5 | 10"), frame);
    }

    @Test
    void chainsFarAwayUseTheFarLinkModel() {
        run("summon minecraft:zombie 0 64 6", "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:gravebind 10", "tick step 2");
        // Subtracting the body's 24 leaves only the chain vertices.
        int near = drawn(run("frame"), "entity_cutout") - 24;
        // Thirty ticks after the kill, a fresh zombie at distance 30 measures the far chains on
        // their own.
        run("kill @e[type=minecraft:zombie]", "tick step 30", "summon minecraft:zombie 0 64 30",
                "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:gravebind 10", "tick step 2");
        int far = drawn(run("frame"), "entity_cutout") - 24;
        // The near link model has four boxes (96 vertices), the far one a single box (24), for a few links less.
        assertTrue(near > 0 && near % 96 == 0 && far > 0 && far % 24 == 0 && far * 2 < near, near + " " + far);
    }

    @Test
    void curseMomentsBloomRingAndRotWithTheirSounds() {
        run("item replace entity Player weapon.mainhand with minecraft:air", "summon minecraft:zombie 0 64 6", "tick step 5",
                "cast Player blightcaller:enfeeble @e[type=minecraft:zombie]", "tick step 1");
        String bloom = run("frame");
        // The rune circle around a zombie has 13 runes; the curse's own head runes may come on top.
        assertTrue(particles(bloom, "blightcaller:rune") >= 13 && bloom.contains("Sounds: blightcaller:moment.enfeeble.sag\n"), bloom);
        // Soul Rot and Gravebind together raise the curse level, which rings with 18 hex embers
        // and the level sound.
        run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]", "cast Player blightcaller:gravebind", "tick step 1");
        String ring = run("frame");
        assertTrue(particles(ring, "blightcaller:hex_ember") == 18 && ring.contains("Sounds: blightcaller:moment.curse_level\n"), ring);
        // The death moment's sound comes on the fourth tick after the kill, not within the first
        // three.
        run("kill @e[type=minecraft:zombie]", "tick step 3");
        assertTrue(run("frame").contains("Sounds: none\n"));
        run("tick step 1");
        assertTrue(run("frame").contains("Sounds: blightcaller:moment.death\n"));
    }

    @Test
    void pestilenceJumpingToANewCarrierSwarmsAndSounds() {
        // Pestilence cast by the player reaches the second zombie within twenty ticks, and the
        // jump plays its sound.
        run("summon minecraft:zombie 0 64 6", "summon minecraft:zombie 3 64 6", "cast Player blightcaller:pestilence", "tick step 20");
        assertTrue(run("frame").contains("Sounds: blightcaller:moment.pestilence.jump\n"));
        run("tick step 11");
        // The two carriers alone shed at most 33 spores by now; the swarm's flight adds at least 48.
        String frame = run("frame");
        assertTrue(particles(frame, "blightcaller:spore") >= 48, frame);
    }

    @Test
    void hexBoltTrailsAWispWithoutTheSlimeBall() {
        run("summon minecraft:zombie 0 64 14", "cast Player blightcaller:hex_bolt @e[type=minecraft:zombie]", "tick step 3");
        int wisp = drawn(run("frame"), "entity_translucent_emissive");
        // Blight Burst's ball alone is a sphere mesh of 1280 vertices.
        assertTrue(wisp > 0 && wisp < 1280, "" + wisp);
    }

    @Test
    void chainsPastMidRangeLoseTheirSheenAndVeil() {
        // At distance 30 the chains still draw their eyes layer; at 50 that layer is gone while
        // chain vertices remain beyond the body's 24.
        int far = drawn(graveboundFrame("0 64 30"), "eyes");
        run("kill @e[type=minecraft:zombie]", "tick step 30");
        String midRange = graveboundFrame("0 64 50");
        assertTrue(far > 0 && drawn(midRange, "eyes") == 0 && drawn(midRange, "entity_cutout") > 24, far + " " + midRange);
    }

    @Test
    void chainsPastTheTwelveNearestBoundMobsUseTheFarLinkModel() {
        // Twelve zombies in a row, at x from -6 to 5.
        for (int x = -6; x <= 5; x++) run("summon minecraft:zombie " + x + " 64 8");
        run("blightcaller curse apply @e[type=minecraft:zombie] blightcaller:gravebind 10", "tick step 20");
        // Each of the twelve near chains is a multiple of 96 vertices, so their sum is one too.
        int twelve = drawn(run("frame"), "entity_cutout") - 12 * 24;
        run("summon minecraft:zombie 6 64 8", "tick step 5", "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:gravebind 10",
                "tick step 20");
        // The thirteenth mob falls outside the twelve nearest, so its far links of 24 vertices
        // each leave a remainder modulo 96.
        int thirteen = drawn(run("frame"), "entity_cutout") - 13 * 24;
        assertTrue(twelve > 0 && twelve % 96 == 0 && thirteen % 96 != 0, twelve + " " + thirteen);
    }

    /** The lowest vertex alpha of the icon tiles over the next eight frames (255 when opaque throughout). */
    private static int faintestIconOverEightFrames() {
        // Starts at 255, so frames with no icon text leave the result unchanged.
        int lowest = 255;
        for (int i = 0; i < 8; i++) {
            // Each pass steps one tick and reads that frame's alpha from the text draw on the
            // Level draws line.
            Matcher m = Pattern.compile("Level draws: .*\\btext \\d+ \\(alpha (\\d+)\\)").matcher(run("tick step 1", "frame"));
            if (m.find()) lowest = Math.min(lowest, Integer.parseInt(m.group(1)));
        }
        return lowest;
    }

    @Test
    void iconsBlinkOnlyInTheLastFortyTicks() {
        run("summon minecraft:zombie 0 64 6", "cast Player blightcaller:enfeeble @e[type=minecraft:zombie]", "tick step 100");
        // A hundred ticks in, the curse is not yet in its last forty ticks, so no frame fades.
        assertEquals(255, faintestIconOverEightFrames());
        // Twenty more ticks bring the next eight frames into the blink, covering one full period;
        // the tolerance of 1 covers 255 / 4 not being a whole number.
        run("tick step 20");
        // The blink takes the alpha down to a quarter once in its eight-tick period.
        assertEquals(64, faintestIconOverEightFrames(), 1);
    }

    @Test
    void atMostThirtyTwoEnfeebleGhostsAndOneSagSoundAtOnce() {
        // i % 11 − 5 runs x from -5 to 5, and 8 + i / 11 * 2 sets z to 8, 10 or 12, giving three
        // rows of eleven.
        for (int i = 0; i < 33; i++) run("summon minecraft:zombie " + (i % 11 - 5) + " 64 " + (8 + i / 11 * 2));
        run("tick step 5", "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:enfeeble 10", "tick step 1");
        String bloom = run("frame");
        // All 33 zombies get their 13 runes, yet the frame holds a single sag sound.
        assertTrue(particles(bloom, "blightcaller:rune") >= 33 * 13 && bloom.contains("Sounds: blightcaller:moment.enfeeble.sag\n"), bloom);
        run("tick step 1");
        // One tick later the ghosts draw: 32 of them at 24 vertices each, so the 33rd gets none.
        assertEquals(32 * 24, drawn(run("frame"), "blightcaller_ghost"));
    }
}
