/* Stand-in for Minecraft's Font: nothing is measured or drawn without a renderer. */
package net.minecraft.client.gui;

public class Font {
}
