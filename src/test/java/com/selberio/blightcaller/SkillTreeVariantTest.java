/*
 * Checks the choice SkillTreeVariant makes from the skill_tree config section: whether the branch
 * sits in Skill Tree's class tree or in an own tab, which mode and layout result, and whether
 * weapon nodes are added, each with its reported reason. Each case reloads the config and joins
 * both choices into one string for comparison. The after-each hook sets the loaded mods back to
 * Launcher.STAND_IN_MODS plus this mod, so adding More RPG Classes in one test does not carry into
 * the next.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.blightcaller.compat.skilltree.SkillTreeVariant;

import java.util.HashSet;
import java.util.Set;

import launcher.Launcher;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Where the branch goes and whether the weapon nodes come, for every mode, with and without More RPG Classes. */
class SkillTreeVariantTest extends GameTest {

    @AfterEach
    void withoutMoreRpgClasses() {
        // A fresh set is built, so the launcher's own set is never changed by later edits.
        Set<String> mods = new HashSet<>(Launcher.STAND_IN_MODS);
        mods.add("blightcaller");
        ModList.get().setLoadedMods(mods);
    }

    private static String choice(String toml) {
        reloadWith("[skill_tree]\n" + toml + "\n");
        SkillTreeVariant.Choice c = SkillTreeVariant.choose();
        SkillTreeVariant.WeaponChoice w = SkillTreeVariant.weapon();
        return (c.classTree() ? "class tree" : "own tab") + ", " + c.mode() + ", " + c.layout() + ", " + c.reason()
                + "; weapon " + (w.on() ? "on" : "off") + ", " + w.reason();
    }

    @Test
    void modesWithSkillTreeAlone() {
        // An empty section gives mode class_tree with the respace layout, and the weapon nodes go
        // on.
        assertEquals("class tree, class_tree, respace, circle of Skill Tree; weapon on, Weapon Skills tab of Skill Tree",
                choice(""));
        assertEquals("class tree, auto, gap, circle of Skill Tree; weapon on, Weapon Skills tab of Skill Tree",
                choice("mode = \"auto\"\nclass_tree_layout = \"gap\""));
        assertEquals("own tab, own_tab, respace, mode own_tab; weapon off, weapon_skills = false",
                choice("mode = \"own_tab\"\nweapon_skills = false"));
        // An unknown mode and an unknown layout end in the same result as an empty section.
        assertEquals("class tree, class_tree, respace, circle of Skill Tree; weapon on, Weapon Skills tab of Skill Tree",
                choice("mode = \"sideways\"\nclass_tree_layout = \"diagonal\""));
    }

    @Test
    void modesWithMoreRpgClasses() {
        // The current mods are copied and set back with More RPG Classes added.
        Set<String> mods = new HashSet<>(ModList.get().getLoadedMods());
        mods.add(SkillTreeVariant.MORE_RPG_CLASSES);
        ModList.get().setLoadedMods(mods);
        assertEquals("class tree, class_tree, respace, circle of More RPG Classes - Skill Tree; "
                + "weapon on, Weapon Skills tab of More RPG Classes - Skill Tree", choice(""));
        // With More RPG Classes present, auto turns to the own tab and the weapon nodes go off,
        // while the default class_tree still keeps the class tree and the weapons.
        assertEquals("own tab, auto, respace, mode auto, More RPG Classes - Skill Tree is installed; "
                + "weapon off, More RPG Classes - Skill Tree is installed and mode is not class_tree", choice("mode = \"auto\""));
        assertFalse(choice("mode = \"own_tab\"").contains("weapon on"));
        assertTrue(choice("mode = \"own_tab\"").startsWith("own tab"));
    }
}
