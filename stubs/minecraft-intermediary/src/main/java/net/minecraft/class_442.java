/* Stand-in for Minecraft 1.16.5's TitleScreen (class_442): empty but for what its mixins add. */
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(new class_2585("Minecraft"));
    }
}
