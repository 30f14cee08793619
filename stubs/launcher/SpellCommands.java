// Stand-in for what a player does with the mouse (casting a spell at targets) and for the spells the skill tree grants.
package launcher;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.api.spell.registry.SpellRegistry;
import net.spell_engine.internals.SpellHelper;
import net.spell_engine.internals.container.SpellContainerSource;

/** cast <caster> <spell> [targets]; spell learn|forget <targets> <spell>. */
final class SpellCommands {
    /** Spells learned through the console, per player: a spell source beside the gear, as the skill tree is. */
    private static final Map<UUID, Set<ResourceLocation>> LEARNED = new HashMap<>();

    private SpellCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        SpellContainerSource.addSource("console", player -> List.copyOf(LEARNED.getOrDefault(player.getUUID(), Set.of())));
        dispatcher.register(Commands.literal("cast").requires(s -> s.hasPermission(2))
                .then(Commands.argument("caster", EntityArgument.entities())
                        .then(Commands.argument("spell", ResourceArgument.resource(context, SpellRegistry.KEY))
                                .executes(ctx -> cast(ctx, List.of()))
                                .then(Commands.argument("targets", EntityArgument.entities())
                                        .executes(ctx -> cast(ctx, EntityArgument.getEntities(ctx, "targets")))))));
        dispatcher.register(Commands.literal("spell").requires(s -> s.hasPermission(2))
                .then(Commands.literal("learn").then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("spell", ResourceArgument.resource(context, SpellRegistry.KEY))
                                .executes(ctx -> learn(ctx, true)))))
                .then(Commands.literal("forget").then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("spell", ResourceArgument.resource(context, SpellRegistry.KEY))
                                .executes(ctx -> learn(ctx, false))))));
    }

    private static Component name(Holder.Reference<Spell> spell) {
        ResourceLocation id = spell.key().location();
        return Component.translatable("spell." + id.getNamespace() + "." + id.getPath() + ".name");
    }

    private static int cast(CommandContext<CommandSourceStack> ctx, Collection<? extends Entity> aimed) throws CommandSyntaxException {
        Holder.Reference<Spell> spell = ResourceArgument.getResource(ctx, "spell", SpellRegistry.KEY);
        int done = 0;
        for (Entity entity : EntityArgument.getEntities(ctx, "caster")) {
            if (!(entity instanceof LivingEntity caster)) {
                ctx.getSource().sendFailure(entity.getDisplayName().copy().append(Component.literal(" cannot cast")));
                continue;
            }
            List<Entity> targets = SpellHelper.cast(caster, spell, List.copyOf(aimed));
            if (targets == null) {
                ctx.getSource().sendFailure(name(spell).copy().append(Component.literal(" is cooling down for "))
                        .append(caster.getDisplayName()));
                continue;
            }
            ctx.getSource().sendSuccess(() -> caster.getDisplayName().copy().append(Component.literal(" cast "))
                    .append(name(spell)).append(Component.literal(" on " + targets.size()
                            + (targets.size() == 1 ? " target" : " targets"))), true);
            done++;
        }
        return done;
    }

    private static int learn(CommandContext<CommandSourceStack> ctx, boolean learn) throws CommandSyntaxException {
        Holder.Reference<Spell> spell = ResourceArgument.getResource(ctx, "spell", SpellRegistry.KEY);
        int done = 0;
        for (Entity entity : EntityArgument.getEntities(ctx, "targets")) {
            Set<ResourceLocation> spells = LEARNED.computeIfAbsent(entity.getUUID(), key -> new LinkedHashSet<>());
            if (learn ? spells.add(spell.key().location()) : spells.remove(spell.key().location())) {
                ctx.getSource().sendSuccess(() -> entity.getDisplayName().copy()
                        .append(Component.literal(learn ? " learned " : " forgot ")).append(name(spell)), true);
                done++;
            }
        }
        if (done == 0) {
            ctx.getSource().sendFailure(Component.literal("Nothing changed"));
        }
        return done;
    }
}
