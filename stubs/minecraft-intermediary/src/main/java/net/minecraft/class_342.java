/* Stand-in for Minecraft 1.16.5's TextFieldWidget (class_342): keeps its text up to its maximum length (32 at first). */
package net.minecraft;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** setText. */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /** getText. */
    public String method_1882() {
        return text;
    }

    /** setMaxLength. */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(text);
    }
}
