// Stand-in for Minecraft's EntitySelector: a parsed target selector that finds the matching entities when a command runs.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ResourceLocationException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class EntitySelector {
    private static final SimpleCommandExceptionType EXPECTED_TARGET =
            new SimpleCommandExceptionType(Component.literal("Expected a selector, a player name or a UUID"));
    private static final DynamicCommandExceptionType UNKNOWN_SELECTOR =
            new DynamicCommandExceptionType(kind -> Component.literal("Unknown selector type '@" + kind + "'"));
    private static final DynamicCommandExceptionType UNKNOWN_OPTION =
            new DynamicCommandExceptionType(option -> Component.literal("Unknown selector option '" + option + "'"));
    private static final DynamicCommandExceptionType UNKNOWN_ENTITY_TYPE =
            new DynamicCommandExceptionType(id -> Component.literal("Unknown entity type '" + id + "'"));
    private static final DynamicCommandExceptionType EXPECTED_CHAR =
            new DynamicCommandExceptionType(c -> Component.literal("Expected '" + c + "'"));

    /** which entities a selector starts from */
    public enum Kind {
        /** @e: every alive entity in every level */
        ALL_ENTITIES,
        /** @a: every player on the server */
        ALL_PLAYERS,
        /** @p: the alive player nearest to the source's position */
        NEAREST_PLAYER,
        /** @s: the entity running the command */
        SELF,
        /** a player name, or a UUID of any entity */
        NAME
    }

    private final Kind kind;
    private final @Nullable String name;
    private final @Nullable UUID uuid;
    private final @Nullable EntityType<?> type;
    private final boolean typeInverted;

    private EntitySelector(Kind kind, @Nullable String name, @Nullable UUID uuid, @Nullable EntityType<?> type, boolean typeInverted) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
        this.type = type;
        this.typeInverted = typeInverted;
    }

    public Kind kind() {
        return kind;
    }

    /**
     * Reads {@code @e}, {@code @a}, {@code @p} or {@code @s}, optionally followed by
     * {@code [type=ns:id]} or {@code [type=!ns:id]}; otherwise a player name or a UUID.
     */
    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw EXPECTED_TARGET.createWithContext(reader);
            final char c = reader.peek();
            // Only e, a, p and s are accepted here, so @r is rejected as an unknown selector,
            // whereas Minecraft reads @r as one random player.
            final Kind kind = switch (c) {
                case 'e' -> Kind.ALL_ENTITIES;
                case 'a' -> Kind.ALL_PLAYERS;
                case 'p' -> Kind.NEAREST_PLAYER;
                case 's' -> Kind.SELF;
                default -> throw UNKNOWN_SELECTOR.createWithContext(reader, c);
            };
            reader.skip();
            EntityType<?> type = null;
            boolean inverted = false;
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                reader.skipWhitespace();
                while (reader.canRead() && reader.peek() != ']') {
                    final int optionStart = reader.getCursor();
                    final String option = reader.readUnquotedString();
                    // Only the type option is known in this stub, and any other name is rejected
                    // as unknown, whereas Minecraft's selector parser also accepts options such as
                    // limit, sort, distance, tag and name.
                    if (!option.equals("type")) {
                        reader.setCursor(optionStart);
                        throw UNKNOWN_OPTION.createWithContext(reader, option);
                    }
                    reader.skipWhitespace();
                    expect(reader, '=');
                    reader.skipWhitespace();
                    inverted = reader.canRead() && reader.peek() == '!';
                    if (inverted) reader.skip();
                    // This stub reads only a single entity type id at this point, whereas
                    // Minecraft also accepts an entity type tag written with a leading '#'.
                    type = readEntityType(reader);
                    reader.skipWhitespace();
                    if (reader.canRead() && reader.peek() == ',') {
                        reader.skip();
                        reader.skipWhitespace();
                    } else if (!reader.canRead() || reader.peek() != ']') {
                        throw EXPECTED_CHAR.createWithContext(reader, ']');
                    }
                }
                expect(reader, ']');
            }
            return new EntitySelector(kind, null, null, type, inverted);
        }
        final String word = reader.readUnquotedString();
        if (word.isEmpty()) throw EXPECTED_TARGET.createWithContext(reader);
        UUID uuid = null;
        if (word.indexOf('-') >= 0) {
            try {
                uuid = UUID.fromString(word);
            } catch (IllegalArgumentException e) {
                // not a UUID: a player name
            }
        }
        return new EntitySelector(Kind.NAME, uuid == null ? word : null, uuid, null, false);
    }

    private static void expect(StringReader reader, char c) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != c) throw EXPECTED_CHAR.createWithContext(reader, c);
        reader.skip();
    }

    private static EntityType<?> readEntityType(StringReader reader) throws CommandSyntaxException {
        final int start = reader.getCursor();
        while (reader.canRead() && " ,]".indexOf(reader.peek()) < 0) reader.skip();
        final String text = reader.getString().substring(start, reader.getCursor());
        final ResourceLocation id;
        try {
            id = ResourceLocation.parse(text);
        } catch (ResourceLocationException e) {
            reader.setCursor(start);
            throw UNKNOWN_ENTITY_TYPE.createWithContext(reader, text);
        }
        if (text.isEmpty() || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            reader.setCursor(start);
            throw UNKNOWN_ENTITY_TYPE.createWithContext(reader, text);
        }
        return BuiltInRegistries.ENTITY_TYPE.get(id);
    }

    private boolean typeMatches(Entity entity) {
        return type == null || (entity.getType() == type) != typeInverted;
    }

    /** The entities matching now, as seen from {@code source}. */
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        // No permission check runs here, whereas Minecraft's findEntities first refuses selectors
        // that come from sources below permission level 2.
        final List<Entity> found = new ArrayList<>();
        switch (kind) {
            case ALL_ENTITIES -> {
                for (ServerLevel level : source.getServer().getAllLevels())
                    for (Entity entity : level.getAllEntities())
                        if (entity.isAlive() && typeMatches(entity)) found.add(entity);
            }
            case ALL_PLAYERS -> {
                for (ServerPlayer player : source.getServer().getPlayerList().getPlayers())
                    if (typeMatches(player)) found.add(player);
            }
            case NEAREST_PLAYER -> {
                final Vec3 from = source.getPosition();
                ServerPlayer nearest = null;
                double best = Double.MAX_VALUE;
                for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                    if (!player.isAlive() || !typeMatches(player)) continue;
                    final double distance = player.position().distanceToSqr(from);
                    if (distance < best) {
                        best = distance;
                        nearest = player;
                    }
                }
                if (nearest != null) found.add(nearest);
            }
            case SELF -> {
                final Entity self = source.getEntity();
                if (self != null && typeMatches(self)) found.add(self);
            }
            case NAME -> {
                if (uuid != null) {
                    for (ServerLevel level : source.getServer().getAllLevels()) {
                        final Entity entity = level.getEntity(uuid);
                        if (entity != null) {
                            found.add(entity);
                            break;
                        }
                    }
                } else {
                    for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                        if (player.getGameProfile().getName().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                            found.add(player);
                            break;
                        }
                    }
                }
            }
        }
        return found;
    }
}
