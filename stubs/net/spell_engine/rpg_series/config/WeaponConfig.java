// Stand-in for Spell Engine's RPG Series WeaponConfig: the attributes of one weapon, as config data.
package net.spell_engine.rpg_series.config;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class WeaponConfig {
    public float attack_damage = 0;
    public float attack_speed = 0;
    public List<AttributeModifier> attributes = new ArrayList<>();
    @Nullable public List<ConditionalAttributes> conditional_attributes;

    public WeaponConfig() {}

    public WeaponConfig(float attackDamage, float attackSpeed, List<AttributeModifier> attributes) {
        this.attack_damage = attackDamage;
        this.attack_speed = attackSpeed;
        this.attributes = new ArrayList<>(attributes);
    }

    public List<AttributeModifier> selectedAttributes() {
        return ConditionalAttributes.select(conditional_attributes, attributes);
    }
}
