package com.ericsson.neptune.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Stand-in for the Neptune settings service: GET /cms/services/settings/{group} answers a JSON
 * object of that group's keys, read on each request from a properties file of group/key=value
 * lines; a group without keys answers 404. Listens on 127.0.0.1.
 * Usage: SettingsServer port settings-file
 */
public class SettingsServer {

    private static final String PATH = "/cms/services/settings/";

    public static HttpServer start(int port, Path settingsFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> answer(exchange, settingsFile));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path settingsFile) throws IOException {
        String group = exchange.getRequestURI().getPath().substring(PATH.length()) + "/";
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        StringBuilder json = new StringBuilder();
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith(group)) {
                json.append(json.length() == 0 ? "{" : ",").append(quote(name.substring(group.length())))
                        .append(':').append(quote(settings.getProperty(name)));
            }
        }
        byte[] body = (json.length() == 0 ? "{}" : json + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(json.length() == 0 ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Settings stand-in at http://127.0.0.1:" + args[0] + PATH + "{group}");
    }
}
