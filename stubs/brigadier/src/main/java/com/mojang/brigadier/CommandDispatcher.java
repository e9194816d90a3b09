/*
 * Stand-in for brigadier's CommandDispatcher: keeps the registered literal trees and runs a typed
 * line (without its slash) through them, a literal matching one whole word and an argument taking
 * what its type parses of the rest.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        String rest = input;
        while (!rest.isEmpty()) {
            String word = rest.split(" ", 2)[0];
            ArgumentBuilder<S, ?> next = null;
            // A literal that matches the word wins; otherwise the first argument node takes the rest.
            for (ArgumentBuilder<S, ?> child : children) {
                if (word.equals(child.getLiteral())) {
                    next = child;
                    break;
                }
                if (child.getLiteral() == null && next == null) {
                    next = child;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            if (next.getLiteral() != null) {
                rest = rest.length() > word.length() ? rest.substring(word.length() + 1) : "";
            } else {
                arguments.put(next.getName(), next.getType().parse(rest));
                rest = "";
            }
            node = next;
            children = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
