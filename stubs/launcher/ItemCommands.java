// Stand-in for the game's item commands (give, item replace) and the looks a player has at items and trades.
package launcher;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.trading.MerchantOffer;
import net.spell_engine.PlatformEvents;
import net.spell_engine.api.spell.SpellDataComponents;
import net.spell_engine.api.spell.container.SpellContainer;

import top.theillusivec4.curios.api.CuriosSlots;

/**
 * {@code give <targets> <item> [count]}, {@code item replace entity <targets> <slot> with <item> [count]}
 * (slots weapon.mainhand, weapon.offhand, armor.head|chest|legs|feet and curios:<curio slot>), and three
 * looks: {@code creativetab <tab>}, {@code tooltip <targets>} (the main-hand item) and
 * {@code trades <profession>} (one roll of each listing).
 */
final class ItemCommands {
    private static final Map<String, EquipmentSlot> SLOTS = Map.of("weapon.mainhand", EquipmentSlot.MAINHAND,
            "weapon.offhand", EquipmentSlot.OFFHAND, "armor.head", EquipmentSlot.HEAD, "armor.chest", EquipmentSlot.CHEST,
            "armor.legs", EquipmentSlot.LEGS, "armor.feet", EquipmentSlot.FEET);

    private ItemCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("item", ResourceArgument.resource(context, Registries.ITEM))
                                .executes(ctx -> give(ctx, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(ctx -> give(ctx, IntegerArgumentType.getInteger(ctx, "count")))))));
        dispatcher.register(Commands.literal("item").requires(s -> s.hasPermission(2))
                .then(Commands.literal("replace").then(Commands.literal("entity")
                        .then(Commands.argument("targets", EntityArgument.entities())
                                .then(Commands.argument("slot", SkillCommands.WORD).then(Commands.literal("with")
                                        .then(Commands.argument("item", ResourceArgument.resource(context, Registries.ITEM))
                                                .executes(ctx -> replace(ctx, 1))
                                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> replace(ctx, IntegerArgumentType.getInteger(ctx, "count")))))))))));
        dispatcher.register(Commands.literal("creativetab").then(Commands.argument("tab",
                ResourceArgument.resource(context, Registries.CREATIVE_MODE_TAB)).executes(ItemCommands::tab)));
        dispatcher.register(Commands.literal("tooltip").then(Commands.argument("targets", EntityArgument.entities())
                .executes(ItemCommands::tooltip)));
        dispatcher.register(Commands.literal("trades").then(Commands.argument("profession",
                ResourceArgument.resource(context, Registries.VILLAGER_PROFESSION)).executes(ItemCommands::trades)));
    }

    private static ItemStack stack(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        return new ItemStack(ResourceArgument.getResource(ctx, "item", Registries.ITEM).value(), count);
    }

    private static Component shown(ItemStack stack) {
        return Component.literal("[").append(stack.getItem().getName(stack)).append(Component.literal("]"));
    }

    /** Into the empty main hand, otherwise among the carried stacks. */
    private static int give(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        ItemStack given = stack(ctx, count);
        int done = 0;
        for (Entity entity : EntityArgument.getEntities(ctx, "targets")) {
            if (!(entity instanceof Player player)) continue;
            if (player.getMainHandItem().isEmpty()) player.setItemSlot(EquipmentSlot.MAINHAND, given.copy());
            else player.getCarried().add(given.copy());
            ctx.getSource().sendSuccess(() -> Component.literal("Gave " + count + " ").append(shown(given))
                    .append(Component.literal(" to ")).append(player.getDisplayName()), true);
            done++;
        }
        return done;
    }

    private static int replace(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        String slot = ctx.getArgument("slot", String.class);
        ItemStack stack = stack(ctx, count);
        EquipmentSlot equipment = SLOTS.get(slot);
        // Any slot name starting with "curios:" gets past this check, so an unknown curio slot is
        // only caught when CuriosSlots.set returns false. In that case the target is left out of
        // the count.
        if (equipment == null && !slot.startsWith("curios:")) {
            ctx.getSource().sendFailure(Component.literal("Unknown slot '" + slot + "'"));
            return 0;
        }
        List<Entity> changed = new ArrayList<>();
        for (Entity entity : EntityArgument.getEntities(ctx, "targets")) {
            if (!(entity instanceof LivingEntity living)) continue;
            if (equipment != null) living.setItemSlot(equipment, stack.copy());
            else if (!CuriosSlots.set(living, slot.substring("curios:".length()), stack.copy())) continue;
            changed.add(entity);
        }
        if (changed.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("No targets accepted item into slot " + slot));
        } else {
            ctx.getSource().sendSuccess(() -> (changed.size() == 1
                    ? Component.literal("Replaced a slot on ").append(changed.get(0).getDisplayName())
                    : Component.literal("Replaced a slot on " + changed.size() + " entities")).append(Component.literal(" with ")).append(shown(stack)), true);
        }
        return changed.size();
    }

    /** The tab's items, as the creative inventory builds them; items with spells show them. */
    private static int tab(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Holder.Reference<CreativeModeTab> tab = ResourceArgument.getResource(ctx, "tab", Registries.CREATIVE_MODE_TAB);
        List<CreativeModeTab.DisplayItemsGenerator> added = new ArrayList<>();
        for (PlatformEvents.ItemGroupModifier modifier : PlatformEvents.modifiersOf(tab.key())) {
            added.add((parameters, output) -> modifier.modify(output, parameters));
        }
        tab.value().buildContents(new CreativeModeTab.ItemDisplayParameters(ctx.getSource().getServer().registryAccess(), true), added);
        List<ItemStack> items = tab.value().getDisplayItems();
        ctx.getSource().sendSuccess(() -> tab.value().getDisplayName().copy()
                .append(Component.literal(" (" + tab.key().location() + ") holds " + items.size() + " items:")), false);
        for (ItemStack stack : items) {
            SpellContainer spells = stack.get(SpellDataComponents.SPELL_CONTAINER);
            String shown = spells == null ? "" : " " + (spells.spell_ids().isEmpty() ? List.of(spells.pool()) : spells.spell_ids());
            ctx.getSource().sendSuccess(() -> Component.literal("- " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + shown), false);
        }
        return items.size();
    }

    /** The main-hand item's tooltip lines: its name, the item's own lines, then the tooltip event's changes. */
    private static int tooltip(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        int done = 0;
        for (Entity entity : EntityArgument.getEntities(ctx, "targets")) {
            if (!(entity instanceof LivingEntity living) || living.getMainHandItem().isEmpty()) continue;
            List<Component> lines = living.getMainHandItem().getTooltipLines(Item.TooltipContext.of(living.level()),
                    living instanceof Player p ? p : null, TooltipFlag.NORMAL);
            lines.forEach(line -> ctx.getSource().sendSuccess(() -> line, false));
            done++;
        }
        return done;
    }

    /** Rolls each listing of the profession once, level by level, and lists the offers made. */
    private static int trades(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Holder.Reference<VillagerProfession> profession = ResourceArgument.getResource(ctx, "profession", Registries.VILLAGER_PROFESSION);
        List<String> offers = new ArrayList<>();
        VillagerTrades.TRADES.getOrDefault(profession.value(), Map.of()).forEach((level, listings) -> {
            for (VillagerTrades.ItemListing listing : listings) {
                MerchantOffer offer = listing.getOffer(ctx.getSource().getPlayer(), ctx.getSource().getLevel().getRandom());
                if (offer != null) offers.add("Level " + level + ": " + describe(offer.getCostA()) + " -> " + describe(offer.getResult()));
            }
        });
        ctx.getSource().sendSuccess(() -> Component.literal(profession.key().location() + " offers " + offers.size() + " trades"), false);
        offers.forEach(offer -> ctx.getSource().sendSuccess(() -> Component.literal(offer), false));
        return offers.size();
    }

    private static String describe(ItemStack stack) {
        return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem());
    }
}
