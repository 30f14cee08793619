package com.selberio.blightcaller.compat.skilltree;

import com.selberio.blightcaller.config.BlightcallerConfig;

import net.neoforged.fml.ModList;

/**
 * Decides where the Blightcaller tree goes and whether the weapon skills are used, from the
 * config and the installed mods.
 */
public final class SkillTreeVariant {

    /** Mod id of More RPG Classes - Skill Tree. */
    public static final String MORE_RPG_CLASSES = "mrpgc_skill_tree";

    /** The chosen branch site and the reason for it. */
    public record Choice(boolean classTree, String mode, String reason, boolean respace) {
        /** The layout name: {@code respace} or {@code gap}. */
        public String layout() {
            return respace ? "respace" : "gap";
        }
    }

    private SkillTreeVariant() {
    }

    public static boolean moreRpgClasses() {
        return ModList.get().isLoaded(MORE_RPG_CLASSES);
    }

    /** The weapon decision and the reason for it. */
    public record WeaponChoice(boolean on, String reason) {
    }

    /**
     * Whether the weapon skills are used, and why.
     */
    public static WeaponChoice weapon() {
        if (!BlightcallerConfig.get(BlightcallerConfig.SKILL_TREE_WEAPON_SKILLS)) {
            return new WeaponChoice(false, "weapon_skills = false");
        }
        // With More RPG Classes - Skill Tree, weapon skills are kept only in class_tree mode; auto
        // and own_tab both turn them off.
        if (moreRpgClasses() && !"class_tree".equals(BlightcallerConfig.get(BlightcallerConfig.SKILL_TREE_MODE))) {
            return new WeaponChoice(false,
                    "More RPG Classes - Skill Tree is installed and mode is not class_tree");
        }
        return new WeaponChoice(true, moreRpgClasses()
                ? "Weapon Skills tab of More RPG Classes - Skill Tree"
                : "Weapon Skills tab of Skill Tree");
    }

    /**
     * The branch site: {@code own_tab} and {@code class_tree} are taken as set; {@code auto} uses
     * the own tab when More RPG Classes - Skill Tree is installed and the class tree otherwise.
     */
    public static Choice choose() {
        String mode = BlightcallerConfig.get(BlightcallerConfig.SKILL_TREE_MODE);
        // Any layout but gap, including an unrecognised value, means respace.
        boolean respace = !"gap".equals(
                BlightcallerConfig.get(BlightcallerConfig.SKILL_TREE_CLASS_TREE_LAYOUT));

        if ("own_tab".equals(mode)) {
            return new Choice(false, mode, "mode own_tab", respace);
        }
        if ("class_tree".equals(mode)) {
            return new Choice(true, mode, moreRpgClasses()
                    ? "circle of More RPG Classes - Skill Tree"
                    : "circle of Skill Tree", respace);
        }

        // Any mode other than own_tab or class_tree, even an unrecognised one, is handled as auto
        // and reported as "auto".
        if (moreRpgClasses()) {
            return new Choice(false, "auto", "mode auto, More RPG Classes - Skill Tree is installed", respace);
        }

        // Without More RPG Classes - Skill Tree, auto puts the tree in Skill Tree's circle.
        return new Choice(true, "auto", "circle of Skill Tree", respace);
    }
}
