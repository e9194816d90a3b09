/*
 * Checks CTAIConfig against the real config/ctai.json in the working directory. Values written by
 * save have to come back after a reload, missing or malformed files have to leave the defaults,
 * and the static keyIssue and maskKey helpers are checked on their own. TestSupport.reload clears
 * the cached instance, so each get reads the file again.
 */
package com.wellevio.ctai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CTAIConfigTest {
    @Test
    void whatSaveWroteIsWhatTheNextStartReads() throws Exception {
        // freshConfig deletes the saved file and returns the instance that get() now holds, so the
        // static save writes exactly the fields set below.
        CTAIConfig config = TestSupport.freshConfig();
        config.botName = "Bob";
        config.compatibilityMode = "OLLAMA";
        config.temperature = 1.25;
        config.availableModels = Arrays.asList("a", "b");
        config.completed = true;
        CTAIConfig.save();

        // reload drops the cached instance, so these values can only have come from the file that
        // save wrote.
        CTAIConfig loaded = TestSupport.reload();
        assertEquals("Bob", loaded.botName);
        assertEquals("OLLAMA", loaded.compatibilityMode);
        assertEquals(1.25, loaded.temperature);
        assertEquals(Arrays.asList("a", "b"), loaded.availableModels);
        assertTrue(loaded.completed);
    }

    @Test
    void missingFieldsAndUnreadableFilesKeepTheDefaults() throws Exception {
        TestSupport.freshConfig();
        // A file holding only botName keeps that value, while every other field keeps its default.
        Files.write(TestSupport.CONFIG_FILE, "{\"botName\":\"Bob\"}".getBytes(StandardCharsets.UTF_8));
        CTAIConfig loaded = TestSupport.reload();
        assertEquals("Bob", loaded.botName);
        assertEquals("OPENAI_CHAT", loaded.compatibilityMode);
        assertEquals("https://api.openai.com", loaded.apiHost);
        assertEquals(512, loaded.maxTokens);
        assertEquals(1.0, loaded.uiScale);
        assertFalse(loaded.completed);

        // Unparseable JSON falls back to the full defaults, botName "CT AI" included, instead of
        // throwing.
        Files.write(TestSupport.CONFIG_FILE, "{not json".getBytes(StandardCharsets.UTF_8));
        assertEquals("CT AI", TestSupport.reload().botName);
    }

    @Test
    void keyIssueAsksForAKeyWhereNeededAndRefusesMaskedOnes() {
        // A blank key is an issue for OPENAI_CHAT, while an empty one is accepted for OLLAMA. Keys
        // holding "****" or "..." look like masked ones and are refused whatever the mode.
        assertNotNull(CTAIConfig.keyIssue(" ", AiCompatibility.OPENAI_CHAT));
        assertNull(CTAIConfig.keyIssue("", AiCompatibility.OLLAMA));
        assertNotNull(CTAIConfig.keyIssue("sk-****abcd", AiCompatibility.CUSTOM));
        assertNotNull(CTAIConfig.keyIssue("sk-abc...wxyz", AiCompatibility.OPENAI_CHAT));
        assertNull(CTAIConfig.keyIssue("sk-abcdef123456", AiCompatibility.OPENAI_CHAT));
    }

    @Test
    void maskKeyShowsOnlyTheEnds() {
        assertEquals("(none)", CTAIConfig.maskKey(null));
        // Keeps the first four and the last four characters: "sk-abcdefgh123456" becomes "sk-a" +
        // "..." + "3456".
        assertEquals("sk-a...3456", CTAIConfig.maskKey("sk-abcdefgh123456"));
        // Even a short six-character key must not reveal its middle.
        assertFalse(CTAIConfig.maskKey("abcdef").contains("bcde"));
    }
}
