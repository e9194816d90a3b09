/*
 * Stand-in for the game's start (no Minecraft here): loads the mod as Fabric would, registers its
 * client commands, opens the title screen with its mixins applied, then takes a user's actions from
 * standard input through the Console. The game directory is the working directory.
 */
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.standin.Console;
import net.fabricmc.loader.standin.ModLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        // This is the game's default window size, and nothing here resizes it.
        Minecraft minecraft = new Minecraft(854, 480);
        ModLoader.initializeClient();
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        // This runs once at start-up here, whereas Fabric fires it when the client joins a world.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext());
        FabricClientCommandSource source = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(Component message) {
                Console.chat(message.getString(), false);
            }

            @Override
            public void sendError(Component message) {
                Console.chat(message.getString(), true);
            }

            @Override
            public Minecraft getClient() {
                return minecraft;
            }
        };
        Screen titleScreen = ModLoader.create(TitleScreen.class, Screen.class, Component.literal("Minecraft"));
        minecraft.gui.setScreen(titleScreen);

        Console.run(new Console.Client() {
            @Override
            public String title() {
                return minecraft.gui.screen() == null ? null : minecraft.gui.screen().getTitle().getString();
            }

            @Override
            public List<String> texts() {
                GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
                minecraft.gui.screen().extractRenderState(graphics, 0, 0, 0);
                return graphics.texts();
            }

            @Override
            public List<String> widgets() {
                List<String> widgets = new ArrayList<>();
                for (AbstractWidget widget : minecraft.gui.screen().children()) {
                    widgets.add(widget instanceof EditBox ? "field " + ((EditBox) widget).getValue()
                            : "button " + widget.getMessage().getString());
                }
                return widgets;
            }

            @Override
            public void press(int widget) {
                ((Button) minecraft.gui.screen().children().get(widget)).onPress();
            }

            @Override
            public void type(int widget, String text) {
                ((EditBox) minecraft.gui.screen().children().get(widget)).setValue(text);
            }

            @Override
            public void esc() {
                // The title screen, as in the game, does not close on Esc.
                if (minecraft.gui.screen() != titleScreen) {
                    minecraft.gui.screen().onClose();
                }
            }

            @Override
            public void command(String line) throws Exception {
                // A syntax error is not caught here but is thrown on to Console.run, whereas
                // Fabric reports it in chat.
                dispatcher.execute(line, source);
            }

            @Override
            public void runTasks() {
                // Queued tasks run only when the Console calls this, not each frame as in the
                // game.
                minecraft.runTasks();
            }
        });
    }
}
