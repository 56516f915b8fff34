/*
 * Stand-in for the door controller at door.example, which carries out the door commands and can't
 * be had here. It serves HTTPS on loopback port 443 with the self-signed keystore stubs/door.p12,
 * answers 200 to a known command with the secret it was started with and 401 to anything else, and
 * prints what it did. Start it from the project's folder: java stubs/DoorController.java TOKEN
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DoorController {

    private static final List<String> COMMANDS = Arrays.asList("outdoor_buzz", "indoor_open", "indoor_lock");

    public static void main(final String[] args) throws Exception {
        final String secret = args[0];
        final char[] password = "doorpass".toCharArray();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/door.p12")) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            final Map<String, String> query = new HashMap<>();
            final String rawQuery = exchange.getRequestURI().getQuery();
            for (final String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
                final String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            final String command = query.get("cmd");
            final boolean known = COMMANDS.contains(command) && secret.equals(query.get("secret"));
            System.out.println((known ? "carried out " : "refused ") + command);
            exchange.sendResponseHeaders(known ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
        System.out.println("door controller listening on https://door.example/");
    }
}
