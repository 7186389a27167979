package chat.chipter.android;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: runs the stand-in server (stubs/server) in its own process, once per test JVM, on
 * ${standin.ip}:443 with the key the build made. Its output goes to target/standin/server-<ip>.log,
 * where the e-mail codes it prints are read. The server ends with this JVM.
 */
final class StandIn {
    private StandIn() {
    }

    /**
     * Returns once the server listens. The flag is a system property, so a test class loaded by
     * another Robolectric sandbox does not start a second server.
     */
    static synchronized void start() throws Exception {
        if (System.getProperty("standin.log") != null) return;
        File dir = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
        String ip = System.getProperty("standin.ip", "127.0.0.1");
        File log = new File(dir, "server-" + ip + ".log");
        File classes = new File(ClassLoader.getSystemResource("standin/StandInServer.class").toURI())
                .getParentFile().getParentFile();
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", classes.getPath(), "-Dstandin.bind=" + ip,
                "-Dstandin.keystore=" + new File(dir, "server.p12"),
                "-Dstandin.password=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                "-Dstandin.parent=" + ProcessHandle.current().pid(), "standin.StandInServer")
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 20_000;
        while (!read(log).contains("listening")) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                server.destroy();
                throw new IllegalStateException("The stand-in server did not start on " + ip + ":443:\n" + read(log));
            }
            Thread.sleep(50);
        }
        System.setProperty("standin.log", log.getPath());
    }

    /** The newest code the server printed for this e-mail, waiting up to 5 s for one. */
    static String code(String email) throws Exception {
        start();
        Pattern line = Pattern.compile("verification code for " + Pattern.quote(email) + ": ([0-9]{6})");
        long end = System.currentTimeMillis() + 5_000;
        while (true) {
            Matcher found = line.matcher(read(new File(System.getProperty("standin.log"))));
            String code = null;
            while (found.find()) code = found.group(1);
            if (code != null) return code;
            if (System.currentTimeMillis() > end) throw new AssertionError("No verification code for " + email);
            Thread.sleep(50);
        }
    }

    private static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
