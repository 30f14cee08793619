// Stand-in for Minecraft's CommandSourceStack: who runs a command (permission, level, position, entity) and where its feedback goes.
package net.minecraft.commands;

import java.io.PrintStream;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    /** the permission level of the server console */
    public static final int CONSOLE_PERMISSION = 4;

    private final PrintStream output;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final @Nullable Entity entity;
    private final MinecraftServer server;

    /** Feedback (success and failure) is printed as plain text to {@code output}. */
    public CommandSourceStack(PrintStream output, Vec3 position, ServerLevel level, int permissionLevel,
                              String textName, @Nullable Entity entity, MinecraftServer server) {
        this.output = output;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.entity = entity;
        this.server = server;
    }

    /** The server console: permission level 4, in the overworld at the origin, no entity. */
    public static CommandSourceStack console(MinecraftServer server, PrintStream output) {
        // Placed at the origin, while Minecraft's console source stands at the overworld spawn
        // point.
        return new CommandSourceStack(output, Vec3.ZERO, server.overworld(), CONSOLE_PERMISSION, "Server", null, server);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public @Nullable Entity getEntity() {
        return entity;
    }

    /** the player running the command, or null for the console and non-player entities */
    public @Nullable ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    /** Prints the message; {@code broadcastToAdmins} changes nothing here as there are no other operators to tell. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.println(message.get().getString());
    }

    public void sendFailure(Component message) {
        // Printed plain; Minecraft colours failures red and sends them to the source's output.
        output.println(message.getString());
    }
}
