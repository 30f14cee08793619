// Stand-in for Spell Engine's RPG Series Weapons: factories of common weapon entries.
package net.spell_engine.rpg_series.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;
import net.spell_engine.rpg_series.config.AttributeModifier;
import net.spell_engine.rpg_series.config.WeaponConfig;

public final class Weapons {
    private Weapons() {}

    /**
     * A damage wand: light melee stats and, for each school, a spell power bonus of 1 + the tier number
     * (TIER_1 gives +2).
     */
    public static Weapon.Entry damageWand(String namespace, String name, Equipment.Tier tier,
                                          Supplier<Ingredient> repair, List<ResourceLocation> schools) {
        List<AttributeModifier> attributes = new ArrayList<>();
        for (ResourceLocation school : schools) {
            attributes.add(AttributeModifier.bonus(school, 1 + tier.number()));
        }
        WeaponConfig defaults = new WeaponConfig(2, -2.4F, attributes);
        return new Weapon.Entry(namespace, name, tier, repair, defaults);
    }
}
