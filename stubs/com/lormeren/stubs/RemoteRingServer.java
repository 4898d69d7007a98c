// A plain stand-in for the owner's remote-ring service: state in memory, the codes it would mail
// printed. Run: java stubs/com/lormeren/stubs/RemoteRingServer.java [port]
package com.lormeren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

public class RemoteRingServer {
    /** Email to its unused code (tests read the "mailed" code here). */
    public static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, String> owners = new HashMap<>();   // token to email
    private static final Map<String, String> commands = new HashMap<>(); // email to ring|cancel not yet polled
    private static final Map<String, String> states = new HashMap<>();   // email to ringing|idle
    private static final Random random = new Random();

    public static void main(String[] args) throws IOException {
        HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Remote-ring stand-in listening on http://127.0.0.1:" + s.getAddress().getPort());
    }

    /** Port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", RemoteRingServer::handle);
        s.start();
        return s;
    }

    private static synchronized void handle(HttpExchange x) throws IOException {
        Map<String, String> p = params(x.getRequestURI().getRawQuery());
        p.putAll(params(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = x.getRequestURI().getPath(), email = p.get("email"), owner = owners.get(p.get("token")), answer = "";
        int status = 200;
        switch (path) {
            case "/link" -> {
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(email, code);
                System.out.println("code for " + email + ": " + code);
            }
            case "/verify" -> {
                if (codes.remove(email, p.get("code"))) owners.put(answer = UUID.randomUUID().toString(), email);
                else status = 403;
            }
            case "/poll" -> { if (owner == null) status = 403; else answer = Objects.toString(commands.remove(owner), ""); }
            case "/state" -> { if (owner == null) status = 403; else states.put(owner, "true".equals(p.get("ringing")) ? "ringing" : "idle"); }
            case "/ring", "/cancel" -> commands.put(email, path.substring(1));
            case "/status" -> answer = states.getOrDefault(email, "idle");
            default -> status = 404;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null && !s.isEmpty()) for (String kv : s.split("&")) {
            String[] a = kv.split("=", 2);
            m.put(URLDecoder.decode(a[0], StandardCharsets.UTF_8), a.length > 1 ? URLDecoder.decode(a[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }
}
