// Stand-in for the game's own console commands that the mod's jobs need to be driven.
package launcher;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.phys.Vec3;

/** summon, kill, tick step, effect give|clear, attribute ... base set|get, data get entity ... Health, data merge entity ... {Motion:[x,y,z]}, stop. */
final class GameCommands {
    private static final DamageSource KILL = new DamageSource(Holder.direct(new DamageType("genericKill", 0.0F)), null, null);
    /** The one entity datum that can be merged: the motion, three doubles (the d suffix optional). */
    private static final Pattern MOTION = Pattern.compile("\\{Motion:\\[(-?[0-9.]+)d?,(-?[0-9.]+)d?,(-?[0-9.]+)d?]}");

    private GameCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context, Launcher launcher) {
        dispatcher.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
                .then(Commands.argument("entity", ResourceArgument.resource(context, Registries.ENTITY_TYPE))
                        .executes(ctx -> summon(ctx, ctx.getSource().getPosition()))
                        .then(Commands.argument("x", DoubleArgumentType.doubleArg(-3.0E7))
                                .then(Commands.argument("y", DoubleArgumentType.doubleArg(-3.0E7))
                                        .then(Commands.argument("z", DoubleArgumentType.doubleArg(-3.0E7))
                                                .executes(ctx -> summon(ctx, new Vec3(DoubleArgumentType.getDouble(ctx, "x"),
                                                        DoubleArgumentType.getDouble(ctx, "y"), DoubleArgumentType.getDouble(ctx, "z")))))))));
        dispatcher.register(Commands.literal("kill").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.entities()).executes(GameCommands::kill)));
        dispatcher.register(Commands.literal("tick").requires(s -> s.hasPermission(3))
                .then(Commands.literal("step")
                        .executes(ctx -> step(ctx, launcher, 1))
                        .then(Commands.argument("time", IntegerArgumentType.integer(1))
                                .executes(ctx -> step(ctx, launcher, IntegerArgumentType.getInteger(ctx, "time"))))));
        dispatcher.register(Commands.literal("effect").requires(s -> s.hasPermission(2))
                .then(Commands.literal("give").then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("effect", ResourceArgument.resource(context, Registries.MOB_EFFECT))
                                .executes(ctx -> give(ctx, 30, 0))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                                        .executes(ctx -> give(ctx, IntegerArgumentType.getInteger(ctx, "seconds"), 0))
                                        .then(Commands.argument("amplifier", IntegerArgumentType.integer(0))
                                                .executes(ctx -> give(ctx, IntegerArgumentType.getInteger(ctx, "seconds"),
                                                        IntegerArgumentType.getInteger(ctx, "amplifier"))))))))
                .then(Commands.literal("clear").then(Commands.argument("targets", EntityArgument.entities())
                        .executes(ctx -> clear(ctx, null))
                        .then(Commands.argument("effect", ResourceArgument.resource(context, Registries.MOB_EFFECT))
                                .executes(ctx -> clear(ctx, ResourceArgument.getResource(ctx, "effect", Registries.MOB_EFFECT)))))));
        dispatcher.register(Commands.literal("attribute").requires(s -> s.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.entities())
                        .then(Commands.argument("attribute", ResourceArgument.resource(context, Registries.ATTRIBUTE))
                                .then(Commands.literal("get").executes(ctx -> attribute(ctx, null)))
                                .then(Commands.literal("base").then(Commands.literal("set")
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(-Double.MAX_VALUE))
                                                .executes(ctx -> attribute(ctx, DoubleArgumentType.getDouble(ctx, "value")))))))));
        dispatcher.register(Commands.literal("data").requires(s -> s.hasPermission(2))
                .then(Commands.literal("get").then(Commands.literal("entity").then(Commands.argument("target", EntityArgument.entities())
                        .then(Commands.literal("Health").executes(GameCommands::health)))))
                .then(Commands.literal("merge").then(Commands.literal("entity").then(Commands.argument("target", EntityArgument.entities())
                        .then(Commands.argument("nbt", SkillCommands.WORD).executes(GameCommands::merge))))));
        dispatcher.register(Commands.literal("stop").requires(s -> s.hasPermission(4)).executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            launcher.stop();
            return 1;
        }));
    }

    /**
     * Unlike vanilla summon, this never calls finalizeSpawn on a mob, so mobs keep their bare
     * constructor state: no random equipment or variants. It accepts no NBT argument and does not
     * check that the position lies within world bounds.
     */
    private static int summon(CommandContext<CommandSourceStack> ctx, Vec3 pos) throws CommandSyntaxException {
        EntityType<?> type = ResourceArgument.getResource(ctx, "entity", Registries.ENTITY_TYPE).value();
        Entity entity = type.create(ctx.getSource().getLevel());
        entity.setPos(pos);
        ctx.getSource().getLevel().addFreshEntity(entity);
        ctx.getSource().sendSuccess(() -> Component.literal("Summoned new ").append(entity.getDisplayName()), true);
        return 1;
    }

    /**
     * Unlike vanilla kill, the feedback always reads "Killed N entities", even for a single
     * target, where the game names the entity.
     */
    private static int kill(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        var targets = EntityArgument.getEntities(ctx, "targets");
        for (Entity entity : targets) {
            if (entity instanceof LivingEntity living) {
                living.setHealth(0.0F);
                living.die(KILL);
            } else {
                entity.remove(Entity.RemovalReason.KILLED);
            }
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Killed " + targets.size() + " entities"), true);
        return targets.size();
    }

    /**
     * Vanilla tick step only schedules ticks for a frozen game to run over later real ticks. Here
     * every tick runs at once, server then client, before the feedback is sent, so the next
     * console line already sees the advanced world.
     */
    private static int step(CommandContext<CommandSourceStack> ctx, Launcher launcher, int ticks) {
        launcher.step(ticks);
        ctx.getSource().sendSuccess(() -> Component.literal("Stepped " + ticks + " ticks"), true);
        return ticks;
    }

    /**
     * Unlike vanilla effect give, seconds has no upper bound and is always multiplied by 20, even
     * for instant effects, which the game runs for one tick. Amplifier is unbounded, and hiding
     * particles is not offered. When no target takes the effect, this still reports success with a
     * count of 0, where the game fails with an error.
     */
    private static int give(CommandContext<CommandSourceStack> ctx, int seconds, int amplifier) throws CommandSyntaxException {
        Holder<MobEffect> effect = ResourceArgument.getResource(ctx, "effect", Registries.MOB_EFFECT);
        int done = 0;
        for (Entity entity : EntityArgument.getEntities(ctx, "targets")) {
            if (entity instanceof LivingEntity living && living.addEffect(new MobEffectInstance(effect, seconds * 20, amplifier), ctx.getSource().getEntity())) {
                done++;
            }
        }
        int applied = done;
        ctx.getSource().sendSuccess(() -> Component.literal("Applied effect ").append(effect.value().getDisplayName())
                .append(Component.literal(" to " + applied + " targets")), true);
        return done;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx, Holder<MobEffect> only) throws CommandSyntaxException {
        int removed = 0;
        for (Entity entity : EntityArgument.getEntities(ctx, "targets")) {
            if (!(entity instanceof LivingEntity living)) continue;
            for (Holder<MobEffect> effect : List.copyOf(living.getActiveEffectsMap().keySet())) {
                if ((only == null || effect.value() == only.value()) && living.removeEffect(effect)) removed++;
            }
        }
        int total = removed;
        ctx.getSource().sendSuccess(() -> Component.literal("Removed " + total + " effects"), true);
        return removed;
    }

    private static int health(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        int done = 0;
        for (Entity entity : EntityArgument.getEntities(ctx, "target")) {
            if (!(entity instanceof LivingEntity living)) continue;
            ctx.getSource().sendSuccess(() -> living.getDisplayName().copy()
                    .append(Component.literal(" has the following entity data: " + living.getHealth() + "f")), false);
            done++;
        }
        return done;
    }

    /**
     * Vanilla data merge parses any NBT compound and refuses to modify players. This only matches
     * the MOTION pattern, and it also sets the motion of players.
     */
    private static int merge(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Matcher motion = MOTION.matcher(ctx.getArgument("nbt", String.class));
        if (!motion.matches()) {
            ctx.getSource().sendFailure(Component.literal("Only {Motion:[x,y,z]} can be merged into entity data here"));
            return 0;
        }
        int done = 0;
        for (Entity entity : EntityArgument.getEntities(ctx, "target")) {
            entity.setDeltaMovement(new Vec3(Double.parseDouble(motion.group(1)), Double.parseDouble(motion.group(2)),
                    Double.parseDouble(motion.group(3))));
            ctx.getSource().sendSuccess(() -> Component.literal("Modified entity data of ").append(entity.getDisplayName()), true);
            done++;
        }
        return done;
    }

    /**
     * Vanilla attribute takes a single entity and stops with an error when the attribute is
     * missing. This takes several entities and only sends a failure line for each one that lacks
     * the attribute before moving on to the rest.
     */
    private static int attribute(CommandContext<CommandSourceStack> ctx, Double base) throws CommandSyntaxException {
        Holder<Attribute> attribute = ResourceArgument.getResource(ctx, "attribute", Registries.ATTRIBUTE);
        int done = 0;
        for (Entity entity : EntityArgument.getEntities(ctx, "target")) {
            if (!(entity instanceof LivingEntity living) || living.getAttribute(attribute) == null) {
                ctx.getSource().sendFailure(Component.literal("Entity ").append(entity.getDisplayName())
                        .append(Component.literal(" has no attribute " + attribute.getRegisteredName())));
                continue;
            }
            var instance = living.getAttribute(attribute);
            if (base != null) instance.setBaseValue(base);
            double value = base != null ? instance.getBaseValue() : instance.getValue();
            ctx.getSource().sendSuccess(() -> Component.literal((base != null ? "Base value of " : "Value of ")
                    + attribute.getRegisteredName() + " for ").append(living.getDisplayName()).append(Component.literal(" is " + value)), false);
            done++;
        }
        return done;
    }
}
