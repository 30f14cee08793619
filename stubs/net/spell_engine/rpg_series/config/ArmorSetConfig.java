// Stand-in for Spell Engine's RPG Series ArmorSetConfig: armor points and attributes of the four pieces of a set.
package net.spell_engine.rpg_series.config;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ArmorSetConfig {
    @Nullable public Piece head;
    @Nullable public Piece chest;
    @Nullable public Piece legs;
    @Nullable public Piece feet;

    public ArmorSetConfig() {}

    public static ArmorSetConfig with(Piece head, Piece chest, Piece legs, Piece feet) {
        ArmorSetConfig config = new ArmorSetConfig();
        config.head = head;
        config.chest = chest;
        config.legs = legs;
        config.feet = feet;
        return config;
    }

    public static class Piece {
        public int armor = 0;
        public float toughness = 0;
        public float knockback_resistance = 0;
        public List<AttributeModifier> attributes = new ArrayList<>();

        public Piece() {}

        public Piece(int armor) {
            this.armor = armor;
        }

        public Piece add(AttributeModifier modifier) {
            attributes.add(modifier);
            return this;
        }

        public Piece addAll(List<AttributeModifier> modifiers) {
            attributes.addAll(modifiers);
            return this;
        }
    }
}
