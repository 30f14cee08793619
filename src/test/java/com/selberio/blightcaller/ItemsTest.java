/*
 * Checks the items the mod adds: what the creative tab lists with each item's spells, what a worn
 * robe changes and which sound it plays, a crystal's tooltip, and the settings files written on a
 * first start. The json helper parses a file into an object and is reused by the settings tests.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.spell_power.api.SpellSchools;

import org.junit.jupiter.api.Test;

/** Jobs C1 and C2: the gear in the creative tab, worn and looked at, and the settings files of a first start. */
class ItemsTest extends GameTest {

    static JsonObject json(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void creativeTabListsWeaponsRobesSmithingItemsTrinketsSpellBookAndScrolls() {
        // Each entry is one line with the item and, in brackets, its spells or spell tag.
        String tab = run("creativetab blightcaller:general");
        assertTrue(tab.startsWith("Blightcaller (blightcaller:general) holds "), tab);
        for (String line : List.of("- blightcaller:wand_blightcaller [blightcaller:hex_bolt]",
                "- blightcaller:grimoire_gravemother [blightcaller:blight_burst, blightcaller:grave_mould]",
                "- blightcaller:hexbinder_robe_feet", "- blightcaller:gravemother_upgrade_smithing_template",
                "- blightcaller:witchbone_necklace", "- blightcaller:blight_orb [blightcaller:blight_surge]",
                "- spell_engine:spell_book [#blightcaller:spell_book/blightcaller]",
                "- spell_engine:scroll [blightcaller:soul_rot]")) {
            assertTrue(tab.contains(line + "\n"), line);
        }
        // Without the tweak that ignores required mods, the dragonbone items stay out of the tab.
        assertFalse(tab.contains("dragonbone"));
    }

    @Test
    void wornRobeRaisesSoulPowerAndCurseDurationAndPlaysItsSound() {
        run("item replace entity Player weapon.mainhand with blightcaller:wand_gravemother");
        // Holding the wand gives a base of 10 soul power, which the robe numbers below are
        // measured against.
        assertEquals(10.0, game.player().getAttributeValue(SpellSchools.SOUL.attributeEntry));
        assertEquals("Replaced a slot on Player with [Blightspore Robe]\n",
                run("item replace entity Player armor.chest with blightcaller:blightspore_robe_chest"));
        // The chest piece brings soul power from 10 to 13.5 and curse duration from 100 to 110.
        assertEquals(13.5, game.player().getAttributeValue(SpellSchools.SOUL.attributeEntry), 1e-5);
        assertTrue(run("attribute Player blightcaller:curse_duration get").startsWith("Value of blightcaller:curse_duration for Player is 110.0"));
        var sounds = game.server().overworld().playedSounds();
        // The last sound the world played is the robe's own equip sound.
        assertEquals(Blightcaller.id("item.armor.equip_blightspore"), sounds.get(sounds.size() - 1).getLocation());

        run("item replace entity Player armor.chest with minecraft:air");
        // Replacing the chest with air takes the robe's bonus off again, so later tests see the
        // wand's 10.
        assertEquals(10.0, game.player().getAttributeValue(SpellSchools.SOUL.attributeEntry));
    }

    @Test
    void crystalTooltipNamesWhatItUpgrades() {
        run("item replace entity Player weapon.mainhand with blightcaller:gravemothers_bone_crystal");
        // The tooltip text is compared whole, blank line included.
        assertEquals("""
                Grave Mother's Bone Crystal
                Used with the Grave Mother Upgrade at a smithing table

                Applies to:
                 Netherite Blight armour, to a Hexbinder piece
                """, run("tooltip Player"));
    }

    @Test
    void settingsFilesAreWrittenOnFirstStart() throws IOException {
        // These files exist because the launcher started in a fresh game folder, so they hold the
        // defaults of a first start.
        Path dir = gameDir.resolve("config/blightcaller");
        JsonObject tweaks = json(dir.resolve("tweaks.json"));
        assertFalse(tweaks.get("ignore_items_required_mods").getAsBoolean());
        // A first start already records equipment defaults version 1, so no migration is pending.
        assertEquals(1, tweaks.get("equipment_defaults_version").getAsInt());

        JsonObject equipment = json(dir.resolve("equipment.json"));
        assertEquals(10, equipment.getAsJsonObject("weapons").getAsJsonObject("wand_gravemother")
                .getAsJsonArray("attributes").get(0).getAsJsonObject().get("value").getAsFloat());
        // The first soul entry of the wand is 10, and there are five armor sets.
        assertEquals(5, equipment.getAsJsonObject("armor_sets").size());

        JsonObject trinkets = json(dir.resolve("trinkets.json"));
        // Trinkets are at defaults version 2, with four items and the grave_ember effect.
        assertEquals(2, trinkets.get("defaults_version").getAsInt());
        assertEquals(4, trinkets.getAsJsonObject("items").size());
        assertTrue(trinkets.getAsJsonObject("effects").has("blightcaller:grave_ember"));
    }
}
