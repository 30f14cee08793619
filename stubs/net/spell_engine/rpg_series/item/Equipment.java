// Stand-in for Spell Engine's RPG Series Equipment: tiers and loot properties of gear.
package net.spell_engine.rpg_series.item;

public final class Equipment {
    private Equipment() {}

    public enum Tier {
        TIER_0, TIER_1, TIER_2, TIER_3, TIER_4, TIER_5;

        public int number() {
            return ordinal();
        }
    }

    /** Loot tier of an item; -1 = not in loot. */
    public record LootProperties(int tier) {
        public static final LootProperties EMPTY = new LootProperties(-1);

        public static LootProperties of(int tier) {
            return new LootProperties(tier);
        }
    }
}
