/*
 * Runs the built program as SAP does, as a child process in a fresh working directory, and reads
 * its standard output and p2f4sap.log. submit and poll talk to a loopback socket opened here, which
 * records the request and answers with a framed reply.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Starts the same Java runtime and class path the tests run on, so the child finds the built
     * Main and its version.txt resource, and its standard error goes straight to the test console.
     */
    private String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "Main"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir.getRoot()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The 30 s bound keeps a child that waits on a gateway that never answers from hanging the
        // suite.
        if (!p.waitFor(30, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("no exit within 30 s");
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 is required in every case, including the error cases, which report through
        // the status line; the output is the assertion message, so a mismatch shows what was
        // printed.
        assertEquals(out, 0, p.exitValue());
        return out;
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(new File(dir.getRoot(), "p2f4sap.log").toPath()), StandardCharsets.UTF_8);
    }

    /** Accepts one connection, reads the framed request, answers with reply as given and closes. */
    private static CompletableFuture<byte[]> gateway(ServerSocket server, String reply) {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                int b;
                String len = "";
                // Collects the decimal length digits up to ';' while copying them into the
                // recorded request, so the returned bytes hold the frame exactly as sent.
                while ((b = in.read()) != ';') {
                    request.write(b);
                    len += (char) b;
                }
                request.write(';');
                // Reads exactly the announced payload; for submit that is the header line followed
                // by the file data.
                request.write(in.readNBytes(Integer.parseInt(len)));
                // The reply is written without adding a frame, so each caller supplies its own
                // length prefix, and a wrong prefix lets a test fake a broken gateway.
                s.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
                return request.toByteArray();
            } catch (Exception e) {
                // A failure here surfaces only when the test calls get on the future.
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void versionPrintsVersionText() throws Exception {
        String text = new String(Main.class.getResourceAsStream("version.txt").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("p2f4sap "));
        // The output must equal the bundled version text plus one newline, even though submit is
        // given as the command.
        assertEquals(text + "\n", run("submit", "-v"));
    }

    @Test
    public void submitSendsHeaderArgumentsAndFile() throws Exception {
        File file = dir.newFile("job.ps");
        // A zero byte and a 0xff byte check that the file reaches the gateway unchanged as binary
        // data.
        byte[] data = {'%', '!', 0, (byte) 0xff, '\n'};
        Files.write(file.toPath(), data);
        try (ServerSocket server = new ServerSocket(0)) {
            CompletableFuture<byte[]> request = gateway(server, "15;spool 42 queued");
            String out = run("submit", "-P", "HP 1", "-EG", "G1", "-EI", "42", "-F", file.getPath(),
                    "-p2fIP", "127.0.0.1", "-p2fPort", String.valueOf(server.getLocalPort()));
            assertEquals("spool 42 queued\n", out);
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            // 23 counts the header "submit HP+1 G1 42\n" (18 bytes, with the space in "HP 1"
            // URL-encoded as '+') plus the 5 data bytes; the reply prefix 15 is the length of
            // "spool 42 queued".
            expected.write("23;submit HP+1 G1 42\n".getBytes(StandardCharsets.US_ASCII));
            expected.write(data);
            assertArrayEquals(expected.toByteArray(), request.get(10, TimeUnit.SECONDS));
        }
        String log = log();
        assertTrue(log, log.contains("args: submit -P HP 1 -EG G1 -EI 42"));
        assertTrue(log, log.contains("printfile: " + file.getAbsolutePath()));
        assertTrue(log, log.contains("printed: spool 42 queued"));
    }

    @Test
    public void pollSendsJobListEndingAtNextFlagAndStripsLeadingNewlines() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            CompletableFuture<byte[]> request = gateway(server, "15;\n\n1 done\n2 done");
            // p2f4sap.log is a folder here, so the log cannot be opened and the run goes on without it
            dir.newFolder("p2f4sap.log");
            String out = run("poll", "-EL", "1", "2", "-P", "lp", "-EG", "G1",
                    "-p2fIP", "127.0.0.1", "-p2fPort", String.valueOf(server.getLocalPort()));
            assertEquals("1 done\n2 done\n", out);
            // The job list "1 2" stops at -P and is joined with '+', giving "poll lp G1 1+2\n",
            // which is 15 bytes; the two leading newlines of the reply are dropped from the
            // output.
            assertEquals("15;poll lp G1 1+2\n", new String(request.get(10, TimeUnit.SECONDS), StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void noArgumentsPrintsStatusLine() throws Exception {
        // The status line escapes each space in the message with a backslash.
        assertEquals("2.00 01 05 - p2f4sap\\ Exception:\\ Called\\ without\\ arguments\n", run());
        assertTrue(log().contains("Called without arguments"));
    }

    @Test
    public void errorsPrintExceptionStatusLineAndLogIt() throws Exception {
        int closedPort;
        // Opening and then closing a server socket yields a local port with no listener, so the
        // cases that reach the connect step get Connection refused.
        try (ServerSocket server = new ServerSocket(0)) {
            closedPort = server.getLocalPort();
        }
        String gw = "-p2fIP 127.0.0.1 -p2fPort " + closedPort;
        String[][] cases = {
            {"submit -EG G1 -EI 42 " + gw, "RuntimeException:\\ No\\ printer"},
            {"submit -P lp -EI 42 " + gw, "RuntimeException:\\ No\\ reply\\ message\\ group"},
            {"submit -P lp -EG G1 " + gw, "RuntimeException:\\ No\\ spoolid"},
            {"poll -P lp -EG G1 " + gw, "RuntimeException:\\ No\\ joblist"},
            {"print -P lp -EG G1 -EI 42 " + gw, "RuntimeException:\\ Unsupported\\ command\\ print"},
            {"submit -P lp -EG G1 -EI 42 -F missing.ps " + gw, "FileNotFoundException:\\ missing.ps"},
            {"poll -P lp -EG G1 -EL 1 " + gw, "ConnectException:\\ Connection\\ refused"},
        };
        for (String[] c : cases) {
            // Splitting on single spaces means no case can hold an argument that contains a space.
            String out = run(c[0].split(" "));
            assertTrue(out, out.startsWith("2.00 01 05 - p2f4sap\\ exception:\\ java."));
            assertTrue(out, out.contains(c[1]));
            // The stack trace goes only to the log; standard output holds just the one status
            // line.
            assertEquals(out, 1, out.split("\n").length);
        }
        // a gateway that closes before the delimiter or before the announced length
        for (String reply : new String[] {"", "10;abc"}) {
            try (ServerSocket server = new ServerSocket(0)) {
                gateway(server, reply);
                // A reply with no ';' and one shorter than its announced 10 bytes must both end in
                // the same IOException.
                assertEquals("2.00 01 05 - p2f4sap\\ exception:\\ java.io.IOException:\\ Gateway\\ closed\\ the\\ connection\n",
                        run("poll", "-P", "lp", "-EG", "G1", "-EL", "1", "-p2fIP", "127.0.0.1", "-p2fPort", String.valueOf(server.getLocalPort())));
            }
        }
        String log = log();
        // The log keeps the stack trace directly after the message line, starting at
        // SapBackend.processArgs.
        assertTrue(log, log.contains("Exception: No printer\nSapBackend.processArgs("));
        assertTrue(log, log.contains("Exception: Connection refused"));
    }
}
