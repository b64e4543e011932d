// Stand-in for Brigadier's DoubleArgumentType (host, not rebuilt): a double within [min, max].
package com.mojang.brigadier.arguments;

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

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double result = reader.readDouble();
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Double must not be " + (result < minimum ? "less than " + minimum : "more than " + maximum) + ", found " + result);
        }
        return result;
    }

    @Override
    public String toString() {
        return "double(" + minimum + ", " + maximum + ")";
    }
}
