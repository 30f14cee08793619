// Stand-in for the game's damage command, plus a console view of the sounds the level played.
package launcher;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * {@code damage <target> <amount> [<damage type>] [by <entity>]} (generic damage unless a type is named; the entity is
 * the attacker) and {@code sounds}, which prints and forgets the sounds played.
 */
final class DamageCommands {
    private static final ResourceKey<DamageType> GENERIC = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("generic"));

    private DamageCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        // Unlike the game's damage command, which takes a single entity and a float amount and
        // also offers "at <location>" and "by <entity> from <cause>", this accepts a multi-entity
        // selector, checks the count itself, and has neither "at" nor "from".
        dispatcher.register(Commands.literal("damage").requires(s -> s.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.entities())
                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0))
                                .executes(ctx -> damage(ctx, ctx.getSource().getLevel().registryAccess()
                                        .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(GENERIC), false))
                                .then(Commands.argument("type", ResourceArgument.resource(context, Registries.DAMAGE_TYPE))
                                        .executes(ctx -> damage(ctx, ResourceArgument.getResource(ctx, "type", Registries.DAMAGE_TYPE), false))
                                        .then(Commands.literal("by").then(Commands.argument("attacker", EntityArgument.entities())
                                                .executes(ctx -> damage(ctx, ResourceArgument.getResource(ctx, "type", Registries.DAMAGE_TYPE), true))))))));
        dispatcher.register(Commands.literal("sounds").requires(s -> s.hasPermission(2)).executes(DamageCommands::sounds));
    }

    private static int damage(CommandContext<CommandSourceStack> ctx, Holder<DamageType> type, boolean by) throws CommandSyntaxException {
        Collection<? extends Entity> targets = EntityArgument.getEntities(ctx, "target");
        Collection<? extends Entity> attackers = by ? EntityArgument.getEntities(ctx, "attacker") : List.of();
        float amount = (float) DoubleArgumentType.getDouble(ctx, "amount");
        if (targets.size() > 1 || attackers.size() > 1) {
            ctx.getSource().sendFailure(Component.literal("Only one entity is allowed, but the provided selector allows more than one"));
            return 0;
        }
        Entity target = targets.iterator().next();
        Entity attacker = by ? attackers.iterator().next() : null;
        // A target that is not a living entity always fails here, whereas the game's command calls
        // hurt on any entity.
        if (!(target instanceof LivingEntity living) || !living.hurt(new DamageSource(type, attacker), amount)) {
            ctx.getSource().sendFailure(Component.literal("Target is invulnerable to the given damage type"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Applied " + amount + " damage to ").append(target.getDisplayName()), true);
        return 1;
    }

    private static int sounds(CommandContext<CommandSourceStack> ctx) {
        List<SoundEvent> played = ctx.getSource().getLevel().playedSounds();
        if (played.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("No sounds played"), false);
        }
        for (SoundEvent sound : played) {
            ctx.getSource().sendSuccess(() -> Component.literal(sound.getLocation().toString()), false);
        }
        int count = played.size();
        played.clear();
        return count;
    }
}
