// Stand-in for brigadier's CommandDispatcher: holds the command tree, parses a command line against it and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    private static final SimpleCommandExceptionType NEEDS_SPACE =
            new SimpleCommandExceptionType(new LiteralMessage("Expected a space after the argument"));
    private static final SimpleCommandExceptionType TOO_MANY =
            new SimpleCommandExceptionType(new LiteralMessage("Too many arguments"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds a top-level command; registering the same name again merges the trees. */
    @SuppressWarnings("unchecked")
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        // Returns the tree's node, merged with any earlier node of that name; brigadier returns
        // the newly built node instead.
        return (LiteralCommandNode<S>) root.getChild(command.getLiteral());
    }

    /**
     * Parses {@code input} (words separated by single spaces, no leading slash) as {@code source},
     * then runs the command of the node the input ends on and returns its result.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        final Parsed<S> parsed = parse(root, new StringReader(input), source, new LinkedHashMap<>());
        if (parsed.error != null) throw parsed.error;
        return parsed.node.getCommand().run(new CommandContext<>(source, input, parsed.arguments));
    }

    /** Children the source may use, fixed words before arguments. */
    private List<CommandNode<S>> usableChildren(CommandNode<S> node, S source) {
        final List<CommandNode<S>> literals = new ArrayList<>();
        final List<CommandNode<S>> others = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            (child instanceof LiteralCommandNode ? literals : others).add(child);
        }
        literals.addAll(others);
        return literals;
    }

    /**
     * Tries every usable child of {@code node} at the reader's position and returns the first
     * path that consumes the whole input and ends on a node with a command. When none does, the
     * error that got furthest into the input is returned.
     */
    private Parsed<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        CommandSyntaxException best = null;
        // Every usable child is tried in turn, literals first, so argument siblings still get a
        // try after a literal fails; brigadier tries only the literal matching the next word, or
        // else the arguments.
        for (CommandNode<S> child : usableChildren(node, source)) {
            final StringReader r = new StringReader(reader);
            final Map<String, Object> a = new LinkedHashMap<>(arguments);
            try {
                child.parse(r, a);
                if (r.canRead() && r.peek() != ' ') throw NEEDS_SPACE.createWithContext(r);
            } catch (CommandSyntaxException e) {
                best = further(best, e);
                continue;
            }
            if (!r.canRead()) {
                if (child.getCommand() != null) return new Parsed<>(child, a, null);
                best = further(best, UNKNOWN_COMMAND.createWithContext(r));
                continue;
            }
            r.skip();
            if (child.getChildren().isEmpty()) {
                best = further(best, TOO_MANY.createWithContext(r));
                continue;
            }
            final Parsed<S> deeper = parse(child, r, source, a);
            if (deeper.error == null) return deeper;
            best = further(best, deeper.error);
        }
        if (best == null) best = UNKNOWN_COMMAND.createWithContext(reader);
        return new Parsed<>(null, arguments, best);
    }

    private static CommandSyntaxException further(@Nullable CommandSyntaxException a, CommandSyntaxException b) {
        return a == null || b.getCursor() > a.getCursor() ? b : a;
    }

    private record Parsed<S>(@Nullable CommandNode<S> node, Map<String, Object> arguments,
                             @Nullable CommandSyntaxException error) {
    }
}
