/*
 * Exercises the setup screen by opening it on a Minecraft instance, filling its edit boxes by
 * position, pressing buttons by label and reading back what the screen draws. Each test starts
 * from a fresh config with a TitleScreen as the parent, so Save and Cancel are checked by whether
 * that parent is shown again. Persisted values are checked by reloading the config file. Results
 * from Test and Scan arrive later, so client tasks are pumped until the status line shows them.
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
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The setup screen and the title screen's mixin, driven through the Minecraft stand-in. */
class SetupScreenTest {
    private final Minecraft minecraft = new Minecraft(854, 480);
    private final Screen parent = new TitleScreen();

    @BeforeEach
    void openSetup() throws Exception {
        TestSupport.freshConfig();
        minecraft.gui.setScreen(new SetupScreen(parent));
    }

    /**
     * Returns the first child button whose label starts with the prefix, so "UI" finds the scale
     * button whatever percentage it shows. The test fails when no button matches.
     */
    private Button button(String label) {
        for (AbstractWidget widget : minecraft.gui.screen().children()) {
            if (widget instanceof Button && widget.getMessage().getString().startsWith(label)) {
                return (Button) widget;
            }
        }
        throw new AssertionError("No button " + label);
    }

    /**
     * Relies on the edit boxes being the screen's first children, in row order; the tests treat
     * row 1 as the API key and row 3 as the model.
     */
    private EditBox field(int row) {
        return (EditBox) minecraft.gui.screen().children().get(row);
    }

    /** The drawn texts; the status line is the one before the hint. */
    private List<String> texts() {
        // Drawing into a fresh extractor collects every text the screen draws, in draw order.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        minecraft.gui.screen().extractRenderState(graphics, 0, 0, 0);
        return graphics.texts();
    }

    private String status() {
        List<String> texts = texts();
        // Second from the end, because the hint is drawn after the status line.
        return texts.get(texts.size() - 2);
    }

    /**
     * Sets only the first values.length boxes; later boxes keep whatever they held.
     */
    private void fill(String... values) {
        for (int i = 0; i < values.length; i++) {
            field(i).setValue(values[i]);
        }
    }

    @Test
    void saveChecksInOrderAndSavesNothingUntilAllPass() {
        // An empty bot name fails the first check. The status holds the quoted message and ends
        // with FF5555.
        fill("");
        button("Save").onPress();
        assertTrue(status().contains("\"Bot name and API host are required.\"") && status().endsWith("FF5555"), status());
        // With a name given, the key check comes next; a fresh config is in OpenAI Chat mode,
        // which needs a key.
        fill("Bot", "");
        button("Save").onPress();
        assertTrue(status().contains("An API key is required for OpenAI Chat Completions."), status());
        // The host scheme is checked only after the key passes. No failing Save writes the file or
        // leaves the screen.
        fill("Bot", "sk-abcdef123456", "ftp://host");
        button("Save").onPress();
        assertTrue(status().contains("API host must start with http:// or https://"), status());
        assertFalse(Files.exists(TestSupport.CONFIG_FILE));
        assertInstanceOf(SetupScreen.class, minecraft.gui.screen());
    }

    @Test
    void saveFillsTheDefaultModelClampsNumbersAndReturnsToTheParent() {
        // The key is 8 + 100 = 108 characters, so a screen that shortens or masks it would fail
        // the check after reopening.
        String longKey = "sk-proj-" + String.join("", java.util.Collections.nCopies(10, "abcdefghij"));
        // Row 3 is blank, so the mode's default model is used. The numbers are out of range or
        // unparsable: temperature 5 is saved as 2.0, "many" leaves max tokens at 512, and a
        // timeout of 2 becomes 5.
        fill("Bot", longKey, "http://127.0.0.1:1", "", "Be brief.", "5", "many", "2");
        button("Save").onPress();
        assertSame(parent, minecraft.gui.screen());
        CTAIConfig saved = TestSupport.reload();
        assertEquals("gpt-4o-mini", saved.model);
        assertEquals(2.0, saved.temperature);
        assertEquals(512, saved.maxTokens);
        assertEquals(5, saved.timeoutSeconds);
        assertTrue(saved.completed);

        // A new screen fills its boxes from the saved config, so the key row must hold the full
        // key.
        minecraft.gui.setScreen(new SetupScreen(parent));
        assertEquals(longKey, field(1).getValue());
    }

    @Test
    void cancelKeepsWhatWasSaved() throws Exception {
        fill("Bot", "sk-abcdef123456", "http://127.0.0.1:1");
        button("Save").onPress();
        // The file is captured after the first Save so it can be compared byte for byte once
        // Cancel has run.
        byte[] saved = Files.readAllBytes(TestSupport.CONFIG_FILE);
        minecraft.gui.setScreen(new SetupScreen(parent));
        fill("Other", "sk-other-654321");
        // Cancel must write nothing and must leave the in-memory bot name as saved.
        button("Cancel").onPress();
        assertSame(parent, minecraft.gui.screen());
        assertEquals(new String(saved), new String(Files.readAllBytes(TestSupport.CONFIG_FILE)));
        assertEquals("Bot", CTAIConfig.get().botName);
    }

    @Test
    void compatibilityCyclesAllFormatsAndSaveStoresTheChoice() {
        // Pressing once per format brings the cycle back to its starting label.
        for (int i = 0; i < AiCompatibility.values().length; i++) {
            button("Compatibility").onPress();
        }
        assertEquals("Compatibility: OpenAI Chat Completions", button("Compatibility").getMessage().getString());
        button("Compatibility").onPress();
        assertEquals("Compatibility: OpenAI Responses API", button("Compatibility").getMessage().getString());
        // Cycling changes only the screen's choice; the config keeps the old mode until Save
        // stores it.
        assertEquals("OPENAI_CHAT", CTAIConfig.get().compatibilityMode);
        fill("Bot", "sk-abcdef123456", "http://127.0.0.1:1");
        button("Save").onPress();
        assertEquals("OPENAI_RESPONSES", TestSupport.reload().compatibilityMode);
    }

    @Test
    void agentToggleIsSavedAtOnce() {
        // Unlike the text rows, the agent toggle writes the file as soon as it is pressed, with no
        // Save.
        button("Agent").onPress();
        assertEquals("Agent: ON", button("Agent").getMessage().getString());
        assertTrue(TestSupport.reload().agentEnabled);
    }

    @Test
    void modelsNeedAScanThenCycleIntoTheModelField() {
        // With an empty model list, the press only reports on the status line.
        button("Models").onPress();
        assertTrue(status().contains("No scanned models. Click Scan Models first."), status());
        CTAIConfig.get().availableModels = Arrays.asList("a", "b");
        // Each press puts the next scanned model into row 3 and wraps at the end. Three presses
        // give a, b, a, and the label shows the list's size.
        button("Models").onPress();
        assertEquals("a", field(3).getValue());
        button("Models").onPress();
        button("Models").onPress();
        assertEquals("a", field(3).getValue());
        assertEquals("Models (2)", button("Models").getMessage().getString());
    }

    @Test
    void uiScaleStepsAndLaysTheScreenOutAgain() {
        field(0).setValue("Typed");
        // Drawn text 1 must differ after the scale step, which shows the screen was laid out
        // again.
        String before = texts().get(1);
        button("UI 100%").onPress();
        // One press steps the scale from 1.0 to 1.15 and saves it at once.
        assertEquals(1.15, TestSupport.reload().uiScale);
        assertEquals("UI 115%", button("UI").getMessage().getString());
        assertNotEquals(before, texts().get(1));
        // Text typed before the relayout survives it.
        assertEquals("Typed", field(0).getValue());
        // The status line is drawn below the Save/Cancel row, which starts 28 pixels under the row
        // after the agent row and is 20 high.
        List<String> texts = texts();
        // Text 10 is the agent row and text 9 the row above it, so their difference is the row
        // pitch. The status, text 11, must sit at least pitch + 28 + 20 below the agent row, minus
        // a 5-pixel allowance.
        int agent = TestSupport.y(texts.get(10));
        assertTrue(TestSupport.y(texts.get(11)) >= agent - 5 + (agent - TestSupport.y(texts.get(9))) + 48, texts.get(11));
    }

    @Test
    void testConnectionAndScanModelsAskTheProvider() throws Exception {
        try (TestSupport.LocalServer server = new TestSupport.LocalServer()) {
            fill("Bot", "sk-test-key-123456", server.url());
            // The reply contains a newline, which the status line shows as a space.
            server.reply = "{\"choices\":[{\"message\":{\"content\":\"OK\\nthen\"}}]}";
            button("Test").onPress();
            TestSupport.await(minecraft::runTasks, () -> status().contains("Connection OK - provider replied: OK then"));

            server.status = 401;
            server.reply = "{\"error\":{\"message\":\"Incorrect API key provided: sk-test-key-123456\"}}";
            button("Test").onPress();
            TestSupport.await(minecraft::runTasks, () -> status().contains("HTTP 401 - Authentication failed."));
            // The key that the 401 body echoes must not leak into the status.
            assertFalse(status().contains("123456"), status());

            server.status = 200;
            // The provider lists m2 before m1, but the saved list is m1, m2.
            server.reply = "{\"data\":[{\"id\":\"m2\"},{\"id\":\"m1\"}]}";
            button("Scan").onPress();
            TestSupport.await(minecraft::runTasks, () -> status().contains("Found 2 models."));
            assertEquals(Arrays.asList("m1", "m2"), TestSupport.reload().availableModels);
        }
    }

    @Test
    void titleScreenOpensSetupUntilCompletedAndItsButtonAtAnyTime() throws Exception {
        // Unlike the plain parent, this title screen is made through ModLoader.create with its
        // title component. Showing it and running tasks opens setup while completed is false.
        Screen title = ModLoader.create(TitleScreen.class, Screen.class, Component.literal("Minecraft"));
        minecraft.gui.setScreen(title);
        minecraft.runTasks();
        assertInstanceOf(SetupScreen.class, minecraft.gui.screen());
        fill("Bot", "sk-abcdef123456", "http://127.0.0.1:1");
        button("Save").onPress();
        // Save returns to that title screen. Because completed is now true, running tasks again
        // leaves it shown, and its CT AI Setup button still opens setup.
        assertSame(title, minecraft.gui.screen());
        minecraft.runTasks();
        assertSame(title, minecraft.gui.screen());
        button("CT AI Setup").onPress();
        assertInstanceOf(SetupScreen.class, minecraft.gui.screen());
    }
}
