/* Stand-in for Minecraft 1.16.5's TextRenderer (class_327): nothing is measured or drawn without a renderer. */
package net.minecraft;

public class class_327 {
}
