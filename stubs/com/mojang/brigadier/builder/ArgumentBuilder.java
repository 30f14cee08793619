// Stand-in for brigadier's ArgumentBuilder: collects children, requirement and command for one node.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.Collection;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    /** holds the built children; merging children of the same name is the node's job */
    private final RootCommandNode<S> children = new RootCommandNode<>();
    private Predicate<S> requirement = source -> true;
    private @Nullable Command<S> command;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> argument) {
        children.addChild(argument.build());
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Collection<CommandNode<S>> getArguments() {
        return children.getChildren();
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public @Nullable Command<S> getCommand() {
        return command;
    }

    public abstract CommandNode<S> build();

    /** gives the built node the children collected here */
    protected <N extends CommandNode<S>> N withChildren(N node) {
        for (CommandNode<S> child : getArguments()) node.addChild(child);
        return node;
    }
}
