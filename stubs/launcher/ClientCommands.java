// Stand-in for what a player sees and sets on the client (screen, tooltips, Jade, config screen), as console commands.
package launcher;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.skill_tree_rpgs.utils.TranslationUtil;
import net.spell_engine.api.spell.registry.SpellRegistry;

/**
 * {@code frame}, {@code tooltip item|spell <id>}, {@code jade <target>}, {@code jade config <key> <value>},
 * {@code config <mod>} and {@code config <mod> set <path> <value>},
 * {@code playsound <sound> <source> <targets> [x y z]}.
 */
final class ClientCommands {
    private ClientCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context, Client client) {
        dispatcher.register(Commands.literal("frame").executes(ctx -> frame(ctx, client)));
        dispatcher.register(Commands.literal("tooltip")
                .then(Commands.literal("item").then(Commands.argument("item", ResourceArgument.resource(context, Registries.ITEM))
                        .executes(ctx -> item(ctx, client, ResourceArgument.getResource(ctx, "item", Registries.ITEM)))))
                .then(Commands.literal("spell").then(Commands.argument("spell", ResourceArgument.resource(context, SpellRegistry.KEY))
                        .executes(ctx -> spell(ctx, ResourceArgument.getResource(ctx, "spell", SpellRegistry.KEY).key().location())))));
        LiteralArgumentBuilder<CommandSourceStack> jade = Commands.literal("jade")
                .then(Commands.argument("target", EntityArgument.entities()).executes(ctx -> jade(ctx, client)));
        LiteralArgumentBuilder<CommandSourceStack> jadeConfig = Commands.literal("config");
        client.jade.config.forEach((key, value) -> {
            var option = Commands.literal(key.toString());
            for (Enum<?> constant : ((Enum<?>) value).getDeclaringClass().getEnumConstants()) {
                option.then(Commands.literal(constant.name()).executes(ctx -> {
                    client.jade.config.put(key, constant);
                    ctx.getSource().sendSuccess(() -> Component.literal("Jade: " + key + " = " + constant), false);
                    return 1;
                }));
            }
            jadeConfig.then(option);
        });
        dispatcher.register(jade.then(jadeConfig));
        ModContainer mod = client.container();
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.literal("set");
        for (ModConfig config : mod.getConfigs()) {
            if (config.getType() != ModConfig.Type.CLIENT) continue;
            for (ModConfigSpec.ConfigValue<?> value : config.getSpec().getValues()) {
                set.then(valueArgument(Commands.literal(String.join(".", value.getPath())), value,
                        raw -> ctx -> setConfig(ctx, client, config, value, raw.apply(ctx))));
            }
        }
        dispatcher.register(Commands.literal("config").then(Commands.literal(mod.getModId())
                .executes(ctx -> configScreen(ctx, mod)).then(set)));
        // Unlike the game's playsound command, the sound here must be a registered sound event,
        // the position is three plain numbers with no relative ~ or ^ form, and volume, pitch and
        // minimum volume cannot be given.
        var sound = Commands.argument("sound", ResourceArgument.resource(context, Registries.SOUND_EVENT));
        for (SoundSource source : SoundSource.values()) {
            sound.then(Commands.literal(source.name().toLowerCase(java.util.Locale.ROOT))
                    .then(Commands.argument("targets", EntityArgument.entities()).executes(ctx -> playsound(ctx, client, source, null))
                            .then(Commands.argument("x", DoubleArgumentType.doubleArg(-3.0E7)).then(Commands.argument("y", DoubleArgumentType.doubleArg(-3.0E7))
                                    .then(Commands.argument("z", DoubleArgumentType.doubleArg(-3.0E7)).executes(ctx -> playsound(ctx, client, source,
                                            new Vec3(DoubleArgumentType.getDouble(ctx, "x"), DoubleArgumentType.getDouble(ctx, "y"), DoubleArgumentType.getDouble(ctx, "z")))))))));
        }
        // Targets may be any entities here, while the game's command accepts only players.
        dispatcher.register(Commands.literal("playsound").requires(s -> s.hasPermission(2)).then(sound));
    }

    /** The value node of one config entry: true/false, the enum constants, or a number in range. */
    private static ArgumentBuilder<CommandSourceStack, ?> valueArgument(LiteralArgumentBuilder<CommandSourceStack> path,
            ModConfigSpec.ConfigValue<?> value, Function<Function<CommandContext<CommandSourceStack>, Object>, com.mojang.brigadier.Command<CommandSourceStack>> run) {
        Object def = value.getDefault();
        if (def instanceof Boolean) {
            return path.then(Commands.literal("true").executes(run.apply(ctx -> true)))
                    .then(Commands.literal("false").executes(run.apply(ctx -> false)));
        }
        if (def instanceof Enum<?> e) {
            for (Enum<?> constant : e.getDeclaringClass().getEnumConstants()) {
                path.then(Commands.literal(constant.name()).executes(run.apply(ctx -> constant.name())));
            }
            return path;
        }
        if (value instanceof ModConfigSpec.IntValue range) {
            return path.then(Commands.argument("value", IntegerArgumentType.integer(range.getMin()))
                    .executes(run.apply(ctx -> IntegerArgumentType.getInteger(ctx, "value"))));
        }
        if (value instanceof ModConfigSpec.DoubleValue range) {
            return path.then(Commands.argument("value", DoubleArgumentType.doubleArg(range.getMin(), range.getMax()))
                    .executes(run.apply(ctx -> DoubleArgumentType.getDouble(ctx, "value"))));
        }
        return path;
    }

    /** The sound reaches the clients of the target players; here the local player's client hears it. */
    private static int playsound(CommandContext<CommandSourceStack> ctx, Client client, SoundSource source, Vec3 at)
            throws CommandSyntaxException {
        SoundEvent sound = ResourceArgument.getResource(ctx, "sound", Registries.SOUND_EVENT).value();
        int heard = 0;
        for (Entity target : EntityArgument.getEntities(ctx, "targets")) {
            // Only the local player hears the sound, at volume and pitch 1 and whatever its
            // distance, whereas the game sends it to each targeted player within range.
            if (target.getId() != client.mc.player.getId()) continue;
            Vec3 pos = at != null ? at : target.position();
            client.mc.level.playLocalSound(pos.x, pos.y, pos.z, sound, source, 1f, 1f, false);
            heard++;
        }
        int players = heard;
        ctx.getSource().sendSuccess(() -> Component.literal("Played sound " + sound.getLocation() + " to " + players + " players"), true);
        // When no one hears the sound, this still reports success and returns 0, where the game's
        // command fails with a "too far away" error.
        return heard;
    }

    private static int frame(CommandContext<CommandSourceStack> ctx, Client client) {
        Client.Frame frame = client.lastFrame();
        if (frame == null) {
            ctx.getSource().sendFailure(Component.literal("No frame drawn yet: step a tick first"));
            return 0;
        }
        List<String> out = new ArrayList<>();
        out.add("Frame " + frame.number() + " at game time " + frame.gameTime());
        out.add("Level draws: " + counts(frame.level(), frame.levelAlpha()));
        out.add("GUI draws: " + counts(frame.gui(), Map.of()));
        out.add("GUI sprites: " + (frame.blits().isEmpty() ? "none" : String.join(", ", frame.blits())));
        out.add("Text: " + (frame.text().isEmpty() ? "none" : String.join(" | ", frame.text())));
        out.add("Particles: " + counts(frame.particles(), Map.of()));
        out.add("Sounds: " + (frame.sounds().isEmpty() ? "none" : String.join(", ", frame.sounds())));
        out.forEach(line -> ctx.getSource().sendSuccess(() -> Component.literal(line), false));
        return 1;
    }

    /** Each name with its count, and with its lowest alpha where that is known and under 255. */
    private static String counts(Map<String, Integer> counts, Map<String, Integer> alphas) {
        if (counts.isEmpty()) return "none";
        List<String> parts = new ArrayList<>();
        counts.forEach((name, n) -> parts.add(name + " " + n + (alphas.getOrDefault(name, 255) < 255 ? " (alpha " + alphas.get(name) + ")" : "")));
        return String.join(", ", parts);
    }

    /** The item's tooltip as the local player sees it. */
    private static int item(CommandContext<CommandSourceStack> ctx, Client client, Holder<Item> item) {
        ItemStack stack = new ItemStack(item.value());
        // The flag is always NORMAL, so the advanced lines the game shows when advanced tooltips
        // are on (F3+H) never appear here.
        List<Component> lines = stack.getTooltipLines(Item.TooltipContext.of(client.mc.level), client.mc.player, TooltipFlag.NORMAL);
        lines.forEach(line -> ctx.getSource().sendSuccess(() -> line, false));
        return lines.size();
    }

    /** The spell's tooltip: its name, then its description as the spell's tooltip appender leaves it (Skill Tree's detail lines). */
    private static int spell(CommandContext<CommandSourceStack> ctx, ResourceLocation id) {
        List<Component> details = TranslationUtil.resolveSpellDetails(id);
        ctx.getSource().sendSuccess(() -> details.get(0), false);
        for (String line : details.get(1).getString().split("\n")) ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        return 1;
    }

    private static int jade(CommandContext<CommandSourceStack> ctx, Client client) throws CommandSyntaxException {
        int shown = 0;
        for (Entity target : EntityArgument.getEntities(ctx, "target")) {
            List<String> lines = client.jadeTooltip(target);
            ctx.getSource().sendSuccess(() -> target.getDisplayName().copy().append(Component.literal(lines.isEmpty() ? ": no Jade lines" : ":")), false);
            lines.forEach(line -> ctx.getSource().sendSuccess(() -> Component.literal("  " + line), false));
            shown += lines.size();
        }
        return shown;
    }

    /** The mod's config screen: its title, then each config's entries with label, path and value. */
    private static int configScreen(CommandContext<CommandSourceStack> ctx, ModContainer mod) {
        var factory = mod.getCustomExtension(IConfigScreenFactory.class);
        if (factory.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal(mod.getModId() + " has no config screen"));
            return 0;
        }
        var screen = (ConfigurationScreen) factory.get().createScreen(mod, null);
        ctx.getSource().sendSuccess(screen::getTitle, false);
        int entries = 0;
        for (ModConfig config : screen.getMod().getConfigs()) {
            ctx.getSource().sendSuccess(() -> Component.literal(config.getType() + " (" + config.getFileName() + ")"), false);
            for (ModConfigSpec.ConfigValue<?> value : config.getSpec().getValues()) {
                String key = value.getTranslationKey() != null ? value.getTranslationKey()
                        : mod.getModId() + ".configuration." + value.getPath().get(value.getPath().size() - 1);
                Object current = config.getSpec().isLoaded() ? value.get() : value.getDefault();
                ctx.getSource().sendSuccess(() -> Component.literal("  " + I18n.get(key) + " [" + String.join(".", value.getPath())
                        + "] = " + current + (current.equals(value.getDefault()) ? "" : " (default " + value.getDefault() + ")")), false);
                entries++;
            }
        }
        return entries;
    }

    /** What the config screen's Done button does: the changed value is written to the file and the file reloaded. */
    private static int setConfig(CommandContext<CommandSourceStack> ctx, Client client, ModConfig config,
                                 ModConfigSpec.ConfigValue<?> value, Object raw) {
        Path dir = client.configDir();
        Path file = dir.resolve(config.getFileName());
        try {
            CommentedConfig toml;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(reader);
            }
            toml.set(value.getPath(), raw);
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new TomlWriter().write(toml, writer);
            }
            config.load(dir);
        } catch (IOException e) {
            ctx.getSource().sendFailure(Component.literal("Could not write " + file + ": " + e.getMessage()));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Set " + String.join(".", value.getPath()) + " to " + value.get()), false);
        return 1;
    }
}
