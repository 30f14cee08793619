/*
 * Writes a resource pack holding a sound_layers.json before the client starts, then plays sounds
 * by command and reads each frame's sound list to check layering, delays, an unknown id and layers
 * that lead back to their own sound. It also checks the Last Rites burst moment and whether curse
 * ticks make the hurt sound as the config says.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Client mode with a resource pack in the game folder: job F11, sound layers with delays, an unknown sound and loops, the
 * Last Rites moment, whose payload names a mob the client has not seen before it arrives, and job A7 on the client.
 */
@GameTest.ClientMode
class ClientSoundsTest extends GameTest {

    /**
     * Runs before the game starts, so the pack already exists when the client looks for resource
     * packs.
     */
    static void beforeStart(List<String> mods) throws IOException {
        Path pack = gameDir.resolve("resourcepacks/layers");
        Files.createDirectories(pack.resolve("assets/minecraft"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\": {\"pack_format\": 34, \"description\": \"Sound layers\"}}");
        // Each key maps a sound id to its layers: a plain id plays along with the sound, and an
        // object adds a delay in ticks. The equip_robe and equip_hexbinder entries point at each
        // other to form a loop.
        Files.writeString(pack.resolve("assets/minecraft/sound_layers.json"), """
                {
                  "_comment": "a bloom under the slime's death; two sounds later and an unknown one under its squish",
                  "minecraft:entity.slime.death": ["minecraft:block.sculk_catalyst.bloom"],
                  "minecraft:entity.slime.squish_small": [{"sound": "minecraft:particle.soul_escape", "delay": 3},
                      "blightcaller:no_such_sound", {"sound": "minecraft:entity.generic.hurt", "delay": 1}],
                  "minecraft:item.armor.equip_gold": ["minecraft:item.armor.equip_gold"],
                  "blightcaller:item.armor.equip_robe": ["blightcaller:item.armor.equip_hexbinder"],
                  "blightcaller:item.armor.equip_hexbinder": ["blightcaller:item.armor.equip_robe"]
                }
                """);
    }

    @Test
    void aPackSoundLayersFileLayersASoundUnderAVanillaOne() {
        // One tick step lets the sound and its layer both play within the recorded frame.
        run("playsound minecraft:entity.slime.death neutral @a", "tick step 1");
        assertTrue(run("frame").contains("Sounds: minecraft:block.sculk_catalyst.bloom, minecraft:entity.slime.death\n"));
    }

    @Test
    void delayedLayersFollowTicksLaterAndAnUnknownSoundStaysSilent() {
        // Traced: step 1 plays the squish together with the delay 1 hurt layer, step 2 plays
        // nothing, and step 3 plays the delay 3 soul_escape; no_such_sound never appears.
        run("playsound minecraft:entity.slime.squish_small neutral @a", "tick step 1");
        assertTrue(run("frame").contains("Sounds: minecraft:entity.slime.squish_small, minecraft:entity.generic.hurt\n"));
        run("tick step 1");
        assertTrue(run("frame").contains("Sounds: none\n"));
        run("tick step 1");
        assertTrue(run("frame").contains("Sounds: minecraft:particle.soul_escape\n"));
    }

    @Test
    void aLayerLeadingBackToItsSoundPlaysItOnceMore() {
        // Gold layers onto itself, and robe onto hexbinder onto robe, yet each chain stops after
        // one repeat: gold plays twice, robe twice and hexbinder once.
        run("playsound minecraft:item.armor.equip_gold neutral @a", "playsound blightcaller:item.armor.equip_robe neutral @a", "tick step 1");
        assertTrue(run("frame").contains("Sounds: minecraft:item.armor.equip_gold, minecraft:item.armor.equip_gold, blightcaller:item.armor.equip_robe,"
                + " blightcaller:item.armor.equip_hexbinder, blightcaller:item.armor.equip_robe\n"));
    }

    @Test
    void lastRitesBurstsOnAMobTheClientFirstSawWithThePayload() {
        // Soul power 10 and a Soul Rot curse on the zombie give Last Rites a curse to detonate.
        run("attribute Player spell_power:soul base set 10", "summon minecraft:zombie 0 64 4",
                "cast Player blightcaller:soul_rot @e[type=minecraft:zombie]", "cast Player blightcaller:last_rites", "tick step 1");
        // The burst's sound and particles are read five steps after the cast's first tick.
        run("tick step 5");
        String frame = run("frame");
        assertTrue(frame.contains("Sounds: blightcaller:moment.last_rites.burst\n") && frame.contains("blightcaller:hex_ember")
                && frame.contains("spell_engine:magic_skull"), frame);
    }

    @Test
    void curseTicksSoundOnTheClientAsItsConfigSaysAndPlainHitsAlways() {
        // With hurt_sound on, the curse ticks during these 20 ticks produce a hurt sound in the
        // frame.
        run("summon minecraft:zombie 0 64 4", "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 10 8 0.5",
                "config blightcaller set curse_ticks.hurt_sound true", "tick step 20");
        assertTrue(run("frame").contains("Sounds: minecraft:entity.generic.hurt\n"));
        // Turned off, curse ticks stay silent, while ordinary damage still plays the hurt sound.
        run("config blightcaller set curse_ticks.hurt_sound false", "tick step 20");
        assertTrue(run("frame").contains("Sounds: none\n"));
        run("damage @e[type=minecraft:zombie] 1", "tick step 1");
        assertTrue(run("frame").contains("Sounds: minecraft:entity.generic.hurt\n"));
    }
}
