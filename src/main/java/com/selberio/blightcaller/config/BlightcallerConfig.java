/*
 * Defines one NeoForge config spec in a static initializer. Each section opens with comment plus
 * push and closes with pop, the values defined in between become public handles, and build
 * produces SPEC at the end. The handles exist as soon as the class is initialized, but they carry
 * values from the config file only once SPEC is loaded. That is why the get overloads and
 * classLockTabs check isLoaded and otherwise answer with the defaults declared here. The text
 * passed to each comment call describes the section or value that follows it.
 */
package com.selberio.blightcaller.config;

import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

// Runtime values. Read them through BlightcallerConfig.get, which falls back
// to the default value while SPEC is not loaded yet.
public final class BlightcallerConfig {
    /**
     * Assigned last in the static block, after every value is defined and every section popped;
     * each reader below dereferences it, so it must not be read before class initialization has
     * finished.
     */
    public static final ModConfigSpec SPEC;

    // Curses
    public static final ModConfigSpec.DoubleValue MAX_CURSE_DURATION_BONUS;
    public static final ModConfigSpec.IntValue CURSE_TICK_INTERVAL;
    public static final ModConfigSpec.DoubleValue ENFEEBLE_BONUS_PER_LEVEL;
    public static final ModConfigSpec.DoubleValue GRAVEBIND_SLOW_PER_LEVEL;

    // Pestilence
    public static final ModConfigSpec.IntValue PESTILENCE_SPREAD_INTERVAL;
    public static final ModConfigSpec.IntValue PESTILENCE_FIRST_SPREAD;
    public static final ModConfigSpec.DoubleValue PESTILENCE_SPREAD_RADIUS;
    public static final ModConfigSpec.IntValue PESTILENCE_MAX_CARRIERS;

    // Soul Migration
    public static final ModConfigSpec.BooleanValue SOUL_MIGRATION_ALWAYS_ON;
    public static final ModConfigSpec.IntValue SOUL_MIGRATION_MAX_JUMPS;
    public static final ModConfigSpec.DoubleValue SOUL_MIGRATION_RANGE;

    // Blightbloom
    public static final ModConfigSpec.IntValue BLIGHTBLOOM_MAX_PER_TICK;

    // Grave Mould
    public static final ModConfigSpec.IntValue GRAVE_MOULD_MAX_PATCHES;

    // Trades
    public static final ModConfigSpec.BooleanValue TRADES_WIZARD_MERCHANT;

    // Skill Tree
    public static final ModConfigSpec.ConfigValue<String> SKILL_TREE_MODE;
    public static final ModConfigSpec.BooleanValue SKILL_TREE_WEAPON_SKILLS;
    public static final ModConfigSpec.ConfigValue<String> SKILL_TREE_CLASS_TREE_LAYOUT;
    public static final ModConfigSpec.BooleanValue SKILL_TREE_CLASS_LOCK;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> SKILL_TREE_CLASS_LOCK_TABS;

    /**
     * No instances; everything here is static.
     */
    private BlightcallerConfig() {}

    static {
        // Sections form a path for each key: the value defined as max_curse_duration_bonus after
        // push("curses") lives at curses.max_curse_duration_bonus.
        var builder = new ModConfigSpec.Builder();

        // A comment placed before push describes the section; each push needs its pop before the
        // next section opens, or later sections would nest inside this one.
        builder.comment(
                "Curses: soul damage over time. Each caster has their own entry per curse on a target, ticking with",
                "the spell power they had when the curse was cast. Damage per tick = power x factor of the spell",
                "(x critical damage if the cast was critical) x soul vulnerability of the target."
        ).push("curses");

        // Read as a fraction on top of the base duration: 0.6 gives 1.6 times the duration, and
        // the upper bound 9.0 allows at most 10 times.
        MAX_CURSE_DURATION_BONUS = builder.comment(
                "Highest bonus from the Curse Duration attribute (blightcaller:curse_duration), as a fraction.",
                "0.6 = curses last at most 60% longer. Curses that moved to another target are never extended again."
        ).defineInRange("max_curse_duration_bonus", 0.6, 0.0, 9.0);

        // The lower bound 1 keeps the interval above zero, and the upper bound 200 allows at most
        // one damage tick per ten seconds.
        CURSE_TICK_INTERVAL = builder.comment(
                "Game ticks between two damage ticks of a curse (20 = one tick per second).",
                "Every tick is a hit: the target flashes red and plays its hurt sound.",
                "If a curse ends between two ticks, it ticks once more at its end with the matching share of the damage."
        ).defineInRange("curse_tick_interval", 20, 1, 200);

        // Scales with the effect level: at the upper bound 1.0, the level 2 from the spell gives
        // +200% damage taken on normal targets and +100% on bosses.
        ENFEEBLE_BONUS_PER_LEVEL = builder.comment(
                "Enfeeble: extra damage the target takes from all sources, per effect level, as a fraction.",
                "The spell gives level 2 (amplifier 1); targets in the entity tag #blightcaller:curse_resistant (bosses)",
                "get half of it. 0.05 = +10% on normal targets, +5% on bosses.",
                "Only one Enfeeble effect is on a target, so several casters do not stack it."
        ).defineInRange("enfeeble_bonus_per_level", 0.05, 0.0, 1.0);

        // Worked through at the default: level 2 times 0.3 gives the 60% for normal targets and
        // level 1 times 0.3 gives the 30% for bosses; the range caps one level at 0.95.
        GRAVEBIND_SLOW_PER_LEVEL = builder.comment(
                "Gravebind: movement speed the target loses per effect level, as a fraction of its total speed.",
                "The spell gives level 2 (amplifier 1) to normal targets and level 1 (amplifier 0) to targets in the",
                "entity tag #blightcaller:curse_resistant (bosses). 0.3 = 60% slower, bosses 30% slower (at most 95%).",
                "Spell Engine skips movement impairing effects on #spell_engine:bosses; Gravebind does not count as one",
                "for that check, so bosses get the half slow instead of none."
        ).defineInRange("gravebind_slow_per_level", 0.3, 0.0, 0.95);

        // Closes curses, so pestilence below opens as a top-level section beside it rather than
        // inside it.
        builder.pop();

        builder.comment(
                "Pestilence: a curse with damage over time that spreads. Every carrier passes a copy to one enemy",
                "nearby that has no Pestilence yet. The copy keeps the snapshot and the remaining time of its source",
                "and is never extended by Curse Duration again. Damage always counts for the original caster.",
                "Only enemies: never players, never tamed pets, never the caster."
        ).push("pestilence");

        // Range 1 to 1200 game ticks, that is from every tick up to once per minute at 20 ticks
        // per second.
        PESTILENCE_SPREAD_INTERVAL = builder.comment(
                "Game ticks between two spreading attempts of one carrier (40 = every 2 seconds)."
        ).defineInRange("spread_interval", 40, 1, 1200);

        // With the defaults 20 and 40, the first target tries to spread at 20, 60 and 100 ticks
        // after the cast, while a fresh copy first tries 40 ticks after it lands.
        PESTILENCE_FIRST_SPREAD = builder.comment(
                "Game ticks from the cast to the first spreading attempt of the first target (20 = after one second).",
                "Later attempts follow every spread_interval ticks. Copies on new carriers wait one spread_interval."
        ).defineInRange("first_spread", 20, 1, 1200);

        // A double, so fractional radii such as 2.5 blocks are accepted, up to 32 blocks.
        PESTILENCE_SPREAD_RADIUS = builder.comment(
                "Blocks around a carrier in which Pestilence looks for a new carrier (needs a line of sight)."
        ).defineInRange("spread_radius", 5.0, 0.0, 32.0);

        // Worked example: the default 4 with a Pestilence amplifier of 1 in the spell allows 5
        // carriers, the first target and four more.
        PESTILENCE_MAX_CARRIERS = builder.comment(
                "Carriers per cast, the first target included (4 = the target and three more).",
                "The amplifier of the Pestilence status effect in the spell adds to it, so skill tree modifiers with",
                "effect_amplifier_add raise it per player without changing this value."
        ).defineInRange("max_carriers", 4, 1, 64);

        builder.pop();

        builder.comment(
                "Soul Migration: when a target with curses of a caster dies, those curses move on to the nearest enemy",
                "nearby (line of sight, the same target rules as Pestilence), with their remaining time and their snapshot,",
                "never extended by Curse Duration again. All curses of that caster move, also those without damage;",
                "curses detonated by Last Rites are gone before the hit and do not move. Nothing moves while the caster",
                "is offline. A moving Pestilence takes no new place in its chain and only spreads on while the chain",
                "is not full. In the skill tree it is the first passive of side A (spell blightcaller:soul_migration)."
        ).push("soul_migration");

        // A plain switch without range; false leaves Soul Migration to the skill tree.
        SOUL_MIGRATION_ALWAYS_ON = builder.comment(
                "true: every caster has Soul Migration, also without the skill tree (for packs without Skill Tree)."
        ).define("always_on", false);

        // The file key is max_migrations, not the field name; 0 is allowed, so a curse then never
        // moves and ends with its first target.
        SOUL_MIGRATION_MAX_JUMPS = builder.comment(
                "How often one curse may move on (a curse that already moved this often ends with its target).",
                "Every chain ends by itself anyway, because only the remaining time moves."
        ).defineInRange("max_migrations", 3, 0, 64);

        // Same 0 to 32 block bound as spread_radius.
        SOUL_MIGRATION_RANGE = builder.comment(
                "Blocks around the dead target in which the new target is searched (needs a line of sight)."
        ).defineInRange("range", 6.0, 0.0, 32.0);

        builder.pop();

        builder.comment(
                "Blightbloom: when an enemy with curses of a caster dies, it bursts and puts Soulburn on the enemies around it",
                "(skill tree, second passive of side A, spell blightcaller:blightbloom; radius, duration and damage are in",
                "that spell). An enemy that dies with such a Soulburn bursts as well, so blooms can run through a horde.",
                "Blooms happen in the server tick after the death, after Soul Migration. Nothing happens while the caster",
                "is offline."
        ).push("blightbloom");

        // Worked example at the default 3: ten deaths in one tick bloom as 3, 3, 3 and 1 over four
        // server ticks.
        BLIGHTBLOOM_MAX_PER_TICK = builder.comment(
                "Most blooms in one server tick, against lag spikes in big hordes. Further blooms wait for the next tick",
                "(none is lost). It only spreads the work over ticks, it is no limit on the chain itself."
        ).defineInRange("max_per_tick", 3, 1, 1000);

        builder.pop();

        builder.comment(
                "Grave Mould: passive of Gravemother's Herbarium. Where Blight Burst bursts, a patch of mould stays on the ground",
                "and puts Soulburn on the enemies in it every second (spell blightcaller:grave_mould: radius, duration, interval",
                "and Soulburn are in that spell)."
        ).push("grave_mould");

        // At the default 2, a third patch from the same player makes the first one wither.
        GRAVE_MOULD_MAX_PATCHES = builder.comment(
                "Most patches of one player at a time. A new patch makes the oldest one wither away."
        ).defineInRange("max_patches", 2, 1, 64);

        builder.pop();

        builder.comment("Villager trades.").push("trades");

        TRADES_WIZARD_MERCHANT = builder.comment(
                "Only with Wizards installed: the Wizard Merchant also offers Blightcaller items, like the schools of Wizards:",
                "Soul Rune (level 1), Blight Wand (level 2), enchanted Blight Grimoire (level 5). false: no Blightcaller offers,",
                "the merchant picks from the offers of the other schools only. Applies to offers rolled from now on;",
                "merchants keep the offers they already have."
        ).define("wizard_merchant", true);

        builder.pop();

        builder.comment("Blightcaller skills (only with Skill Tree (RPG Series) installed).").push("skill_tree");

        // defineInList accepts only the three listed strings, and the default class_tree is one of
        // them; readers get a String through the String get overload, so comparisons there must
        // use these exact spellings.
        SKILL_TREE_MODE = builder.comment(
                "Where the Blightcaller branch goes.",
                "class_tree: into the Class Skills tab of Skill Tree, next to the other classes, also with More RPG Classes -",
                "  Skill Tree (then into its circle).",
                "auto: like class_tree, but with More RPG Classes - Skill Tree installed into an own Blightcaller tab instead.",
                "own_tab: always into the own Blightcaller tab.",
                "If the branch cannot be added to the Class Skills tab (unknown layout, data errors), the own tab is used",
                "and the log says why; nodes taken in the Class Skills tab stay saved and come back after the fix.",
                "Changing this setting moves the branch: nodes taken in the old place are reset and their points can be",
                "spent again. Takes effect on /reload or restart. Works together with the Stormcaller branch."
        ).defineInList("mode", "class_tree", Arrays.asList("auto", "own_tab", "class_tree"));

        SKILL_TREE_WEAPON_SKILLS = builder.comment(
                "true: three nodes for Hex Bolt and Blight Burst (the spells of the wand and the grimoire) in the Weapon Skills",
                "tab of Skill Tree, like the staves of the other schools: one fixed node and a choice of two. With More RPG",
                "Classes - Skill Tree installed only with mode class_tree (then in its Weapon Skills tab). If the nodes",
                "cannot be added, only they are missing (the log says why) and taken nodes stay saved. Turning this off",
                "resets taken nodes there; their points can be spent again. The place is data:",
                "data/blightcaller/blightcaller_skill_tree/weapon_branch.json"
        ).define("weapon_skills", true);

        // Restricted to respace and gap like mode above, with respace as default.
        SKILL_TREE_CLASS_TREE_LAYOUT = builder.comment(
                "How the branch gets its place in the Class Skills tab.",
                "respace: all branches of the circle are spread out evenly again, the Blightcaller root sits on the same",
                "  circle as the others (all branches move a little further out if needed). Only positions change.",
                "gap: the other branches stay where they are, the Blightcaller branch starts further out between two of them.",
                "respace falls back to gap if the circle is not regular. The place and the spacing are data:",
                "data/blightcaller/blightcaller_skill_tree/class_branch.json"
        ).defineInList("class_tree_layout", "respace", Arrays.asList("respace", "gap"));

        SKILL_TREE_CLASS_LOCK = builder.comment(
                "Own Blightcaller tab only: a player with a class (a root) in one of the class_lock_tabs cannot take the",
                "Blightcaller root, and a player on the Blightcaller path cannot take a root in those tabs. Players who",
                "already have both keep them. In the Class Skills tab itself only one class can be taken anyway."
        ).define("class_lock", true);

        // An empty list is accepted. The supplier gives the entry used for a new element, and each
        // element must be a String that ResourceLocation.tryParse can parse, so
        // stormcaller:stormcaller passes while an id with spaces or capitals, such as Bad Id,
        // fails.
        SKILL_TREE_CLASS_LOCK_TABS = builder.comment(
                "Skill tabs that count as a class for class_lock (Pufferfish's Skills category ids). Nodes of a mod's own",
                "branch kept in the Class Skills tab (ids starting with <mod id>_, e.g. after a fallback) do not count as",
                "another class for that mod's own tab."
        ).defineListAllowEmpty(
                "class_lock_tabs",
                Arrays.asList(
                        "skill_tree_rpgs:class_skills",
                        "stormcaller:stormcaller",
                        "blightcaller:blightcaller"
                ),
                () -> "skill_tree_rpgs:class_skills",
                object -> object instanceof String id
                        && ResourceLocation.tryParse(id) != null
        );

        // Closes skill_tree, the last section, so build sees the builder back at the top level.
        builder.pop();

        SPEC = builder.build();
    }

    // Reads one value, or its default while SPEC is not loaded.
    public static int get(ModConfigSpec.IntValue value) {
        // Before loading, for example during early startup, get(CURSE_TICK_INTERVAL) answers 20
        // from the definition above instead of the file value; the overload is chosen by the
        // handle's type.
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    public static double get(ModConfigSpec.DoubleValue value) {
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    public static boolean get(ModConfigSpec.BooleanValue value) {
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    /**
     * Serves both string values, mode and class_tree_layout, through their shared
     * ConfigValue<String> type.
     */
    public static String get(ModConfigSpec.ConfigValue<String> value) {
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    /**
     * The list handle fits none of the get overloads, so it has its own reader; before loading it
     * returns the three default tab ids.
     */
    public static List<? extends String> classLockTabs() {
        return SPEC.isLoaded() ? SKILL_TREE_CLASS_LOCK_TABS.get() : SKILL_TREE_CLASS_LOCK_TABS.getDefault();
    }
}
