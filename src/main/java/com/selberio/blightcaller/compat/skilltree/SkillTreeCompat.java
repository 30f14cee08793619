package com.selberio.blightcaller.compat.skilltree;

import net.skill_tree_rpgs.utils.SkillHelper;

/**
 * Sets up the Skill Tree integration.
 */
public final class SkillTreeCompat {

    private SkillTreeCompat() {
    }

    /**
     * Each call registers the listeners again, so this should run once.
     */
    public static void init() {
        // Include the Blightcaller category in Skill Tree's resets.
        if (!SkillHelper.RESET_CATEGORIES.contains(SkillTab.BLIGHTCALLER_CATEGORY)) {
            // The contains check keeps a repeated init from adding the category twice.
            SkillHelper.RESET_CATEGORIES.add(SkillTab.BLIGHTCALLER_CATEGORY);
        }

        ClassLock.init();
        BranchTransition.init();
    }

}
