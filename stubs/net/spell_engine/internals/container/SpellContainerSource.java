// Stand-in for Spell Engine's SpellContainerSource: the spells a player has from gear, worn trinkets and registered sources.
package net.spell_engine.internals.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.api.spell.SpellDataComponents;
import net.spell_engine.api.spell.container.SpellContainer;
import net.spell_engine.api.spell.registry.SpellRegistry;

import top.theillusivec4.curios.api.CuriosSlots;

public final class SpellContainerSource {
    /** Extra sources of spell ids by name (for example a skill tree), asked after the gear. */
    private static final Map<String, Function<Player, List<ResourceLocation>>> SOURCES = new LinkedHashMap<>();

    private static final EquipmentSlot[] GEAR = {
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private SpellContainerSource() {}

    /** The player's spells by kind. */
    public record SourcedSpells(List<Holder<Spell>> actives, List<Holder<Spell>> passives, List<Holder<Spell>> modifiers) {}

    public static void addSource(String name, Function<Player, List<ResourceLocation>> source) {
        SOURCES.put(name, source);
    }

    /**
     * The spells of the containers of the player's gear and of the trinkets in its Curios slots, and of the registered
     * sources, resolved in the level's registry.
     */
    public static SourcedSpells getSpellsOf(Player player) {
        LinkedHashSet<ResourceLocation> ids = new LinkedHashSet<>();
        List<ItemStack> worn = new ArrayList<>();
        for (EquipmentSlot slot : GEAR) {
            worn.add(player.getItemBySlot(slot));
        }
        for (String slot : CuriosSlots.slotsOf(player)) {
            worn.add(CuriosSlots.get(player, slot));
        }
        for (ItemStack stack : worn) {
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            SpellContainer container = stack.get(SpellDataComponents.SPELL_CONTAINER);
            if (container == null) {
                continue;
            }
            for (String id : container.spell_ids()) {
                ResourceLocation key = ResourceLocation.tryParse(id);
                if (key != null) {
                    ids.add(key);
                }
            }
        }
        for (var source : SOURCES.values()) {
            List<ResourceLocation> extra = source.apply(player);
            if (extra != null) {
                ids.addAll(extra);
            }
        }
        var registry = SpellRegistry.from(player.level());
        List<Holder<Spell>> actives = new ArrayList<>();
        List<Holder<Spell>> passives = new ArrayList<>();
        List<Holder<Spell>> modifiers = new ArrayList<>();
        for (ResourceLocation id : ids) {
            registry.getHolder(id).ifPresent(holder -> {
                switch (holder.value().type == null ? Spell.Type.ACTIVE : holder.value().type) {
                    case PASSIVE -> passives.add(holder);
                    case MODIFIER -> modifiers.add(holder);
                    default -> actives.add(holder);
                }
            });
        }
        return new SourcedSpells(actives, passives, modifiers);
    }

    public static Iterable<Holder<Spell>> passiveSpellsOf(Player player) {
        return getSpellsOf(player).passives();
    }
}
