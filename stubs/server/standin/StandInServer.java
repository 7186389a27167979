// Part of the stand-in for the app's server, which can't be had (README, stubs/): starts one HTTPS
// server for every .example host the app names (the client's JVM hosts file points them here).
// Settings (system properties): standin.bind (127.0.0.1), standin.port (443), standin.keystore
// (target/standin/server.p12), standin.password, and standin.parent (a pid whose exit ends this one).
// Prints "listening …" on standard output when ready.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    public static void main(String[] args) throws Exception {
        String bind = System.getProperty("standin.bind", "127.0.0.1");
        int port = Integer.getInteger("standin.port", 443);
        char[] password = System.getProperty("standin.password", "standin").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        Router router = new Router();
        Core.register(router);
        Events.register(router);
        Messaging.register(router);
        Channels.register(router);
        Social.register(router);
        Calls.register(router);
        Studio.register(router);
        Market.register(router);
        Guest.register(router);

        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress(bind, port), 64);
        } catch (BindException taken) {
            System.out.println("cannot listen on " + bind + ":" + port + " (" + taken.getMessage()
                    + "); is a stand-in from an earlier run still up?");
            System.exit(1);
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", router);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        if (System.getProperty("standin.parent") != null) {
            ProcessHandle.of(Long.getLong("standin.parent")).ifPresentOrElse(
                    parent -> parent.onExit().thenRun(() -> System.exit(0)), () -> System.exit(0));
        }
        System.out.println("listening on " + bind + ":" + port);
    }
}
