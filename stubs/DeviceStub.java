/*
 * Stand-in for the monitor/defibrillator, which cannot be had here: a plain HTTPS server on
 * 127.0.0.1 with a self-signed key pair made at start by the running JDK's keytool. It serves the
 * files of its data folder:
 *   GET /Case/            the case files in FOLDER/Case, the most recently changed "current"
 *   GET /Case/{id}        FOLDER/Case/{id}.json
 *   GET /TwelveLead/      the ID and Description of each record in FOLDER/TwelveLead
 *   GET /TwelveLead/{id}  FOLDER/TwelveLead/{id}.json
 * and 404 for anything else.
 *
 * Run: java stubs/DeviceStub.java PORT FOLDER   (e.g. 8443 stubs/device)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DeviceStub {

    private static final Pattern DESCRIPTION = Pattern.compile("\"Description\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Path folder;

    private DeviceStub(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("device stand-in on https://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + args[1]);
    }

    /**
     * Starts the stand-in; port 0 takes a free port, which the returned server's address gives.
     */
    public static HttpsServer start(int port, Path folder) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        DeviceStub device = new DeviceStub(folder);
        server.createContext("/", exchange -> {
            try {
                device.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static SSLContext selfSignedContext() throws Exception {
        Path dir = Files.createTempDirectory("device-stub");
        Path keyStore = dir.resolve("device.p12");
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).redirectOutput(dir.resolve("keytool.log").toFile()).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed, see " + dir.resolve("keytool.log"));
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "");
        } else if (path.equals("/Case/")) {
            send(exchange, 200, caseList());
        } else if (path.equals("/TwelveLead/")) {
            send(exchange, 200, twelveLeadList());
        } else if (path.startsWith("/Case/")) {
            sendFile(exchange, "Case", path.substring("/Case/".length()));
        } else if (path.startsWith("/TwelveLead/")) {
            sendFile(exchange, "TwelveLead", path.substring("/TwelveLead/".length()));
        } else {
            send(exchange, 404, "");
        }
    }

    private String caseList() throws IOException {
        List<Path> cases = records("Case");
        cases.sort(Comparator.comparing(DeviceStub::lastModified).reversed());
        List<String> items = new ArrayList<>();
        for (Path file : cases) {
            items.add("{\"CaseID\":\"" + id(file) + "\",\"Status\":\"" + (items.isEmpty() ? "current" : "closed") + "\"}");
        }
        return "{\"CaseListResponse\":{\"CaseList\":[" + String.join(",", items) + "]}}";
    }

    private String twelveLeadList() throws IOException {
        List<String> items = new ArrayList<>();
        for (Path file : records("TwelveLead")) {
            Matcher description = DESCRIPTION.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            items.add("{\"ID\":\"" + id(file) + "\",\"Description\":\"" + (description.find() ? description.group(1) : "") + "\"}");
        }
        return "[" + String.join(",", items) + "]";
    }

    private List<Path> records(String kind) throws IOException {
        Path dir = folder.resolve(kind);
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.toString().endsWith(".json")).sorted().collect(Collectors.toList());
        }
    }

    private void sendFile(HttpExchange exchange, String kind, String id) throws IOException {
        Path file = folder.resolve(kind).resolve(id + ".json");
        if (id.isEmpty() || id.contains("/") || !Files.isRegularFile(file)) {
            send(exchange, 404, "");
        } else {
            send(exchange, 200, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String id(Path file) {
        String name = file.getFileName().toString();
        return name.substring(0, name.length() - ".json".length());
    }

    private static long lastModified(Path file) {
        return file.toFile().lastModified();
    }
}
