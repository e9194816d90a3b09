/* Stand-in for Minecraft 1.16.5's MatrixStack (class_4587): here it records each text drawn with it, as a line. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_4587 {
    private final List<String> texts = new ArrayList<>();

    void draw(String text, String how, int x, int y, int color) {
        texts.add(String.format("text \"%s\"%s at %d,%d colour %06X", text, how, x, y, color & 0xFFFFFF));
    }

    public List<String> texts() {
        return texts;
    }
}
