/* Stand-in for Minecraft's CommandBuildContext, handed to command registration; nothing reads it here. */
package net.minecraft.commands;

public class CommandBuildContext {
}
