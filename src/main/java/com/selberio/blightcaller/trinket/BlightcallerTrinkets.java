/*
 * Defines the seven trinket items (four jewelry pieces and three relics), the two relic status
 * effects, and the trinkets.json config that holds their attribute values. init must run before
 * attributes is read: it loads the file, moves jewelry entries still holding the version 1
 * defaults onto the current defaults, fills in missing jewelry entries and saves. Jewelry
 * attributes are looked up in the items map by item id. onRegister registers the relic effects
 * with the effects map when the mob effect registry fires and saves again. Items are only
 * registered through the Curios compat.
 */
package com.selberio.blightcaller.trinket;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.attribute.BlightcallerAttributes;
import com.selberio.blightcaller.compat.curios.CuriosCompat;
import com.selberio.blightcaller.config.ConfigDefaults;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.spell_engine.api.effect.CustomStatusEffect;
import net.spell_engine.api.effect.Effects;
import net.spell_engine.rpg_series.config.AttributeModifier;
import net.spell_engine.rpg_series.config.EffectConfig;
import net.spell_power.api.SpellPowerMechanics;
import net.spell_power.api.SpellSchools;
import net.tiny_config.ConfigManager;

/**
 * The trinket items: rings and necklaces (jewelry) whose attributes come from trinkets.json,
 * and relics that cast a spell of their own. Also holds the relic effects Grave Ember and
 * Blight Surge and the trinkets.json config.
 */
public final class BlightcallerTrinkets {
    public static final ResourceLocation ROTHEART_RING = Blightcaller.id("rotheart_ring");
    public static final ResourceLocation ROTHEART_NECKLACE = Blightcaller.id("rotheart_necklace");
    public static final ResourceLocation WITCHBONE_RING = Blightcaller.id("witchbone_ring");
    public static final ResourceLocation WITCHBONE_NECKLACE = Blightcaller.id("witchbone_necklace");

    public static final ResourceLocation GRAVE_CANDLE = Blightcaller.id("grave_candle");
    public static final ResourceLocation BLIGHT_ORB = Blightcaller.id("blight_orb");
    public static final ResourceLocation WAILING_SKULL = Blightcaller.id("wailing_skull");

    /** The relic spells. Chances, durations and cooldowns are in these spell files. */
    public static final ResourceLocation GRAVE_EMBER_SPELL = Blightcaller.id("grave_ember");
    public static final ResourceLocation BLIGHT_SURGE_SPELL = Blightcaller.id("blight_surge");
    public static final ResourceLocation WAILING_SCREAM_SPELL = Blightcaller.id("wailing_scream");

    /** How a trinket gets to work. */
    public enum Kind {
        /** Wearing the item grants its configured attributes (rings, necklaces). */
        JEWELRY,
        /** The item casts a spell of its own. */
        RELIC
    }

    /**
     * slot is the Curios slot name; spell is null for jewelry, and defaults is EffectConfig.EMPTY
     * for relics, because only jewelry defaults are written to the items map.
     */
    public record Def(ResourceLocation id, Kind kind, String slot, Rarity rarity,
                      boolean fireResistant, ResourceLocation spell, EffectConfig defaults) {}

    /**
     * Jewelry entries are listed first, and the items map gets new entries in this order.
     */
    public static final List<Def> ITEMS = List.of(
            new Def(ROTHEART_RING, Kind.JEWELRY, "ring", Rarity.RARE, true, null, rotheartDefaults()),
            new Def(ROTHEART_NECKLACE, Kind.JEWELRY, "necklace", Rarity.RARE, true, null, rotheartDefaults()),
            new Def(WITCHBONE_RING, Kind.JEWELRY, "ring", Rarity.RARE, true, null, witchboneDefaults()),
            new Def(WITCHBONE_NECKLACE, Kind.JEWELRY, "necklace", Rarity.RARE, true, null, witchboneDefaults()),
            new Def(GRAVE_CANDLE, Kind.RELIC, "spell_trinket", Rarity.COMMON, false,
                    GRAVE_EMBER_SPELL, EffectConfig.EMPTY),
            new Def(BLIGHT_ORB, Kind.RELIC, "spell_trinket", Rarity.UNCOMMON, false,
                    BLIGHT_SURGE_SPELL, EffectConfig.EMPTY),
            new Def(WAILING_SKULL, Kind.RELIC, "spell_trinket", Rarity.RARE, false,
                    WAILING_SCREAM_SPELL, EffectConfig.EMPTY));

    /** The relic effects of Grave Candle and Blight Orb; their attributes are configurable in trinkets.json. */
    public static final Effects.Entry GRAVE_EMBER = new Effects.Entry(Blightcaller.id("grave_ember"),
            "Grave Ember", "Increases soul spell power and curse duration",
            new CustomStatusEffect(MobEffectCategory.BENEFICIAL, 0xB98CFF),
            new EffectConfig(List.of(
                    AttributeModifier.multiply(SpellSchools.SOUL.id, BlightcallerTrinkets.GRAVE_EMBER_SOUL),
                    AttributeModifier.multiply(BlightcallerAttributes.CURSE_DURATION.getId(), BlightcallerTrinkets.GRAVE_EMBER_CURSE_DURATION))));

    /**
     * Uses the same SOUL attribute as Grave Ember but at 0.20 instead of 0.15, with no curse
     * duration part.
     */
    public static final Effects.Entry BLIGHT_SURGE = new Effects.Entry(Blightcaller.id("blight_surge"),
            "Blight Surge", "Increases soul spell power",
            new CustomStatusEffect(MobEffectCategory.BENEFICIAL, 0x99D169),
            new EffectConfig(List.of(AttributeModifier.multiply(SpellSchools.SOUL.id, BlightcallerTrinkets.BLIGHT_SURGE_SOUL))));

    // Jewelry defaults.
    private static final float UNIQUE_SOUL = 0.12F;
    /**
     * The rotheart and witchbone defaults share the 0.12 soul and 0.03 curse duration values; each
     * adds its own extra modifiers.
     */
    private static final float UNIQUE_CURSE_DURATION = 0.03F;
    private static final float ROTHEART_CRIT_CHANCE = 0.06F;
    private static final float ROTHEART_CRIT_DAMAGE = 0.10F;
    private static final float WITCHBONE_HASTE = 0.05F;

    // RELIC effects.
    private static final float GRAVE_EMBER_SOUL = 0.15F;
    private static final float GRAVE_EMBER_CURSE_DURATION = 0.05F;
    private static final float BLIGHT_SURGE_SOUL = 0.20F;

    /**
     * Rewritten into the loaded config on every init, so edits users make to this text never last.
     */
    private static final String COMMENT = "items: attributes of the rings and amulets, " +
            "keyed by item id (operation ADD_MULTIPLIED_BASE, 0.08 means +8%). " +
            "effects: attributes of the relic effects Grave Ember (Grave Candle) and " +
            "Blight Surge (Blight Orb). Chances, durations and cooldowns of the relics are " +
            "in their spell files (data/blightcaller/spell/grave_ember.json, blight_surge.json, " +
            "wailing_scream.json), change them with a data pack. Read once at startup, " +
            "changes need a restart. Keep the file of server and client equal " +
            "(tooltips read the client file). " +
            "defaults_version: set by the mod. When an update changes the defaults, entries " +
            "that still have the old defaults get the new ones once, entries you changed " +
            "are kept.";

    public static class Config {
        public String _comment = BlightcallerTrinkets.COMMENT;
        /** Version of the defaults the file was last updated to. */
        public int defaults_version = 0;
        /**
         * LinkedHashMap keeps keys in insertion order when the file is written.
         */
        public LinkedHashMap<String, EffectConfig> items = new LinkedHashMap<>();
        public LinkedHashMap<String, EffectConfig> effects = new LinkedHashMap<>();
    }

    /**
     * Files with a lower defaults_version go through the migration in init once, and are then
     * stamped with this value.
     */
    public static final int DEFAULTS_VERSION = 2;

    /**
     * Reads and writes trinkets.json in the blightcaller config directory; a new Config supplies
     * the values when the file is missing.
     */
    public static final ConfigManager<Config> CONFIG =
            new ConfigManager<Config>("trinkets", new Config())
                    .builder().setDirectory("blightcaller").sanitize(true).build();

    private BlightcallerTrinkets() {}

    private static EffectConfig rotheartDefaults() {
        return new EffectConfig(List.of(
                AttributeModifier.multiply(SpellSchools.SOUL.id, UNIQUE_SOUL),
                AttributeModifier.multiply(BlightcallerAttributes.CURSE_DURATION.getId(), UNIQUE_CURSE_DURATION),
                AttributeModifier.multiply(SpellPowerMechanics.CRITICAL_CHANCE.id, ROTHEART_CRIT_CHANCE),
                AttributeModifier.multiply(SpellPowerMechanics.CRITICAL_DAMAGE.id, ROTHEART_CRIT_DAMAGE)
        ));
    }

    private static EffectConfig witchboneDefaults() {
        return new EffectConfig(List.of(
                AttributeModifier.multiply(SpellSchools.SOUL.id, UNIQUE_SOUL),
                AttributeModifier.multiply(BlightcallerAttributes.CURSE_DURATION.getId(), UNIQUE_CURSE_DURATION),
                AttributeModifier.multiply(SpellPowerMechanics.HASTE.id, WITCHBONE_HASTE)
        ));
    }

    /**
     * Loads the file from disk, then mends and migrates it in place. The order matters: null maps
     * are replaced first so the lookups below cannot fail, the migration runs before putIfAbsent
     * so it only judges entries the user already had, and save comes last to write the result.
     */
    public static void init() {
        CONFIG.refresh();
        // A file that sets items or effects to null would otherwise leave a null map here.
        if (CONFIG.value.items == null) { CONFIG.value.items = new LinkedHashMap<>(); }
        if (CONFIG.value.effects == null) { CONFIG.value.effects = new LinkedHashMap<>(); }
        CONFIG.value._comment = COMMENT;
        if (CONFIG.value.defaults_version < DEFAULTS_VERSION) {
            for (Def def : ITEMS) {
                if (def.kind() != Kind.JEWELRY) { continue; }
                EffectConfig existing = CONFIG.value.items.get(def.id().toString());
                if (existing == null) { continue; } // new item, putIfAbsent inserts it below
                // For example, a rotheart_ring entry with soul 0.08, curse duration 0.03 and haste
                // 0.03 and no conditional attributes matches its old defaults. It is replaced by
                // soul 0.12, curse duration 0.03, crit chance 0.06 and crit damage 0.10.
                var old = legacyDefaults(def);
                if (existing.conditional_attributes == null && old != null
                        && ConfigDefaults.same(existing.attributes, old)) {
                    CONFIG.value.items.put(def.id().toString(), def.defaults());
                    Blightcaller.LOGGER.info("Blightcaller: trinkets.json: {} had the old default values, took over the new defaults", def.id());
                } else if (!ConfigDefaults.same(existing.attributes, def.defaults().attributes)) {
                    Blightcaller.LOGGER.info("Blightcaller: trinkets.json: kept your values for {} (the defaults changed in this version)", def.id());
                }
            }
            // Set even when nothing was replaced, so later starts skip the migration and keep any
            // values the user picks, even ones equal to the old defaults.
            CONFIG.value.defaults_version = DEFAULTS_VERSION;
        }
        for (Def def : ITEMS) {
            if (def.kind() == Kind.JEWELRY) {
                // Only fills in missing keys, so existing entries, whether migrated or
                // user-edited, are left alone.
                CONFIG.value.items.putIfAbsent(def.id().toString(), def.defaults());
            }
        }
        CONFIG.save();
    }

    /** The defaults the jewelry had before defaults version 2; null for other items. */
    private static List<AttributeModifier> legacyDefaults(Def def) {
        // Matches by id string, so all four jewelry ids get a list and every other id gets null.
        // The migration then never treats those other entries as old defaults.
        String id = def.id().toString();
        boolean rotheart = id.equals(ROTHEART_RING.toString()) || id.equals(ROTHEART_NECKLACE.toString());
        boolean witchbone = id.equals(WITCHBONE_RING.toString()) || id.equals(WITCHBONE_NECKLACE.toString());
        if (!rotheart && !witchbone) { return null; }
        // In the old defaults, rotheart had haste and witchbone had crit damage, the reverse of
        // the current extras. Only soul (0.08) differs in the shared part.
        return List.of(
                AttributeModifier.multiply(SpellSchools.SOUL.id, 0.08F),
                AttributeModifier.multiply(BlightcallerAttributes.CURSE_DURATION.getId(), 0.03F),
                rotheart ? AttributeModifier.multiply(SpellPowerMechanics.HASTE.id, 0.03F)
                        : AttributeModifier.multiply(SpellPowerMechanics.CRITICAL_DAMAGE.id, 0.10F));
    }

    /**
     * Reads the live config, so it needs init to have run first. Relics have no items entry unless
     * one is added by hand, so they get an empty list, as does jewelry whose entry was removed.
     */
    public static List<AttributeModifier> attributes(Def def) {
        EffectConfig config = CONFIG.value.items.get(def.id().toString());
        return config != null ? config.selectedAttributes() : List.of();
    }

    public static void onRegister(RegisterEvent event) {
        // RegisterEvent fires once per registry, so every other registry returns here.
        if (!event.getRegistryKey().equals(Registries.MOB_EFFECT)) { return; }

        Effects.register(List.of(GRAVE_EMBER, BLIGHT_SURGE), CONFIG.value.effects);

        // Saves after registration so the file holds the effects map as Effects.register leaves
        // it.
        CONFIG.save();
    }

    public static void registerItems() {
        // Without Curios no trinket items are registered, though the config and effects still are.
        if (CuriosCompat.isLoaded()) {
            CuriosCompat.registerItems();
        }
    }
}
