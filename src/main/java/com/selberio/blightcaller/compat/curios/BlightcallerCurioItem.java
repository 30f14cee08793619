/*
 * A Curios slot item whose behaviour is driven by one trinket Def. The Def supplies its attribute
 * modifiers, the extra lore shown for jewelry and the equip sound. For relics, it also supplies a
 * spell whose cooldown blocks unequipping. Curios calls these methods; isOnCooldown is public and
 * also backs canUnequip.
 */
package com.selberio.blightcaller.compat.curios;

import com.selberio.blightcaller.item.LoreLines;
import com.selberio.blightcaller.trinket.BlightcallerTrinkets;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.spell_engine.api.spell.registry.SpellRegistry;
import net.spell_engine.internals.casting.SpellCaster;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * A Blightcaller-owned Curios item ({@link ICurioItem}); used when Curios is present.
 */
public class BlightcallerCurioItem extends Item implements ICurioItem {

	private final BlightcallerTrinkets.Def def;

	public BlightcallerCurioItem(Properties properties, BlightcallerTrinkets.Def def) {
		super(properties);
		this.def = def;
	}

	public BlightcallerTrinkets.Def def() {
		return def;
	}

	@Override
	public Multimap<Holder<Attribute>, AttributeModifier> getAttributeModifiers(SlotContext slotContext, ResourceLocation id, ItemStack stack) {
		// A LinkedHashMultimap keeps the Curios defaults first and the Def's entries after them,
		// in order.
		Multimap<Holder<Attribute>, AttributeModifier> modifiers = LinkedHashMultimap.create();
		modifiers.putAll(ICurioItem.super.getAttributeModifiers(slotContext, id, stack));
		// Modifier ids include item and attribute, so entries for different attributes don't collide
		String itemPath = BuiltInRegistries.ITEM.getKey(this).getPath();
		for (net.spell_engine.rpg_series.config.AttributeModifier entry : BlightcallerTrinkets.attributes(def)) {
			// A malformed id parses to null and is skipped. A well-formed id naming no registered
			// attribute leaves getHolder empty, so it is skipped as well.
			ResourceLocation attributeId = ResourceLocation.tryParse(entry.attribute);
			if (attributeId == null) {
				continue;
			}
			// The id gets the suffix "/item path/attribute path". For example, item "ring" and
			// attribute "armor" give id + "/ring/armor", so one item's modifiers for different
			// attributes stay distinct.
			BuiltInRegistries.ATTRIBUTE.getHolder(attributeId).ifPresent(attribute ->
					modifiers.put(attribute, new AttributeModifier(
							id.withSuffix("/" + itemPath + "/" + attributeId.getPath()), entry.value, entry.operation)));
		}
		return modifiers;
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag type) {
		super.appendHoverText(stack, context, tooltip, type);
		if (def.kind() == BlightcallerTrinkets.Kind.JEWELRY) {
			// Lore lines come from the item's description key, which has the form
			// "item.namespace.path", built from the Def id.
			tooltip.addAll(LoreLines.of(Util.makeDescriptionId("item", def.id())));
		}
	}

	public ICurio.SoundInfo getEquipSound(SlotContext slotContext, ItemStack stack) {
		return new ICurio.SoundInfo(equipSound(), 1.0F, 1.0F);
	}

	public void onEquip(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {
		LivingEntity entity = slotContext.entity();
		if (entity == null) {
			return;
		}
		Level world = entity.level();
		// Sound plays only server side, only after the entity has lived more than 100 ticks, and
		// only when the item really changes. Re-equipping the same item is silent. The null player
		// makes everyone nearby hear it.
		if (!world.isClientSide() && entity.tickCount > 100 && !prevStack.is(stack.getItem())) {
			world.playSound(null, entity.blockPosition(), equipSound(), entity.getSoundSource(), 1.0f, 1.0f);
		}
	}

	@Override
	public boolean canUnequip(SlotContext slotContext, ItemStack stack) {
		// A non-creative player cannot take off a relic while it is cooling down. Every other case
		// falls back to the Curios default.
		if (def.kind() == BlightcallerTrinkets.Kind.RELIC
				&& slotContext.entity() instanceof Player player
				&& !player.isCreative()
				&& isOnCooldown(player, stack)) {
			return false;
		}
		return ICurioItem.super.canUnequip(slotContext, stack);
	}

	/** Whether the relic is on cooldown — the item cooldown, or (for spell-bearing relics) the trinket spell. */
	public boolean isOnCooldown(Player player, ItemStack stack) {
		if (player.getCooldowns().isOnCooldown(stack.getItem())) {
			return true;
		}
		// Without a Def spell, or for a player that is not a spell caster, only the item cooldown
		// counts.
		if (def.spell() == null || !(player instanceof SpellCaster.Player caster)) {
			return false;
		}
		// The spell id is resolved in the level's spell registry. An unknown id counts as not
		// cooling down.
		return SpellRegistry.from(player.level()).getHolder(def.spell())
				.map(spell -> caster.getCooldownManager().isCoolingDown(spell))
				.orElse(false);
	}

	private SoundEvent equipSound() {
		return def.kind() == BlightcallerTrinkets.Kind.JEWELRY
				? SoundEvents.ARMOR_EQUIP_GOLD.value()
				: SoundEvents.ARMOR_EQUIP_GENERIC.value();
	}
}
