/*
 * Registers an operator-only command tree under blightcaller curse with apply, info and clear
 * branches, each executed by a method that walks the selected entities, skips any that are not
 * living, and reports per target through translatable chat components. apply builds a soul spell
 * power result, casts one curse application per target, lets pestilence start its chain, then
 * hands the result to Curses.apply; info reads the stored curse data and prints a header followed
 * by one line per entry; clear removes one curse or all of them. Each executor returns a count as
 * the command result: cursed targets, targets with something to show, or removed curses. Shared
 * helpers turn ticks into seconds, split numbers into two-decimal integer and fraction parts, and
 * pick singular or plural translation keys.
 */
package com.selberio.blightcaller.command;

import com.selberio.blightcaller.curse.CurseApplication;
import com.selberio.blightcaller.curse.CurseDamage;
import com.selberio.blightcaller.curse.CurseEffects;
import com.selberio.blightcaller.curse.CurseEntry;
import com.selberio.blightcaller.curse.Curses;
import com.selberio.blightcaller.curse.Pestilence;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.spell_power.api.SpellPower;
import net.spell_power.api.SpellSchools;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /blightcaller curse apply|clear|info} — applies, lists and removes curses on living
 * targets.
 */
public final class BlightcallerCommands {
    /** factor used when none is given */
    public static final double DEFAULT_FACTOR = 0.25;

    /**
     * soul power used when no player runs the command
     */
    public static final double DEFAULT_POWER = 10.0;

    private BlightcallerCommands() {
    }

    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        // The build context from the event is passed on so the curse argument can resolve mob
        // effect ids against the game registries.
        register(event.getDispatcher(), event.getBuildContext());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        // The permission check on the root covers every branch below it. Power and factor are
        // optional trailing arguments, so apply is reached with null power and the default factor,
        // with a given power and the default factor, or with both given.
        dispatcher.register(Commands.literal("blightcaller")
                .requires(source -> source.hasPermission(2))
                // curse <apply|clear|info>
                .then(Commands.literal("curse")
                        // apply <targets> <curse> <seconds> [power] [factor]
                        .then(Commands.literal("apply")
                                .then(Commands.argument("targets", EntityArgument.entities())
                                        .then(curseArgument(context)
                                                .then(Commands.argument("seconds", DoubleArgumentType.doubleArg(0.05, 3600.0))
                                                        .executes(ctx -> apply(ctx, null, DEFAULT_FACTOR))
                                                        .then(Commands.argument("power", DoubleArgumentType.doubleArg(0))
                                                                .executes(ctx -> apply(ctx, DoubleArgumentType.getDouble(ctx, "power"), DEFAULT_FACTOR))
                                                                .then(Commands.argument("factor", DoubleArgumentType.doubleArg(0))
                                                                        .executes(ctx -> apply(ctx, DoubleArgumentType.getDouble(ctx, "power"), DoubleArgumentType.getDouble(ctx, "factor"))))))))
                        )
                        // info <targets> – curse level plus every curse entry on the target
                        .then(Commands.literal("info")
                                .then(Commands.argument("targets", EntityArgument.entities())
                                        .executes(BlightcallerCommands::info))
                        )
                        // clear <targets> [curse] – without a curse, all are removed
                        .then(Commands.literal("clear")
                                .then(Commands.argument("targets", EntityArgument.entities())
                                        .executes(ctx -> clear(ctx, false))
                                        .then(curseArgument(context).executes(ctx -> clear(ctx, true))))
                        )
                )
        );
    }

    /**
     * takes any mob effect id, suggests only curses
     */
    private static RequiredArgumentBuilder<CommandSourceStack, ?> curseArgument(CommandBuildContext context) {
        // Any mob effect id parses here; only the suggestions are narrowed to curses, and curse()
        // rejects non-curses when the command runs.
        return Commands.argument("curse", ResourceArgument.resource(context, Registries.MOB_EFFECT))
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(curseIds(), builder));
    }

    /**
     * ids of all effects in the curses tag
     */
    private static List<ResourceLocation> curseIds() {
        final List<ResourceLocation> ids = new ArrayList<>();
        // The list is rebuilt on every suggestion request from the current tag contents; an empty
        // tag yields no suggestions.
        BuiltInRegistries.MOB_EFFECT.getTagOrEmpty(CurseEffects.CURSES).forEach(holder -> ids.add(Curses.id(holder)));
        return ids;
    }

    private static final DynamicCommandExceptionType NOT_A_CURSE =
            new DynamicCommandExceptionType(id -> Component.translatable("commands.blightcaller.curse.not_a_curse", id));

    private static Holder<MobEffect> curse(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final Holder<MobEffect> curse = ResourceArgument.getResource(ctx, "curse", Registries.MOB_EFFECT);
        // The offending effect id goes into the error message, so an effect outside the curse set
        // fails the whole command before any target is touched.
        if (!Curses.isCurse(curse)) throw NOT_A_CURSE.create(Curses.id(curse).toString());
        return curse;
    }

    private static int apply(CommandContext<CommandSourceStack> ctx, final @Nullable Double power, double factor) throws CommandSyntaxException {
        final var source = ctx.getSource();
        final var targets = EntityArgument.getEntities(ctx, "targets");
        final var curse = curse(ctx);
        // The seconds argument is limited to 0.05 to 3600 and becomes ticks at 20 per second; 2.5
        // seconds gives 50.0 ticks, kept as a double so fractions survive.
        final double ticks = DoubleArgumentType.getDouble(ctx, "seconds") * 20.0;
        final var caster = source.getPlayer(); // null when not run by a player
        // Without a player the fallback has base power 10, critical chance 0 and critical damage
        // factor 1.0.
        var spellPower = caster != null
                ? SpellPower.getSpellPower(SpellSchools.SOUL, caster)
                : new SpellPower.Result(SpellSchools.SOUL, DEFAULT_POWER, 0.0, 1.0);
        // A given power replaces only the base value; critical chance and critical damage still
        // come from the player or the fallback.
        if (power != null)
            spellPower = new SpellPower.Result(SpellSchools.SOUL, power, spellPower.criticalChance(), spellPower.criticalDamage());

        int done = 0;
        for (Entity entity : targets) {
            // Non-living entities are skipped without a message and are not counted.
            if (!(entity instanceof LivingEntity living)) continue;
            // one instance per target – Random for the criticals
            var app = CurseApplication.cast(curse, caster, spellPower, factor, ticks, living.getRandom());
            // pestilence starts its own chain
            if (Pestilence.isPestilence(curse))
                app = Pestilence.startChain(app, Pestilence.maxCarriers(caster, null, null, null));
            // Pestilence.afterCast runs before the null check, so it also receives the null entry
            // of a failed apply.
            final var entry = Curses.apply(living, app);
            Pestilence.afterCast(living, app, entry);
            if (entry == null) {
                source.sendFailure(Component.translatable("commands.blightcaller.curse.apply.failed", living.getDisplayName(), name(curse)));
                continue;
            }
            done++;
            // Remaining time is the entry's end game time minus now; an end of 1200 at game time
            // 1000 leaves 200 ticks, shown as 10.00 seconds.
            final double left = entry.end - living.level().getGameTime();
            // curses without damage get no damage number
            if (!Curses.dealsDamage(curse.value())) {
                source.sendSuccess(() -> Component.translatable("commands.blightcaller.curse.apply.done_no_damage",
                        living.getDisplayName(), name(curse), seconds(left)), true);
                continue;
            }
            // The damage figure is computed by CurseDamage.amount for this target and entry, next
            // to the stored power, factor and any critical note.
            source.sendSuccess(() -> Component.translatable("commands.blightcaller.curse.apply.done",
                    living.getDisplayName(), name(curse),
                    seconds(left),
                    number(CurseDamage.amount(living, entry)),
                    number(entry.power),
                    number(entry.factor),
                    critical(entry)), true);
        }
        // Returns the number of targets actually cursed, which is zero when every apply failed or
        // no target was living.
        return done;
    }

    /**
     * header per target, then one line per curse entry
     */
    private static int info(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final var source = ctx.getSource();
        int found = 0;
        for (Entity other : EntityArgument.getEntities(ctx, "targets")) {
            if (!(other instanceof LivingEntity living)) continue;
            // Stored data may be absent, so the curse count is taken separately; a target with
            // curses but no entries still gets a header.
            final var data = Curses.data(living).orElse(null);
            final int curses = Curses.curseCount(living);
            // The none message appears only when there are no curses and no stored entries at all.
            if (curses == 0 && (data == null || data.isEmpty())) {
                source.sendSuccess(() -> Component.translatable("commands.blightcaller.curse.info.none", living.getDisplayName()), false);
                continue;
            }
            found++;
            // The entry count is the total over all curse lines in the data, not the number of
            // curse kinds.
            final int entries = data == null ? 0 : data.size();
            source.sendSuccess(() -> Component.translatable("commands.blightcaller.curse.info.header",
                    living.getDisplayName(), Curses.curseLevel(living),
                    count("commands.blightcaller.curse.count.curses", curses),
                    count("commands.blightcaller.curse.count.entries", entries)), false);
            // With no stored data only the header is printed.
            if (data == null) continue;
            final long now = living.level().getGameTime();
            for (Map.Entry<ResourceLocation, List<CurseEntry>> line : data.all().entrySet()) {
                // Keys are looked up in the mob effect registry; an id no longer registered is
                // shown as its raw id text.
                final var holder = BuiltInRegistries.MOB_EFFECT.getHolder(line.getKey());
                final var curseName = holder.<Component>map(BlightcallerCommands::name)
                        .orElse(Component.literal(line.getKey().toString()));
                // unknown effects count as damaging
                final boolean damaging = holder.map(h -> Curses.dealsDamage(h.value())).orElse(true);
                // One line is printed per stored entry, so a curse cast by several casters yields
                // several lines.
                for (CurseEntry entry : line.getValue()) {
                    if (!damaging) {
                        source.sendSuccess(() -> Component.translatable("commands.blightcaller.curse.info.entry_no_damage",
                                curseName, casterName(living, entry), seconds(entry.end - now)), false);
                        continue;
                    }
                    // The time to the next tick is clamped at zero, so an overdue tick shows 0.00
                    // instead of a negative time.
                    source.sendSuccess(() -> Component.translatable("commands.blightcaller.curse.info.entry",
                            curseName, casterName(living, entry),
                            number(CurseDamage.amount(living, entry)),
                            critical(entry),
                            seconds(entry.end - now),
                            seconds(Math.max(0L, entry.nextTick - now)),
                            count("commands.blightcaller.curse.count.ticks", entry.ticks)), false);
                }
            }
        }
        // Counts targets that had any curse or entry to show, not the lines printed.
        return found;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx, boolean one) throws CommandSyntaxException {
        final var source = ctx.getSource();
        // A null filter tells Curses.clear to remove every curse; with a filter, curse() first
        // validates it and may throw.
        final var only = one ? curse(ctx) : null;
        int total = 0;
        for (Entity other : EntityArgument.getEntities(ctx, "targets")) {
            if (!(other instanceof LivingEntity living)) continue;
            // A message is sent for every living target, even when nothing was removed, while the
            // total sums removed curses over all targets.
            final int removed = Curses.clear(living, only);
            total += removed;
            source.sendSuccess(() -> Component.translatable("commands.blightcaller.curse.clear.done",
                    count("commands.blightcaller.curse.count.curses", removed), living.getDisplayName()), true);
        }
        return total;
    }

    // --- Helpers --------------------------------------------------------------------

    private static Component name(Holder<MobEffect> effect) {
        return effect.value().getDisplayName();
    }

    /**
     * the caster's name, or the start of its UUID when it cannot be found
     */
    private static Component casterName(LivingEntity target, CurseEntry entry) {
        // Entries without a recorded caster get a fixed label instead of a lookup.
        if (entry.caster == null) return Component.translatable("commands.blightcaller.curse.info.no_caster");
        // The caster is looked up only on a server level; elsewhere, or if the lookup returns
        // nothing, the shortened UUID is shown.
        if (target.level() instanceof ServerLevel level) {
            final var caster = CurseDamage.resolveCaster(level, entry.caster);
            if (caster != null) return caster.getDisplayName();
        }
        // The first eight characters of the UUID text are its first hyphen-separated group.
        return Component.translatable("commands.blightcaller.curse.info.offline", entry.caster.toString().substring(0, 8));
    }

    /**
     * critical note, or empty
     */
    private static Component critical(CurseEntry entry) {
        // Critical entries show their critical damage factor in the same two-decimal form as other
        // numbers.
        return entry.critical
                ? Component.translatable("commands.blightcaller.curse.critical", number(entry.criticalDamage))
                : Component.empty();
    }

    private static Component seconds(double ticks) {
        // Ticks become seconds at 20 per tick second; 50 ticks gives 2.50.
        return number(ticks / 20.0);
    }

    /**
     * passes integer and fraction part separately to the translation
     */
    private static Component number(double value) {
        // Locale.ROOT makes the decimal separator always a dot, so indexOf finds it; 12.345
        // formats as 12.35 and is passed as 12 and 35. The no-dot branch covers texts such as NaN
        // or Infinity.
        final String text = String.format(Locale.ROOT, "%.2f", value);
        final int dot = text.indexOf('.');
        return dot < 0
                ? Component.literal(text)
                : Component.translatable("commands.blightcaller.number", text.substring(0, dot), text.substring(dot + 1));
    }

    private static Component count(String key, int n) {
        // Only exactly one takes the .one key; zero and every other count use .many.
        return Component.translatable(key + (n == 1 ? ".one" : ".many"), n);
    }
}
