package com.selberio.blightcaller.item;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.attribute.BlightcallerAttributes;
import com.selberio.blightcaller.config.ConfigDefaults;
import com.selberio.blightcaller.trinket.BlightcallerTrinkets;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SmithingTemplateItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.spell_engine.PlatformEvents;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.api.spell.SpellDataComponents;
import net.spell_engine.api.spell.container.SpellContainers;
import net.spell_engine.api.spell.registry.SpellRegistry;
import net.spell_engine.item.ScrollItem;
import net.spell_engine.item.SpellEngineItems;
import net.spell_engine.item.UniversalSpellBookItem;
import net.spell_engine.rpg_series.config.ArmorSetConfig;
import net.spell_engine.rpg_series.config.AttributeModifier;
import net.spell_engine.rpg_series.config.ConfigFile;
import net.spell_engine.rpg_series.config.WeaponConfig;
import net.spell_engine.rpg_series.item.Armor;
import net.spell_engine.rpg_series.item.Equipment;
import net.spell_engine.rpg_series.item.Weapon;
import net.spell_engine.rpg_series.item.Weapons;
import net.spell_power.api.SpellSchools;
import net.tiny_config.ConfigManager;

/**
 * All items of the mod, built from RPG Series data.
 *
 * <ul>
 *   <li>Tweaks in config/blightcaller/tweaks.json, the RPG Series items in config/blightcaller/equipment.json.</li>
 * </ul>
 */
public final class BlightcallerItems {
    // Blightcaller's general creative tab
    public static final ResourceLocation TAB_ID = Blightcaller.id("general");
    public static final ResourceKey<CreativeModeTab> TAB_KEY =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, TAB_ID);

    // Tweaks config: settings that change which items exist
    public static final ConfigManager<Tweaks> TWEAKS_CONFIG = new ConfigManager<Tweaks>("tweaks", new Tweaks())
            .builder()
            .setDirectory("blightcaller")
            .sanitize(true)
            .build();

    private static final String TWEAKS_COMMENT = "ignore_items_required_mods: true registers items that need another mod even without that mod (Dragonbone Blight Wand and Dragonbone Blight Grimoire: BetterEnd: New Dawn, mod id betterend). Default false. Server and client must use the same value. Needs a restart. equipment_defaults_version: set by the mod. When an update changes the defaults of equipment.json, entries that still have the old defaults get the new ones once, entries you changed are kept.";

    /** Bump whenever a default in equipment.json changes. Migration only runs once per version and only touches untouched (old default) entries. */
    public static final int EQUIPMENT_DEFAULTS_VERSION = 1;

    public static class Tweaks {
        public String _comment = TWEAKS_COMMENT;

        /**
         * true: register the Dragonbone variants even without the required mod (BetterEnd: New Dawn, mod id betterend).
         * false (default): register them only when the mod is loaded. Server and client must use the same value.
         */
        public boolean ignore_items_required_mods = false;

        /**
         * Managed by the mod, not meant to be edited. Set to EQUIPMENT_DEFAULTS_VERSION after
         * the equipment migration ran, so it doesn't run again every start. For equipment.json
         * default changes you raise EQUIPMENT_DEFAULTS_VERSION instead of touching this.
         */
        public int equipment_defaults_version = 0;
    }

    // Equipment config: weapons and armor sets, in the same directory as the tweaks.
    public static final ConfigManager<ConfigFile.Equipment> EQUIPMENT_CONFIG = new ConfigManager<ConfigFile.Equipment>(
            "equipment", new ConfigFile.Equipment()
    )
            .builder()
            .setDirectory("blightcaller")
            .sanitize(true)
            .build();

    // spells the weapons are bound to
    public static final ResourceLocation HEX_BOLT = Blightcaller.id("hex_bolt");
    public static final ResourceLocation BLIGHT_BURST = Blightcaller.id("blight_burst");
    public static final ResourceLocation BONE_SPIKE = Blightcaller.id("bone_spike");
    public static final ResourceLocation GRAVE_MOULD = Blightcaller.id("grave_mould");

    // mod id of BetterEnd, which the Dragonbone weapons need
    public static final String BETTER_END = "betterend";

    // spell tags that fill the spell book and the spell scrolls in the creative tab
    public static final TagKey<Spell> SPELL_BOOK_TAG =
            TagKey.create(SpellRegistry.KEY, Blightcaller.id("spell_book/blightcaller"));
    public static final TagKey<Spell> SPELL_SCROLL_TAG =
            TagKey.create(SpellRegistry.KEY, Blightcaller.id("spell_scroll/blightcaller"));

    public static final ResourceLocation BLIGHTSPORE_SET = Blightcaller.id("blightspore");
    public static final ResourceLocation HEXBINDER_SET = Blightcaller.id("hexbinder");
    public static final ResourceLocation TEMPLATE_ID =
            Blightcaller.id("gravemother_upgrade_smithing_template");
    public static final ResourceLocation SPORE_CRYSTAL_ID =
            Blightcaller.id("gravemothers_spore_crystal");
    public static final ResourceLocation BONE_CRYSTAL_ID =
            Blightcaller.id("gravemothers_bone_crystal");

    // per-tier Soul Spell Power MULTIPLY: 0.20 → Blightcaller robe, 0.25 → Blight (T2), 0.30 → Netherite Blight (T3), 0.35 → Blightspore & Hexbinder (T5).
    private static final float SOUL_T1 = 0.20f;
    private static final float SOUL_T2 = 0.25f;
    private static final float SOUL_T3 = 0.30f;
    // paired Grave Mother Curse Duration MULTIPLY per piece per tier: +2.5% / +5% / +7.5%
    private static final float CURSE_DURATION_T1 = 0.025f;
    private static final float CURSE_DURATION_T2 = 0.05f;
    private static final float CURSE_DURATION_T3 = 0.075f;
    // T5 (Blightspore & Hexbinder): +35% Soul Spell Power / +10% Grave Mother Curse Duration per piece.
    private static final float SOUL_T4 = 0.35f;
    private static final float CURSE_DURATION_T4 = 0.10f;

    // Weapon Soul Spell Power per tier: Blightcaller (T1) +5 -> Blight (T2) +6 -> Netherite Blight (T3) +7 -> Dragonbone Blight (T4) +8 -> Grave Mother's weapons (T5) +10.
    private static final float WEAPON_SOUL_T1 = 5f;
    private static final float WEAPON_SOUL_T2 = 6f;
    private static final float WEAPON_SOUL_T3 = 7f;
    private static final float WEAPON_SOUL_T4 = 8f;
    private static final float WEAPON_SOUL_UNIQUE = 10f;
    // the value before this entry was raised to 10, kept so migration can tell old defaults apart from user edits
    private static final float WEAPON_SOUL_UNIQUE_OLD = 8f;
    /**
     * These must equal the paths given to unique() in registerItems, since they are looked up as
     * keys of the weapons map.
     */
    private static final List<String> UNIQUE_WEAPONS = List.of("wand_gravemother", "grimoire_gravemother");

    private static final int ARMOR_HEAD = 1;
    private static final int ARMOR_CHEST = 3;
    private static final int ARMOR_LEGS = 2;
    private static final int ARMOR_FEET = 1;

    private static final int DURABILITY_T1 = 10;
    private static final int DURABILITY_T2 = 20;
    private static final int DURABILITY_T3 = 30;
    private static final int ENCHANTABILITY_T1 = 9;
    private static final int ENCHANTABILITY_T2 = 10;
    private static final int ENCHANTABILITY_T3 = 15;
    // T5 Blightspore & Hexbinder
    private static final int DURABILITY_T4 = 40;
    private static final int ENCHANTABILITY_T4 = 18;

    // built robe sets, assigned after registration
    public static Armor.Set<?> blightcallerRobe;
    public static Armor.Set<?> blightRobe;
    public static Armor.Set<?> netheriteBlightRobe;
    public static Armor.Set<?> blightsporeRobe;
    public static Armor.Set<?> hexbinderRobe;

    // the Grave Mother upgrade smithing items, assigned by registerSmithingItems (called from registerItems).
    public static Item gravemotherTemplate;
    public static Item sporeCrystal;
    public static Item boneCrystal;

    // the weapon entries, built via Weapons.damageWand.
    public static Weapon.Entry wandBlightcaller;
    public static Weapon.Entry wandBlight;
    public static Weapon.Entry wandNetheriteBlight;
    public static Weapon.Entry grimoireBlightcaller;
    public static Weapon.Entry grimoireBlight;
    public static Weapon.Entry grimoireNetheriteBlight;

    // T4 Dragonbone weapons. Null unless dragonboneWeapons() allowed them.
    public static Weapon.Entry wandDragonboneBlight;
    public static Weapon.Entry grimoireDragonboneBlight;

    // the Grave Mother's unique weapons.
    public static Weapon.Entry wandGravemother;
    public static Weapon.Entry grimoireGravemother;

    private BlightcallerItems() {}

    // Loads the config values and migrates the equipment file across defaults changes.
    public static void init() {
        // Tweaks are loaded first because the migration gate below reads their stored counter.
        TWEAKS_CONFIG.refresh();
        // keep the comment current in the saved file
        TWEAKS_CONFIG.value._comment = TWEAKS_COMMENT;
        EQUIPMENT_CONFIG.refresh();
        // The version counter lives in tweaks.json, so migration runs only while the stored value
        // is below EQUIPMENT_DEFAULTS_VERSION. Equipment is saved before the new counter is
        // written. If the run stops between the two saves, it repeats harmlessly, because migrated
        // entries no longer match the old default.
        if (TWEAKS_CONFIG.value.equipment_defaults_version < EQUIPMENT_DEFAULTS_VERSION) {
            migrateEquipment(EQUIPMENT_CONFIG.value);
            TWEAKS_CONFIG.value.equipment_defaults_version = EQUIPMENT_DEFAULTS_VERSION;
            EQUIPMENT_CONFIG.save();
        }
        // Always saved, even without migration, so the file exists and carries the current
        // _comment text.
        TWEAKS_CONFIG.save();
    }

    // Adopts changed defaults of existing equipment.json entries - once per defaults version.
    // Entries that still carry the previous version's default are exactly the ones the player never touched, so they're safe to overwrite; anything else is the player's edit and stays.
    private static void migrateEquipment(ConfigFile.Equipment config) {
        // With no weapons map there is nothing to compare, but init still records the new version,
        // so this migration is never retried.
        if (config == null || config.weapons == null) {
            return;
        }

        String soul = SpellSchools.SOUL.id.toString();
        for (String unique : UNIQUE_WEAPONS) {
            WeaponConfig weapon = config.weapons.get(unique);
            // A missing entry or one with conditional attributes is treated as edited and left
            // alone.
            if (weapon == null || weapon.attributes == null || weapon.conditional_attributes != null) {
                continue;
            }

            // The exact default these entries had before this version: a single +8 Soul Spell
            // Power bonus.
            List<AttributeModifier> oldDefaults = List.of(
                    AttributeModifier.bonus(SpellSchools.SOUL.id, WEAPON_SOUL_UNIQUE_OLD)
            );
            // Only an unchanged old default is rewritten. For example [soul +8] becomes [soul
            // +10], while [soul +9] or [soul +8, another bonus] stays as it is.
            if (ConfigDefaults.same(weapon.attributes, oldDefaults)) {
                for (AttributeModifier attribute : weapon.attributes) {
                    // Attributes are matched by their id string, so every Soul entry in the list
                    // gets the new value.
                    if (soul.equals(attribute.attribute)) {
                        attribute.value = WEAPON_SOUL_UNIQUE;
                    }
                }
                Blightcaller.LOGGER.info("Blightcaller: equipment.json: {} had the old default +{} Soul Spell Power, took over +{}", unique, WEAPON_SOUL_UNIQUE_OLD, WEAPON_SOUL_UNIQUE);
            } else {
                Blightcaller.LOGGER.info("Blightcaller: equipment.json: kept your values for {} (the default changed to +{} Soul Spell Power in this version)", unique, WEAPON_SOUL_UNIQUE);
            }
        }
    }

    // The Dragonbone tier is missing unless it was asked for, or the required mod is loaded.
    public static boolean dragonboneWeapons() {
        // Either the mod is present or the tweak forces it. Both sides must agree, because this
        // decides which item ids get registered.
        return ModList.get().isLoaded(BETTER_END) || TWEAKS_CONFIG.value.ignore_items_required_mods;
    }

    public static void onRegister(RegisterEvent event) {
        // The creative tab.
        event.register(Registries.CREATIVE_MODE_TAB, helper ->
                helper.register(TAB_ID, CreativeModeTab.builder()
                        .title(Component.translatable("itemGroup.blightcaller.general"))
                        // Icon: the Grimoire of Blight once it exists, the Book until then.
                        .icon(() -> new ItemStack(
                                (grimoireBlight != null && grimoireBlight.item() != null) ? grimoireBlight.item() : Items.BOOK))
                        .build()));

        // Weapons, robes, smithing items and trinkets.
        event.register(Registries.ITEM, helper -> registerItems());
    }

    private static void registerItems() {
        ConfigFile.Equipment config = EQUIPMENT_CONFIG.value;

        // Suppliers defer building each Ingredient until it is first requested.
        Supplier<Ingredient> amethyst = () -> Ingredient.of(Items.AMETHYST_SHARD);
        Supplier<Ingredient> soulSand = () -> Ingredient.of(Items.SOUL_SAND, Items.SOUL_SOIL);
        Supplier<Ingredient> netherite = () -> Ingredient.of(Items.NETHERITE_INGOT);
        // Dragonbone repair item: BetterEnd's aeternium ingot when BetterEnd is loaded, netherite otherwise.
        boolean betterEnd = ModList.get().isLoaded(BETTER_END);
        // Without the mod, the Dragonbone items (possible through ignore_items_required_mods)
        // reuse the netherite repair supplier.
        Supplier<Ingredient> aeternium = betterEnd
                ? () -> Ingredient.of(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(BETTER_END, "aeternium_ingot")))
                : netherite;

        // Evaluated once, so the Dragonbone wand and grimoire either both exist or both stay null.
        boolean dragonbone = dragonboneWeapons();

        // The order of this list is the order handed to Weapon.register.
        List<Weapon.Entry> weapons = new ArrayList<>();
        wandBlightcaller = wand("wand_blightcaller", Equipment.Tier.TIER_1, amethyst, WEAPON_SOUL_T1, HEX_BOLT);
        wandBlight = wand("wand_blight", Equipment.Tier.TIER_2, soulSand, WEAPON_SOUL_T2, HEX_BOLT);
        wandNetheriteBlight = wand("wand_netherite_blight", Equipment.Tier.TIER_3, netherite, WEAPON_SOUL_T3, HEX_BOLT);
        weapons.addAll(List.of(wandBlightcaller, wandBlight, wandNetheriteBlight));
        // Dragonbone weapons only when dragonboneWeapons() allows them.
        if (dragonbone) {
            wandDragonboneBlight = wand("wand_dragonbone_blight", Equipment.Tier.TIER_4, aeternium, WEAPON_SOUL_T4, HEX_BOLT);
            weapons.add(wandDragonboneBlight);
        }
        // The unique weapons are tier 5 and repaired with netherite.
        wandGravemother = unique("wand_gravemother", netherite, HEX_BOLT, BONE_SPIKE);
        weapons.add(wandGravemother);

        grimoireBlightcaller = wand("grimoire_blightcaller", Equipment.Tier.TIER_1, amethyst, WEAPON_SOUL_T1, BLIGHT_BURST);
        grimoireBlight = wand("grimoire_blight", Equipment.Tier.TIER_2, soulSand, WEAPON_SOUL_T2, BLIGHT_BURST);
        grimoireNetheriteBlight = wand("grimoire_netherite_blight", Equipment.Tier.TIER_3, netherite, WEAPON_SOUL_T3, BLIGHT_BURST);
        weapons.addAll(List.of(grimoireBlightcaller, grimoireBlight, grimoireNetheriteBlight));
        if (dragonbone) {
            grimoireDragonboneBlight = wand("grimoire_dragonbone_blight", Equipment.Tier.TIER_4, aeternium, WEAPON_SOUL_T4, BLIGHT_BURST);
            weapons.add(grimoireDragonboneBlight);
        }
        grimoireGravemother = unique("grimoire_gravemother", netherite, BLIGHT_BURST, GRAVE_MOULD);
        weapons.add(grimoireGravemother);

        // The weapons map from equipment.json and the built entries are handed over together with
        // the tab key.
        Weapon.register(config.weapons, weapons, TAB_KEY);

        // The robes of tiers 1 to 3.
        Armor.Entry robeT1 = robe("blightcaller_robe", 1,
                DURABILITY_T1, ENCHANTABILITY_T1, amethyst, SOUL_T1, CURSE_DURATION_T1);
        Armor.Entry robeT2 = robe("blight_robe", 2,
                DURABILITY_T2, ENCHANTABILITY_T2, soulSand, SOUL_T2, CURSE_DURATION_T2);
        Armor.Entry robeT3 = robe("netherite_blight_robe", 3,
                DURABILITY_T3, ENCHANTABILITY_T3, netherite, SOUL_T3, CURSE_DURATION_T3);
        // T5 robes: own durability/enchantability/material, the T5 per-piece values and an equipment set id.
        Armor.Entry robeBlightspore = robe("blightspore_robe", 5,
                DURABILITY_T4, ENCHANTABILITY_T4, netherite, SOUL_T4, CURSE_DURATION_T4, BLIGHTSPORE_SET);
        // Both set robes pass loot tier 5 but use the DURABILITY_T4, ENCHANTABILITY_T4, SOUL_T4
        // and CURSE_DURATION_T4 values.
        Armor.Entry robeHexbinder = robe("hexbinder_robe", 5,
                DURABILITY_T4, ENCHANTABILITY_T4, netherite, SOUL_T4, CURSE_DURATION_T4, HEXBINDER_SET);
        // tier order: Blightcaller → Blight → Netherite → Blightspore → Hexbinder
        Armor.register(config.armor_sets, new ArrayList<>(List.of(
                robeT1, robeT2, robeT3, robeBlightspore, robeHexbinder)), TAB_KEY);
        // The sets are read from the entries only after Armor.register has run.
        blightcallerRobe = robeT1.armorSet();
        blightRobe = robeT2.armorSet();
        netheriteBlightRobe = robeT3.armorSet();
        blightsporeRobe = robeBlightspore.armorSet();
        hexbinderRobe = robeHexbinder.armorSet();

        // The smithing items and trinkets come after weapons and robes, still inside the same item
        // registration callback.
        registerSmithingItems();

        // The trinket items.
        BlightcallerTrinkets.registerItems();

        // The Spell Book + every found spell scroll, straight into our creative tab.
        PlatformEvents.onItemGroupModify(TAB_KEY, BlightcallerItems::addBookAndScrolls);

        // Write the equipment config back, so it lists every registered entry.
        EQUIPMENT_CONFIG.save();
    }

    // Damage wand via Weapons.damageWand: Soul school, bound to the given spell, with the given Soul Spell Power.
    private static Weapon.Entry wand(String path, Equipment.Tier tier, Supplier<Ingredient> repair,
                                     float soulPower, ResourceLocation spell) {
        // Every wand gets the Soul school and a magic-weapon spell container bound to exactly one
        // spell id.
        Weapon.Entry entry = Weapons.damageWand("blightcaller", path, tier, repair,
                List.of(SpellSchools.SOUL.id))
                .spellContainer(SpellContainers.forMagicWeapon().withSpellId(spell));
        // Soul Spell Power default for this tier, editable per item in equipment.json.
        String soul = SpellSchools.SOUL.id.toString();
        // This overwrites the Soul value in the damageWand defaults, for example 6 for TIER_2. If
        // no Soul modifier is present, the defaults stay as they are.
        for (AttributeModifier attribute : entry.defaults().attributes) {
            if (soul.equals(attribute.attribute)) {
                attribute.value = soulPower;
            }
        }
        return entry;
    }

    // Unique tier 5 weapon: +10 Soul Spell Power, rare, with an additional passive spell.
    private static Weapon.Entry unique(String path, Supplier<Ingredient> repair,
                                       ResourceLocation spell, ResourceLocation passive) {
        // Built like a normal wand at TIER_5 with +10 Soul, then given the passive as an extra
        // spell.
        Weapon.Entry entry = wand(path, Equipment.Tier.TIER_5, repair, WEAPON_SOUL_UNIQUE, spell)
                // the passive spell
                .withAdditionalSpell(passive.toString());
        // Rarity is set after construction and overrides whatever the wand builder chose.
        entry.rarity = Rarity.RARE;
        return entry;
    }


    // Robe without an equipment set.
    private static Armor.Entry robe(String path, int tier,
                                    int durability, int enchantability, Supplier<Ingredient> repair,
                                    float soulMult, float curseDurationAdd) {
        return robe(path, tier, durability, enchantability,
                repair, soulMult, curseDurationAdd, null);
    }

    // Full robe set; with an equipment set id the pieces also carry that set and rare rarity.
    private static Armor.Entry robe(String path, int tier,
                                    int durability, int enchantability, Supplier<Ingredient> repair,
                                    float soulMult, float curseDurationAdd, ResourceLocation equipmentSet) {
        // The robe path doubles as the armor material id, so every robe path has to be unique.
        Holder<ArmorMaterial> material = material(path, enchantability, repair);

        // Each piece: its armor points plus Soul Spell Power and Curse Duration multipliers.
        ArmorSetConfig defaults = ArmorSetConfig.with(
                piece(ARMOR_HEAD, soulMult, curseDurationAdd),
                piece(ARMOR_CHEST, soulMult, curseDurationAdd),
                piece(ARMOR_LEGS, soulMult, curseDurationAdd),
                piece(ARMOR_FEET, soulMult, curseDurationAdd));

        // Without a set id, the entry is created with no settings tweaker, so it keeps the default
        // rarity and no equipment set component.
        if (equipmentSet == null) {
            return Armor.Entry.create(material, Blightcaller.id(path), durability,
                    Armor.CustomItem::new, defaults, Equipment.LootProperties.of(tier));
        }

        return Armor.Entry.create(material, Blightcaller.id(path), durability,
                Armor.CustomItem::new, defaults, Equipment.LootProperties.of(tier),
                Armor.ItemSettingsTweaker.standard(settings -> settings
                        .component(SpellDataComponents.EQUIPMENT_SET, equipmentSet)
                        .component(DataComponents.RARITY, Rarity.RARE)));
    }

    // Translated text of the Gravemother upgrade template, colored when a color is given.
    private static Component templateText(String which, ChatFormatting color) {
        Component raw = Component.translatable(
                Util.makeDescriptionId("item", Blightcaller.id("smithing_template.gravemother_upgrade." + which)));
        // A null color returns the plain translatable text. Otherwise a styled copy is returned.
        return color == null ? raw : raw.copy().withStyle(color);
    }

    // The Gravemother upgrade smithing template and the two upgrade crystals.
    private static void registerSmithingItems() {
        gravemotherTemplate = Registry.register(BuiltInRegistries.ITEM, TEMPLATE_ID,
                new SmithingTemplateItem(
                        templateText("applies_to", ChatFormatting.BLUE),
                        templateText("ingredients", ChatFormatting.BLUE),
                        Component.translatable(Util.makeDescriptionId("upgrade", Blightcaller.id("gravemother_upgrade")))
                                .withStyle(ChatFormatting.GRAY),
                        templateText("base_slot_description", null),
                        templateText("additions_slot_description", null),
                        List.of(
                                ResourceLocation.withDefaultNamespace("item/empty_armor_slot_helmet"),
                                ResourceLocation.withDefaultNamespace("item/empty_armor_slot_chestplate"),
                                ResourceLocation.withDefaultNamespace("item/empty_armor_slot_leggings"),
                                ResourceLocation.withDefaultNamespace("item/empty_armor_slot_boots")),
                        List.of(ResourceLocation.withDefaultNamespace("item/empty_slot_amethyst_shard"))
                ));
        sporeCrystal = Registry.register(BuiltInRegistries.ITEM, SPORE_CRYSTAL_ID,
                new UpgradeCrystalItem(new Item.Properties().rarity(Rarity.EPIC).fireResistant(), "spore"));
        boneCrystal = Registry.register(BuiltInRegistries.ITEM, BONE_CRYSTAL_ID,
                new UpgradeCrystalItem(new Item.Properties().rarity(Rarity.EPIC).fireResistant(), "bone"));

        // all three go into Blightcaller's tab
        PlatformEvents.onItemGroupModify(TAB_KEY, (content, context) -> {
            content.accept(gravemotherTemplate);
            content.accept(sporeCrystal);
            content.accept(boneCrystal);
        });
    }

    // One robe piece: armor points plus Soul Spell Power and Curse Duration multipliers.
    private static ArmorSetConfig.Piece piece(int armorPoints, float soulMult, float curseDurationAdd) {
        return new ArmorSetConfig.Piece(armorPoints)
                .addAll(List.of(
                        AttributeModifier.multiply(SpellSchools.SOUL.id, soulMult),
                        AttributeModifier.multiply(BlightcallerAttributes.CURSE_DURATION.getId(), curseDurationAdd)
                ));
    }

    private static Holder<ArmorMaterial> material(String path,
                                                  int enchantability, Supplier<Ingredient> repair) {
        // Armor points per slot, the same for every robe.
        Map<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        defense.put(ArmorItem.Type.HELMET, ARMOR_HEAD);
        defense.put(ArmorItem.Type.CHESTPLATE, ARMOR_CHEST);
        defense.put(ArmorItem.Type.LEGGINGS, ARMOR_LEGS);
        defense.put(ArmorItem.Type.BOOTS, ARMOR_FEET);
        // Toughness and knockback resistance are zero. The single layer id is the robe path, so
        // each robe needs its own armor texture under that name.
        ArmorMaterial material = new ArmorMaterial(defense, enchantability, equipSound(path), repair,
                List.of(new ArmorMaterial.Layer(Blightcaller.id(path))), 0f, 0f);
        return Registry.registerForHolder(BuiltInRegistries.ARMOR_MATERIAL, Blightcaller.id(path), material);
    }

    // Equip sounds, one per robe family, each registered once.
    private static final Map<String, Holder<SoundEvent>> EQUIP_SOUNDS = new HashMap<>();

    private static Holder<SoundEvent> equipSound(String robe) {
        // Chosen by path prefix: "blightspore_robe" gives equip_blightspore, while "blight_robe"
        // and "netherite_blight_robe" both give equip_robe.
        String key = robe.startsWith("blightspore") ? "item.armor.equip_blightspore"
                : robe.startsWith("hexbinder") ? "item.armor.equip_hexbinder" : "item.armor.equip_robe";
        // computeIfAbsent registers each sound id only once, although three robes share
        // equip_robe.
        return EQUIP_SOUNDS.computeIfAbsent(key, k ->
                Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, Blightcaller.id(k),
                        SoundEvent.createVariableRangeEvent(Blightcaller.id(k))));
    }

    // The spell book and spell scrolls, found through the spell tags.
    private static void addBookAndScrolls(CreativeModeTab.Output content,
                                          CreativeModeTab.ItemDisplayParameters context) {
        // The spell registry is reached through the tab's display parameters.
        Optional<HolderLookup.RegistryLookup<Spell>> spells = context.holders().lookup(SpellRegistry.KEY);
        if (spells.isEmpty()) return; // can't discover without the registry lookup

        // the book: only when its tag exists and could be applied to the stack.
        if (spells.get().get(SPELL_BOOK_TAG).isPresent()) {
            ItemStack book = new ItemStack(SpellEngineItems.SPELL_BOOK.get());
            if (UniversalSpellBookItem.applyFromTag(book, SPELL_BOOK_TAG)) {
                content.accept(book);
            }
        }

        // one scroll per spell in the scroll tag.
        Optional<HolderSet.Named<Spell>> scrolls = spells.get().get(SPELL_SCROLL_TAG);
        if (scrolls.isPresent()) {
            // One scroll per spell in the tag. An empty tag adds no scrolls.
            for (Holder<Spell> spell : scrolls.get()) {
                ItemStack scroll = new ItemStack(SpellEngineItems.SCROLL.get());
                // Each scroll records the spell together with the tag it came from.
                ScrollItem.applySpell(scroll, spell, SPELL_SCROLL_TAG);
                content.accept(scroll);
            }
        }
    }
}
