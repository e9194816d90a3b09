/*
 * The mod's settings, one instance shared by the setup screen, the agent commands and AiClient.
 * get() reads config/ctai.json under the game directory (the working directory) on first use;
 * save() writes the instance back. A missing or unreadable file gives the defaults, and a field the
 * file lacks keeps its default. keyIssue and maskKey serve the setup screen's checks and status.
 */
package com.wellevio.ctai;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class CTAIConfig {
    private static final Path FILE = Paths.get("config", "ctai.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    static CTAIConfig instance;

    public String botName = "CT AI";
    public String apiKey = "";
    public String apiHost = AiCompatibility.OPENAI_CHAT.getDefaultHost();
    public String model = AiCompatibility.OPENAI_CHAT.getDefaultModel();
    public String systemPrompt = "You are a helpful assistant in Minecraft. Answer briefly.";
    public String compatibilityMode = AiCompatibility.OPENAI_CHAT.name();
    public double temperature = 0.7;
    public int maxTokens = 512;
    public int timeoutSeconds = 30;
    public boolean agentEnabled = false;
    public double uiScale = 1.0;
    public List<String> availableModels = new ArrayList<>();
    public boolean completed = false;

    public static synchronized CTAIConfig get() {
        if (instance == null) {
            instance = new CTAIConfig();
            try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                CTAIConfig loaded = GSON.fromJson(reader, CTAIConfig.class);
                if (loaded != null) {
                    instance = loaded;
                }
            } catch (IOException | RuntimeException e) {
                // No file yet, or one that can't be read: the defaults stand.
            }
        }
        return instance;
    }

    public static synchronized void save() {
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(get(), writer);
            }
        } catch (IOException e) {
            System.err.println("[ctai] Could not save " + FILE.toAbsolutePath() + ": " + e);
        }
    }

    /** Null when the key can be used with the mode, else a one-line message for the status line. */
    public static String keyIssue(String key, AiCompatibility mode) {
        String clean = key == null ? "" : key.trim();
        if (clean.isEmpty()) {
            return mode.requiresApiKey() ? "An API key is required for " + mode.getDisplayName() + "." : null;
        }
        if (clean.contains("**") || clean.contains("...") || clean.contains("\u2026")) {
            return "The API key looks masked. Paste the whole key, not the one the dashboard shows.";
        }
        return null;
    }

    /** The key as the status line may show it: at most a quarter of it, from each end. */
    public static String maskKey(String key) {
        if (key == null || key.trim().isEmpty()) {
            return "(none)";
        }
        String clean = key.trim();
        int shown = Math.min(4, clean.length() / 4);
        return clean.substring(0, shown) + "..." + clean.substring(clean.length() - shown);
    }
}
