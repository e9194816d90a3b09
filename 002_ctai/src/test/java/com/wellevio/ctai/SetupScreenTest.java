/*
 * Drives the setup screen on a class_310 instance. It fills edit boxes by position, presses
 * buttons by label, and reads the texts drawn through method_25394. Each test starts from a fresh
 * config and a new SetupScreen passed to method_1507, with a class_442 as parent, so Save and
 * Cancel are checked by that parent being current again. Persisted values are checked by reloading
 * the config file, and Test and Scan results by pumping tasks until the status text changes.
 */
package com.wellevio.ctai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.loader.standin.ModLoader;
import net.minecraft.class_310;
import net.minecraft.class_2585;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_4587;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The setup screen and the title screen's mixin, driven through the Minecraft stand-in. */
class SetupScreenTest {
    private final class_310 client = new class_310(854, 480);
    private final class_437 parent = new class_442();

    @BeforeEach
    void openSetup() throws Exception {
        TestSupport.freshConfig();
        client.method_1507(new SetupScreen(parent));
    }

    /**
     * Returns the first button child whose label starts with the prefix, so "UI" matches whatever
     * percentage is shown. The test fails when no button matches.
     */
    private class_4185 button(String label) {
        for (class_339 widget : client.screen().children()) {
            if (widget instanceof class_4185 && widget.getMessage().getString().startsWith(label)) {
                return (class_4185) widget;
            }
        }
        throw new AssertionError("No button " + label);
    }

    /**
     * Relies on the edit boxes being the first children, in row order; row 1 holds the key and row
     * 3 the model.
     */
    private class_342 field(int row) {
        return (class_342) client.screen().children().get(row);
    }

    /** The drawn texts; the status line is the last. */
    private List<String> texts() {
        // A fresh class_4587 collects the drawn texts in draw order.
        class_4587 matrices = new class_4587();
        client.screen().method_25394(matrices, 0, 0, 0);
        return matrices.texts();
    }

    private String status() {
        List<String> texts = texts();
        // The status is the last text drawn.
        return texts.get(texts.size() - 1);
    }

    /**
     * Applies method_1852 to the first values.length boxes only; later boxes keep their contents.
     */
    private void fill(String... values) {
        for (int i = 0; i < values.length; i++) {
            field(i).method_1852(values[i]);
        }
    }

    @Test
    void saveChecksInOrderAndSavesNothingUntilAllPass() {
        // An empty bot name fails the first check; the status holds the quoted message and ends
        // with FF5555.
        fill("");
        button("Save").press();
        assertTrue(status().contains("\"Bot name and API host are required.\"") && status().endsWith("FF5555"), status());
        // With a name set, the key check follows, and OpenAI Chat mode needs a key.
        fill("Bot", "");
        button("Save").press();
        assertTrue(status().contains("An API key is required for OpenAI Chat Completions."), status());
        // The host scheme is checked only after the key passes. No failing Save writes the file or
        // leaves the screen.
        fill("Bot", "sk-abcdef123456", "ftp://host");
        button("Save").press();
        assertTrue(status().contains("API host must start with http:// or https://"), status());
        assertFalse(Files.exists(TestSupport.CONFIG_FILE));
        assertInstanceOf(SetupScreen.class, client.screen());
    }

    @Test
    void saveFillsTheDefaultModelClampsNumbersAndReturnsToTheParent() {
        // The key is 108 characters, so a shortened or masked key would fail the check after
        // reopening.
        String longKey = "sk-proj-" + String.join("", java.util.Collections.nCopies(10, "abcdefghij"));
        // Row 3 is blank, so the default model fills it. Temperature 5 is saved as 2.0, "many"
        // leaves max tokens at 512, and a timeout of 2 becomes 5.
        fill("Bot", longKey, "http://127.0.0.1:1", "", "Be brief.", "5", "many", "2");
        button("Save").press();
        assertSame(parent, client.screen());
        CTAIConfig saved = TestSupport.reload();
        assertEquals("gpt-4o-mini", saved.model);
        assertEquals(2.0, saved.temperature);
        assertEquals(512, saved.maxTokens);
        assertEquals(5, saved.timeoutSeconds);
        assertTrue(saved.completed);

        // A new screen reads the saved config, so row 1 must give back the whole key.
        client.method_1507(new SetupScreen(parent));
        assertEquals(longKey, field(1).method_1882());
    }

    @Test
    void cancelKeepsWhatWasSaved() throws Exception {
        fill("Bot", "sk-abcdef123456", "http://127.0.0.1:1");
        button("Save").press();
        // Captured so the file can be compared byte for byte after Cancel.
        byte[] saved = Files.readAllBytes(TestSupport.CONFIG_FILE);
        client.method_1507(new SetupScreen(parent));
        fill("Other", "sk-other-654321");
        // Cancel must neither write the file nor change the in-memory bot name.
        button("Cancel").press();
        assertSame(parent, client.screen());
        assertEquals(new String(saved), new String(Files.readAllBytes(TestSupport.CONFIG_FILE)));
        assertEquals("Bot", CTAIConfig.get().botName);
    }

    @Test
    void compatibilityCyclesAllFormatsAndSaveStoresTheChoice() {
        // One press per format returns the cycle to its starting label.
        for (int i = 0; i < AiCompatibility.values().length; i++) {
            button("Compatibility").press();
        }
        assertEquals("Compatibility: OpenAI Chat Completions", button("Compatibility").getMessage().getString());
        button("Compatibility").press();
        assertEquals("Compatibility: OpenAI Responses API", button("Compatibility").getMessage().getString());
        // Cycling alone leaves the config's mode unchanged until Save.
        assertEquals("OPENAI_CHAT", CTAIConfig.get().compatibilityMode);
        fill("Bot", "sk-abcdef123456", "http://127.0.0.1:1");
        button("Save").press();
        assertEquals("OPENAI_RESPONSES", TestSupport.reload().compatibilityMode);
    }

    @Test
    void agentToggleIsSavedAtOnce() {
        // The agent toggle saves on press, without Save.
        button("Agent").press();
        assertEquals("Agent: ON", button("Agent").getMessage().getString());
        assertTrue(TestSupport.reload().agentEnabled);
    }

    @Test
    void modelsNeedAScanThenCycleIntoTheModelField() {
        // With no scanned models, the press only reports on the status line.
        button("Models").press();
        assertTrue(status().contains("No scanned models. Click Scan Models first."), status());
        CTAIConfig.get().availableModels = Arrays.asList("a", "b");
        // Presses step through the list into row 3 and wrap, so three presses end back on "a".
        button("Models").press();
        assertEquals("a", field(3).method_1882());
        button("Models").press();
        button("Models").press();
        assertEquals("a", field(3).method_1882());
    }

    @Test
    void uiScaleStepsAndLaysTheScreenOutAgain() {
        field(0).method_1852("Typed");
        // Text 1 must differ after the scale step, which shows the screen was laid out again.
        String before = texts().get(1);
        button("UI 100%").press();
        // One press steps the scale from 1.0 to 1.15 and saves it at once.
        assertEquals(1.15, TestSupport.reload().uiScale);
        assertEquals("UI 115%", button("UI").getMessage().getString());
        assertNotEquals(before, texts().get(1));
        // Typed text survives the relayout.
        assertEquals("Typed", field(0).method_1882());
        // The status line is drawn below the Save/Cancel row, which starts 28 pixels under the row
        // after the agent row and is 20 high.
        List<String> texts = texts();
        // Text 10 is the agent row and text 9 the row above, so their gap is the pitch. The
        // status, text 11, must lie at least pitch + 48 below the agent row, less 5.
        int agent = TestSupport.y(texts.get(10));
        assertTrue(TestSupport.y(texts.get(11)) >= agent - 5 + (agent - TestSupport.y(texts.get(9))) + 48, texts.get(11));
    }

    @Test
    void testConnectionAndScanModelsAskTheProvider() throws Exception {
        try (TestSupport.LocalServer server = new TestSupport.LocalServer()) {
            fill("Bot", "sk-test-key-123456", server.url());
            // The reply's newline is shown in the status as a space.
            server.reply = "{\"choices\":[{\"message\":{\"content\":\"OK\\nthen\"}}]}";
            button("Test").press();
            TestSupport.await(client::runTasks, () -> status().contains("Connection OK - provider replied: OK then"));

            server.status = 401;
            server.reply = "{\"error\":{\"message\":\"Incorrect API key provided: sk-test-key-123456\"}}";
            button("Test").press();
            TestSupport.await(client::runTasks, () -> status().contains("HTTP 401 - Authentication failed."));
            // The key echoed in the 401 body must not reach the status.
            assertFalse(status().contains("123456"), status());

            server.status = 200;
            // Models arrive as m2, m1 and are saved as m1, m2.
            server.reply = "{\"data\":[{\"id\":\"m2\"},{\"id\":\"m1\"}]}";
            button("Scan").press();
            TestSupport.await(client::runTasks, () -> status().contains("Found 2 models."));
            assertEquals(Arrays.asList("m1", "m2"), TestSupport.reload().availableModels);
        }
    }

    @Test
    void titleScreenOpensSetupUntilCompletedAndItsButtonAtAnyTime() throws Exception {
        // Made through ModLoader.create with a title component. Showing it and running tasks opens
        // setup while completed is false.
        class_437 title = ModLoader.create(class_442.class, class_437.class, new class_2585("Minecraft"));
        client.method_1507(title);
        client.runTasks();
        assertInstanceOf(SetupScreen.class, client.screen());
        fill("Bot", "sk-abcdef123456", "http://127.0.0.1:1");
        button("Save").press();
        // After Save, completed is true, so running tasks keeps the title screen current, and its
        // CT AI Setup button still opens setup.
        assertSame(title, client.screen());
        client.runTasks();
        assertSame(title, client.screen());
        button("CT AI Setup").press();
        assertInstanceOf(SetupScreen.class, client.screen());
    }
}
