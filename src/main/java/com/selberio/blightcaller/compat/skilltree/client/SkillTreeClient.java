/*
 * Registers tooltip resolvers with the skill tree mod's TranslationUtil under keys that start with
 * "blightcaller_", so skill nodes can pull generated lines: a root line list, a Soul Power boost
 * line and detailed spell text for each node in SPELL_NODES. The root lines join the boost line
 * with class lock notes read from ClassLockClient, which holds the last payload the client
 * received. Each supplier computes its lines when it is called, so the boost line always uses the
 * current local player and is empty while there is none. init must run on the client before these
 * tooltips are shown.
 */
package com.selberio.blightcaller.compat.skilltree.client;

import com.selberio.blightcaller.Blightcaller;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.skill_tree_rpgs.utils.TranslationUtil;
import net.spell_engine.mixin.client.ItemStackTooltipAccessor;

public final class SkillTreeClient {
    /** Soul Power bonus shown in the boost tooltip. */
    private static final double BOOST_VALUE = 0.01;

    /**
     * Looked up in the attribute registry on every call of attributeLines; when nothing is
     * registered under this id, the boost line is left out.
     */
    private static final ResourceLocation SOUL_POWER = ResourceLocation.fromNamespaceAndPath("spell_power", "soul");

    /** The Blightcaller nodes that get the detailed spell tooltip. */
    public static final List<String> SPELL_NODES = List.of(
            "soul_migration",
            "deepening_rot",
            "improved_soul_rot",
            "spreading_rot",
            "tenacious_rot",
            "improved_enfeeble",
            "deep_frailty",
            "enervation",
            "blightbloom",
            "vengeful_hex",
            "improved_gravebind",
            "enduring_chains",
            "soulfire_chains",
            "improved_drain_soul",
            "deep_drain",
            "lingering_rend",
            "infectious_curses",
            "coup_de_grace",
            "improved_pestilence",
            "rapid_contagion",
            "wide_contagion",
            "improved_last_rites",
            "swift_rites",
            "soul_echo",
            "weapon_blight_root",
            "weapon_blight_wand",
            "weapon_blight_grimoire");

    private SkillTreeClient() {}

    public static void init() {
        String prefix = "blightcaller_";
        // The raw Supplier<List> casts adapt the typed method references and lambdas to the value
        // type the resolver map takes.
        TranslationUtil.resolvers.put(prefix + "root", (Supplier<List>) SkillTreeClient::root);
        TranslationUtil.resolvers.put(prefix + "boost", (Supplier<List>) SkillTreeClient::attributeLines);
        // Each node name gives the key prefix plus the name, e.g. "soul_migration" becomes
        // "blightcaller_soul_migration".
        for (String spell : SPELL_NODES) {
            // The spell id is built once per node, outside the lambda, so each supplier captures
            // its own id and does not rebuild it on every tooltip.
            ResourceLocation spellId = Blightcaller.id(spell);
            TranslationUtil.resolvers.put(prefix + spell,
                    (Supplier<List>) () -> TranslationUtil.resolveSpellDetails(spellId));
        }
    }

    private static List<Component> root() {
        // Copied into a new list because attributeLines may return the immutable List.of(), and
        // the class lock lines are appended below it.
        List<Component> lines = new ArrayList<>(attributeLines());
        // The grey info line needs only one of the two flags, while the red line needs the lock
        // enabled as well, since ownBlocked checks enabled first.
        if (ClassLockClient.enabled() || ClassLockClient.classTree()) {
            lines.add(Component.translatable("skill.blightcaller.class_lock.info")
                    .withStyle(ChatFormatting.GRAY));
        }
        if (ClassLockClient.ownBlocked()) {
            lines.add(Component.translatable("skill.blightcaller.class_lock.blocked")
                    .withStyle(ChatFormatting.RED));
        }
        return lines;
    }

    /**
     * The Soul Power boost as an attribute modifier line, written through
     * Spell Engine's attribute tooltip accessor.
     */
    private static List<Component> attributeLines() {
        LocalPlayer player = Minecraft.getInstance().player;
        Holder<Attribute> attribute = BuiltInRegistries.ATTRIBUTE.getHolder(SOUL_POWER)
                .orElse(null);
        // With no player, such as before joining a world, or no registered attribute, the tooltip
        // gets no boost line.
        if (player == null || attribute == null) {
            return List.of();
        }
        List<Component> lines = new ArrayList<>();
        // BOOST_VALUE 0.01 with ADD_MULTIPLIED_BASE is one percent of the base value; the modifier
        // is never applied to the player and only formatted. ItemStack.EMPTY only serves as the
        // target of the accessor cast, and lines::add collects each line the writer emits.
        AttributeModifier modifier = new AttributeModifier(Blightcaller.id("skill_boost"),
                BOOST_VALUE, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        ((ItemStackTooltipAccessor) ItemStack.EMPTY)
                .spellEngine_appendAttributeModifierTooltip(lines::add, player, attribute, modifier);
        return lines;
    }
}
