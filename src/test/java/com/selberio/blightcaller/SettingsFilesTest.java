/*
 * Gives the launcher settings files of an older version before it starts, through the beforeStart
 * hook, and then checks the migration. A value equal to an old default is rewritten, an edited
 * value is kept, missing trinkets are added, and both version numbers move up. The kept values
 * also take effect in play, and the tweak that ignores required mods brings the dragonbone items
 * into the creative tab.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.spell_power.api.SpellSchools;

import org.junit.jupiter.api.Test;

/** Settings files left by an older version: migrated where untouched, kept where edited, and read at start. */
class SettingsFilesTest extends GameTest {
    /**
     * An additive soul power entry, with %s filled in by the value.
     */
    private static final String SOUL = "{\"attribute\": \"spell_power:soul\", \"value\": %s, \"operation\": \"ADD_VALUE\"}";

    /**
     * Runs before the launcher starts, so these files are what the first start finds.
     */
    static void beforeStart(List<String> mods) throws IOException {
        Path dir = Files.createDirectories(gameDir.resolve("config/blightcaller"));
        // Version 0 marks the equipment as needing migration, and true turns the required-mods
        // tweak on.
        Files.writeString(dir.resolve("tweaks.json"), "{\"ignore_items_required_mods\": true, \"equipment_defaults_version\": 0}");
        // The wand carries the old default of 8, and the grimoire an edited 9.
        Files.writeString(dir.resolve("equipment.json"), "{\"weapons\": {"
                + "\"wand_gravemother\": {\"attributes\": [" + SOUL.formatted(8) + "]},"
                + "\"grimoire_gravemother\": {\"attributes\": [" + SOUL.formatted(9) + "]}}}");
        String curse = "{\"attribute\": \"blightcaller:curse_duration\", \"value\": 0.03, \"operation\": \"ADD_MULTIPLIED_BASE\"}";
        // The rotheart ring holds the three entries of the old defaults, and the witchbone ring an
        // edited 0.5. Defaults version 1 is below the current 2.
        Files.writeString(dir.resolve("trinkets.json"), "{\"defaults_version\": 1, \"items\": {"
                + "\"blightcaller:rotheart_ring\": {\"attributes\": [" + multiply("soul", 0.08) + ", " + curse + ", " + multiply("haste", 0.03) + "]},"
                + "\"blightcaller:witchbone_ring\": {\"attributes\": [" + multiply("soul", 0.5) + "]}}}");
    }

    /**
     * Builds an ADD_MULTIPLIED_BASE entry for one spell_power attribute.
     */
    private static String multiply(String attribute, double value) {
        return "{\"attribute\": \"spell_power:" + attribute + "\", \"value\": " + value + ", \"operation\": \"ADD_MULTIPLIED_BASE\"}";
    }

    private static JsonObject file(String name) throws IOException {
        return ItemsTest.json(gameDir.resolve("config/blightcaller/" + name));
    }

    @Test
    void onlyTheOldEquipmentDefaultIsRewrittenAndEditsAreRead() throws IOException {
        JsonObject weapons = file("equipment.json").getAsJsonObject("weapons");
        // The old default 8 was replaced by the current 10, while the edited 9 is kept, and the
        // version now reads 1.
        assertEquals(10, weapons.getAsJsonObject("wand_gravemother").getAsJsonArray("attributes").get(0).getAsJsonObject().get("value").getAsFloat());
        assertEquals(9, weapons.getAsJsonObject("grimoire_gravemother").getAsJsonArray("attributes").get(0).getAsJsonObject().get("value").getAsFloat());
        assertEquals(1, file("tweaks.json").get("equipment_defaults_version").getAsInt());

        run("item replace entity Player weapon.mainhand with blightcaller:grimoire_gravemother");
        // Holding the grimoire gives 9 soul power, so the kept edit is what the game uses.
        assertEquals(9.0, game.player().getAttributeValue(SpellSchools.SOUL.attributeEntry));
    }

    @Test
    void onlyOldTrinketDefaultsAreRewrittenAndMissingOnesAdded() throws IOException {
        JsonObject trinkets = file("trinkets.json");
        JsonObject items = trinkets.getAsJsonObject("items");
        assertEquals(2, trinkets.get("defaults_version").getAsInt());
        // The rotheart ring matched the old defaults and now has the current four entries. The
        // edited witchbone ring keeps its 0.5.
        assertEquals(4, items.getAsJsonObject("blightcaller:rotheart_ring").getAsJsonArray("attributes").size());
        assertEquals(0.5, items.getAsJsonObject("blightcaller:witchbone_ring").getAsJsonArray("attributes")
                .get(0).getAsJsonObject().get("value").getAsDouble(), 1e-6);
        // The two necklaces were missing from the old file and have been added.
        assertTrue(items.has("blightcaller:rotheart_necklace") && items.has("blightcaller:witchbone_necklace"));
    }

    @Test
    void dragonboneWeaponsComeWithTheTweak() {
        String tab = run("creativetab blightcaller:general");
        // Both dragonbone weapons are listed only because tweaks.json turned on
        // ignore_items_required_mods.
        assertTrue(tab.contains("- blightcaller:wand_dragonbone_blight [blightcaller:hex_bolt]\n"), tab);
        assertTrue(tab.contains("- blightcaller:grimoire_dragonbone_blight [blightcaller:blight_burst]\n"), tab);
    }
}
