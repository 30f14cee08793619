// Stand-in for the key that switches the camera between first and third person (F5), as a console command.
package launcher;

import java.util.Locale;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.CameraType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** {@code perspective first_person|third_person_back|third_person_front}. */
final class ViewCommands {
    private ViewCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher, Client client) {
        var perspective = Commands.literal("perspective");
        for (CameraType type : CameraType.values()) {
            perspective.then(Commands.literal(type.name().toLowerCase(Locale.ROOT)).executes(ctx -> {
                // Sets the camera type directly, unlike F5, which cycles through first person,
                // back and front in turn.
                client.mc.options.setCameraType(type);
                ctx.getSource().sendSuccess(() -> Component.literal("Camera: " + type.name().toLowerCase(Locale.ROOT)), false);
                return 1;
            }));
        }
        dispatcher.register(perspective);
    }
}
