/*
 * Sends one prompt to a configured chat-model provider over HTTP and returns the reply text,
 * shaping the URL, headers, JSON body and response parsing to fit the AiCompatibility mode named
 * in the config. The public calls ask, testConnection and listModels resolve the mode, build a URL
 * and go through http and readBody. A 2xx body is then walked with the path and firstString
 * helpers, while any other status becomes an IllegalStateException whose text comes from httpError
 * and redact. No state is kept between calls: every call reads host, key, model and timeout afresh
 * from the CTAIConfig it is given.
 */
package com.wellevio.ctai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stateless holder of static methods; the private constructor keeps it from being instantiated.
 */
public final class AiClient {

    private AiClient() {}

    public static String ask(CTAIConfig config, String prompt) throws Exception {
        return send(config, prompt);
    }

    /**
     * Sends a fixed short prompt through the same path as ask, so a bad host, key or model fails
     * here exactly as a real request would. The returned reply is handed back as is, without
     * checking that it equals OK.
     */
    public static String testConnection(CTAIConfig config) throws Exception {
        return send(config, "Reply with exactly: OK");
    }

    // Issues one HTTP request and returns its status and body.
    // Response bodies are capped to keep a misbehaving server from exhausting memory.
    private static Response http(String urlString, String method, String jsonBody, CTAIConfig config,
                                 AiCompatibility mode) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod(method);
            // Both timeouts come from the same config value in milliseconds, so timeoutSeconds 30
            // gives 30000 ms for connecting and again for each read.
            connection.setConnectTimeout(config.timeoutSeconds * 1000);
            connection.setReadTimeout(config.timeoutSeconds * 1000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/json");
            // Only requests with a body (the POSTs from send) declare JSON content and enable
            // output; listModels passes null and so sends a bare GET.
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
            }
            switch (mode) {
                case ANTHROPIC_MESSAGES:
                    connection.setRequestProperty("x-api-key", config.apiKey);
                    connection.setRequestProperty("anthropic-version", "2023-06-01");
                    break;
                case GOOGLE_GEMINI:
                    // The key is sent as a query parameter.
                    break;
                case OLLAMA:
                    break;
                default:
                    // Every mode not named above lands here, including OPENAI_CHAT,
                    // OPENAI_RESPONSES, GROQ, DEEPSEEK, OPENROUTER and CUSTOM. An empty or null
                    // key sends no Authorization header at all rather than a bare "Bearer ".
                    if (config.apiKey != null && !config.apiKey.isEmpty()) {
                        connection.setRequestProperty("Authorization", "Bearer " + config.apiKey);
                    }
                    if (mode == AiCompatibility.OPENROUTER) {
                        connection.setRequestProperty("HTTP-Referer", "https://ctai.example/");
                        connection.setRequestProperty("X-Title", "MINECRAFT_CT_AI");
                    }
                    break;
            }
            // The body is written and the stream closed before getResponseCode, which is the call
            // that actually completes the exchange and blocks for the reply.
            if (jsonBody != null) {
                OutputStream stream = connection.getOutputStream();
                try {
                    stream.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                } finally {
                    stream.close();
                }
            }
            int code = connection.getResponseCode();
            String body = readBody(connection, code);
            return new Response(code, body);
        } finally {
            // Disconnect runs even when writing or reading throws, so the connection is released
            // on both the success and the exception path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(HttpURLConnection connection, int code) throws Exception {
        // A 2xx status reads the normal stream and anything else reads the error stream. The error
        // stream can be null when the server sent no body, which is why an empty string is
        // returned below.
        InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        if (stream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are re-joined with a single newline, so CRLF endings become LF and a
                // trailing newline is dropped.
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(line);
                // The size check runs after appending a whole line, so the result can pass
                // 2,000,000 characters by up to one line before reading stops. Any remaining data
                // is left unread.
                if (builder.length() > 2_000_000) {
                    break;
                }
            }
        } finally {
            reader.close();
        }
        return builder.toString();
    }

    private static String send(CTAIConfig config, String userText) throws Exception {
        // Resolves the mode first, because URL, body, headers and parsing all branch on it and
        // must agree. For example, GOOGLE_GEMINI puts the model and key in the URL rather than in
        // the body or headers.
        AiCompatibility mode = AiCompatibility.fromName(config.compatibilityMode);
        String url = buildUrl(mode, config);
        String payload = buildBody(mode, config, userText);
        Response response = http(url, "POST", payload, config, mode);
        // Only 2xx statuses reach extractText. Everything else, including 3xx that were not
        // followed, is turned into an error message.
        if (response.status >= 200 && response.status < 300) {
            return extractText(mode, response.body, config);
        }
        throw new IllegalStateException(httpError(response.status, response.body, mode, config));
    }

    /**
     * Trailing slashes are stripped from the host first, so "host/" and "host" both yield the same
     * URL. withVersion also keeps a host that already ends in "/v1" from becoming "/v1/v1".
     */
    private static String buildUrl(AiCompatibility mode, CTAIConfig config) {
        String host = stripTrailingSlash(config.apiHost);
        switch (mode) {
            case ANTHROPIC_MESSAGES:
                return withVersion(host, "/v1") + "/messages";
            case GOOGLE_GEMINI:
                // Model and key are URL-encoded because they are placed directly into the path and
                // query string.
                return host + "/v1beta/models/" + encode(config.model) + ":generateContent?key=" + encode(config.apiKey);
            case OLLAMA:
                return host + "/api/chat";
            case OPENAI_RESPONSES:
                return withVersion(host, "/v1") + "/responses";
            case OPENAI_CHAT:
            case GROQ:
            case DEEPSEEK:
            case OPENROUTER:
            case CUSTOM:
                return withVersion(host, "/v1") + "/chat/completions";
            default:
                throw new IllegalArgumentException("Unsupported compatibility mode: " + mode);
        }
    }

    private static String buildBody(AiCompatibility mode, CTAIConfig config, String userText) {
        JsonObject body = new JsonObject();
        switch (mode) {
            case ANTHROPIC_MESSAGES: {
                // For ANTHROPIC_MESSAGES the system prompt is a top-level "system" field rather
                // than a message, and max_tokens is always sent.
                body.addProperty("model", config.model);
                body.addProperty("system", config.systemPrompt);
                JsonArray messages = new JsonArray();
                messages.add(message("user", userText));
                body.add("messages", messages);
                body.addProperty("max_tokens", config.maxTokens);
                body.addProperty("temperature", config.temperature);
                break;
            }
            // For GOOGLE_GEMINI the body carries no model, temperature or token limit. The model
            // travels in the URL, and the system prompt and user text each sit in a one-element
            // parts array.
            case GOOGLE_GEMINI: {
                JsonObject system = new JsonObject();
                JsonArray systemParts = new JsonArray();
                JsonObject systemPart = new JsonObject();
                systemPart.addProperty("text", config.systemPrompt);
                systemParts.add(systemPart);
                system.add("parts", systemParts);
                body.add("system_instruction", system);
                JsonArray contents = new JsonArray();
                JsonObject content = new JsonObject();
                content.addProperty("role", "user");
                JsonArray parts = new JsonArray();
                JsonObject part = new JsonObject();
                part.addProperty("text", userText);
                parts.add(part);
                content.add("parts", parts);
                contents.add(content);
                body.add("contents", contents);
                break;
            }
            case OLLAMA: {
                body.addProperty("model", config.model);
                JsonArray messages = new JsonArray();
                messages.add(message("system", config.systemPrompt));
                messages.add(message("user", userText));
                body.add("messages", messages);
                // Turning streaming off makes the reply a single JSON object, which is the only
                // shape extractText can parse.
                body.addProperty("stream", false);
                break;
            }
            // OPENAI_RESPONSES sends instructions and input as plain strings with
            // max_output_tokens and no temperature.
            case OPENAI_RESPONSES:
                body.addProperty("model", config.model);
                body.addProperty("instructions", config.systemPrompt);
                body.addProperty("input", userText);
                body.addProperty("max_output_tokens", config.maxTokens);
                break;
            case OPENAI_CHAT:
            case GROQ:
            case DEEPSEEK:
            case OPENROUTER:
            case CUSTOM:
                body.addProperty("model", config.model);
                JsonArray messages = new JsonArray();
                messages.add(message("system", config.systemPrompt));
                messages.add(message("user", userText));
                body.add("messages", messages);
                body.addProperty("temperature", config.temperature);
                body.addProperty("max_tokens", config.maxTokens);
                break;
            default:
                throw new IllegalArgumentException("Unsupported compatibility mode: " + mode);
        }
        return body.toString();
    }

    /**
     * Fetches the provider's model identifiers with a GET, returning them de-duplicated and sorted
     * alphabetically. A valid object without the expected array yields an empty list rather than
     * an error.
     */
    public static List<String> listModels(CTAIConfig config) throws Exception {
        AiCompatibility mode = AiCompatibility.fromName(config.compatibilityMode);
        String host = stripTrailingSlash(config.apiHost);
        String url;
        switch (mode) {
            case GOOGLE_GEMINI:
                url = host + "/v1beta/models?key=" + encode(config.apiKey);
                break;
            case OLLAMA:
                url = host + "/api/tags";
                break;
            // ANTHROPIC_MESSAGES builds the same URL as the default branch but is listed
            // separately; its headers still come from the mode-specific branch in http.
            case ANTHROPIC_MESSAGES:
                url = withVersion(host, "/v1") + "/models";
                break;
            default:
                url = withVersion(host, "/v1") + "/models";
                break;
        }
        Response response = http(url, "GET", null, config, mode);
        if (response.status < 200 || response.status >= 300) {
            throw new IllegalStateException(httpError(response.status, response.body, mode, config));
        }
        JsonElement element;
        try {
            element = new JsonParser().parse(response.body);
        } catch (RuntimeException broken) {
            throw new IllegalStateException("Invalid model list response from provider");
        }
        if (element == null || !element.isJsonObject()) {
            throw new IllegalStateException("Unexpected model list shape from provider");
        }
        JsonObject root = element.getAsJsonObject();
        // The LinkedHashSet removes duplicate ids; the later sort means its insertion order does
        // not affect the result.
        Set<String> ids = new LinkedHashSet<String>();
        if (mode == AiCompatibility.GOOGLE_GEMINI) {
            collectIds(ids, root.get("models"), "name");
        } else if (mode == AiCompatibility.OLLAMA) {
            collectIds(ids, root.get("models"), "name");
        } else {
            collectIds(ids, root.get("data"), "id");
        }
        List<String> result = new ArrayList<String>(ids);
        Collections.sort(result);
        return result;
    }

    /**
     * Takes the named string field from each object in the array and silently skips non-objects,
     * missing or non-primitive fields and empty strings. A leading "models/" is cut off, so
     * "models/abc" is stored as "abc".
     */
    private static void collectIds(Set<String> target, JsonElement list, String field) {
        if (list == null || !list.isJsonArray()) {
            return;
        }
        for (JsonElement entry : list.getAsJsonArray()) {
            if (!entry.isJsonObject()) {
                continue;
            }
            JsonElement value = entry.getAsJsonObject().get(field);
            if (value == null || !value.isJsonPrimitive()) {
                continue;
            }
            String id = value.getAsString();
            if (id != null && !id.isEmpty()) {
                target.add(id.startsWith("models/") ? id.substring("models/".length()) : id);
            }
        }
    }

    private static JsonObject message(String role, String content) {
        JsonObject object = new JsonObject();
        object.addProperty("role", role);
        object.addProperty("content", content);
        return object;
    }

    /**
     * Parses a 2xx body, rejects it if it carries a top-level "error" other than JSON null, then
     * picks the reply text from the location used by the mode. A missing, non-string or
     * whitespace-only answer all end in the same "empty answer" exception.
     */
    private static String extractText(AiCompatibility mode, String body, CTAIConfig config) {
        JsonElement element;
        try {
            element = new JsonParser().parse(body);
        } catch (RuntimeException broken) {
            throw new IllegalStateException("Invalid response from provider");
        }
        if (!element.isJsonObject()) {
            throw new IllegalStateException("Unexpected response shape from provider");
        }
        JsonObject root = element.getAsJsonObject();
        if (root.has("error") && !root.get("error").isJsonNull()) {
            JsonElement error = root.get("error");
            // The error may be a plain string or an object. An object without a string "message"
            // is reported as "unknown error", and either way the text is redacted before it goes
            // into the exception.
            String message = error.isJsonPrimitive() ? error.getAsString() : errorMessage(error);
            throw new IllegalStateException("Provider error: " + redact(message, config));
        }
        String text = null;
        switch (mode) {
            case ANTHROPIC_MESSAGES:
                text = firstString(path(root, "content", 0, "text"));
                break;
            case GOOGLE_GEMINI:
                text = firstString(path(root, "candidates", 0, "content", "parts", 0, "text"));
                break;
            case OLLAMA:
                text = stringValue(root, "message", "content");
                break;
            case OPENAI_RESPONSES:
                // firstString tries content[0].text of each output item in turn (a reasoning item
                // has none) and only then falls back to a top-level output_text.
                for (int i = 0; text == null && path(root, "output", i) != null; i++) {
                    text = firstString(path(root, "output", i, "content", 0, "text"));
                }
                if (text == null) {
                    text = firstString(path(root, "output_text"));
                }
                break;
            case OPENAI_CHAT:
            case GROQ:
            case DEEPSEEK:
            case OPENROUTER:
            case CUSTOM:
                // Chat-style replies are read from choices[0].message.content, with
                // choices[0].text as the fallback for completion-shaped answers.
                text = firstString(
                        path(root, "choices", 0, "message", "content"),
                        path(root, "choices", 0, "text"));
                break;
            default:
                break;
        }
        if (text == null || text.trim().isEmpty()) {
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
        return "unknown error";
    }

    // Turns a non-2xx response into a clear, actionable message without leaking the key.
    private static String httpError(int code, String body, AiCompatibility mode, CTAIConfig config) {
        String reason;
        switch (code) {
            case 401:
                reason = "Authentication failed. The API key was rejected. Check that the key is complete (not masked), belongs to "
                        + mode.getDisplayName() + ", is not expired, and the account has credit.";
                break;
            case 403:
                reason = "Access denied. Check the key permissions and model access.";
                break;
            case 404:
                reason = "Endpoint or model not found. Check the API host and model name.";
                break;
            case 429:
                reason = "Rate limited or quota exhausted. Wait and retry, or check your provider quota.";
                break;
            default:
                // Codes without their own case are split at 500. For example, 503 becomes the
                // server-error reason and 400 becomes "Request rejected by the provider."
                reason = code >= 500 ? "Provider server error. Try again later." : "Request rejected by the provider.";
                break;
        }
        String providerMessage = redact(providerMessage(body), config);
        // The provider text is redacted before being cut to 160 characters. A 200-character
        // message therefore shows its first 160 characters plus "...", and the whole "Provider
        // said:" part is left out when nothing was found.
        return "HTTP " + code + " - " + reason
                + (providerMessage.isEmpty() ? "" : " Provider said: " + trim(providerMessage, 160));
    }

    /**
     * Looks for a message in this order: error.message, error as a plain string, then a top-level
     * message. A body that is empty, not JSON or not an object gives an empty string instead of
     * throwing.
     */
    private static String providerMessage(String body) {
        if (body == null || body.trim().isEmpty()) {
            return "";
        }
        try {
            JsonElement element = new JsonParser().parse(body);
            if (!element.isJsonObject()) {
                return "";
            }
            JsonObject root = element.getAsJsonObject();
            JsonElement error = root.get("error");
            if (error != null && error.isJsonObject()) {
                return errorMessage(error);
            }
            if (error != null && error.isJsonPrimitive()) {
                return error.getAsString();
            }
            JsonElement message = root.get("message");
            if (message != null && message.isJsonPrimitive()) {
                return message.getAsString();
            }
            return "";
        } catch (RuntimeException broken) {
            return "";
        }
    }

    // Removes the API key and any token-shaped value before text is shown to the user.
    private static String redact(String text, CTAIConfig config) {
        if (text == null || text.trim().isEmpty()) {
            return "";
        }
        String cleaned = text;
        if (config.apiKey != null && !config.apiKey.isEmpty()) {
            // The exact configured key is replaced before the generic patterns run, so a key of
            // any shape is caught even when no pattern matches it.
            cleaned = cleaned.replace(config.apiKey, "[REDACTED]");
        }
        // Keeps the label and hides a value of six or more characters after it. For example,
        // "api_key: abc123xyz" becomes "api_key: [REDACTED]".
        cleaned = cleaned.replaceAll("(?i)(api[_-]?key[\"':=\\s]*)[A-Za-z0-9_\\-*]{6,}", "$1[REDACTED]");
        // Covers partly masked values. For example, "****abcd" becomes "[REDACTED]".
        cleaned = cleaned.replaceAll("\\*{2,}[A-Za-z0-9_-]+", "[REDACTED]");
        cleaned = cleaned.replaceAll("\\bsk-[A-Za-z0-9_-]{6,}", "[REDACTED]");
        cleaned = cleaned.replaceAll("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}", "[REDACTED]");
        // Whitespace runs collapse to single spaces so multi-line provider text fits on one line.
        return cleaned.replaceAll("\\s+", " ").trim();
    }

    /**
     * Walks the tree using Integer keys as array indexes and String keys as object fields,
     * returning null as soon as a step does not fit. For example, path(root, "choices", 0, "text")
     * is null when choices is empty. Keys of any other type leave the position unchanged.
     */
    private static JsonElement path(JsonObject root, Object... path) {
        JsonElement current = root;
        for (Object key : path) {
            if (current == null || (!current.isJsonObject() && !current.isJsonArray())) {
                return null;
            }
            if (key instanceof Integer) {
                int index = (Integer) key;
                if (!current.isJsonArray() || index >= current.getAsJsonArray().size()) {
                    return null;
                }
                current = current.getAsJsonArray().get(index);
            } else if (key instanceof String) {
                if (!current.isJsonObject() || !current.getAsJsonObject().has((String) key)) {
                    return null;
                }
                current = current.getAsJsonObject().get((String) key);
            }
        }
        return current;
    }

    private static String stringValue(JsonObject root, String... keys) {
        JsonElement value = path(root, (Object[]) keys);
        // Unlike firstString, this accepts any primitive, so a number or boolean is returned in
        // its string form.
        return value != null && value.isJsonPrimitive() ? value.getAsJsonPrimitive().getAsString() : null;
    }

    /**
     * Returns the first element that is a JSON string. Numbers, booleans, null entries and
     * containers are skipped, and null is returned when nothing qualifies.
     */
    private static String firstString(JsonElement... elements) {
        for (JsonElement element : elements) {
            if (element != null && element.isJsonPrimitive()) {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (primitive.isString()) {
                    return primitive.getAsString();
                }
            }
        }
        return null;
    }

    private static String withVersion(String host, String version) {
        String base = stripTrailingSlash(host);
        return base.endsWith(version) ? base : base + version;
    }

    private static String stripTrailingSlash(String value) {
        // A null host becomes an empty string, so URL building continues and fails later at
        // connection time rather than with a NullPointerException here.
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static String encode(String value) {
        try {
            // Null turns into an empty parameter. The checked exception cannot occur for UTF-8,
            // but if it did the raw value would be returned unencoded.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value == null ? "" : value;
        }
    }

    private static String trim(String value, int max) {
        if (value == null) {
            return "";
        }
        String clean = value.replaceAll("\\s+", " ").trim();
        return clean.length() <= max ? clean : clean.substring(0, max) + "...";
    }

    /**
     * Immutable pair of HTTP status and body text (possibly empty), produced by http and read by
     * send and listModels.
     */
    private static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
