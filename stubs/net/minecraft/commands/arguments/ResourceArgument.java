// Stand-in for Minecraft's ResourceArgument: an id of an entry in one registry, resolved to its holder while parsing.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.Optional;

import net.minecraft.ResourceLocationException;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ResourceArgument<T> implements ArgumentType<Holder.Reference<T>> {
    /**
     * Error texts are plain English literals, where Minecraft uses translatable ones.
     */
    private static final DynamicCommandExceptionType INVALID_ID =
            new DynamicCommandExceptionType(text -> Component.literal("Invalid id '" + text + "'"));
    private static final DynamicCommandExceptionType UNKNOWN_REGISTRY =
            new DynamicCommandExceptionType(registry -> Component.literal("Unknown registry '" + registry + "'"));
    private static final DynamicCommandExceptionType UNKNOWN_ENTRY =
            new DynamicCommandExceptionType(text -> Component.literal("Unknown entry " + text));
    private static final DynamicCommandExceptionType WRONG_REGISTRY =
            new DynamicCommandExceptionType(text -> Component.literal("Entry " + text));

    private final CommandBuildContext context;
    private final ResourceKey<? extends Registry<T>> registryKey;

    private ResourceArgument(CommandBuildContext context, ResourceKey<? extends Registry<T>> registryKey) {
        this.context = context;
        this.registryKey = registryKey;
    }

    public static <T> ResourceArgument<T> resource(CommandBuildContext context, ResourceKey<? extends Registry<T>> registryKey) {
        return new ResourceArgument<>(context, registryKey);
    }

    /** the holder parsed for {@code name}; throws when it belongs to another registry */
    @SuppressWarnings("unchecked")
    public static <T> Holder.Reference<T> getResource(CommandContext<CommandSourceStack> context, String name,
                                                      ResourceKey<Registry<T>> registryKey) throws CommandSyntaxException {
        final Holder.Reference<?> holder = context.getArgument(name, Holder.Reference.class);
        if (!holder.key().isFor(registryKey))
            throw WRONG_REGISTRY.create("'" + holder.key().location() + "' is in " + holder.key().registry()
                    + ", not in " + registryKey.location());
        return (Holder.Reference<T>) holder;
    }

    @Override
    public Holder.Reference<T> parse(StringReader reader) throws CommandSyntaxException {
        final int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        final String text = reader.getString().substring(start, reader.getCursor());
        final ResourceLocation id;
        try {
            if (text.isEmpty()) throw new ResourceLocationException("empty id");
            id = ResourceLocation.parse(text);
        } catch (ResourceLocationException e) {
            reader.setCursor(start);
            throw INVALID_ID.createWithContext(reader, text);
        }
        final Optional<Registry<T>> registry = context.registryAccess().registry(registryKey);
        if (registry.isEmpty()) {
            reader.setCursor(start);
            throw UNKNOWN_REGISTRY.createWithContext(reader, registryKey.location());
        }
        final Optional<Holder.Reference<T>> holder = registry.get().getHolder(id);
        if (holder.isEmpty()) {
            reader.setCursor(start);
            throw UNKNOWN_ENTRY.createWithContext(reader, "'" + id + "' in " + registryKey.location());
        }
        return holder.get();
    }
}
