/*
 * Stand-in for an AI chat provider; it is no model. A small HTTP server on 127.0.0.1 that answers
 * the calls the mod makes in each request format, whatever path prefix the host carries: chat
 * completions, responses, messages, Gemini generateContent, Ollama chat, and the model lists. It
 * reads the key where each format sends it (a wrong or missing one gets 401 naming the key it got),
 * the model (an unknown one gets 404) and the user's text, and replies in the format's own shape
 * with the model's name and the user's text, cut to the token limit (in words) where one is sent.
 * It prints one line per request. Usage: StandInProvider <port> <key> <model> [<model> ...]
 */
package com.wellevio.ctai.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInProvider {
    private static final Pattern GEMINI = Pattern.compile(".*/v1beta/models/([^/]+):generateContent");

    private final String key;
    private final List<String> models;

    private StandInProvider(String key, List<String> models) {
        this.key = key;
        this.models = models;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Usage: StandInProvider <port> <key> <model> [<model> ...]");
            System.exit(2);
        }
        StandInProvider provider = new StandInProvider(args[1], Arrays.asList(args).subList(2, args.length));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", provider::handle);
        server.start();
        System.out.println("Stand-in AI provider on http://127.0.0.1:" + server.getAddress().getPort() + ", models " + provider.models);
    }

    /** A request answered with an error status and message. */
    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String[] model = {"-"};
        int status = 200;
        JsonElement reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = method.equals("POST") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
            reply = answer(method, path, exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body, model);
        } catch (Failure failure) {
            status = failure.status;
            reply = error(path, failure.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply = error(path, "Malformed request: " + e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(method + " " + path + " model=" + model[0] + " -> " + status);
    }

    private JsonElement answer(String method, String path, String query, Headers headers, JsonObject body, String[] model) {
        Matcher gemini = GEMINI.matcher(path);
        if (method.equals("GET") && path.endsWith("/v1beta/models")) {
            checkKey(queryKey(query));
            return list("models", "name", "models/");
        } else if (method.equals("GET") && path.endsWith("/api/tags")) {
            return list("models", "name", "");
        } else if (method.equals("GET") && path.endsWith("/v1/models")) {
            checkKey(headers.containsKey("x-api-key") ? headers.getFirst("x-api-key") : bearer(headers));
            return list("data", "id", "");
        } else if (!method.equals("POST")) {
            throw new Failure(404, "No such endpoint: " + method + " " + path);
        } else if (path.endsWith("/v1/chat/completions")) {
            checkKey(bearer(headers));
            String text = reply(model, body.get("model"), lastUser(body.getAsJsonArray("messages")), body.get("max_tokens"));
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message("assistant", text));
            choice.addProperty("finish_reason", "stop");
            JsonObject out = object("object", "chat.completion", "model", model[0]);
            out.add("choices", array(choice));
            return out;
        } else if (path.endsWith("/v1/responses")) {
            checkKey(bearer(headers));
            // The Responses API also accepts input as an array of items; here getAsString on an
            // array throws, and handle turns that into a 400.
            String text = reply(model, body.get("model"), required(body.get("input"), "input").getAsString(), body.get("max_output_tokens"));
            JsonObject content = object("type", "output_text", "text", text);
            JsonObject output = object("type", "message", "role", "assistant");
            output.add("content", array(content));
            JsonObject out = object("object", "response", "model", model[0]);
            // A successful response carries its error member as JSON null.
            out.add("error", JsonNull.INSTANCE);
            out.add("output", array(output));
            return out;
        } else if (path.endsWith("/v1/messages")) {
            checkKey(headers.getFirst("x-api-key"));
            if (!headers.containsKey("anthropic-version")) {
                throw new Failure(400, "anthropic-version header is required");
            }
            // Anthropic's Messages API requires max_tokens and rejects requests without it; here a
            // missing max_tokens just leaves the reply uncut, and the top-level system member is
            // ignored.
            String text = reply(model, body.get("model"), lastUser(body.getAsJsonArray("messages")), body.get("max_tokens"));
            JsonObject out = object("type", "message", "role", "assistant");
            out.addProperty("model", model[0]);
            out.add("content", array(object("type", "text", "text", text)));
            out.addProperty("stop_reason", "end_turn");
            return out;
        } else if (gemini.matches()) {
            // Gemini also accepts its key in an x-goog-api-key header; this stub reads it only
            // from the key query parameter, so a header-only key gets 401.
            checkKey(queryKey(query));
            JsonArray contents = required(body.get("contents"), "contents").getAsJsonArray();
            JsonArray parts = contents.get(contents.size() - 1).getAsJsonObject().getAsJsonArray("parts");
            JsonElement limit = body.has("generationConfig") ? body.getAsJsonObject("generationConfig").get("maxOutputTokens") : null;
            String text = reply(model, new JsonPrimitive(URLDecoder.decode(gemini.group(1), StandardCharsets.UTF_8)),
                    parts.get(0).getAsJsonObject().get("text").getAsString(), limit);
            JsonObject content = object("role", "model");
            content.add("parts", array(object("text", text)));
            JsonObject candidate = object("finishReason", "STOP");
            candidate.add("content", content);
            JsonObject out = new JsonObject();
            out.add("candidates", array(candidate));
            return out;
        } else if (path.endsWith("/api/chat")) {
            // Ollama streams its chat reply as lines of JSON unless stream is false; this stub
            // ignores stream and always sends one object with done true.
            JsonElement limit = body.has("options") ? body.getAsJsonObject("options").get("num_predict") : null;
            String text = reply(model, body.get("model"), lastUser(body.getAsJsonArray("messages")), limit);
            JsonObject out = object("model", model[0]);
            out.add("message", message("assistant", text));
            out.addProperty("done", true);
            return out;
        }
        throw new Failure(404, "No such endpoint: " + method + " " + path);
    }

    /** The reply to the user's text: the model's name and the text, cut to the limit in words. */
    private String reply(String[] model, JsonElement requested, String user, JsonElement limit) {
        model[0] = requested == null ? "" : requested.getAsString();
        if (!models.contains(model[0])) {
            throw new Failure(404, "The model '" + model[0] + "' does not exist");
        }
        String[] words = user.trim().split("\\s+");
        int max = limit == null ? words.length : Math.min(words.length, limit.getAsInt());
        return model[0] + " heard: " + String.join(" ", Arrays.copyOf(words, max));
    }

    private void checkKey(String got) {
        if (!key.equals(got)) {
            // OpenAI's own 401 message shows only part of the key, whereas this one echoes the
            // whole key it received.
            throw new Failure(401, got == null || got.isEmpty() ? "No API key provided" : "Incorrect API key provided: " + got);
        }
    }

    private static String bearer(Headers headers) {
        String authorization = headers.getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    private static String queryKey(String query) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("key=")) {
                return URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static JsonElement required(JsonElement element, String name) {
        if (element == null) {
            throw new Failure(400, "The request has no " + name);
        }
        return element;
    }

    private static String lastUser(JsonArray messages) {
        String text = null;
        for (JsonElement message : required(messages, "messages").getAsJsonArray()) {
            if ("user".equals(message.getAsJsonObject().get("role").getAsString())) {
                text = message.getAsJsonObject().get("content").getAsString();
            }
        }
        if (text == null) {
            throw new Failure(400, "The request has no user message");
        }
        return text;
    }

    private JsonObject list(String member, String field, String prefix) {
        JsonArray entries = new JsonArray();
        for (String id : models) {
            entries.add(object(field, prefix + id));
        }
        JsonObject out = new JsonObject();
        out.add(member, entries);
        return out;
    }

    /** Ollama's errors are a plain string; the other formats' an object with a message. */
    private static JsonObject error(String path, String message) {
        JsonObject out = new JsonObject();
        if (path.endsWith("/api/chat") || path.endsWith("/api/tags")) {
            out.addProperty("error", message);
        } else {
            out.add("error", object("message", message));
        }
        return out;
    }

    private static JsonObject message(String role, String content) {
        return object("role", role, "content", content);
    }

    private static JsonObject object(String... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.addProperty(pairs[i], pairs[i + 1]);
        }
        return object;
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }
}
