/*
 * Lists each supported request format with its display name, default host, default model and
 * whether an API key is required; fromName maps a stored mode name back to a constant.
 */
package com.wellevio.ctai;

/** Supported AI API formats. */
public enum AiCompatibility {
    OPENAI_CHAT("OpenAI Chat Completions", "https://api.openai.com", "gpt-4o-mini", true),
    OPENAI_RESPONSES("OpenAI Responses API", "https://api.openai.com", "gpt-4o-mini", true),
    ANTHROPIC_MESSAGES("Anthropic Messages", "https://api.anthropic.com", "claude-3-5-haiku-latest", true),
    GOOGLE_GEMINI("Google Gemini", "https://generativelanguage.googleapis.com", "gemini-1.5-flash", true),
    OLLAMA("Ollama", "http://localhost:11434", "llama3.1", false),
    DEEPSEEK("DeepSeek", "https://api.deepseek.com", "deepseek-chat", true),
    OPENROUTER("OpenRouter", "https://openrouter.ai/api", "openai/gpt-4o-mini", true),
    GROQ("Groq", "https://api.groq.com/openai", "llama-3.3-70b-versatile", true),
    /**
     * CUSTOM's default host already includes /v1, unlike the others, which AiClient's withVersion
     * leaves as it is. CUSTOM and OLLAMA are the only constants marked as not needing a key.
     */
    CUSTOM("Custom / OpenAI-compatible", "http://localhost:8000/v1", "local-model", false);

    private final String displayName;
    private final String defaultHost;
    private final String defaultModel;
    private final boolean requiresApiKey;

    AiCompatibility(String displayName, String defaultHost, String defaultModel, boolean requiresApiKey) {
        this.displayName = displayName;
        this.defaultHost = defaultHost;
        this.defaultModel = defaultModel;
        this.requiresApiKey = requiresApiKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDefaultHost() {
        return defaultHost;
    }

    public String getDefaultModel() {
        return defaultModel;
    }

    public boolean requiresApiKey() {
        return requiresApiKey;
    }

    /**
     * Compares against the constant name case-insensitively, so "ollama" matches but the display
     * name "Ollama" only matches by coincidence of spelling. Null or unknown names return
     * OPENAI_CHAT rather than throwing.
     */
    public static AiCompatibility fromName(String name) {
        if (name != null) {
            for (AiCompatibility mode : values()) {
                if (mode.name().equalsIgnoreCase(name)) {
                    return mode;
                }
            }
        }
        return OPENAI_CHAT;
    }
}
