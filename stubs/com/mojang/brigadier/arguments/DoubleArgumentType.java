// Stand-in for brigadier's DoubleArgumentType: a decimal number argument with optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg(double min) {
        return doubleArg(min, Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        final int start = reader.getCursor();
        final double value = reader.readDouble();
        // Brigadier reports "Double must not be less than / more than ..." through its built-in
        // exception types; this stub builds its own message with other wording.
        if (value < minimum || value > maximum) {
            final String problem = value < minimum
                    ? "Number must be at least " + minimum + ", found " + value
                    : "Number must be at most " + maximum + ", found " + value;
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage(problem), reader.getString(), start);
        }
        return value;
    }
}
