// Stand-in for Pufferfish's skills commands, Skill Tree's reset and the game's reload.
package launcher;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.puffish.skillsmod.SkillsMod;
import net.puffish.skillsmod.api.Category;
import net.puffish.skillsmod.api.Experience;
import net.puffish.skillsmod.api.Skill;
import net.puffish.skillsmod.api.SkillsAPI;
import net.skill_tree_rpgs.utils.SkillHelper;

/**
 * {@code puffish_skills skills unlock|lock <players> <category> <skill>}, {@code puffish_skills skills list <players>},
 * {@code puffish_skills experience add <players> <category> <amount>}, {@code skill_tree_rpgs reset <players>}, {@code reload}.
 */
final class SkillCommands {
    /** One word up to the next space (ids with a namespace included); the other launcher commands use it too. */
    static final ArgumentType<String> WORD = reader -> {
        // Unlike Brigadier's StringArgumentType.word(), which stops at characters such as ':',
        // this reads everything up to the next space, so namespaced ids parse as one word, and it
        // gives no suggestions.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    };

    private SkillCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher, Launcher launcher) {
        dispatcher.register(Commands.literal("reload").requires(s -> s.hasPermission(2)).executes(ctx -> reload(ctx, launcher)));
        if (ModList.get().isLoaded(SkillsMod.MOD_ID)) {
            dispatcher.register(Commands.literal(SkillsMod.MOD_ID).requires(s -> s.hasPermission(2))
                    .then(Commands.literal("skills")
                            .then(Commands.literal("unlock").then(skill(true)))
                            .then(Commands.literal("lock").then(skill(false)))
                            .then(Commands.literal("list").then(Commands.argument("players", EntityArgument.entities())
                                    .executes(SkillCommands::list))))
                    .then(Commands.literal("experience").then(Commands.literal("add")
                            .then(Commands.argument("players", EntityArgument.entities())
                                    .then(Commands.argument("category", WORD)
                                            .then(Commands.argument("amount", IntegerArgumentType.integer(Integer.MIN_VALUE))
                                                    .executes(SkillCommands::addExperience)))))));
        }
        if (ModList.get().isLoaded("skill_tree_rpgs")) {
            dispatcher.register(Commands.literal("skill_tree_rpgs").requires(s -> s.hasPermission(2))
                    .then(Commands.literal("reset").then(Commands.argument("players", EntityArgument.entities())
                            .executes(SkillCommands::reset))));
        }
    }

    private static RequiredArgumentBuilder<CommandSourceStack, ?> skill(boolean unlock) {
        return Commands.argument("players", EntityArgument.entities())
                .then(Commands.argument("category", WORD).then(Commands.argument("skill", WORD)
                        .executes(ctx -> setSkill(ctx, unlock))));
    }

    private static List<ServerPlayer> players(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        List<ServerPlayer> players = new ArrayList<>();
        EntityArgument.getEntities(ctx, "players").forEach(e -> {
            if (e instanceof ServerPlayer player) players.add(player);
        });
        return players;
    }

    private static Category category(CommandContext<CommandSourceStack> ctx) {
        ResourceLocation id = ResourceLocation.tryParse(ctx.getArgument("category", String.class));
        Category category = id == null ? null : SkillsAPI.getCategory(id).orElse(null);
        if (category == null) ctx.getSource().sendFailure(Component.literal("Unknown category " + ctx.getArgument("category", String.class)));
        return category;
    }

    /** Unlocks or locks the skill; the feedback gives the state the skill ends in (a listener may undo the change). */
    private static int setSkill(CommandContext<CommandSourceStack> ctx, boolean unlock) throws CommandSyntaxException {
        Category category = category(ctx);
        if (category == null) return 0;
        String id = ctx.getArgument("skill", String.class);
        Skill skill = category.getSkill(id).orElse(null);
        if (skill == null) {
            ctx.getSource().sendFailure(Component.literal("Unknown skill " + id + " in category " + category.getId()));
            return 0;
        }
        int changed = 0;
        for (ServerPlayer player : players(ctx)) {
            if (unlock) skill.unlock(player);
            else skill.lock(player);
            boolean unlocked = skill.getState(player) == Skill.State.UNLOCKED;
            if (unlocked == unlock) changed++;
            ctx.getSource().sendSuccess(() -> Component.literal(player.getGameProfile().getName() + ": skill " + skill
                    + " is " + (unlocked ? "unlocked" : "locked")), true);
        }
        return changed;
    }

    private static int list(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        List<ServerPlayer> players = players(ctx);
        for (ServerPlayer player : players) {
            for (Category category : SkillsAPI.getCategories()) {
                String skills = category.streamUnlockedSkills(player).map(Skill::getId).collect(Collectors.joining(", "));
                String experience = category.getExperience().map(e -> ", experience " + e.getTotal(player)).orElse("");
                ctx.getSource().sendSuccess(() -> Component.literal(player.getGameProfile().getName() + ": "
                        + category.getId() + " [" + skills + "]" + experience), false);
            }
        }
        return players.size();
    }

    private static int addExperience(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Category category = category(ctx);
        if (category == null) return 0;
        Experience experience = category.getExperience().orElse(null);
        if (experience == null) {
            ctx.getSource().sendFailure(Component.literal("Category " + category.getId() + " has no experience"));
            return 0;
        }
        List<ServerPlayer> players = players(ctx);
        for (ServerPlayer player : players) {
            experience.setTotal(player, experience.getTotal(player) + IntegerArgumentType.getInteger(ctx, "amount"));
            ctx.getSource().sendSuccess(() -> Component.literal(player.getGameProfile().getName() + ": experience of "
                    + category.getId() + " is " + experience.getTotal(player)), true);
        }
        return players.size();
    }

    private static int reset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        List<ServerPlayer> players = players(ctx);
        for (ServerPlayer player : players) {
            int count = SkillHelper.reset(player);
            ctx.getSource().sendSuccess(() -> Component.literal(player.getGameProfile().getName() + ": " + count
                    + " skills reset in " + SkillHelper.RESET_CATEGORIES), true);
        }
        return players.size();
    }

    /**
     * The game's reload: changed server config files are read again (NeoForge's file watcher), the data
     * packs' listeners reload (Pufferfish's skills reads its categories again) and every player is synced.
     */
    private static int reload(CommandContext<CommandSourceStack> ctx, Launcher launcher) {
        // Unlike the game's reload, no data pack is read again, so recipes, tags, loot tables and
        // functions stay as they were. Only the server configs and Pufferfish's skills config are
        // reloaded before the sync event is posted.
        ctx.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
        for (ModConfig config : launcher.container().getConfigs()) {
            try {
                if (config.getType() == ModConfig.Type.SERVER) config.reload();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        if (ModList.get().isLoaded(SkillsMod.MOD_ID)) SkillsMod.getInstance().loadModConfig(launcher.server());
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(launcher.server().getPlayerList(), null));
        return 1;
    }
}
