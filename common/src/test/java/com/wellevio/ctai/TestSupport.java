/*
 * Shared by the tests of both parts: a fresh config in the test game directory, waiting for what
 * the client thread's tasks bring, and a local HTTP server that records each request and answers
 * with the status and body a test sets.
 */
package com.wellevio.ctai;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

final class TestSupport {
    static final Path CONFIG_FILE = Paths.get("config", "ctai.json");

    private TestSupport() {
    }

    /** Removes the saved config (its folder stays), so CTAIConfig.get() starts from the defaults. */
    static CTAIConfig freshConfig() throws IOException {
        Files.createDirectories(CONFIG_FILE.getParent());
        Files.deleteIfExists(CONFIG_FILE);
        return reload();
    }

    /** What a new start of the game reads from config/ctai.json. */
    static CTAIConfig reload() {
        CTAIConfig.instance = null;
        return CTAIConfig.get();
    }

    /** The y of a drawn text, from its line ("text ... at x,y colour ..."). */
    static int y(String text) {
        return Integer.parseInt(text.replaceAll(".* at \\d+,(\\d+) colour .*", "$1"));
    }

    /** Runs the client tasks until the condition holds, for at most five seconds. */
    static void await(Runnable runTasks, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            runTasks.run();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("Timed out waiting on the client tasks");
    }

    static final class LocalServer implements AutoCloseable {
        private final HttpServer server;
        volatile int status = 200;
        volatile String reply = "{}";
        volatile long delayMillis;
        volatile int requests;
        volatile String method;
        volatile String path;
        volatile String query;
        volatile String body;
        volatile Headers headers;

        LocalServer() throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                try (InputStream in = exchange.getRequestBody()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        received.write(buffer, 0, n);
                    }
                }
                method = exchange.getRequestMethod();
                path = exchange.getRequestURI().getPath();
                query = exchange.getRequestURI().getRawQuery();
                headers = exchange.getRequestHeaders();
                body = new String(received.toByteArray(), StandardCharsets.UTF_8);
                requests++;
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        JsonObject json() {
            return new JsonParser().parse(body).getAsJsonObject();
        }

        /** Points the config at this server in the given format, with a key and a model. */
        CTAIConfig configure(CTAIConfig config, AiCompatibility mode, String hostSuffix) {
            config.compatibilityMode = mode.name();
            config.apiHost = url() + hostSuffix;
            config.apiKey = "sk-test-key-123456";
            config.model = "m1";
            return config;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
