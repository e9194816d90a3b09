/*
 * Runs the /ctai and /ctai_stop commands through a Brigadier dispatcher against a local HTTP
 * server, and collects every message the command source receives into a chat list. The mod is
 * initialized once for the class, and its registration callback is fired into a shared dispatcher.
 * Each test then resets the config, executes command strings, and pumps the client's queued tasks
 * until the worker's reply has been posted back. Errors carry a "red: " prefix, so the asserts can
 * tell sendError from sendFeedback.
 */
package com.wellevio.ctai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.standin.ModLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The agent's commands, registered by the mod's entrypoint as the stand-in client loads it. */
class CTAIClientTest {
    private static final CommandDispatcher<FabricClientCommandSource> DISPATCHER = new CommandDispatcher<>();
    private final Minecraft minecraft = new Minecraft(854, 480);
    private final List<String> chat = new CopyOnWriteArrayList<>();
    /**
     * Records messages instead of showing them. getClient returns this test's instance, whose task
     * queue receives the worker's reply through execute and is drained by runTasks.
     */
    private final FabricClientCommandSource source = new FabricClientCommandSource() {
        @Override
        public void sendFeedback(Component message) {
            chat.add(message.getString());
        }

        @Override
        public void sendError(Component message) {
            chat.add("red: " + message.getString());
        }

        @Override
        public Minecraft getClient() {
            return minecraft;
        }
    };

    @BeforeAll
    static void loadMod() throws Exception {
        ModLoader.initializeClient();
        // Firing the event hands the dispatcher to the callback that onInitializeClient
        // registered; without this, no ctai literal exists and execute fails to parse.
        ClientCommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, new CommandBuildContext());
    }

    @BeforeEach
    void resetConfig() throws Exception {
        TestSupport.freshConfig();
    }

    @Test
    void askAnswersUnderTheBotNameOnlyWhileAgentIsOn() throws Exception {
        try (TestSupport.LocalServer server = new TestSupport.LocalServer()) {
            CTAIConfig config = server.configure(CTAIConfig.get(), AiCompatibility.OPENAI_CHAT, "");
            // Agent is OFF in a fresh config, so ask rejects the command before any worker starts,
            // and the server sees no request.
            DISPATCHER.execute("ctai hello there", source);
            assertEquals("red: The agent is OFF. Turn it on in CT AI Setup.", chat.get(0));
            assertEquals(0, server.requests);

            config.agentEnabled = true;
            config.botName = "Bob";
            server.reply = "{\"choices\":[{\"message\":{\"content\":\"hi\"}}]}";
            DISPATCHER.execute("ctai hello there", source);
            // The reply only reaches chat once the task the worker queued on the client runs, so
            // tasks are pumped until a second line appears.
            TestSupport.await(minecraft::runTasks, () -> chat.size() == 2);
            assertEquals("<Bob> hi", chat.get(1));
            // The typed text after the literal reaches the server whole, as the content of the
            // second entry in messages.
            assertEquals("hello there", server.json().getAsJsonArray("messages").get(1).getAsJsonObject().get("content").getAsString());

            server.status = 401;
            server.reply = "{\"error\":{\"message\":\"Incorrect API key provided: sk-test-key-123456\"}}";
            DISPATCHER.execute("ctai again", source);
            TestSupport.await(minecraft::runTasks, () -> chat.size() == 3);
            // The 401 comes back through the worker's failure path as an error line, and the key
            // echoed in the provider's body must not show in it.
            assertTrue(chat.get(2).startsWith("red: HTTP 401 - Authentication failed."), chat.get(2));
            assertFalse(chat.get(2).contains("123456"), chat.get(2));
        }
    }

    @Test
    void stopEndsTheRunningRequestAndDropsItsLateReply() throws Exception {
        try (TestSupport.LocalServer server = new TestSupport.LocalServer()) {
            server.configure(CTAIConfig.get(), AiCompatibility.OPENAI_CHAT, "").agentEnabled = true;
            server.reply = "{\"choices\":[{\"message\":{\"content\":\"late\"}}]}";
            // The delay keeps the first worker busy while the next commands run, so the worker
            // field is still set.
            server.delayMillis = 500;
            DISPATCHER.execute("ctai slow one", source);
            // Rejected with an error, because a worker is already running.
            DISPATCHER.execute("ctai another", source);
            DISPATCHER.execute("ctai_stop", source);
            // The first stop cleared worker, so this second stop only reports that nothing is
            // running.
            DISPATCHER.execute("ctai_stop", source);
            // Sleeping past the delay lets the first worker finish and queue its reply. When
            // runTasks executes that task, worker no longer points to that thread, so the reply is
            // dropped and chat keeps exactly three lines.
            Thread.sleep(800);
            minecraft.runTasks();
            assertEquals(3, chat.size(), chat.toString());
            assertEquals("red: A request is already running. Stop it with /ctai_stop.", chat.get(0));
            assertEquals("Stopped the CT AI request.", chat.get(1));
            assertEquals("No CT AI request is running.", chat.get(2));
        }
    }
}
