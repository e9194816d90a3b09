/*
 * Stand-in for Minecraft 1.16.5's MinecraftClient (class_310): the open screen, the window size and
 * the client thread's task queue. Members the mod calls carry their intermediary names.
 */
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    public final int width;
    public final int height;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_437 screen;

    public class_310(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** openScreen: opens the screen, initialised at the window's size; null closes it. */
    public void method_1507(class_437 screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, width, height);
        }
    }

    public class_437 screen() {
        return screen;
    }

    /** Queues a task for the client thread, from any thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, as the client thread does each frame. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }
}
