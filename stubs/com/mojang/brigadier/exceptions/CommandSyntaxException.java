// Stand-in for brigadier's CommandSyntaxException: a command error with its message and, when known, where in the input it happened.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import org.jetbrains.annotations.Nullable;

public class CommandSyntaxException extends Exception {
    /** characters of input shown before the error position */
    private static final int CONTEXT_LENGTH = 10;

    private final Message message;
    private final @Nullable String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, @Nullable String input, int cursor) {
        // Stack traces are never written here; brigadier passes a static switch, on by default,
        // for both flags.
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public @Nullable String getInput() {
        return input;
    }

    /** position in the input, or -1 when the error has none (thrown while a command runs) */
    public int getCursor() {
        return cursor;
    }

    /** The message, followed by the input up to the error position when there is one. */
    @Override
    public String getMessage() {
        final String text = message.getString();
        final String context = getContext();
        return context == null ? text : text + " at position " + cursor + ": " + context;
    }

    public @Nullable String getContext() {
        if (input == null || cursor < 0) return null;
        final int at = Math.min(cursor, input.length());
        final int from = Math.max(0, at - CONTEXT_LENGTH);
        return (from > 0 ? "..." : "") + input.substring(from, at) + "<--[HERE]";
    }
}
