/*
 * Stand-in for the FastGPT servers (POST <base>/v1/chat/completions, streamed, for the keys it is
 * given; reasoning and answer derived from the request) and the update server (GET /version.json
 * and its APK), which can't be reached here. Args: <port> <versionCode> <forceUpdate> <key>...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import static java.nio.charset.StandardCharsets.UTF_8;

public class FastGptStub {
    public static final int APK_SIZE = 100_000;

    public static HttpServer start(int port, int versionCode, boolean forceUpdate, String... keys) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/version.json")) {
                send(ex, 200, "{\"versionCode\":" + versionCode + ",\"versionName\":\"1." + versionCode
                        + "\",\"apkUrl\":\"http://localhost:" + port + "/app.apk\",\"updateDesc\":\"第 "
                        + versionCode + " 版：修复问题\",\"forceUpdate\":" + forceUpdate + "}");
            } else if (path.equals("/app.apk")) {
                byte[] apk = new byte[APK_SIZE];
                Arrays.fill(apk, (byte) versionCode);
                ex.sendResponseHeaders(200, apk.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(apk); }
            } else if (path.endsWith("/v1/chat/completions") && ex.getRequestMethod().equals("POST")) {
                chat(ex, Arrays.asList(keys));
            } else {
                send(ex, 404, "{\"message\":\"not found\"}");
            }
        });
        server.start();
        return server;
    }

    static void chat(HttpExchange ex, List<String> keys) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Bearer ") || !keys.contains(auth.substring(7))) {
            send(ex, 401, "{\"code\":401,\"message\":\"unknown API key\"}");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        // Contents stay JSON-escaped, so they can go back into JSON strings as they are.
        Matcher m = Pattern.compile("\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        String question = "";
        int messages = 0;
        while (m.find()) {
            question = m.group(1);
            messages++;
        }
        String[] words = question.trim().split("\\s+");
        List<String> answer = new ArrayList<>(Arrays.asList("你问的是：" + question + "\\n\\n", "| # | 词 |\\n", "|---|---|\\n"));
        for (int i = 0; i < words.length; i++) answer.add("| " + (i + 1) + " | " + words[i] + " |\\n");
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        // The stub always streams, whatever the request's stream flag says, whereas an
        // OpenAI-style chat completions endpoint returns one JSON body when stream is false.
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            event(out, "reasoning_content", "收到 " + messages + " 条消息，");
            event(out, "reasoning_content", "问题有 " + words.length + " 个词。");
            for (String piece : answer) event(out, "content", piece);
            out.write("data: [DONE]\n\n".getBytes(UTF_8));
        }
    }

    static void event(OutputStream out, String field, String text) throws IOException {
        out.write(("data: {\"choices\":[{\"delta\":{\"" + field + "\":\"" + text + "\"}}]}\n\n").getBytes(UTF_8));
        out.flush();
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Boolean.parseBoolean(args[2]),
                Arrays.copyOfRange(args, 3, args.length));
    }
}
