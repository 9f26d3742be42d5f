package support;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test-only: runs the multiplayer stand-in server (stubs/mpstub/StandInServer.java) as a child
 * process on a free port, and makes this JVM's HTTPS connections trust the certificate it made.
 */
public final class StandIn implements AutoCloseable {
    /** The base URL the game's multiplayerApiUrl would hold, e.g. https://localhost:40123/. */
    public final String url;
    private final Process process;

    private StandIn(Process process, String url) {
        this.process = process;
        this.url = url;
    }

    /** Starts the stand-in with extra options (e.g. "--team-budget", "4") and waits until it serves. */
    public static StandIn start(String... options) throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("bytebeasts-standin").toFile();
        // Port 0 makes the server pick a free port, and the fresh temp dir receives this run's key
        // and trust store. Caller options are appended after these.
        List<String> cmd = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File("stubs/mpstub/StandInServer.java").getAbsolutePath(),
                "--port", "0", "--dir", dir.getPath()));
        cmd.addAll(List.of(options));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Earlier output lines are skipped. If the stream ends without a READY line, line is null
        // and start fails just below.
        while ((line = out.readLine()) != null && !line.startsWith("READY ")) { }
        if (line == null) throw new IllegalStateException("stand-in server did not start");
        // READY https://localhost:<port>/ trustStore=<path>
        String[] parts = line.split(" ");
        String trustStore = parts[2].substring("trustStore=".length());
        // Keeps reading the server's per-request log lines so the child never stalls on a full
        // output pipe. As a daemon thread it does not keep the JVM alive.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) { }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        // This replaces the default for the whole JVM, so every later HttpsURLConnection without
        // its own factory trusts only the certificates in this store.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return new StandIn(process, parts[1]);
    }

    /** Runs posted runnables (network replies, poll timers) until the condition holds, up to 15 s. */
    public static void await(String what, BooleanSupplier condition) {
        // The condition is checked before the deadline, so a condition that holds on the last pass
        // still succeeds. Each pass runs posted runnables on this thread, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 15_000L;
        while (true) {
            GdxTestHost.runPosted();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waiting after destroy makes sure the process has exited before close returns.
        process.waitFor();
    }
}
