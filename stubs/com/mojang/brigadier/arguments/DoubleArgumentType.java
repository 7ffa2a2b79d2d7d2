// Stand-in for Brigadier's DoubleArgumentType: a number within a range.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class DoubleArgumentType implements ArgumentType<Double> {
    private final double min;
    private final double max;

    private DoubleArgumentType(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(String text) throws CommandSyntaxException {
        double value;
        try {
            // Double.parseDouble also takes forms like 1e3 or Infinity, which Brigadier's reader
            // of digits, '.' and '-' rejects.
            value = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected a number, found '" + text + "'");
        }
        if (!(value >= min && value <= max)) {
            throw new CommandSyntaxException("Number must be between " + min + " and " + max + ", found " + text);
        }
        return value;
    }
}
