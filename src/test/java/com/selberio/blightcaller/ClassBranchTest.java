/*
 * Drives Skill Tree and Puffish Skills through commands to check where the Blightcaller branch
 * lands: respaced or in a gap in the class tab, in its own tab when no place is found, and as
 * weapon nodes. Results are read from ClassBranchHook's placement summaries, the skills list and
 * the chat messages a reload sends when it moves or resets unlocked skills. Tests may change the
 * config or add a world data pack; the after-each method removes both, so every test starts from
 * the default layout.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.blightcaller.compat.skilltree.ClassBranchHook;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs D3-D5: the branch in Skill Tree's class circle and weapon honeycomb, and unlocks moving when its place changes. */
class ClassBranchTest extends GameTest {

    /**
     * The Skill Tree class category that the Blightcaller branch joins in the default mode.
     */
    private static final String CLASS_TAB = "skill_tree_rpgs:class_skills";

    @AfterEach
    void defaults() throws IOException {
        // The world data pack that classRoots writes; it exists only if a test called it.
        Path pack = gameDir.resolve("world/datapacks/tab");
        if (Files.exists(pack)) {
            try (var files = Files.walk(pack)) {
                // Reverse order deletes files before the folders holding them, since a folder
                // deletes only once it is empty.
                files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // Switching to own_tab first makes the blightcaller category exist, so the experience
        // command below can reach it; in the default mode the skills list has no such category.
        reloadWith("[skill_tree]\nmode = \"own_tab\"\n");
        // Large negative amounts take back whatever experience a test added to either category.
        run("skill_tree_rpgs reset @p", "puffish_skills experience add @p " + CLASS_TAB + " -100000",
                "puffish_skills experience add @p blightcaller:blightcaller -100000");
        // An empty config returns the next test to the default mode.
        reloadWith("");
    }

    /** A world data pack that replaces Skill Tree's class tab with these roots (a pack maker's own circle). */
    private static void classRoots(String... roots) throws IOException {
        Path tab = gameDir.resolve("world/datapacks/tab/data/skill_tree_rpgs/puffish_skills/categories/class_skills");
        Files.createDirectories(tab);
        StringBuilder skills = new StringBuilder("{");
        // Roots come in triples of name, x and y, so the argument count must be a multiple of
        // three. For ("wizard", "100", "0") this builds {"wizard": {"definition": "wizard", "x":
        // 100, "y": 0, "root": true}}.
        for (int i = 0; i < roots.length; i += 3) {
            skills.append(i == 0 ? "" : ", ").append('"').append(roots[i]).append("\": {\"definition\": \"").append(roots[i])
                    .append("\", \"x\": ").append(roots[i + 1]).append(", \"y\": ").append(roots[i + 2]).append(", \"root\": true}");
        }
        Files.writeString(tab.resolve("skills.json"), skills.append('}').toString());
        // An empty connection list leaves every root standing alone.
        Files.writeString(tab.resolve("connections.json"), "{\"normal\": {\"bidirectional\": []}}");
    }

    private static List<String> chat() {
        // Tests take the last entry as the message sent by the latest reload.
        return game.player().getSystemMessages().stream().map(Component::getString).toList();
    }

    @Test
    void branchJoinsTheClassCircleRespacedOrInAGap() {
        // Six default class roots plus the branch make seven, so respacing sets them 360 / 7 =
        // 51.4 degrees apart.
        assertEquals("7 branches every 51.4 deg, between wizard and priest", ClassBranchHook.lastResult());
        // In this mode the Blightcaller has no category of its own; its root lives in the class
        // tab and unlocks there.
        assertFalse(run("puffish_skills skills list @p").contains("blightcaller:blightcaller"));
        assertEquals("Player: skill " + CLASS_TAB + "/blightcaller_root is unlocked\n",
                run("puffish_skills skills unlock @p " + CLASS_TAB + " blightcaller_root"));

        // The gap layout reports a root radius instead of an angle step, between the same two
        // neighbours.
        reloadWith("[skill_tree]\nclass_tree_layout = \"gap\"\n");
        assertEquals("7 branches, root radius 90, between wizard and priest", ClassBranchHook.lastResult());
    }

    @Test
    void respaceFallsBackToGapOffTheCircleAndNoPlaceLeavesTheOwnTab() throws IOException {
        // These roots lie 100, 100 and about 84.9 from the centre, so they share no single circle
        // and respacing gives way to the gap layout; three roots plus the branch make 4.
        classRoots("wizard", "100", "0", "priest", "0", "100", "paladin", "-60", "-60");
        reloadWith("");
        assertTrue(ClassBranchHook.lastResult().startsWith("4 branches, root radius "), ClassBranchHook.lastResult());

        // A single root leaves no two neighbours to sit between, so the branch falls back to its
        // own tab, which then shows up empty in the skills list.
        classRoots("wizard", "100", "0");
        reloadWith("");
        assertEquals("own tab (fallback: NoPlace: fewer than two roots)", ClassBranchHook.lastResult());
        assertTrue(run("puffish_skills skills list @p").contains("Player: blightcaller:blightcaller []"));
    }

    @Test
    void weaponNodesTakeFreeHoneycombCellsAndLeaveWhenTurnedOff() {
        assertEquals("fixed node at (-80, -70)", ClassBranchHook.lastWeaponResult());
        // This unlocked weapon root is the one skill that the switch-off below resets.
        run("puffish_skills skills unlock @p skill_tree_rpgs:weapon_skills blightcaller_weapon_blight_root");

        // Turning weapon skills off removes the nodes and resets the unlocked root, leaving the
        // weapon tab empty at experience 0.
        reloadWith("[skill_tree]\nweapon_skills = false\n");
        assertEquals("no nodes (weapon_skills = false)", ClassBranchHook.lastWeaponResult());
        assertTrue(run("puffish_skills skills list @p").contains("Player: skill_tree_rpgs:weapon_skills [], experience 0"));
        assertEquals("The Blightcaller weapon skills left the Weapon Skills tab: 1 skills were reset", chat().get(chat().size() - 1));
    }

    @Test
    void unlocksMoveToTheOwnTabAndBackWithTheExperience() {
        // Two unlocked class-tab skills and 200 experience to carry across the move.
        run("puffish_skills skills unlock @p " + CLASS_TAB + " blightcaller_root",
                "puffish_skills skills unlock @p " + CLASS_TAB + " blightcaller_boost",
                "puffish_skills experience add @p " + CLASS_TAB + " 200");

        reloadWith("[skill_tree]\nmode = \"own_tab\"\n");
        assertEquals("The Blightcaller tree moved to its own tab: 2 skills were reset", chat().get(chat().size() - 1));
        String list = run("puffish_skills skills list @p");
        // Both categories show 200 after the move: the own tab receives the experience while the
        // class tab keeps its own.
        assertTrue(list.contains("Player: blightcaller:blightcaller [], experience 200\n"), list);
        assertTrue(list.contains("Player: " + CLASS_TAB + " [], experience 200\n"), list);

        // One unlock in the own tab, which the move back then reports as 1 reset skill.
        run("puffish_skills skills unlock @p blightcaller:blightcaller root");
        reloadWith("");
        assertEquals("The Blightcaller tree moved into the Class Skills tab: 1 skills were reset", chat().get(chat().size() - 1));
    }

    @Test
    void blightcallerNodesBesideOtherClassSkillsAreResetAndExperienceIsNeverLowered() {
        // A wizard unlock beside the branch root makes the next reload reset the Blightcaller
        // node.
        run("puffish_skills skills unlock @p " + CLASS_TAB + " blightcaller_root", "puffish_skills skills unlock @p " + CLASS_TAB + " wizard");
        reloadWith("");
        assertEquals("1 Blightcaller skills in the Class Skills tab were reset beside other class skills", chat().get(chat().size() - 1));

        reloadWith("[skill_tree]\nmode = \"own_tab\"\n");
        // The own tab holds 300 and the class tab 200; after moving into the class tab and back,
        // the own tab still shows 300, not the lower 200.
        run("puffish_skills experience add @p blightcaller:blightcaller 300", "puffish_skills experience add @p " + CLASS_TAB + " 200");
        reloadWith("");
        reloadWith("[skill_tree]\nmode = \"own_tab\"\n");
        assertTrue(run("puffish_skills skills list @p").contains("Player: blightcaller:blightcaller [], experience 300\n"));
    }
}
