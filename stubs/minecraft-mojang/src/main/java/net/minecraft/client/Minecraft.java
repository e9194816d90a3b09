/* Stand-in for Minecraft's client: its GUI, its window size and the client thread's task queue. */
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Gui;

public class Minecraft {
    public final Gui gui = new Gui(this);
    public final int width;
    public final int height;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(int width, int height) {
        this.width = width;
        this.height = height;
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
