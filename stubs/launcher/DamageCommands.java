// Stand-in for the game's damage command, plus a console view of the sounds the level played.
package launcher;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** {@code damage <target> <amount>} (generic damage) and {@code sounds}, which prints and forgets the sounds played. */
final class DamageCommands {
    private static final DamageSource GENERIC = new DamageSource(Holder.direct(new DamageType("generic", 0.0F)));

    private DamageCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("damage").requires(s -> s.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.entities())
                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0))
                                .executes(DamageCommands::damage))));
        dispatcher.register(Commands.literal("sounds").requires(s -> s.hasPermission(2)).executes(DamageCommands::sounds));
    }

    private static int damage(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Collection<? extends Entity> targets = EntityArgument.getEntities(ctx, "target");
        float amount = (float) DoubleArgumentType.getDouble(ctx, "amount");
        if (targets.size() > 1) {
            ctx.getSource().sendFailure(Component.literal("Only one entity is allowed, but the provided selector allows more than one"));
            return 0;
        }
        Entity target = targets.iterator().next();
        if (!(target instanceof LivingEntity living) || !living.hurt(GENERIC, amount)) {
            ctx.getSource().sendFailure(Component.literal("Target is invulnerable to the given damage type"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Applied " + amount + " damage to ").append(target.getDisplayName()), true);
        return 1;
    }

    private static int sounds(CommandContext<CommandSourceStack> ctx) {
        List<String> played = ctx.getSource().getLevel().playedSoundsAt;
        if (played.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("No sounds played"), false);
        }
        for (String sound : played) {
            ctx.getSource().sendSuccess(() -> Component.literal(sound), false);
        }
        int count = played.size();
        played.clear();
        return count;
    }
}
