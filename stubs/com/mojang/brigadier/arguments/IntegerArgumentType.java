// Stand-in for brigadier's IntegerArgumentType: a whole number argument with a lower bound.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;

    private IntegerArgumentType(int minimum) {
        this.minimum = minimum;
    }

    public static IntegerArgumentType integer(int min) {
        return new IntegerArgumentType(min);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        final int start = reader.getCursor();
        // Reads a decimal in this stub, so "5.0" passes as 5 and "10000000000" becomes
        // Integer.MAX_VALUE; brigadier's readInt rejects both.
        final double value = reader.readDouble();
        if (value != Math.rint(value) || value < minimum) {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage("Expected a whole number of at least " + minimum + ", found " + value),
                    reader.getString(), start);
        }
        return (int) value;
    }
}
