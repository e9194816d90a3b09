/* Stand-in for Minecraft 1.16.5's AbstractButtonWidget (class_339): a widget's place and message. */
package net.minecraft;

/**
 * Position and size are final here, unlike Minecraft, where a widget's x and y can change.
 */
public abstract class class_339 {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public class_2561 getMessage() {
        return message;
    }

    /** setMessage. */
    public void method_25355(class_2561 message) {
        this.message = message;
    }
}
