// Stand-in for Minecraft's VillagerTrades: the trade listing interface and the two emerald trades the
// project uses, and the trades of each profession. There is no enchantment system in the stand-ins, so
// enchanted offers carry a plain stack.
package net.minecraft.world.entity.npc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

import org.jetbrains.annotations.Nullable;

public final class VillagerTrades {
    /** The listings of each profession by merchant level 1..5; filled when the server starts. */
    public static final Map<VillagerProfession, Map<Integer, List<ItemListing>>> TRADES = new HashMap<>();

    private VillagerTrades() {}

    /** Rolls one offer for a trader; null means no offer this time. */
    public interface ItemListing {
        @Nullable MerchantOffer getOffer(Entity trader, RandomSource random);
    }

    /** Sells {@code numberOfItems} of an item for {@code emeraldCost} emeralds. */
    public static class ItemsForEmeralds implements ItemListing {
        private final ItemStack itemStack;
        private final int emeraldCost;

        /** The trade's use limit, experience and price multiplier are not kept: offers are only listed here. */
        public ItemsForEmeralds(Item item, int emeraldCost, int numberOfItems, int maxUses, int villagerXp,
                                float priceMultiplier) {
            this(item, emeraldCost, numberOfItems, maxUses, villagerXp);
        }

        public ItemsForEmeralds(Item item, int emeraldCost, int numberOfItems, int maxUses, int villagerXp) {
            this.itemStack = new ItemStack(item, numberOfItems);
            this.emeraldCost = emeraldCost;
        }

        @Override
        public MerchantOffer getOffer(Entity trader, RandomSource random) {
            return new MerchantOffer(new ItemStack(Items.EMERALD, emeraldCost), itemStack.copy());
        }
    }

    /**
     * Sells an item enchanted at a random level of 5 to 19; the price is the base cost plus that
     * level, at most 64 emeralds.
     */
    public static class EnchantedItemForEmeralds implements ItemListing {
        private final ItemStack itemStack;
        private final int baseEmeraldCost;

        /** The trade's use limit, experience and price multiplier are not kept: offers are only listed here. */
        public EnchantedItemForEmeralds(Item item, int baseEmeraldCost, int maxUses, int villagerXp,
                                        float priceMultiplier) {
            this.itemStack = new ItemStack(item);
            this.baseEmeraldCost = baseEmeraldCost;
        }

        @Override
        public MerchantOffer getOffer(Entity trader, RandomSource random) {
            int level = 5 + random.nextInt(15);
            int price = Math.min(baseEmeraldCost + level, 64);
            return new MerchantOffer(new ItemStack(Items.EMERALD, price), itemStack.copy());
        }
    }
}
