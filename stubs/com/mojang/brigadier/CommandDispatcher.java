// Stand-in for Brigadier's CommandDispatcher: holds the command trees and runs input lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /** A tree registered again under the same word replaces the earlier one. */
    public void register(LiteralArgumentBuilder<S> command) {
        // Unlike Brigadier, whose register merges a tree into an existing root child of the same
        // name and keeps the older branches, this stub drops the earlier tree whole.
        roots.removeIf(root -> ((LiteralArgumentBuilder<S>) root).getLiteral().equals(command.getLiteral()));
        roots.add(command);
    }

    /**
     * Host side: walks the tree word by word. Literals match before arguments; a node whose
     * requirement the source fails is invisible; the node reached last must have a command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        Map<String, Object> arguments = new HashMap<>();
        String rest = input.trim();
        while (!rest.isEmpty()) {
            int space = rest.indexOf(' ');
            String word = space < 0 ? rest : rest.substring(0, space);
            String after = space < 0 ? "" : rest.substring(space + 1).trim();
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException failure = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (child.getRequirement().test(source) && child instanceof LiteralArgumentBuilder<?> literal
                        && literal.getLiteral().equals(word)) {
                    next = child;
                    break;
                }
            }
            for (int i = 0; next == null && i < children.size(); i++) {
                if (children.get(i).getRequirement().test(source)
                        && children.get(i) instanceof RequiredArgumentBuilder<?, ?> argument) {
                    try {
                        arguments.put(argument.getName(), argument.getType().parse(argument.getType().greedy() ? rest : word));
                        after = argument.getType().greedy() ? "" : after;
                        next = children.get(i);
                    } catch (CommandSyntaxException e) {
                        failure = e;
                    }
                }
            }
            if (next == null) {
                throw failure != null ? failure : new CommandSyntaxException("Unknown command or argument: '" + word + "' in '" + input + "'");
            }
            node = next;
            children = node.getArguments();
            rest = after;
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: '" + input + "'");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
