/*
 * The mod's client entrypoint: registers the agent's chat commands. /ctai <request> asks the
 * configured provider on a daemon worker thread, as SetupScreen runs its test, and prints the reply
 * under the bot name back on the client thread; /ctai_stop interrupts the running request, whose
 * late reply is then dropped. One request runs at a time, and only while Agent is ON.
 */
package com.wellevio.ctai;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

public final class CTAIClient implements ClientModInitializer {
    /** The running request's worker, or null; read and written on the client thread only. */
    private static Thread worker;

    @Override
    public void onInitializeClient() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommandManager.literal("ctai")
                    .then(ClientCommandManager.argument("request", StringArgumentType.greedyString())
                            .executes(context -> ask(context.getSource(), StringArgumentType.getString(context, "request")))));
            dispatcher.register(ClientCommandManager.literal("ctai_stop")
                    .executes(context -> stop(context.getSource())));
        });
    }

    private static int ask(FabricClientCommandSource source, String request) {
        CTAIConfig config = CTAIConfig.get();
        if (!config.agentEnabled) {
            source.sendError(Component.literal("The agent is OFF. Turn it on in CT AI Setup."));
            return 0;
        }
        if (worker != null) {
            source.sendError(Component.literal("A request is already running. Stop it with /ctai_stop."));
            return 0;
        }
        Thread thread = new Thread(() -> {
            String reply;
            boolean failed = false;
            try {
                reply = AiClient.ask(config, request);
            } catch (Exception e) {
                reply = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                failed = true;
            }
            String text = reply;
            boolean error = failed;
            Thread self = Thread.currentThread();
            source.getClient().execute(() -> {
                // A stopped request's worker is no longer the running one: its reply is dropped.
                if (worker != self) {
                    return;
                }
                worker = null;
                if (error) {
                    source.sendError(Component.literal(text));
                } else {
                    source.sendFeedback(Component.literal("<" + config.botName + "> " + text));
                }
            });
        }, "ctai-agent-worker");
        thread.setDaemon(true);
        worker = thread;
        thread.start();
        return 1;
    }

    private static int stop(FabricClientCommandSource source) {
        if (worker == null) {
            source.sendFeedback(Component.literal("No CT AI request is running."));
            return 0;
        }
        worker.interrupt();
        worker = null;
        source.sendFeedback(Component.literal("Stopped the CT AI request."));
        return 1;
    }
}
