/*
 * Starts one XferServer on a free port before all tests and stops it after them, and drives
 * Xfer.main with the same arguments a user would give. In-process runs swap System.in, out and err
 * for the call. Because the server runs in the same JVM and prints to System.out, its lines land
 * in the same buffer as the client's, interleaved in the order printed. Tests that check exit
 * codes start a child JVM instead, read its merged output until it ends, and then read its exit
 * value.
 */
package com.siemens.c2x.xfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the jobs through Xfer.main, against the stand-in server of stubs/ on a free port. Runs
 * that end in System.exit go in a child JVM.
 */
public class XferTest
{
    /**
     * Each test gets a fresh folder. newFile throws if a name already exists, so file names need
     * only be unique within one test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static Server server;
    /**
     * "localhost:PORT", passed as the host operand.
     */
    static String host;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Port 0 lets the system choose one, and the port actually bound is read back from the
        // first connector.
        server = XferServer.start(0);
        host = "localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.stop();
    }

    static String run(String... args)
    {
        return runWithStdin("", args);
    }

    /** Runs Xfer.main in this JVM and returns what it, and the stand-in, printed. */
    static String runWithStdin(String stdin, String... args)
    {
        InputStream in = System.in;
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush, so nothing printed is left in the PrintStream when the buffer is read.
        PrintStream capture = new PrintStream(buffer, true);
        // Defaults to empty input, so anything Xfer reads from stdin hits end of stream at once.
        System.setIn(new ByteArrayInputStream(stdin.getBytes()));
        System.setOut(capture);
        System.setErr(capture);
        try {
            Xfer.main(args);
        }
        finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString();
    }

    /** Starts Xfer.main in a child JVM, in the given working directory. */
    static Process child(File dir, String... args) throws Exception
    {
        // The child uses the test JVM's java binary and class path, so it sees the test classes
        // and all dependencies.
        List<String> command = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), Xfer.class.getName()));
        command.addAll(Arrays.asList(args));
        // A null dir keeps the current working directory. Merging stderr into stdout gives
        // outputOf one stream holding everything.
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    }

    static String outputOf(Process process) throws Exception
    {
        // The output is read to its end before waitFor, so a child that fills the pipe cannot
        // block forever.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    File file(String name, String content) throws Exception
    {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void compressPrintsTheFileDeflatedAsOneHexLine() throws Exception
    {
        String content = "{\"a\":\"compress me, compress me\"}\n";
        // trim drops the line ending after the hex.
        String hex = run("-compress", file("cmd.json", content).getPath(), "ignored:1").trim();

        Inflater inflater = new Inflater();
        inflater.setInput(HexFormat.of().parseHex(hex));
        byte[] data = new byte[1024];
        int count = inflater.inflate(data);
        // finished() being true proves the hex held one complete zlib stream, inflated within a
        // single 1024-byte call.
        assertTrue(inflater.finished());
        assertEquals(content, new String(data, 0, count, StandardCharsets.UTF_8));
    }

    @Test
    public void usageOnUnknownOptionMissingOperandOrNoHost()
    {
        // The cases are an unknown option, -script and -timeout without their operand, -jks with
        // two of the three operands it takes elsewhere in these tests, and -verbose with no host.
        for (String[] args : new String[][] {{"-bogus", host}, {"-script"}, {"-timeout"}, {"-jks", "f", "s"}, {"-verbose"}}) {
            // The argument list is the failure message, so a failing case names itself.
            assertTrue(Arrays.toString(args), run(args).contains("Arguments: [options] host"));
        }
    }

    @Test
    public void commandWaitsForTheReplyOfAPlusLine()
    {
        // The server's reply shows {"a":1} without the leading plus. The assertion then requires
        // that reply to be printed before the server gets the next line.
        String output = run("-command", "+{\"a\":1}\n{\"b\":2}", host);

        int reply = output.indexOf("TEXT: {\"success\":{\"received\":{\"a\":1}}}");
        assertTrue(output, reply >= 0 && reply < output.indexOf("Got: {\"b\":2}"));
        // Without -cred no Authorization header is sent, and the server prints that header only
        // when present.
        assertFalse(output, output.contains("Authorization:"));
        assertTrue(output, output.endsWith("Good bye.\n"));
    }

    @Test
    public void interactiveSendsTheLinesOfStdin()
    {
        // The input holds an answered object, a line that is not JSON and never reaches the
        // server, a malformed "+{"x" that the server answers with an error, and then a blank line.
        // Since "never" must not appear, nothing after the blank line is sent.
        String output = runWithStdin("+{\"i\":1}\nnot json\n+{\"x\n\n{\"never\":1}\n", host);

        assertTrue(output, output.contains("Please enter JSON"));
        assertTrue(output, output.contains("TEXT: {\"success\":{\"received\":{\"i\":1}}}"));
        assertFalse(output, output.contains("Got: not json"));
        assertTrue(output, output.contains("TEXT: {\"error\":"));
        assertFalse(output, output.contains("never"));
        assertTrue(output, output.endsWith("Good bye.\n"));
    }

    @Test
    public void scriptEchoesAndRunsItsDirectives() throws Exception
    {
        File upload = file("up.bin", "abc");
        // The script holds pings with and without text, an upload of the 3-byte file, a short
        // sleep, a plus line followed by !wait, and a final object. The stdin given to this run is
        // a single newline.
        File script = file("run.txt", "!ping abc\n!ping\n!upload " + upload + "\n!millisleep 10\n+{\"s\":1}\n!wait\n{\"after\":1}\n");
        String output = runWithStdin("\n", "-script", script.getPath(), host);

        assertTrue(output, output.contains("ECHO: abc"));
        assertTrue(output, output.contains("Ping: abc"));
        // A bare !ping carries the payload Hello.
        assertTrue(output, output.contains("Ping: Hello"));
        assertTrue(output, output.contains("Got upload: 3 bytes"));
        // XMIT is printed by Xfer when sending, and Got by the server on receipt.
        assertTrue(output, output.contains("XMIT: {\"s\":1}"));
        assertTrue(output, output.contains("Got: {\"s\":1}"));
        // The object after !wait must never be sent.
        assertFalse(output, output.contains("after"));
        assertTrue(output, output.contains("Good bye."));
    }

    @Test
    public void keepAlivePingsEveryFiveSeconds() throws Exception
    {
        // Sleeping 6 seconds keeps the connection open past one 5-second keep-alive interval, so
        // this test takes at least that long. The keep-alive payload, HELLO, differs in case from
        // a bare !ping's Hello.
        String output = run("-script", file("sleep.txt", "!sleep 6\n").getPath(), host);

        assertTrue(output, output.contains("Ping: HELLO"));
    }

    @Test
    public void gzSendsAndPrintsDeflatedFrames()
    {
        String output = run("-gz", "-command", "+{\"g\":1}", host);

        // "Got gz" shows the server inflated the frame, and the GZIP line shows Xfer inflated the
        // answer.
        assertTrue(output, output.contains("Got gz: {\"g\":1}"));
        assertTrue(output, output.contains("GZIP: {\"success\":{\"received\":{\"g\":1}}}"));
    }

    @Test
    public void invalidGzDataIsReported()
    {
        byte[] whole = ByteArrayUtils.compress("{\"cut\":\"short\"}");
        // The marker plus the first half of the deflated bytes: a 20-byte stream gives a 12-byte
        // frame with 10 bytes of data, so inflation runs out of input before the stream ends.
        byte[] cut = new byte[2 + whole.length / 2];
        cut[0] = 'g';
        cut[1] = 'z';
        System.arraycopy(whole, 0, cut, 2, cut.length - 2);

        // The first case has the gz marker but no zlib data after it. The second is the truncated
        // frame.
        for (byte[] data : new byte[][] {"gz not deflated".getBytes(), cut}) {
            PrintStream err = System.err;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Only System.err is captured, since the test expects the report there.
            System.setErr(new PrintStream(buffer, true));
            try {
                // Called directly on a new XferConnection, with no server involved.
                new XferConnection().onBinaryMessage(data, 0, data.length);
            }
            finally {
                System.setErr(err);
            }
            assertTrue(buffer.toString(), buffer.toString().startsWith("GZIP: invalid data: "));
        }
    }

    @Test
    public void verbosePrintsConnectFramesHexAndClose()
    {
        String output = run("-verbose", "-gz", "-command", "+{\"v\":1}", host);

        assertTrue(output, output.contains("Got connect: "));
        assertTrue(output, output.contains("Got BINARY frame"));
        // 677a is the hex of the ASCII marker gz that starts every deflated frame.
        assertTrue(output, output.contains("BINARY: 677a"));
        // Close code 1000 is the WebSocket normal closure, followed here by its reason text.
        assertTrue(output, output.contains("Connection closed: 1000 - I'm done"));
    }

    @Test
    public void uploadSucceedsOnTheUploadReply() throws Exception
    {
        String output = run("-upload", file("up.bin", "abc").getPath(), host);

        // The server answers with the byte count of the upload, and Xfer prints that reply after
        // CLOSING.
        assertTrue(output, output.contains("CLOSING - TEXT: {\"success\":{\"upload\":{\"bytes\":3}}}"));
        assertTrue(output, output.endsWith("Good bye.\n"));
    }

    @Test
    public void uploadFailsWithoutTheUploadReply() throws Exception
    {
        // An empty file draws the server's error reply. A child JVM is used because the failed
        // upload ends with exit code 1, and -timeout 1 keeps the wait for a close short.
        Process process = child(null, "-timeout", "1", "-upload", file("empty.bin", "").getPath(), host);

        String output = outputOf(process);
        // The reply may be printed before or after "Wait for connection close".
        int reply = output.indexOf("TEXT: {\"error\":\"empty upload\"}");
        assertTrue(output, reply >= 0 && reply < output.indexOf("Upload failed"));
        assertEquals(1, process.exitValue());
    }

    @Test
    public void subscribePrintsTheDatagrams() throws Exception
    {
        // The file holds a # line and a subscribe object with no port. The server reads the port
        // with getInt, and the last assertion expects a "compress" field that matches the -gz
        // choice.
        File subscribe = file("sub.txt", "# topic\n{\"subscribe\":{\"topic\":\"all\"}}\n");
        // One round is plain with -verbose, the other deflated with -gz.
        for (String gz : new String[] {"-verbose", "-gz"}) {
            Process process = child(null, gz, "-subscribe", subscribe.getPath(), host);
            // A StringBuffer, because the reader thread appends while this thread searches it.
            StringBuffer output = new StringBuffer();
            // Output is drained while the child runs so awaitText can watch it. outputOf would
            // block until the child exits.
            Thread reader = new Thread(() -> {
                try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = lines.readLine()) != null; ) {
                        output.append(line).append('\n');
                    }
                }
                catch (Exception ignored) { }
            });
            reader.start();

            awaitText(output, "{\"success\":{\"subscribe\":{");
            // A separate in-process run publishes an object naming the current round, which the
            // server relays to the subscriber's UDP port.
            run("-command", "{\"pub\":\"" + gz + "\"}", host);
            awaitText(output, "UDP: {\"pub\":\"" + gz + "\"}");

            // A newline on the child's stdin ends the subscription. The child must then exit
            // within 20 seconds, with code 1.
            process.getOutputStream().write('\n');
            process.getOutputStream().flush();
            assertTrue(process.waitFor(20, TimeUnit.SECONDS));
            // Joining ensures every line is appended before the last assertions read the buffer.
            reader.join();
            assertTrue(output.toString(), output.toString().contains("\"compress\": " + gz.equals("-gz")));
            assertEquals(1, process.exitValue());
        }
    }

    static void awaitText(StringBuffer output, String text) throws Exception
    {
        // Polls up to 200 times at 100 ms, about 20 seconds, then fails showing the output so far.
        for (int i = 0; i < 200 && output.indexOf(text) < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(output.toString(), output.indexOf(text) >= 0);
    }

    @Test
    public void credSendsAnAuthorizationHeader()
    {
        // The -cred value goes out as a Bearer token, which the server prints from the header.
        String output = run("-cred", "s3cret", "-command", "{\"c\":1}", host);

        assertTrue(output, output.contains("Authorization: Bearer s3cret"));
    }

    @Test
    public void jksOfOwnIsUsedAsKeyAndTrustStore() throws Exception
    {
        File jks = new File(tmp.getRoot(), "other.jks");
        // A fresh RSA key pair is made with its own store and key passwords, valid for 2 days;
        // inheritIO shows keytool's output on the test console. The server accepts any client
        // certificate, so the handshake failure comes from the client trusting only this store.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
            "-genkeypair", "-keystore", jks.getPath(), "-storetype", "JKS", "-storepass", "store1", "-keypass", "key123",
            "-alias", "other", "-keyalg", "RSA", "-dname", "CN=other", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());

        Process process = child(null, "-jks", jks.getPath(), "store1", "key123", "-command", "{\"j\":1}", host);
        String output = outputOf(process);
        assertTrue(output, output.contains("Connect failed") && output.contains("SSLHandshakeException"));
        assertEquals(1, process.exitValue());

        String missing = new File(tmp.getRoot(), "missing.jks").getPath();
        // A missing store is reported by path, in-process, without a child.
        assertTrue(run("-jks", missing, "s", "k", host).contains("Cannot read: " + missing));
    }

    @Test
    public void loggingSettingsOfTheWorkingDirectoryComeFirst() throws Exception
    {
        // The pattern prefixes every log message with CWD, so seeing "CWD Starting" proves this
        // file in the working directory was read.
        file("log4j.xfer.properties", "log4j.rootLogger=INFO, console\n"
            + "log4j.appender.console=org.apache.log4j.ConsoleAppender\n"
            + "log4j.appender.console.layout=org.apache.log4j.PatternLayout\n"
            + "log4j.appender.console.layout.ConversionPattern=CWD %m%n\n");

        // The temp folder becomes the child's working directory. Port 1 on localhost is expected
        // to refuse, so the run ends in a failed connect and exit code 1.
        Process process = child(tmp.getRoot(), "-timeout", "5", "localhost:1");
        String output = outputOf(process);

        assertTrue(output, output.contains("CWD Starting"));
        assertTrue(output, output.contains("Connect failed"));
        assertEquals(1, process.exitValue());
    }
}
