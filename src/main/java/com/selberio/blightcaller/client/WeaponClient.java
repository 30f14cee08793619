package com.selberio.blightcaller.client;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.item.LoreLines;
import com.selberio.blightcaller.weapon.WeaponPassives;

import java.util.Set;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Client side of the weapons: a renderer that draws nothing for the grave mould entity, and
 * the lore lines in the tooltips of the Gravemother items.
 */
public final class WeaponClient {
    /**
     * Matched against the item's registry key.
     */
    private static final Set<ResourceLocation> LORE = Set.of(
            Blightcaller.id("wand_gravemother"),
            Blightcaller.id("grimoire_gravemother"));

    private WeaponClient() {
    }

    public static void register(IEventBus modBus) {
        // The grave mould entity has no visual model, but every entity type still needs a
        // registered renderer.
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class,
                event -> event.registerEntityRenderer(WeaponPassives.GRAVE_MOULD, NoopRenderer::new));
        NeoForge.EVENT_BUS.addListener(ItemTooltipEvent.class, WeaponClient::onTooltip);
    }

    private static void onTooltip(ItemTooltipEvent event) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        // addAll at index 1 throws on an empty list, so empty tooltips are left alone.
        if (LORE.contains(id) && !event.getToolTip().isEmpty()) {
            // Inserted right after the item name (index 0).
            event.getToolTip().addAll(1, LoreLines.of(
                    "item." + id.getNamespace() + "." + id.getPath()));
        }
    }
}
