/*
 * Builds one client ModConfigSpec in a static initializer, grouping the values into sections
 * through push and pop pairs, each value with a comment and a translation key. Every getter
 * returns the configured value once SPEC is loaded and a hard-coded fallback before, and each
 * fallback equals the default given to its define call. The four enums supply translated names
 * derived from their lowercased constant names. A separately set Health Bars flag feeds
 * jadeShowsAllCurses, which resolves the AUTO priority.
 */
package com.selberio.blightcaller.config;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.TranslatableEnum;

/**
 * Client-only settings for the look and feedback of Blightcaller's effects.
 */
public final class BlightcallerClientConfig {
    /**
     * Assigned only at the end of the static block, by building the spec from every value defined
     * before it.
     */
    public static final ModConfigSpec SPEC;

    /** Default of the curse icon size setting in percent (40..100). */
    public static final int DEFAULT_ICON_SIZE = 70;

    /**
     * Like the fields below, assigned once in the static block; callers should read them through
     * the getters, which check SPEC.isLoaded first.
     */
    public static final ModConfigSpec.BooleanValue CURSE_TICK_FLASH;
    public static final ModConfigSpec.BooleanValue CURSE_TICK_SOUND;
    public static final ModConfigSpec.BooleanValue DRAIN_SOUL_TORN_SOUL;
    public static final ModConfigSpec.BooleanValue CAST_WEAPON_PARTICLES;
    public static final ModConfigSpec.BooleanValue DEATH_ROT;
    public static final ModConfigSpec.BooleanValue BLIGHTSPORE_SPORES;
    public static final ModConfigSpec.BooleanValue HEXBINDER_EYE;
    public static final ModConfigSpec.BooleanValue CURSE_VEIL;
    public static final ModConfigSpec.EnumValue<IconMode> CURSE_ICONS;
    public static final ModConfigSpec.IntValue CURSE_ICON_RANGE;
    public static final ModConfigSpec.IntValue CURSE_ICON_SIZE;
    public static final ModConfigSpec.EnumValue<IconStyle> CURSE_ICON_STYLE;
    public static final ModConfigSpec.BooleanValue CURSE_ICON_SECONDS;
    public static final ModConfigSpec.EnumValue<Priority> CURSE_PRIORITY;
    public static final ModConfigSpec.EnumValue<HudRow> CURSE_HUD_ROW;

    /**
     * Each translation key is a fixed prefix plus the lowercased constant name, e.g. LOOKED_AT
     * becomes "blightcaller.configuration.curse_icons.looked_at"; Locale.ROOT keeps that
     * lowercasing the same whatever the user's locale is.
     */
    public enum IconMode implements TranslatableEnum {
        OFF, LOOKED_AT, OWN_TARGETS;

        @Override
        public Component getTranslatedName() {
            return Component.translatable("blightcaller.configuration.curse_icons."
                    + name().toLowerCase(Locale.ROOT));
        }
    }

    public enum IconStyle implements TranslatableEnum {
        SIMPLE, DETAILED;

        @Override
        public Component getTranslatedName() {
            return Component.translatable("blightcaller.configuration.curse_icon_style."
                    + name().toLowerCase(Locale.ROOT));
        }
    }

    /** Who shows the single curses of a mob when Jade is installed. */
    public enum Priority implements TranslatableEnum {
        /**
         * The order and names of these constants are what the switch in jadeShowsAllCurses and the
         * config file rely on; renaming one changes its stored value and its translation key.
         */
        AUTO, ICONS, JADE;

        @Override
        public Component getTranslatedName() {
            return Component.translatable("blightcaller.configuration.curse_priority."
                    + name().toLowerCase(Locale.ROOT));
        }
    }

    /** Place of the curse row at the mob box of Health Bars. Only
     *  effective when Health Bars is installed. */
    public enum HudRow implements TranslatableEnum {
        /**
         * Each constant's lowercase name forms both its translation key suffix and, through
         * defineEnum, its value in the config file.
         */
        AUTO, NAME, TEXT, ABOVE, BELOW, OFF;

        @Override
        public Component getTranslatedName() {
            return Component.translatable("blightcaller.configuration.curse_hud_row."
                    + name().toLowerCase(Locale.ROOT));
        }
    }

    static {
        // Every push below opens a nested section that the following define calls land in, so a
        // value's path is section plus key, e.g. curse_ticks.flash; each section is closed by its
        // pop before the next one opens.
        var b = new ModConfigSpec.Builder();

        b.comment("Feedback of curse ticks (the damage curses deal every second)."
                        + " Real hits always flash and sound.")
                .translation("blightcaller.configuration.curse_ticks")
                .push("curse_ticks");
        CURSE_TICK_FLASH = b.comment("A cursed mob flashes red on every curse tick.")
                .translation("blightcaller.configuration.curse_tick_flash")
                .define("flash", true);
        CURSE_TICK_SOUND = b.comment("A cursed mob plays its hurt sound on every curse tick.")
                .translation("blightcaller.configuration.curse_tick_sound")
                .define("hurt_sound", true);
        b.pop();

        b.comment("How you see curses on mobs, also without Jade.")
                .translation("blightcaller.configuration.curse_display")
                .push("curse_display");
        CURSE_VEIL = b.comment("A faint violet veil over cursed mobs, stronger with every"
                        + " curse level (1 to 3, pulsing at 3).",
                        "Off by default: the number of different curse icons above the head"
                                + " shows the curse level as well.")
                .translation("blightcaller.configuration.curse_veil")
                .define("veil", false);
        CURSE_ICONS = b.comment("Small curse icons above the head that show their remaining"
                        + " time (see icon_style).",
                        "OFF: none. LOOKED_AT: only the mob you look at. OWN_TARGETS: also"
                                + " every mob with one of your own curses in range.")
                .translation("blightcaller.configuration.curse_icons")
                .defineEnum("icons", IconMode.OWN_TARGETS);
        CURSE_ICON_RANGE = b.comment("Range in blocks for the curse icons (the mob you look"
                        + " at and your own targets).")
                .translation("blightcaller.configuration.curse_icon_range")
                .defineInRange("icon_range", 16, 4, 64);
        CURSE_ICON_SIZE = b.comment("Size of the curse icons above the head in percent"
                        + " (100 = the largest size).")
                .translation("blightcaller.configuration.curse_icon_size")
                .defineInRange("icon_size", DEFAULT_ICON_SIZE, 40, 100);
        CURSE_ICON_STYLE = b.comment("DETAILED: the curse icon as a tile that turns grey from"
                        + " the top as the curse runs out, with the remaining seconds.",
                        "SIMPLE: a small symbol with a ring that runs down with the remaining"
                                + " time.")
                .translation("blightcaller.configuration.curse_icon_style")
                .defineEnum("icon_style", IconStyle.DETAILED);
        CURSE_ICON_SECONDS = b.comment("Remaining seconds in the corner of the curse tiles"
                        + " above the head (style DETAILED; hidden while a tile is too small"
                        + " on the screen).")
                .translation("blightcaller.configuration.curse_icon_seconds")
                .define("icon_seconds", true);
        // Stored as AUTO by default; only jadeShowsAllCurses resolves AUTO, using the
        // healthBarsCoupled flag rather than anything in this spec.
        CURSE_PRIORITY = b.comment("Only with Jade: who shows the single curses.",
                        "ICONS: the icons above the head always stand, Jade only shows the"
                                + " curse level.",
                        "JADE: Jade shows every curse, the mob in Jade's crosshair gets no"
                                + " icons.",
                        "AUTO: ICONS with Health Bars (its box row shows the curses with"
                                + " seconds), JADE without.")
                .translation("blightcaller.configuration.curse_priority")
                .defineEnum("priority", Priority.AUTO);
        CURSE_HUD_ROW = b.comment("Row of curses with seconds at the mob box of Health Bars"
                        + " (only with Health Bars).",
                        "NAME: right above the mob's name. TEXT: right under the health line."
                                + " ABOVE / BELOW: outside the whole box.",
                        "AUTO: TEXT for a box at the top of the screen, else NAME.")
                .translation("blightcaller.configuration.curse_hud_row")
                .defineEnum("hud_row", HudRow.AUTO);
        b.pop();

        b.comment("Look of Drain Soul.")
                .translation("blightcaller.configuration.drain_soul")
                .push("drain_soul");
        DRAIN_SOUL_TORN_SOUL = b.comment("A see-through copy of the target is torn out of its"
                        + " body at every pulse and drawn to you.")
                .translation("blightcaller.configuration.drain_soul_torn_soul")
                .define("torn_soul", true);
        b.pop();

        b.comment("Look of casting.")
                .translation("blightcaller.configuration.casting")
                .push("casting");
        CAST_WEAPON_PARTICLES = b.comment("Small particles at the tip of the wand or grimoire"
                        + " while a Blightcaller spell is cast (yours and other players').",
                        "Off: no cast particles.")
                .translation("blightcaller.configuration.cast_weapon_particles")
                .define("weapon_particles", true);
        b.pop();

        b.comment("Short moments of the curses.")
                .translation("blightcaller.configuration.moments")
                .push("moments");
        DEATH_ROT = b.comment("A cursed enemy that dies sheds the signs of its curses besides"
                        + " the usual cloud of death, with a very quiet sound if it wore one"
                        + " of your curses.",
                        "Off: only the usual cloud, no sound.")
                .translation("blightcaller.configuration.death_rot")
                .define("death_rot", true);
        b.pop();

        b.comment("Quiet effects of the tier 4 robes on the one who wears them."
                        + " Never in your own first person view.")
                .translation("blightcaller.configuration.robes")
                .push("robes");
        BLIGHTSPORE_SPORES = b.comment("The Blightspore Robe sheds a few matte spores from the"
                        + " shoulders and the hem (yours in third person and other players').",
                        "Off: no spores.")
                .translation("blightcaller.configuration.blightspore_spores")
                .define("blightspore_spores", true);
        HEXBINDER_EYE = b.comment("The brow eye of the Hexbinder Robe glows brighter while the"
                        + " wearer's curses lie on enemies nearby, more with every cursed enemy.",
                        "Off: the eye always glows as without curses.")
                .translation("blightcaller.configuration.hexbinder_eye")
                .define("hexbinder_eye", true);
        b.pop();

        // Every value has been defined and every section popped by now, so the built spec contains
        // all fifteen values.
        SPEC = b.build();
    }

    private BlightcallerClientConfig() {}

    public static boolean curseTickFlash() {
        // isLoaded is checked first so get() is only called on a loaded spec; before that the
        // result is true, the define default.
        return !SPEC.isLoaded() || CURSE_TICK_FLASH.get();
    }

    public static boolean curseTickSound() {
        return !SPEC.isLoaded() || CURSE_TICK_SOUND.get();
    }

    public static boolean drainSoulTornSoul() {
        return !SPEC.isLoaded() || DRAIN_SOUL_TORN_SOUL.get();
    }

    public static boolean castWeaponParticles() {
        return !SPEC.isLoaded() || CAST_WEAPON_PARTICLES.get();
    }

    public static boolean deathRot() {
        return !SPEC.isLoaded() || DEATH_ROT.get();
    }

    public static boolean blightsporeSpores() {
        return !SPEC.isLoaded() || BLIGHTSPORE_SPORES.get();
    }

    public static boolean hexbinderEye() {
        return !SPEC.isLoaded() || HEXBINDER_EYE.get();
    }

    public static boolean curseVeil() {
        // The inverse pattern of the other boolean getters, because the veil defaults to false:
        // unloaded gives false, loaded gives the stored value.
        return SPEC.isLoaded() && CURSE_VEIL.get();
    }

    public static IconMode curseIcons() {
        // Falls back to OWN_TARGETS, the define default, while the spec is not loaded.
        return SPEC.isLoaded() ? CURSE_ICONS.get() : IconMode.OWN_TARGETS;
    }

    public static int curseIconRange() {
        return SPEC.isLoaded() ? CURSE_ICON_RANGE.get() : 16;
    }

    /** The icon size setting as a scale factor (percent / 100). */
    public static float curseIconScale() {
        // Dividing by 100.0F yields a float scale, e.g. the default 70 becomes 0.7F and the
        // minimum 40 becomes 0.4F.
        return (SPEC.isLoaded() ? CURSE_ICON_SIZE.get() : DEFAULT_ICON_SIZE) / 100.0F;
    }

    public static IconStyle curseIconStyle() {
        return SPEC.isLoaded() ? CURSE_ICON_STYLE.get() : IconStyle.DETAILED;
    }

    public static boolean curseIconSeconds() {
        // Same pattern as the other boolean getters: true until loaded, then the stored value.
        return !SPEC.isLoaded() || CURSE_ICON_SECONDS.get();
    }

    public static Priority cursePriority() {
        return SPEC.isLoaded() ? CURSE_PRIORITY.get() : Priority.AUTO;
    }

    /**
     * Volatile so a value written on one thread is seen by readers on another; it starts false, so
     * AUTO lets Jade show every curse until it is set to true.
     */
    private static volatile boolean healthBarsCoupled;

    /** Marks whether Health Bars is coupled; AUTO then keeps the icons
     *  and Jade only shows the curse level. */
    public static void setHealthBarsCoupled(boolean coupled) {
        healthBarsCoupled = coupled;
    }

    /** Whether Jade should display every single curse itself instead of
     *  only the curse level. */
    public static boolean jadeShowsAllCurses() {
        // The switch covers all three Priority constants, so no default branch is needed. Example:
        // spec unloaded gives AUTO, and with the flag still false the result is true.
        return switch (cursePriority()) {
            case AUTO -> !healthBarsCoupled;
            case ICONS -> false;
            case JADE -> true;
        };
    }

    public static HudRow curseHudRow() {
        // Falls back to AUTO, the define default, while the spec is not loaded.
        return SPEC.isLoaded() ? CURSE_HUD_ROW.get() : HudRow.AUTO;
    }
}
