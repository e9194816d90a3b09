/* Stand-in for brigadier's ArgumentType: parses an argument from the rest of the typed line. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String rest) throws CommandSyntaxException;
}
