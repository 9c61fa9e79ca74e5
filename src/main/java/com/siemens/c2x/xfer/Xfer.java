package com.siemens.c2x.xfer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jetty.util.resource.PathResource;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONObject;

public class Xfer
{
    /**
     * This is the Main method of the Xfer utility
     * @param args Command line arguments
     */
    public static void main(String[] args)
    {
        // Options are parsed left to right, and each one advances optindex past its own values; a
        // missing value prints usage and returns, and any exception, such as a bad subscribe file,
        // is only printed.
        try {
            int optindex = 0;

            Xfer xfer = new Xfer();

            while (optindex < args.length)
            {
                int remain = args.length - optindex;

                // The first argument without a leading dash ends option parsing and is taken as
                // the host, e.g. {"-verbose","-gz","h"} stops with optindex 2 pointing at "h".
                if (!args[optindex].startsWith("-"))
                    break;
                
                // -compress ends the program at once, so options given before it have no effect
                // and options after it are never read.
                if (args[optindex].equals("-compress"))
                {
                    // remain counts the option itself, so remain > 1 means at least one value
                    // follows it.
                    if (remain > 1) {
                        Xfer.printCompressFile(args[optindex+1]);
                    }
                    else {
                        Xfer.usage();
                    }
                    return;
                }
                else if (args[optindex].equals("-cred"))
                {
                    if (remain > 1) {
                        xfer.credentials = args[optindex+1];
                        optindex += 2;
                    }
                    else {
                        Xfer.usage();
                        return;
                    }
                }
                else if(args[optindex].equals("-jks"))
                {
                    // -jks takes three values (keystore path, store password, key password), hence
                    // remain > 3 and an advance of four.
                    if (remain > 3) {
                        File f = new File(args[optindex+1]);
                        // An unreadable keystore stops the program here, before any connection
                        // attempt.
                        if(!f.canRead()) {
                            System.err.println("Cannot read: " + f.getPath());
                            return;
                        }
                        xfer.certFromFile  = new PathResource(f);
                        xfer.STOREPASSWORD = args[optindex+2];
                        xfer.KEYPASSWORD   = args[optindex+3];
                        optindex += 4;
                    }
                    else {
                        Xfer.usage();
                        return;
                    }

                }
                else if(args[optindex].equals("-script"))
                {
                    if (remain > 1) {
                        xfer.script = args[optindex+1];
                        optindex += 2;
                    }
                    else {
                        Xfer.usage();
                        return;
                    }
                }
                else if(args[optindex].equals("-command"))
                {
                    if (remain > 1) {
                        xfer.command = args[optindex+1];
                        optindex += 2;
                    }
                    else {
                        Xfer.usage();
                        return;
                    }
                }
                else if(args[optindex].equals("-upload"))
                {
                    if (remain > 1) {
                        xfer.upload = args[optindex+1];
                        optindex += 2;
                    }
                    else {
                        Xfer.usage();
                        return;
                    }
                }
                else if(args[optindex].equals("-verbose"))
                {
                    xfer.verbose = true;
                    optindex += 1;
                }
                else if(args[optindex].equals("-gz"))
                {
                    xfer.compressed = true;
                    optindex += 1;
                }
                else if(args[optindex].equals("-subscribe"))
                {
                    if (remain > 1) {
                        boolean found = false;
                        Path path = Paths.get(args[optindex+1]);
                        // Only the first line starting with "{" is parsed as the subscribe JSON,
                        // so e.g. a leading comment line in the file is skipped; later lines are
                        // ignored.
                        List<String> content = Files.readAllLines(path, Charset.defaultCharset());

                        for(String line: content) {
                            if (line.startsWith("{")) {
                                xfer.subscribeCommand = new JSONObject(line);
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            System.out.println("Cannot subscribe from " + path.toString());
                            return;
                        }

                        optindex += 2;
                    }
                    else {
                        Xfer.usage();
                        return;
                    }
                }
                else if(args[optindex].equals("-timeout"))
                {
                    if (remain > 1) {
                        // A non-numeric value throws NumberFormatException, which the outer catch
                        // only prints, ending the program.
                        xfer.timeout = Integer.parseInt(args[optindex+1]);
                        optindex += 2;
                    }
                    else {
                        Xfer.usage();
                        return;
                    }
                }
                else
                {
                    // Any unknown dash option stops parsing with the usage text.
                    Xfer.usage();
                    return;
                }

            }

            // The host is required after the options; arguments after the host are ignored.
            if(args.length < optindex+1) {
                Xfer.usage();
                return;
            }
            
            String host = args[optindex];

            Properties props = new Properties();

            // A log4j.xfer.properties file in the working directory takes precedence over the one
            // on the classpath.
            if(Files.exists(Paths.get("log4j.xfer.properties")))
            {
                try (InputStream propsFile = new FileInputStream("log4j.xfer.properties")) {
                    props.load(propsFile);
                }
            }
            else
            {
                props.load(xfer.getClass().getResourceAsStream("/log4j.xfer.properties"));
            }

            PropertyConfigurator.configure(props);
            logger.info("Starting");

            // The host is inserted verbatim, so a "host:port" value selects a port; the path is
            // always /xfer.
            String destUri  = "wss://" + host + "/xfer";


            xfer.run(new URI(destUri));
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public static void usage()
    {
        System.out.println("Arguments: [options] host");
        System.out.println("  -script file            ... read commands from script (optional)");
        System.out.println("  -command cmd            ... read commands from cmd line (optional)");
        System.out.println("  -upload file            ... upload file");
        System.out.println("  -cred password          ... credential for authentication (optional)");
        System.err.println("  -jks file storepwd key  ... provide own cert keystore.");
        System.out.println("  -verbose                ... set verbosity Level");
        System.out.println("  -gz                     ... use compression");
        System.out.println("  -timeout sec            ... use timeout (default 60s)");
        System.out.println("  -subscribe file         ... subscribe from file");
        System.out.println("  -compress file          ... dump compressed file ready for XER xmit");
    }

    /**
     * A keystore set by -jks replaces the bundled classpath keystore; the two passwords are used
     * for whichever keystore is loaded.
     */
    PathResource certFromFile = null;
    String STOREPASSWORD = "<keystore-password>";
    String KEYPASSWORD = "<key-password>";

    String  credentials = null;
    String  script = null;
    String  command = null;
    String  upload = null;
    /**
     * Seconds; bounds both the connect wait and the wait for an upload reply.
     */
    int     timeout = 60;
    /**
     * Must hold a "subscribe" object, to which run adds the local UDP port and the compress flag
     * before sending.
     */
    JSONObject  subscribeCommand = null;

    boolean verbose = false;
    boolean compressed = false;
    static final Logger logger = Logger.getLogger("XFER");

    /**
     * Modes are checked in order: subscribe first, then the command loop when no upload is set,
     * otherwise the upload. The subscribe mode, a failed connect and a failed upload end the
     * process through System.exit instead of returning.
     */
    public void run(URI destinationUri) throws Exception
    {
        WebSocketClient client = null;
        Session session = null;

        SslContextFactory sslContextFactory = new SslContextFactory();
        Resource keyStoreResource = certFromFile;

        if (keyStoreResource == null) {
            // Without -jks the keystore comes from the /its.jks classpath resource.
            keyStoreResource = Resource.newResource(this.getClass().getResource("/its.jks"));
        }

        sslContextFactory.setKeyStoreResource(keyStoreResource);
        if(!STOREPASSWORD.isEmpty()) {
            sslContextFactory.setKeyStorePassword(STOREPASSWORD);
        }

        if(!KEYPASSWORD.isEmpty()) {
            sslContextFactory.setKeyManagerPassword(KEYPASSWORD);
        }

        client = new WebSocketClient(sslContextFactory);
        // Kept in a field so the shutdown hook can reach it; the flags are copied before connect
        // so the first callbacks already see them.
        socket = new XferConnection();
        socket.compressed = this.compressed;
        socket.verbose    = this.verbose;

        // Daemon client threads do not keep the JVM alive once main finishes.
        client.setDaemon(true);
        client.start();

        ClientUpgradeRequest request = new ClientUpgradeRequest();
        request.setHeader("Origin", "XFER-C2X-DEMO");
        if (credentials != null) {
            request.setHeader("Authorization", "Bearer " + credentials);
        }
        request.setSubProtocols("xfer");

        System.out.println("Connecting to : " + destinationUri);

        try
        {
            Future<Session> fut = client.connect(socket, destinationUri, request);
            // fut.get throws TimeoutException after timeout seconds; every connect failure stops
            // the client and exits with status 1.
            session = fut.get(timeout, TimeUnit.SECONDS);
        }
        catch(Exception ex)
        {
            System.out.println("Connect failed " + ex.toString());
            client.stop();
            System.exit(1);
            return;
        }

        if (session != null)
        {
            BufferedReader stdin  = new BufferedReader(new InputStreamReader(System.in));

            // Starts a background ping every 5 seconds for as long as the endpoint holds a
            // session.
            socket.sendKeepAlive();

            if (subscribeCommand != null) {
                // With this set, a close from the server ends the process from the onClose
                // callback.
                socket.exitOnClose = true;
                // Must run before getLocalPort below, because startSubscribe is what creates
                // subscribeSocket.
                socket.startSubscribe();

                JSONObject jsonSubscribe = subscribeCommand.getJSONObject("subscribe");
                // Tells the server which local UDP port to send results to and whether they are
                // compressed; getJSONObject throws if the file's JSON lacks a "subscribe" key.
                jsonSubscribe.put("port", socket.subscribeSocket.getLocalPort());
                jsonSubscribe.put("compress", this.compressed);

                System.out.println("Subscribe");
                System.out.println(subscribeCommand.toString(2));

                if (this.compressed) {
                    // Frame layout is 'g','z' plus the compressed bytes, e.g. 100 compressed bytes
                    // give a 102-byte buffer; it is exactly full, so wrapping its array sends
                    // every byte.
                    byte[] gzString = ByteArrayUtils.compress(subscribeCommand.toString());

                    ByteBuffer xmitBuf = ByteBuffer.allocate(2 + gzString.length);

                    xmitBuf.put((byte)'g');
                    xmitBuf.put((byte)'z');
                    xmitBuf.put(gzString);

                    session.getRemote().sendBytes(ByteBuffer.wrap(xmitBuf.array()));
                }
                else {
                    session.getRemote().sendString(subscribeCommand.toString());
                }

                // The hook, run on Ctrl-C or System.exit, closes the UDP socket and halts.
                Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { onShutdown(); }});
                System.out.println("Wait for connection close: Return terminates the program");
                // Blocks until Return; the exit below then triggers the shutdown hook.
                stdin.readLine();
                client.stop();
                System.out.println("Good bye.");
                System.exit(1);
                return;
            }
            else if (this.upload == null)
            {
                BufferedReader in;

                boolean printXmit = false;

                // Script lines are echoed as XMIT so the output shows what was sent.
                if (this.script != null) {
                    in = new BufferedReader(new FileReader(new File(this.script)));
                    printXmit = true;
                }
                else if (this.command != null)
                    in = new BufferedReader(new StringReader(this.command));
                else {
                    in = stdin;
                    System.out.println("Please enter JSON (An empty line or Ctrl-Z terminates the program):");
                }

                String s;
                // The loop ends at end of input or at the first empty line.
                while ((s = in.readLine()) != null && s.length() != 0)
                {
                    boolean waitReply = false;

                    // A leading '+' makes the line wait for the next incoming message; the latch
                    // is created before sending so a reply that arrives immediately is counted.
                    if (s.charAt(0) == '+') {
                        s = s.substring(1);
                        waitReply = true;
                        socket.waitLatch = new CountDownLatch(1);
                    }

                    // Lines starting with neither "{" nor "!" are skipped.
                    if (s.startsWith("{"))
                    {
                        byte[] gzString;

                        if (printXmit) {
                            System.out.println("XMIT: " + s);
                        }

                        if (this.compressed) {
                            gzString = ByteArrayUtils.compress(s);
                            ByteBuffer xmitBuf = ByteBuffer.allocate(2 + gzString.length);

                            xmitBuf.put((byte)'g');
                            xmitBuf.put((byte)'z');
                            xmitBuf.put(gzString);

                            session.getRemote().sendBytes(ByteBuffer.wrap(xmitBuf.array()));
                        }
                        else {
                            session.getRemote().sendString(s);
                        }

                        if (waitReply) {
                            // Blocks with no timeout until onTextMessage or onBinaryMessage counts
                            // the latch down.
                            socket.waitReply();
                        }
                    }
                    else if (s.startsWith("!")) {

                        // !wait waits for Return on standard input and then ends the loop, even if
                        // script lines remain.
                        if(s.equals("!wait")) {
                            System.out.println("Wait for connection close: Return terminates the program");
                            s = stdin.readLine();
                            break;
                        } else if(s.startsWith("!ping")) {
                            // "!ping" alone sends "Hello"; for "!ping abc" the length 9 is over 6
                            // and substring(6) yields "abc".
                            String helo = "Hello";
                            if (s.length() > 6) {
                                helo = s.substring(6);
                            }
                            System.out.println("ECHO: " + helo);
                            ByteBuffer xmitBuf = ByteBuffer.wrap(helo.getBytes());
                            session.getRemote().sendPing(xmitBuf);
                        } else if (s.startsWith("!upload ")) {
                            // The path starts after the 8-character "!upload " prefix; the raw
                            // file bytes are sent without the "gz" prefix even under -gz.
                            Path path = Paths.get(s.substring(8));
                            byte[] data = Files.readAllBytes(path);
                            System.out.printf("Upload %d bytes from %s%n", data.length, path);
                            ByteBuffer xmitBuf = ByteBuffer.wrap(data);
                            session.getRemote().sendBytes(xmitBuf);
                        }
                        else if (s.equals("!repeat") && this.script != null) {
                            // Restarts reading from the first line of the script file. Without a
                            // later !wait or empty line, the script repeats endlessly. Without a
                            // script file, the line is skipped.
                            in.close();

                            in = new BufferedReader(new FileReader(new File(this.script)));
                            continue;
                        }
                        else if (s.startsWith("!sleep ")) {
                            // The seconds follow the 7-character "!sleep " prefix, e.g. "!sleep 3"
                            // pauses 3 seconds; a non-number ends run with an exception.
                            TimeUnit.SECONDS.sleep(Integer.parseInt(s.substring(7)));
                        }
                        else if (s.startsWith("!millisleep ")) {
                            // The milliseconds follow the 12-character "!millisleep " prefix.
                            TimeUnit.MILLISECONDS.sleep(Integer.parseInt(s.substring(12)));
                        }
                    }

                }
                in.close();
            }
            else
            {
                // The whole file is read into memory and sent as one binary message.
                Path path = Paths.get(this.upload);
                byte[] data = Files.readAllBytes(path);
                System.out.printf("Upload %d bytes from %s%n", data.length, path);
                ByteBuffer xmitBuf = ByteBuffer.wrap(data);
                // A text reply beginning with this prefix releases the close latch in
                // onTextMessage.
                String uploadKey = "{\"success\":{\"upload\"";
                // Set before the send, so that a reply that comes back at once counts.
                socket.closeKey = uploadKey;
                session.getRemote().sendBytes(xmitBuf);

                System.out.println("Wait for connection close");
                // onClose counts down the same latch, so a connection close also returns true;
                // false means neither a matching reply nor a close arrived within timeout seconds.
                if (!socket.awaitClose(timeout, TimeUnit.SECONDS, uploadKey)) {
                    System.out.println("Upload failed");
                    client.stop();
                    System.exit(1);
                    return;
                }
            }

            // close the session
            session.close(StatusCode.NORMAL, "I'm done");

            // This overload clears closeKey and waits briefly for onClose; in upload mode the
            // latch may already be released, so it returns at once.
            socket.awaitClose(2, TimeUnit.SECONDS);

        }

        client.stop();
        System.out.println("Good bye.");
    }
    XferConnection socket = null;

    /**
     * Runs inside the shutdown hook; halt(1) stops the JVM immediately without waiting for other
     * shutdown hooks.
     */
    private void onShutdown() {

        try {
            System.out.println("Bye.");

            if(socket != null) {
                socket.stopSubscribe();
            }

            Runtime.getRuntime().halt(1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file through a 16 KiB buffer, then deflates it at best compression in zlib
     * format. Each output chunk is printed as hex as it is produced, giving one continuous hex
     * line.
     */
    private static void printCompressFile(String path) {
        try {
            InputStream in        = new FileInputStream(new File(path));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[16384];

            // Read file
            while ((nRead = in.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            in.close();

            byte[] content = buffer.toByteArray();
            Deflater deflater = new Deflater();

            deflater.setLevel(Deflater.BEST_COMPRESSION);

            deflater.setInput(content);

            int count;

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length );

            // finish() must come before the loop so deflate drains all remaining output until
            // finished() turns true.
            deflater.finish();
            while (!deflater.finished()) {
                // The read buffer is reused as the output chunk buffer, since reading has already
                // completed.
                count = deflater.deflate(data);
                outputStream.write(data, 0, count);
                System.out.print(ByteArrayUtils.byteArrayToHex(data, 0, count));
            }
            outputStream.close();
            System.out.println();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

 }
