package com.ericsson.upload.test;

import com.ericsson.neptune.security.authprovider.AuthProviderClient;
import com.ericsson.neptune.stub.SettingsServer;
import com.ericsson.neptune.stub.SignInFilter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Optional;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Shared by the webapps' tests: deploys the module's webapp, as its web.xml (system property
 * webXml, else src/main/webapp/WEB-INF/web.xml) joins it, in an embedded Jetty on 127.0.0.1, with
 * the settings stand-in in-process, both on free ports; then calls it over HTTP.
 */
public final class Webapp {

    public static final String ROLE = "AssetManagement_Modify";
    public static Path dir;
    public static Path assets;
    private static Path settings;
    private static Server server;
    private static String url;

    private Webapp() {
    }

    public static void start() throws Exception {
        dir = Files.createTempDirectory("upload");
        assets = dir.resolve("assets");
        settings = dir.resolve("settings.properties");
        writeSettings(5);
        int settingsPort = SettingsServer.start(0, settings).getAddress().getPort();
        System.setProperty("neptune_base_url", "http://127.0.0.1:" + settingsPort);
        System.setProperty("com.tandbergtv.cms.product.dir", dir.toString());
        File webXml = new File(System.getProperty("webXml", "src/main/webapp/WEB-INF/web.xml"));
        WebAppContext context = new WebAppContext(webXml.getParentFile().getParent(), "/");
        context.setDescriptor(webXml.getPath());
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(context);
        server.start();
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static void stop() throws Exception {
        server.stop();
    }

    public static void writeSettings(int maxSessions) throws IOException {
        Files.write(settings, Arrays.asList("com.ericsson.cms.pmm.pmm/uploadedAssets=" + assets,
                "com.ericsson.cms.contentmgmt.fileuploadserver/max_sessions=" + maxSessions,
                "com.ericsson.cms.contentmgmt.fileuploadserver/max_bandwidth=102400"));
    }

    /**
     * headers are name, value pairs; a body is sent as application/octet-stream.
     */
    public static HttpURLConnection call(String method, String path, String body, String... headers)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        for (int i = 0; i < headers.length; i += 2) {
            conn.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        conn.getResponseCode();
        return conn;
    }

    /**
     * A new upload session of 10 bytes for asset 7 of title 42, by a user with the role.
     */
    public static HttpURLConnection post(String fileName, String providerId) throws IOException {
        return call("POST", "/upload?providerId=" + providerId + "&titleId=42&assetId=7", null,
                SignInFilter.ROLES_HEADER, ROLE, "X-File-Name", fileName, "X-File-Size", "10");
    }

    public static String location(HttpURLConnection created) {
        return created.getHeaderField("Location");
    }

    public static HttpURLConnection put(String location, String range, String body) throws IOException {
        return call("PUT", location, body, "Content-Range", range);
    }

    public static HttpURLConnection delete(String location) throws IOException {
        return call("DELETE", location, null, SignInFilter.ROLES_HEADER, ROLE);
    }

    public static String body(HttpURLConnection conn) throws IOException {
        return new AuthProviderClient().readRequestResponse(conn);
    }

    public static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * The first file of that name under the upload folder, or null.
     */
    public static Path find(String name) throws IOException {
        try (Stream<Path> files = Files.walk(assets)) {
            return files.filter(p -> p.getFileName().toString().equals(name)).findFirst().orElse(null);
        }
    }

    /**
     * A .part file in a folder of its own under the upload folder, last written hours ago.
     */
    public static Path partFile(String folder, int hours) throws IOException {
        Path part = Files.createDirectories(assets.resolve("cleanup").resolve(folder)).resolve("a.part");
        Files.write(part, new byte[1]);
        Files.setLastModifiedTime(part, FileTime.fromMillis(System.currentTimeMillis() - hours * 3600_000L));
        return part;
    }

    /**
     * Runs now the task that the webapp's FileCleanupListener put on its daily timer.
     */
    public static void runCleanupTimer() throws Exception {
        Object[] tasks = (Object[]) field(field(cleanupTimer().get(), "queue"), "queue");
        ((TimerTask) tasks[1]).run();
    }

    public static boolean cleanupTimerAlive() {
        return cleanupTimer().isPresent();
    }

    private static Optional<Thread> cleanupTimer() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("CleanupTimer")).findFirst();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
