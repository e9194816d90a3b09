/*
 * Stand-in for the start of Minecraft 1.16.5 (no Minecraft here): loads the mod as Fabric would,
 * opens the title screen with its mixins applied, then takes a user's actions from standard input
 * through the Console; commands go to Fabric API's client dispatcher. The game directory is the
 * working directory.
 */
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v1.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v1.FabricClientCommandSource;
import net.fabricmc.loader.standin.Console;
import net.fabricmc.loader.standin.ModLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2585;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_4587;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        // The window size is fixed here; Minecraft takes it from the --width and --height launch
        // arguments, which default to these same values.
        class_310 client = new class_310(854, 480);
        ModLoader.initializeClient();
        FabricClientCommandSource source = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                Console.chat(message.getString(), false);
            }

            @Override
            public void sendError(class_2561 message) {
                Console.chat(message.getString(), true);
            }

            @Override
            public class_310 getClient() {
                return client;
            }
        };
        class_437 titleScreen = ModLoader.create(class_442.class, class_437.class, new class_2585("Minecraft"));
        client.method_1507(titleScreen);

        Console.run(new Console.Client() {
            @Override
            public String title() {
                return client.screen() == null ? null : client.screen().getTitle().getString();
            }

            @Override
            public List<String> texts() {
                class_4587 matrices = new class_4587();
                // The screen renders only when the console prints it, with the mouse at 0,0 and a
                // delta of 0, not once a frame as in the game.
                client.screen().method_25394(matrices, 0, 0, 0);
                return matrices.texts();
            }

            @Override
            public List<String> widgets() {
                List<String> widgets = new ArrayList<>();
                for (class_339 widget : client.screen().children()) {
                    widgets.add(widget instanceof class_342 ? "field " + ((class_342) widget).method_1882()
                            : "button " + widget.getMessage().getString());
                }
                return widgets;
            }

            @Override
            public void press(int widget) {
                ((class_4185) client.screen().children().get(widget)).press();
            }

            @Override
            public void type(int widget, String text) {
                ((class_342) client.screen().children().get(widget)).method_1852(text);
            }

            @Override
            public void esc() {
                // The title screen, as in the game, does not close on Esc.
                if (client.screen() != titleScreen) {
                    client.screen().method_25419();
                }
            }

            @Override
            public void command(String line) throws Exception {
                ClientCommandManager.DISPATCHER.execute(line, source);
            }

            @Override
            public void runTasks() {
                client.runTasks();
            }
        });
    }
}
