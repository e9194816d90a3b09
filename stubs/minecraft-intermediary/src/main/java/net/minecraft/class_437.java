/*
 * Stand-in for Minecraft 1.16.5's Screen (class_437), with the drawing helpers it inherits: its
 * title, size and the widgets it adds. Members the mod calls carry their intermediary names.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    /** client, width, height, textRenderer, title. */
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    protected final class_2561 field_22785;
    private final List<class_339> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Called when the screen is opened: sets its fields and builds its widgets. */
    public final void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = new class_327();
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        method_25426();
    }

    /** init. */
    protected void method_25426() {
    }

    /** addButton. */
    protected <T extends class_339> T method_25411(T widget) {
        children.add(widget);
        return widget;
    }

    /** setInitialFocus. */
    protected void method_20085(class_339 widget) {
        // Keyboard focus has no use without a keyboard.
    }

    /** onClose. */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** render. */
    public void method_25394(class_4587 matrices, int mouseX, int mouseY, float delta) {
    }

    /** renderBackground. */
    public void method_25420(class_4587 matrices) {
    }

    /** drawCenteredText. */
    public void method_27534(class_4587 matrices, class_327 renderer, class_2561 text, int x, int y, int color) {
        matrices.draw(text.getString(), " centred", x, y, color);
    }

    /** drawCenteredString. */
    public void method_25300(class_4587 matrices, class_327 renderer, String text, int x, int y, int color) {
        matrices.draw(text, " centred", x, y, color);
    }

    /** drawStringWithShadow. */
    public void method_25303(class_4587 matrices, class_327 renderer, String text, int x, int y, int color) {
        matrices.draw(text, "", x, y, color);
    }

    public class_2561 getTitle() {
        return field_22785;
    }

    public List<class_339> children() {
        return children;
    }
}
