// Stand-in for Brigadier's StringArgumentType: one plain word, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** A word holds only letters, digits and _ - . + */
    @Override
    public String parse(String text) throws CommandSyntaxException {
        // This rejects the whole text if it is empty or holds any other character, unlike
        // Brigadier's word(), which reads up to the first such character.
        if (!greedy && !text.matches("[0-9A-Za-z_\\-.+]+")) {
            throw new CommandSyntaxException("Expected a plain word, found '" + text + "'");
        }
        return text;
    }

    @Override
    public boolean greedy() {
        return greedy;
    }
}
