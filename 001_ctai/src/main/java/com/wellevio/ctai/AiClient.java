/*
 * Sends one question to an AI chat provider and returns the answer text, or fetches the list of
 * model ids the provider offers. The compatibility mode in the config decides the URL, the JSON
 * body shape, the auth headers and the JSON path the reply is read from. ask and testConnection
 * both go through send, which calls buildRequest, posts with a new HttpClient, turns non-2xx
 * statuses into messages via httpError and reads the body with extractText. listModels uses the
 * same host handling and error reporting, but issues a GET and returns a sorted list without
 * duplicates. Provider error text passes through redact before it reaches any exception message.
 */
package com.wellevio.ctai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** HTTP client for OpenAI-compatible chat APIs and provider-specific JSON formats. */
public final class AiClient {
    /**
     * Static-only helper; the private constructor prevents instances.
     */
    private AiClient() {
    }

    public static String ask(CTAIConfig config, String question) throws Exception {
        return send(config, question);
    }

    public static String testConnection(CTAIConfig config) throws Exception {
        // Uses exactly the same path as ask, so success shows that host, key, model and reply
        // parsing all work; the returned text is not compared with "OK".
        return send(config, "Reply with exactly: OK");
    }

    public static List<String> listModels(CTAIConfig config) throws Exception {
        // fromName returns OPENAI_CHAT for null or unknown names, so a mistyped mode is sent in
        // chat-completions format rather than failing.
        AiCompatibility mode = AiCompatibility.fromName(config.compatibilityMode);
        // timeoutSeconds bounds both connecting and the whole request; Redirect.NORMAL follows
        // redirects except from HTTPS to HTTP.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(config.timeoutSeconds))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        String host = stripTrailingSlash(config.apiHost);
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .timeout(Duration.ofSeconds(config.timeoutSeconds))
                .header("Accept", "application/json")
                .GET();
        String url;
        switch (mode) {
            case OLLAMA -> {
                url = host + "/api/tags";
            }
            case GOOGLE_GEMINI -> {
                // The key goes in the query string, URL-encoded; a null key is encoded as an empty
                // string.
                url = host + "/v1beta/models?key=" + encode(config.apiKey);
            }
            case ANTHROPIC_MESSAGES -> {
                url = withVersion(host, "/v1") + "/models";
                builder.header("x-api-key", config.apiKey);
                builder.header("anthropic-version", "2023-06-01");
            }
            default -> {
                url = withVersion(host, "/v1") + "/models";
                // The Authorization header is left off when the key is null or blank.
                if (config.apiKey != null && !config.apiKey.isBlank()) {
                    builder.header("Authorization", "Bearer " + config.apiKey);
                }
                if (mode == AiCompatibility.OPENROUTER) {
                    builder.header("HTTP-Referer", "https://project.example");
                    builder.header("X-Title", "MINECRAFT_CT_AI");
                }
            }
        }
        builder.uri(URI.create(url));
        HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any status outside 200–299 becomes an IllegalStateException whose message is built by
        // httpError from a status hint and the redacted body.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException(httpError(response.statusCode(), response.body(), mode, config));
        }

        JsonElement root;
        try {
            root = JsonParser.parseString(response.body());
        } catch (RuntimeException exception) {
            throw new IllegalStateException("Invalid model list response from provider");
        }
        if (root == null || !root.isJsonObject()) {
            throw new IllegalStateException("Unexpected model list shape from provider");
        }
        JsonObject object = root.getAsJsonObject();
        // The set drops ids that repeat, including ones that only match after the "models/" prefix
        // is stripped; the sort then gives alphabetical order.
        LinkedHashSet<String> models = new LinkedHashSet<>();
        // OLLAMA and GOOGLE_GEMINI list entries under "models" keyed by "name"; every other mode
        // reads "data" keyed by "id".
        if (mode == AiCompatibility.OLLAMA) {
            collectIds(models, object.get("models"), "name");
        } else if (mode == AiCompatibility.GOOGLE_GEMINI) {
            collectIds(models, object.get("models"), "name");
        } else {
            collectIds(models, object.get("data"), "id");
        }
        List<String> result = new ArrayList<>(models);
        Collections.sort(result);
        return result;
    }

    /**
     * Skips, without error, a missing or non-array list, entries that aren't objects, and values
     * that are absent, non-primitive or blank. A value of "models/gemini-1.5-flash" is stored as
     * "gemini-1.5-flash". A numeric primitive is added as its text form.
     */
    private static void collectIds(Set<String> target, JsonElement array, String field) {
        if (array == null || !array.isJsonArray()) {
            return;
        }
        for (JsonElement element : array.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonElement value = element.getAsJsonObject().get(field);
            if (value == null || !value.isJsonPrimitive()) {
                continue;
            }
            String id = value.getAsString();
            if (id == null || id.isBlank()) {
                continue;
            }
            if (id.startsWith("models/")) {
                id = id.substring("models/".length());
            }
            target.add(id);
        }
    }

    private static String send(CTAIConfig config, String question) throws Exception {
        AiCompatibility mode = AiCompatibility.fromName(config.compatibilityMode);
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(config.timeoutSeconds))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // An unsupported mode throws IllegalArgumentException here, before any network call is
        // made.
        HttpRequest request = buildRequest(mode, config, question);
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException(httpError(response.statusCode(), response.body(), mode, config));
        }
        return extractText(mode, response.body(), config);
    }

    /**
     * The first switch fills the URL and JSON body for the mode; the second adds auth headers. A
     * new mode needs a case in both, and in extractText.
     */
    private static HttpRequest buildRequest(AiCompatibility mode, CTAIConfig config, String question) {
        String host = stripTrailingSlash(config.apiHost);
        JsonObject body = new JsonObject();
        String url;
        switch (mode) {
            // Chat-completions shape: a system message then a user message, plus temperature and
            // max_tokens. CUSTOM's default host already ends in /v1, so withVersion only appends
            // /chat/completions.
            case OPENAI_CHAT, OPENROUTER, DEEPSEEK, GROQ, CUSTOM -> {
                url = withVersion(host, "/v1") + "/chat/completions";
                body.addProperty("model", config.model);
                JsonArray messages = new JsonArray();
                messages.add(message("system", config.systemPrompt));
                messages.add(message("user", question));
                body.add("messages", messages);
                body.addProperty("temperature", config.temperature);
                body.addProperty("max_tokens", config.maxTokens);
            }
            // The system prompt goes in "instructions" and the question is sent as a plain string
            // "input"; no temperature is sent for this mode.
            case OPENAI_RESPONSES -> {
                url = withVersion(host, "/v1") + "/responses";
                body.addProperty("model", config.model);
                body.addProperty("instructions", config.systemPrompt);
                body.addProperty("input", question);
                body.addProperty("max_output_tokens", config.maxTokens);
            }
            // The system prompt is a top-level "system" field, so "messages" holds only the user
            // turn.
            case ANTHROPIC_MESSAGES -> {
                url = withVersion(host, "/v1") + "/messages";
                body.addProperty("model", config.model);
                body.addProperty("system", config.systemPrompt);
                JsonArray messages = new JsonArray();
                messages.add(message("user", question));
                body.add("messages", messages);
                body.addProperty("max_tokens", config.maxTokens);
                body.addProperty("temperature", config.temperature);
            }
            case GOOGLE_GEMINI -> {
                // Model and key are URL-encoded into the path and query. This body carries no
                // temperature or token limit.
                url = host + "/v1beta/models/" + encode(config.model) + ":generateContent?key=" + encode(config.apiKey);
                JsonObject system = new JsonObject();
                JsonArray systemParts = new JsonArray();
                JsonObject systemText = new JsonObject();
                systemText.addProperty("text", config.systemPrompt);
                systemParts.add(systemText);
                system.add("parts", systemParts);
                body.add("system_instruction", system);

                JsonArray contents = new JsonArray();
                JsonObject user = new JsonObject();
                user.addProperty("role", "user");
                JsonArray parts = new JsonArray();
                JsonObject part = new JsonObject();
                part.addProperty("text", question);
                parts.add(part);
                user.add("parts", parts);
                contents.add(user);
                body.add("contents", contents);
            }
            case OLLAMA -> {
                url = host + "/api/chat";
                body.addProperty("model", config.model);
                JsonArray messages = new JsonArray();
                messages.add(message("system", config.systemPrompt));
                messages.add(message("user", question));
                body.add("messages", messages);
                // With stream false a single JSON object comes back, which extractText reads at
                // message.content.
                body.addProperty("stream", false);
            }
            // Every current constant has a case above, so this branch is reached only by a
            // constant added without one.
            default -> throw new IllegalArgumentException("Unsupported compatibility mode: " + mode);
        }

        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(config.timeoutSeconds))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));

        // OLLAMA and GOOGLE_GEMINI get no auth header; the Gemini key is already in the URL.
        switch (mode) {
            case OLLAMA -> {
                // Local provider; no authentication header.
            }
            case GOOGLE_GEMINI -> {
                // The key is already passed in the query string.
            }
            case ANTHROPIC_MESSAGES -> {
                builder.header("x-api-key", config.apiKey);
                builder.header("anthropic-version", "2023-06-01");
            }
            default -> {
                // Covers OPENAI_CHAT, OPENAI_RESPONSES, DEEPSEEK, GROQ, CUSTOM and OPENROUTER.
                builder.header("Authorization", "Bearer " + config.apiKey);
                if (mode == AiCompatibility.OPENROUTER) {
                    // The same two identifying headers are sent by listModels for OPENROUTER.
                    builder.header("HTTP-Referer", "https://project.example");
                    builder.header("X-Title", "MINECRAFT_CT_AI");
                }
            }
        }
        return builder.build();
    }

    private static JsonObject message(String role, String content) {
        JsonObject object = new JsonObject();
        object.addProperty("role", role);
        object.addProperty("content", content);
        return object;
    }

    private static String extractText(AiCompatibility mode, String json, CTAIConfig config) {
        JsonElement root;
        try {
            root = JsonParser.parseString(json);
        } catch (RuntimeException exception) {
            throw new IllegalStateException("Invalid response from provider");
        }
        if (!root.isJsonObject()) {
            throw new IllegalStateException("Unexpected response shape from provider");
        }
        JsonObject object = root.getAsJsonObject();
        // An "error" member other than JSON null counts as failure even on a 2xx response; a
        // string value is used directly, an object gives its "message" field, and the text is
        // redacted.
        if (object.has("error") && !object.get("error").isJsonNull()) {
            JsonElement error = object.get("error");
            String message = error.isJsonPrimitive() ? error.getAsString() : errorMessage(error);
            throw new IllegalStateException("Provider error: " + redact(message, config));
        }
        // Chat modes try choices[0].message.content, then choices[0].text; OPENAI_RESPONSES tries
        // content[0].text of each output item in turn (a reasoning item has none), then top-level
        // output_text. firstString takes only JSON strings, so a null content moves on to the
        // fallback. OLLAMA uses stringValue, which also accepts numbers and booleans.
        String text = switch (mode) {
            case OPENAI_CHAT, OPENROUTER, DEEPSEEK, GROQ, CUSTOM -> firstString(
                    path(object, "choices", 0, "message", "content"),
                    path(object, "choices", 0, "text")
            );
            case OPENAI_RESPONSES -> {
                String found = null;
                for (int i = 0; found == null && path(object, "output", i) != null; i++) {
                    found = firstString(path(object, "output", i, "content", 0, "text"));
                }
                yield found != null ? found : firstString(path(object, "output_text"));
            }
            case ANTHROPIC_MESSAGES -> firstString(path(object, "content", 0, "text"));
            case GOOGLE_GEMINI -> firstString(path(object, "candidates", 0, "content", "parts", 0, "text"));
            case OLLAMA -> stringValue(object, "message", "content");
        };
        // A null or blank answer is raised as an error, so callers of ask always get non-blank
        // text.
        if (text == null || text.isBlank()) {
            throw new IllegalStateException("Provider returned an empty answer");
        }
        return text;
    }

    private static String errorMessage(JsonElement error) {
        if (error != null && error.isJsonObject()) {
            JsonElement message = error.getAsJsonObject().get("message");
            if (message != null && message.isJsonPrimitive()) {
                return message.getAsString();
            }
        }
        // Returned when the error is not an object or its "message" is missing or not a primitive.
        return "unknown error";
    }

    private static String httpError(int status, String body, AiCompatibility mode, CTAIConfig config) {
        // For example, 503 falls to default and gets the server-error hint; 400 gets "Request
        // rejected by the provider."
        String hint = switch (status) {
            case 401 -> "Authentication failed. The API key was rejected. Check that the key is complete (not masked), belongs to "
                    + mode.getDisplayName() + ", is not expired, and the account has credit.";
            case 403 -> "Access denied. Check the key permissions and model access.";
            case 404 -> "Endpoint or model not found. Check the API host and model name.";
            case 429 -> "Rate limited or quota exhausted. Wait and retry, or check your provider quota.";
            default -> status >= 500 ? "Provider server error. Try again later." : "Request rejected by the provider.";
        };
        String detail = redact(providerMessage(body), config);
        // The provider detail is cut to 160 characters plus "..."; an empty detail leaves the
        // "Provider said:" part out.
        return "HTTP " + status + " - " + hint + (detail.isEmpty() ? "" : " Provider said: " + trim(detail, 160));
    }

    /** Pull the provider's own error message out of a JSON body. */
    private static String providerMessage(String body) {
        // Order tried: error.message, error as a string, top-level "message". A blank body,
        // non-object JSON, unparsable JSON or none of these yields "", which httpError treats as
        // no detail.
        if (body == null || body.isBlank()) {
            return "";
        }
        try {
            JsonElement root = JsonParser.parseString(body);
            if (!root.isJsonObject()) {
                return "";
            }
            JsonObject object = root.getAsJsonObject();
            JsonElement error = object.get("error");
            if (error != null && error.isJsonObject()) {
                return errorMessage(error);
            }
            if (error != null && error.isJsonPrimitive()) {
                return error.getAsString();
            }
            JsonElement message = object.get("message");
            return message != null && message.isJsonPrimitive() ? message.getAsString() : "";
        } catch (RuntimeException exception) {
            return "";
        }
    }

    /**
     * The configured key is replaced first, then generic patterns: values after api_key-style
     * labels, runs of two or more asterisks followed by key characters, sk- tokens and UUIDs.
     * Whitespace is then collapsed. For example, "invalid api_key: abc123xyz" becomes "invalid
     * api_key: [REDACTED]".
     */
    private static String redact(String text, CTAIConfig config) {
        if (text == null || text.isBlank()) {
            return "";
        }
        String result = text;
        if (config.apiKey != null && !config.apiKey.isBlank()) {
            result = result.replace(config.apiKey, "[REDACTED]");
        }
        result = result.replaceAll("(?i)(api[_-]?key[\"':=\\s]*)[A-Za-z0-9_\\-*]{6,}", "$1[REDACTED]");
        result = result.replaceAll("\\*{2,}[A-Za-z0-9_-]+", "[REDACTED]");
        result = result.replaceAll("\\bsk-[A-Za-z0-9_-]{6,}", "[REDACTED]");
        result = result.replaceAll("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}", "[REDACTED]");
        return result.replaceAll("\\s+", " ").trim();
    }

    /**
     * Integer keys index arrays and String keys look up object members; a type mismatch, missing
     * member or index past the end returns null instead of throwing. For example, path(obj,
     * "choices", 0, "text") with an empty "choices" array gives null. A final member holding JSON
     * null is returned as JsonNull, not null.
     */
    private static JsonElement path(JsonObject root, Object... keys) {
        JsonElement current = root;
        for (Object key : keys) {
            if (current == null || (!current.isJsonObject() && !current.isJsonArray())) {
                return null;
            }
            if (key instanceof Integer index) {
                if (!current.isJsonArray() || index >= current.getAsJsonArray().size()) {
                    return null;
                }
                current = current.getAsJsonArray().get(index);
            } else if (key instanceof String name) {
                if (!current.isJsonObject() || !current.getAsJsonObject().has(name)) {
                    return null;
                }
                current = current.getAsJsonObject().get(name);
            }
        }
        return current;
    }

    /**
     * The String[] is cast to Object[] so it is passed as the varargs array rather than as one
     * key.
     */
    private static String stringValue(JsonObject root, String... keys) {
        JsonElement element = path(root, (Object[]) keys);
        return element != null && element.isJsonPrimitive() ? element.getAsJsonPrimitive().getAsString() : null;
    }

    private static String firstString(JsonElement... candidates) {
        for (JsonElement candidate : candidates) {
            if (candidate != null && candidate.isJsonPrimitive()) {
                JsonPrimitive primitive = candidate.getAsJsonPrimitive();
                if (primitive.isString()) {
                    return primitive.getAsString();
                }
            }
        }
        return null;
    }

    private static String withVersion(String host, String version) {
        String clean = stripTrailingSlash(host);
        return clean.endsWith(version) ? clean : clean + version;
    }

    private static String stripTrailingSlash(String value) {
        // A null host becomes "", and surrounding whitespace and every trailing slash are removed,
        // so "h//" gives "h".
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String trim(String value, int max) {
        if (value == null) {
            return "";
        }
        String clean = value.replaceAll("\\s+", " ").trim();
        // A cut value is max characters plus "...", so the result can be max + 3 long.
        return clean.length() <= max ? clean : clean.substring(0, max) + "...";
    }
}
