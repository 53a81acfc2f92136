// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: holds the command trees and runs a
// command line through them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {

    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    /** Walks the literal words, and runs the command of the last one. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, LiteralArgumentBuilder<S>> children = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = children.get(word);
            if (node == null || !node.getRequirement().test(source)) {
                throw new CommandSyntaxException("Unknown command: " + input.trim());
            }
            children = node.getChildren();
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: " + input.trim());
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
