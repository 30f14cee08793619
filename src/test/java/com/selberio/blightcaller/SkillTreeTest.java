/*
 * Checks, on the client side of the game test, that the own-tab mode loads the Blightcaller
 * category and that Skill Tree's reset command clears it. It also checks that the class lock makes
 * class skills and the Blightcaller root shut each other out, both on the server and in the
 * client's toast and skill state. Each test starts from a reload with mode own_tab, a reset of the
 * player's skills and an empty toast map, so unlocks and toasts from one test cannot leak into the
 * next. The client helper steps one tick before reading, so the server's state has reached the
 * client data and toasts.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.blightcaller.compat.skilltree.SkillTab;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.resources.ResourceLocation;
import net.puffish.skillsmod.client.config.skill.ClientSkillConfig;
import net.puffish.skillsmod.client.data.ClientCategoryData;
import net.skill_tree_rpgs.utils.SkillHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs D1 and D2: the own tab from the built-in pack inside Skill Tree's reset, and the class lock with its client side. */
@GameTest.ClientMode
class SkillTreeTest extends GameTest {

    /**
     * Command strings whose output the tests compare literally: the result line names the skill
     * and says whether it ended unlocked or locked.
     */
    private static final String UNLOCK_ROOT = "puffish_skills skills unlock @p blightcaller:blightcaller root";
    private static final String UNLOCK_CLASS = "puffish_skills skills unlock @p skill_tree_rpgs:class_skills wizard";

    @BeforeEach
    void ownTabAndNoSkills() {
        // The reload comes before the reset so the reset already runs with the own tab registered;
        // class_lock is left at its default, which in the lock test is on.
        reloadWith("[skill_tree]\nmode = \"own_tab\"\n");
        run("skill_tree_rpgs reset @p");
        // Clearing the toast map directly means client() only sees toasts raised during the test
        // itself.
        Minecraft.getInstance().getToasts().toasts.clear();
    }

    /** The toast the client shows after its next tick, and the state it shows for a root of the category. */
    private static String client(ResourceLocation category, String rootId) {
        // One tick lets the server's unlock reach the client before the toast and the category
        // data are read.
        run("tick step 1");
        // Only the periodic-notification slot is read, so a toast of any other kind reports as no
        // toast.
        SystemToast toast = Minecraft.getInstance().getToasts().toasts.get(SystemToast.SystemToastId.PERIODIC_NOTIFICATION);
        ClientCategoryData data = ClientCategoryData.get(category).orElseThrow();
        // orElseThrow fails the test if the client does not know the category or the category has
        // no skill with that id.
        ClientSkillConfig root = data.getSkills().stream().filter(skill -> skill.id().equals(rootId)).findFirst().orElseThrow();
        return (toast == null ? "no toast" : toast.title().getString() + ": " + toast.message().getString())
                + "; root " + data.getSkillState(root);
    }

    @Test
    void ownTabIsLoadedFromThePackAndResetBySkillTree() {
        assertTrue(SkillHelper.RESET_CATEGORIES.contains(SkillTab.BLIGHTCALLER_CATEGORY));
        assertEquals("Player: skill blightcaller:blightcaller/root is unlocked\n", run(UNLOCK_ROOT));
        assertTrue(run("puffish_skills skills list @p").contains("Player: blightcaller:blightcaller [root], experience 0\n"));
        // The reset counts one skill because only the Blightcaller root was unlocked, and the list
        // shows the own category among those Skill Tree resets.
        assertEquals("Player: 1 skills reset in [skill_tree_rpgs:class_skills, skill_tree_rpgs:weapon_skills, blightcaller:blightcaller]\n",
                run("skill_tree_rpgs reset @p"));
        assertTrue(run("puffish_skills skills list @p").contains("Player: blightcaller:blightcaller [], experience 0\n"));
    }

    @Test
    void classSkillsRefuseTheBlightcallerRootAndTheReverse() {
        assertEquals("Player: skill skill_tree_rpgs:class_skills/wizard is unlocked\n", run(UNLOCK_CLASS));
        assertEquals("Player: skill blightcaller:blightcaller/root is locked\n", run(UNLOCK_ROOT));
        assertEquals("Class lock: The Blightcaller tree is closed while you have class skills; root LOCKED",
                client(SkillTab.BLIGHTCALLER_CATEGORY, "root"));

        // Clears the class skill so the reverse direction starts from an empty player.
        run("skill_tree_rpgs reset @p");
        assertEquals("Player: skill blightcaller:blightcaller/root is unlocked\n", run(UNLOCK_ROOT));
        assertEquals("Player: skill skill_tree_rpgs:class_skills/wizard is locked\n", run(UNLOCK_CLASS));
        // The class category's root is the priest skill, while Blightcaller's is root; the lock
        // shows on the client as a LOCKED root plus the toast.
        assertEquals("Class lock: Class skills are closed while you have Blightcaller skills; root LOCKED",
                client(SkillTab.CLASS_CATEGORY, "priest"));
    }

    @Test
    void withClassLockOffBothAreKeptAndLaterUnlocksStandWhenItComesBack() {
        // With the lock off, both sides unlock and the client shows no toast and an AVAILABLE
        // root.
        reloadWith("[skill_tree]\nmode = \"own_tab\"\nclass_lock = false\n");
        run(UNLOCK_CLASS);
        assertEquals("Player: skill blightcaller:blightcaller/root is unlocked\n", run(UNLOCK_ROOT));
        assertEquals("no toast; root AVAILABLE", client(SkillTab.CLASS_CATEGORY, "priest"));

        // Turning the lock back on does not remove the class skill and root already held, and an
        // unlock further down the Blightcaller tree still succeeds.
        reloadWith("[skill_tree]\nmode = \"own_tab\"\n");
        assertEquals("Player: skill blightcaller:blightcaller/boost is unlocked\n",
                run("puffish_skills skills unlock @p blightcaller:blightcaller boost"));
    }
}
