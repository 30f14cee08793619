// Stand-in for two more client screens, as console commands: the language list of the options, and Skill Tree's node tooltips.
package launcher;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.skill_tree_rpgs.utils.TranslationUtil;

/** {@code language <code>} and {@code tooltip skill <skill id>}. */
final class ScreenCommands {
    private ScreenCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher, Client client) {
        dispatcher.register(Commands.literal("language").then(Commands.argument("code", SkillCommands.WORD).executes(ctx -> language(ctx, client))));
        dispatcher.register(Commands.literal("tooltip").then(Commands.literal("skill")
                .then(Commands.argument("skill", SkillCommands.WORD).executes(ScreenCommands::skill))));
    }

    /** Picking a language on the language screen: the choice is kept and the resources reload. */
    private static int language(CommandContext<CommandSourceStack> ctx, Client client) {
        String code = ctx.getArgument("code", String.class);
        // Unlike the game's language screen, which also stores the code in the options and saves
        // them, this leaves the options file unchanged.
        client.mc.getLanguageManager().setSelected(code);
        client.reloadResources();
        ctx.getSource().sendSuccess(() -> Component.literal("Language: " + code), false);
        return 1;
    }

    /** The lines Skill Tree shows under a skill node whose description is resolved by id. */
    @SuppressWarnings("unchecked")
    private static int skill(CommandContext<CommandSourceStack> ctx) {
        String id = ctx.getArgument("skill", String.class);
        Supplier<List<Component>> resolver = (Supplier<List<Component>>) (Supplier<?>) TranslationUtil.resolvers.get(id);
        if (resolver == null) {
            ctx.getSource().sendFailure(Component.literal("No description resolver for skill " + id));
            return 0;
        }
        List<Component> lines = resolver.get();
        lines.forEach(line -> ctx.getSource().sendSuccess(() -> line, false));
        return lines.size();
    }
}
