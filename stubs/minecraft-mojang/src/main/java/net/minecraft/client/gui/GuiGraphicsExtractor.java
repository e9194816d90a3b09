/* Stand-in for Minecraft's GuiGraphicsExtractor: records each text a screen draws, as a line. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private final List<String> texts = new ArrayList<>();

    public void text(Font font, Component text, int x, int y, int color) {
        // Records a line rather than drawing it, and drops the colour's alpha byte.
        texts.add(String.format("text \"%s\" at %d,%d colour %06X", text.getString(), x, y, color & 0xFFFFFF));
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        texts.add(String.format("text \"%s\" centred at %d,%d colour %06X", text.getString(), x, y, color & 0xFFFFFF));
    }

    public List<String> texts() {
        return texts;
    }
}
