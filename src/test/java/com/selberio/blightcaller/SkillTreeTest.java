package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.blightcaller.compat.skilltree.ClassLockPayload;
import com.selberio.blightcaller.compat.skilltree.SkillTab;

import java.util.ArrayList;
import java.util.List;

import net.skill_tree_rpgs.utils.SkillHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs D1 and D2: the own tab from the built-in pack inside Skill Tree's reset, and the class lock. */
class SkillTreeTest extends GameTest {

    private static final String UNLOCK_ROOT = "puffish_skills skills unlock @p blightcaller:blightcaller root";
    private static final String UNLOCK_CLASS = "puffish_skills skills unlock @p skill_tree_rpgs:class_skills wizard";

    /** What the client receives. */
    private static final List<ClassLockPayload> SENT = new ArrayList<>();

    @BeforeAll
    static void listen() {
        ClassLockPayload.setClientHandler(SENT::add);
    }

    @BeforeEach
    void ownTabAndNoSkills() {
        reloadWith("[skill_tree]\nmode = \"own_tab\"\n");
        run("skill_tree_rpgs reset @p");
        SENT.clear();
    }

    private static ClassLockPayload last() {
        return SENT.get(SENT.size() - 1);
    }

    @Test
    void ownTabIsLoadedFromThePackAndResetBySkillTree() {
        assertTrue(SkillHelper.RESET_CATEGORIES.contains(SkillTab.BLIGHTCALLER_CATEGORY));
        assertEquals("Player: skill blightcaller:blightcaller/root is unlocked\n", run(UNLOCK_ROOT));
        assertTrue(run("puffish_skills skills list @p").contains("Player: blightcaller:blightcaller [root], experience 0\n"));
        assertEquals("Player: 1 skills reset in [skill_tree_rpgs:class_skills, skill_tree_rpgs:weapon_skills, blightcaller:blightcaller]\n",
                run("skill_tree_rpgs reset @p"));
        assertTrue(run("puffish_skills skills list @p").contains("Player: blightcaller:blightcaller [], experience 0\n"));
    }

    @Test
    void classSkillsRefuseTheBlightcallerRootAndTheReverse() {
        assertEquals("Player: skill skill_tree_rpgs:class_skills/wizard is unlocked\n", run(UNLOCK_CLASS));
        assertEquals("Player: skill blightcaller:blightcaller/root is locked\n", run(UNLOCK_ROOT));
        assertEquals(ClassLockPayload.TOAST_BLIGHTCALLER, last().toast());
        assertTrue(last().enabled() && last().ownBlocked() && last().blocked().isEmpty());

        run("skill_tree_rpgs reset @p");
        assertEquals("Player: skill blightcaller:blightcaller/root is unlocked\n", run(UNLOCK_ROOT));
        assertEquals("Player: skill skill_tree_rpgs:class_skills/wizard is locked\n", run(UNLOCK_CLASS));
        assertEquals(ClassLockPayload.TOAST_CLASS, last().toast());
        assertTrue(last().blocked().contains(SkillTab.CLASS_CATEGORY));
    }

    @Test
    void withClassLockOffBothAreKeptAndLaterUnlocksStandWhenItComesBack() {
        reloadWith("[skill_tree]\nmode = \"own_tab\"\nclass_lock = false\n");
        run(UNLOCK_CLASS);
        assertEquals("Player: skill blightcaller:blightcaller/root is unlocked\n", run(UNLOCK_ROOT));
        assertEquals(ClassLockPayload.TOAST_NONE, last().toast());

        reloadWith("[skill_tree]\nmode = \"own_tab\"\n");
        assertEquals("Player: skill blightcaller:blightcaller/boost is unlocked\n",
                run("puffish_skills skills unlock @p blightcaller:blightcaller boost"));
    }
}
