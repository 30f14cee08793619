package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Client mode: the curse visuals of jobs F1, F4-F8 and F10 as the frame records them, and the level-of-detail rules. */
@GameTest.ClientMode
class ClientVisualsTest extends GameTest {

    @BeforeEach
    void emptyWorldFirstPerson() {
        clearWorld();
        run("perspective first_person", "item replace entity Player weapon.mainhand with blightcaller:wand_gravemother",
                "item replace entity Player armor.head with minecraft:air", "tick step 100");
    }

    /** Vertices the frame drew with a render type in the level (0 for none). */
    private static int drawn(String frame, String type) {
        Matcher m = Pattern.compile("Level draws: .*\\b" + type + " (\\d+)").matcher(frame);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    @Test
    void hexbinderHoodEyeGlowsForTheWearersCursesSeenFromOutside() {
        run("item replace entity Player armor.head with blightcaller:hexbinder_robe_head", "perspective third_person_back",
                "summon minecraft:zombie 0 64 4", "tick step 20");
        String dark = run("frame");
        assertTrue(drawn(dark, "entity_cutout") >= 72 && drawn(dark, "eyes") == 48, dark);
        assertEquals(0, drawn(dark, "blightcaller_eye_glow"), dark);
        run("cast Player blightcaller:soul_rot @e[type=minecraft:zombie]", "tick step 20");
        assertTrue(drawn(run("frame"), "blightcaller_eye_glow") > 0);
        run("perspective first_person", "tick step 1");
        assertEquals(0, drawn(run("frame"), "blightcaller_eye_glow"));
    }

    @Test
    void eachCurseShedsItsOwnParticles() {
        run("summon minecraft:zombie 0 64 6", "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 10",
                "summon minecraft:zombie 3 64 6", "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:pestilence 10", "tick step 10");
        String frame = run("frame");
        assertTrue(frame.contains("blightcaller:rot_drip") && frame.contains("blightcaller:spore"), frame);
    }

    @Test
    void gravebindChainsAGraveboundMob() {
        run("summon minecraft:zombie 0 64 6", "tick step 2");
        assertEquals(24, drawn(run("frame"), "entity_cutout"));
        run("blightcaller curse apply @e[type=minecraft:zombie] blightcaller:gravebind 10", "tick step 2");
        String frame = run("frame");
        assertTrue(drawn(frame, "entity_cutout") > 24 * 10 && drawn(frame, "eyes") > 0, frame);
    }

    @Test
    void drainSoulDrawsItsBeamOnlyWhileChannelled() {
        run("summon minecraft:zombie 0 64 6", "cast Player blightcaller:drain_soul @e[type=minecraft:zombie]", "tick step 4");
        assertTrue(drawn(run("frame"), "entity_translucent_emissive") > 0);
        run("tick step 70");
        assertEquals(0, drawn(run("frame"), "entity_translucent_emissive"));
    }

    @Test
    void blightBurstTrailsWhileInFlight() {
        run("summon minecraft:zombie 0 64 14", "cast Player blightcaller:blight_burst @e[type=minecraft:zombie]", "tick step 2");
        assertTrue(drawn(run("frame"), "entity_translucent_emissive") > 0);
    }

    @Test
    void castingWithAWandSparksAtItsTip() {
        run("perspective third_person_back", "summon minecraft:zombie 0 64 6", "cast Player blightcaller:enfeeble @e[type=minecraft:zombie]",
                "tick step 1");
        assertTrue(run("frame").contains("blightcaller:hex_ember 1"));
        run("tick step 100", "item replace entity Player weapon.mainhand with minecraft:air",
                "cast Player blightcaller:enfeeble @e[type=minecraft:zombie]", "tick step 1");
        assertFalse(run("frame").contains("blightcaller:hex_ember"));
    }

    @Test
    void iconsAboveTheNameTagOnePerCurseWithTheirSeconds() {
        run("summon minecraft:zombie 0 64 6", "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 10",
                "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:enfeeble 5", "tick step 1");
        String frame = run("frame");
        assertTrue(drawn(frame, "blightcaller_flat") == 64 && frame.contains("Text: 5 | 10"), frame);
    }

    @Test
    void chainsFarAwayUseTheFarLinkModel() {
        run("summon minecraft:zombie 0 64 6", "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:gravebind 10", "tick step 2");
        int near = drawn(run("frame"), "entity_cutout") - 24;
        run("kill @e[type=minecraft:zombie]", "tick step 30", "summon minecraft:zombie 0 64 30",
                "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:gravebind 10", "tick step 2");
        int far = drawn(run("frame"), "entity_cutout") - 24;
        // The near link model has four boxes (96 vertices), the far one a single box (24).
        assertTrue(near > 0 && near % 96 == 0 && far > 0 && far % 96 != 0, near + " " + far);
    }
}
