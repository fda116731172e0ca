// Stand-in for the school's backend, which can't be had here: a small HTTP server on a free loopback
// port serving the four calls of AppCalls from the plain data file stubs/school-data.json. Routes are
// filtered by school and students by route (-1 gives every student); a registered card code becomes
// the student's nfc and a registered fingerprint template is kept for the student, for this run.
package com.example.alvaro.myapplication.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class SchoolBackend {
    private static final String PATH = "/index.php/api/api_rest/";

    private final JsonArray schools;
    private final HttpServer server;
    /** Fingerprint templates registered, by idstudent. */
    public final Map<Integer, String> fingerprints = new ConcurrentHashMap<>();

    public SchoolBackend() throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream("stubs/school-data.json"), StandardCharsets.UTF_8)) {
            schools = new JsonParser().parse(reader).getAsJsonArray();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The base URL that the app's Utils.URL_BASE is pointed at. */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JsonObject student(int idstudent) {
        for (JsonElement route : routes()) {
            for (JsonElement student : route.getAsJsonObject().getAsJsonArray("students")) {
                if (student.getAsJsonObject().get("idstudent").getAsInt() == idstudent) {
                    return student.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private JsonArray routes() {
        JsonArray routes = new JsonArray();
        for (JsonElement school : schools) {
            routes.addAll(school.getAsJsonObject().getAsJsonArray("routes"));
        }
        return routes;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        readForm(exchange.getRequestURI().getRawQuery(), params);
        readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String call = exchange.getRequestURI().getPath().substring(PATH.length());
        JsonArray data = new JsonArray();
        int status = 200;
        if (call.equals("get_routes")) {
            for (JsonElement school : schools) {
                if (school.getAsJsonObject().get("idschool").getAsString().equals(params.get("idschool"))) {
                    for (JsonElement route : school.getAsJsonObject().getAsJsonArray("routes")) {
                        JsonObject copy = route.getAsJsonObject().deepCopy();
                        copy.remove("students");
                        data.add(copy);
                    }
                }
            }
        } else if (call.equals("get_student_routes")) {
            String idroute = params.get("idroute");
            for (JsonElement route : routes()) {
                if (idroute.equals("-1") || route.getAsJsonObject().get("idRoute").getAsString().equals(idroute)) {
                    data.addAll(route.getAsJsonObject().getAsJsonArray("students"));
                }
            }
        } else if (call.startsWith("register_student_")) {
            int idstudent = Integer.parseInt(params.get("idstudent"));
            JsonObject student = student(idstudent);
            if (student == null) {
                status = 404;
            } else if (call.equals("register_student_nfc")) {
                student.addProperty("nfc", params.get("nfc"));
            } else {
                fingerprints.put(idstudent, params.get("template"));
            }
        } else {
            status = 404;
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void readForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
    }
}
