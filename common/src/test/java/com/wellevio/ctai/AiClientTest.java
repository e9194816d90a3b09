/*
 * Tests AiClient.ask and AiClient.listModels against TestSupport.LocalServer, one provider format
 * at a time, by asserting both the text returned and the request the server last recorded (method,
 * path, raw query, headers and JSON body). Each call to ask first points the shared config at the
 * server and sets the canned reply, and then asks. The server keeps only the latest request, so
 * each check on path, headers or body has to come right after the call it is about. Errors are
 * checked through the IllegalStateException messages that AiClient builds from the status and the
 * body.
 */
package com.wellevio.ctai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** AiClient of the part under test, against a local server; the same test runs in both parts. */
class AiClientTest {
    /**
     * configure sets only mode, host, key and model, so the 0.7 temperature, the 512-token limit
     * and systemPrompt asserted below come from this config's own values; JUnit 5 creates a fresh
     * test instance for each test method.
     */
    private final CTAIConfig config = new CTAIConfig();

    /**
     * The order matters: configure rewrites apiHost, apiKey and model, and the reply has to be in
     * place before AiClient.ask sends the request, because the server answers with whatever reply
     * holds when the request arrives.
     */
    private String ask(TestSupport.LocalServer server, AiCompatibility mode, String hostSuffix, String reply) throws Exception {
        server.configure(config, mode, hostSuffix);
        server.reply = reply;
        return AiClient.ask(config, "What is up?");
    }

    @Test
    void chatCompletionFormatsShareOneShapeUnderTheirOwnHosts() throws Exception {
        try (TestSupport.LocalServer server = new TestSupport.LocalServer()) {
            String reply = "{\"choices\":[{\"message\":{\"content\":\"chat reply\"}}]}";
            // Each row holds the mode name, the suffix appended to the server URL, and the path
            // the request must reach. For GROQ the host ends in /openai and the request goes to
            // /openai/v1/chat/completions, so the host's own path is kept. DEEPSEEK's trailing "/"
            // and CUSTOM's "/v1/" still give a single /v1/chat/completions, so neither the slash
            // nor the /v1 is doubled.
            String[][] cases = {{"OPENAI_CHAT", "", "/v1/chat/completions"}, {"DEEPSEEK", "/", "/v1/chat/completions"},
                    {"GROQ", "/openai", "/openai/v1/chat/completions"}, {"OPENROUTER", "/api", "/api/v1/chat/completions"},
                    {"CUSTOM", "/v1/", "/v1/chat/completions"}};
            for (String[] c : cases) {
                // The third argument is the mode name, so a failure reports which row broke.
                assertEquals("chat reply", ask(server, AiCompatibility.valueOf(c[0]), c[1], reply), c[0]);
                assertEquals(c[2], server.path, c[0]);
                assertEquals("Bearer sk-test-key-123456", server.headers.getFirst("Authorization"));
                // Only OPENROUTER adds the X-Title and HTTP-Referer headers; for every other row
                // both headers have to be absent.
                assertEquals(c[0].equals("OPENROUTER"), server.headers.containsKey("X-Title"), c[0]);
                assertEquals(c[0].equals("OPENROUTER"), server.headers.containsKey("HTTP-Referer"), c[0]);
                JsonObject body = server.json();
                assertEquals("m1", body.get("model").getAsString());
                // The chat shape puts the system prompt first as a "system" message and the user's
                // text second.
                assertEquals("system", body.getAsJsonArray("messages").get(0).getAsJsonObject().get("role").getAsString());
                assertEquals(config.systemPrompt, body.getAsJsonArray("messages").get(0).getAsJsonObject().get("content").getAsString());
                assertEquals("What is up?", body.getAsJsonArray("messages").get(1).getAsJsonObject().get("content").getAsString());
                assertEquals(0.7, body.get("temperature").getAsDouble());
                assertEquals(512, body.get("max_tokens").getAsInt());
            }
            // When message.content is JSON null, the answer is taken from the choice's own "text"
            // member instead.
            assertEquals("legacy", ask(server, AiCompatibility.OPENAI_CHAT, "", "{\"choices\":[{\"message\":{\"content\":null},\"text\":\"legacy\"}]}"));
        }
    }

    @Test
    void responsesFormatSendsInstructionsAndInputAndReadsOutput() throws Exception {
        try (TestSupport.LocalServer server = new TestSupport.LocalServer()) {
            // The Responses format reads its answer from output[].content[].text.
            assertEquals("out", ask(server, AiCompatibility.OPENAI_RESPONSES, "",
                    "{\"output\":[{\"content\":[{\"text\":\"out\"}]}]}"));
            assertEquals("/v1/responses", server.path);
            assertEquals("Bearer sk-test-key-123456", server.headers.getFirst("Authorization"));
            JsonObject body = server.json();
            assertEquals(config.systemPrompt, body.get("instructions").getAsString());
            assertEquals("What is up?", body.get("input").getAsString());
            assertEquals(512, body.get("max_output_tokens").getAsInt());
            // In this format the limit goes in max_output_tokens and no temperature is sent at
            // all.
            assertFalse(body.has("temperature"));
            // An empty output array falls back to the top-level output_text string.
            assertEquals("flat", ask(server, AiCompatibility.OPENAI_RESPONSES, "", "{\"output\":[],\"output_text\":\"flat\"}"));
            // A successful reply carries "error": null; a reasoning item, with no content, may come first.
            assertEquals("ok", ask(server, AiCompatibility.OPENAI_RESPONSES, "", "{\"error\":null,\"output\":[{\"content\":[{\"text\":\"ok\"}]}]}"));
            assertEquals("reasoned", ask(server, AiCompatibility.OPENAI_RESPONSES, "",
                    "{\"output\":[{\"type\":\"reasoning\",\"summary\":[]},{\"content\":[{\"text\":\"reasoned\"}]}]}"));
        }
    }

    @Test
    void messagesFormatSendsItsKeyHeaderAndTopLevelSystem() throws Exception {
        try (TestSupport.LocalServer server = new TestSupport.LocalServer()) {
            // A host already ending in /v1 still gives /v1/messages, so the suffix is not doubled
            // here either.
            assertEquals("claude", ask(server, AiCompatibility.ANTHROPIC_MESSAGES, "/v1", "{\"content\":[{\"text\":\"claude\"}]}"));
            assertEquals("/v1/messages", server.path);
            assertEquals("sk-test-key-123456", server.headers.getFirst("x-api-key"));
            assertEquals("2023-06-01", server.headers.getFirst("anthropic-version"));
            // The key travels only in x-api-key, never as a Bearer header.
            assertNull(server.headers.getFirst("Authorization"));
            JsonObject body = server.json();
            assertEquals(config.systemPrompt, body.get("system").getAsString());
            // The system prompt moves to the top-level "system" member, so messages holds just the
            // user turn.
            assertEquals(1, body.getAsJsonArray("messages").size());
            assertEquals("user", body.getAsJsonArray("messages").get(0).getAsJsonObject().get("role").getAsString());
            assertEquals(512, body.get("max_tokens").getAsInt());
            assertEquals(0.7, body.get("temperature").getAsDouble());
        }
    }

    @Test
    void geminiPutsModelAndKeyInTheUrlAndOllamaSendsNoKey() throws Exception {
        try (TestSupport.LocalServer server = new TestSupport.LocalServer()) {
            assertEquals("gem", ask(server, AiCompatibility.GOOGLE_GEMINI, "",
                    "{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"gem\"}]}}]}"));
            // The model m1 goes into the path and the key goes into the raw query as key=..., not
            // into any header.
            assertEquals("/v1beta/models/m1:generateContent", server.path);
            assertEquals("key=sk-test-key-123456", server.query);
            assertNull(server.headers.getFirst("Authorization"));
            JsonObject body = server.json();
            assertEquals(config.systemPrompt, body.getAsJsonObject("system_instruction").getAsJsonArray("parts")
                    .get(0).getAsJsonObject().get("text").getAsString());
            assertEquals("What is up?", body.getAsJsonArray("contents").get(0).getAsJsonObject().getAsJsonArray("parts")
                    .get(0).getAsJsonObject().get("text").getAsString());
            // Because Gemini names the model in the URL, the body carries no model member.
            assertFalse(body.has("model"));

            // With the "/" suffix the request still reaches /api/chat, with no /v1 in the path and
            // no doubled slash.
            assertEquals("llama", ask(server, AiCompatibility.OLLAMA, "/", "{\"message\":{\"content\":\"llama\"}}"));
            assertEquals("/api/chat", server.path);
            assertNull(server.headers.getFirst("Authorization"));
            // stream is sent as false, and the user message sits at index 1 because the system
            // message comes first, as in the chat shape.
            assertFalse(server.json().get("stream").getAsBoolean());
            assertEquals("user", server.json().getAsJsonArray("messages").get(1).getAsJsonObject().get("role").getAsString());
        }
    }

    @Test
    void listModelsReadsEachListShapeSortedWithoutDuplicates() throws Exception {
        try (TestSupport.LocalServer server = new TestSupport.LocalServer()) {
            server.configure(config, AiCompatibility.OPENAI_CHAT, "/v1");
            // A worked case: the ids b, a, b, an empty id and a bare string "x" reduce to [a, b].
            // The duplicate, the empty id and the non-object entry are all dropped, and the rest
            // are sorted.
            server.reply = "{\"data\":[{\"id\":\"b\"},{\"id\":\"a\"},{\"id\":\"b\"},{\"id\":\"\"},\"x\"]}";
            assertEquals(Arrays.asList("a", "b"), AiClient.listModels(config));
            assertEquals("GET /v1/models", server.method + " " + server.path);
            assertEquals("Bearer sk-test-key-123456", server.headers.getFirst("Authorization"));

            server.configure(config, AiCompatibility.GOOGLE_GEMINI, "");
            // The "models/" prefix is stripped, so "models/g1" and "g1" collapse into one entry,
            // which gives [g1, g2].
            server.reply = "{\"models\":[{\"name\":\"models/g2\"},{\"name\":\"models/g1\"},{\"name\":\"g1\"}]}";
            assertEquals(Arrays.asList("g1", "g2"), AiClient.listModels(config));
            assertEquals("/v1beta/models key=sk-test-key-123456", server.path + " " + server.query);

            // Ollama's /api/tags lists plain names, which are used as they stand.
            server.configure(config, AiCompatibility.OLLAMA, "");
            server.reply = "{\"models\":[{\"name\":\"llama3.1\"}]}";
            assertEquals(Arrays.asList("llama3.1"), AiClient.listModels(config));
            assertEquals("/api/tags", server.path);

            // Anthropic's list reads the same data/id shape as the chat formats, but the key is
            // sent as x-api-key.
            server.configure(config, AiCompatibility.ANTHROPIC_MESSAGES, "");
            server.reply = "{\"data\":[{\"id\":\"c\"}]}";
            assertEquals(Arrays.asList("c"), AiClient.listModels(config));
            assertEquals("sk-test-key-123456", server.headers.getFirst("x-api-key"));
        }
    }

    @Test
    void errorsNameTheStatusAndHideKeys() throws Exception {
        try (TestSupport.LocalServer server = new TestSupport.LocalServer()) {
            // status is set before ask so that the server fails this call; ask itself only sets
            // the reply.
            server.status = 401;
            String message = assertThrows(IllegalStateException.class, () -> ask(server, AiCompatibility.OPENAI_CHAT, "",
                    "{\"error\":{\"message\":\"Bad key sk-test-key-123456, not sk-other-999999 either. " + repeat("x", 200) + "\"}}")).getMessage();
            assertTrue(message.startsWith("HTTP 401 - Authentication failed."), message);
            // Both sk- tokens are redacted, not just the configured key, so redaction is not
            // limited to the config's own apiKey.
            assertTrue(message.contains("Provider said: Bad key [REDACTED], not [REDACTED] either."), message);
            assertFalse(message.contains("123456") || message.contains("999999"), message);
            // The provider's message is 200+ characters of x, and the assertion shows it is cut
            // and ended with "...".
            assertTrue(message.endsWith("x..."), message);

            // With an empty body and status 404 the message is the fixed hint alone, with no
            // "Provider said" part.
            server.status = 404;
            server.reply = "";
            assertEquals("HTTP 404 - Endpoint or model not found. Check the API host and model name.",
                    assertThrows(IllegalStateException.class, () -> AiClient.listModels(config)).getMessage());

            // A 200 status whose body has a string "error" member still fails, and the key inside
            // that string is redacted too.
            server.status = 200;
            assertEquals("Provider error: quota gone for [REDACTED]", assertThrows(IllegalStateException.class,
                    () -> ask(server, AiCompatibility.OPENAI_CHAT, "", "{\"error\":\"quota gone for sk-test-key-123456\"}")).getMessage());
            // Content that is only whitespace counts as an empty answer.
            assertEquals("Provider returned an empty answer", assertThrows(IllegalStateException.class,
                    () -> ask(server, AiCompatibility.OPENAI_CHAT, "", "{\"choices\":[{\"message\":{\"content\":\"  \"}}]}")).getMessage());
            // A body that is not JSON gives this fixed message, with no part of the body in it.
            assertEquals("Invalid response from provider", assertThrows(IllegalStateException.class,
                    () -> ask(server, AiCompatibility.OPENAI_CHAT, "", "<html>{")).getMessage());
        }
    }

    /**
     * Builds the 200-character tail used above to check that long provider messages get cut.
     */
    private static String repeat(String text, int times) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < times; i++) {
            builder.append(text);
        }
        return builder.toString();
    }
}
