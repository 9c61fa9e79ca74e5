/*
 * Jetty WebSocket endpoint whose callbacks track the session and print each incoming message;
 * binary messages starting with "gz" are decompressed first. Three latches coordinate with the
 * caller's thread: closeLatch is released by a close or by a text starting with closeKey,
 * waitLatch by the next message, and keepAliveLatch stops the ping thread. In subscribe mode a UDP
 * socket on an ephemeral port is opened, and a daemon thread prints each datagram as JSON. The
 * caller sets the flags before connecting.
 */
package com.siemens.c2x.xfer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketFrame;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.api.extensions.Frame;
import org.json.JSONObject;

/**
 * Text messages are limited to 64 KiB.
 */
@WebSocket(maxTextMessageSize = 64 * 1024)
public class XferConnection
{

    boolean verbose = false;
    boolean compressed = false;
    boolean exitOnClose = false;

    Session session = null;
    /**
     * Volatile because the main thread sets it and a WebSocket callback thread reads it.
     */
    volatile String closeKey = null;
    DatagramSocket subscribeSocket = null;

    /**
     * Single-use: once counted down, every later awaitClose returns at once.
     */
    private final CountDownLatch closeLatch = new CountDownLatch(1);
    private final CountDownLatch keepAliveLatch = new CountDownLatch(1);

    volatile CountDownLatch waitLatch;

    /**
     * Blocks until a text or binary message arrives. The caller sets waitLatch before it sends, so
     * that a reply that comes back at once is not missed.
     */
    public void waitReply() throws InterruptedException {
        waitLatch.await();
        waitLatch = null;
    }

    /**
     * Clears the key, so from now on only a connection close releases the latch.
     */
    public boolean awaitClose(int duration, TimeUnit unit) throws InterruptedException
    {
        this.closeKey = null;
        return this.closeLatch.await(duration,unit);
    }

    public boolean awaitClose(int duration, TimeUnit unit, final String key) throws InterruptedException
    {
        this.closeKey = key;
        return this.closeLatch.await(duration,unit);
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason)
    {
        if (this.verbose) {
            System.out.printf("Connection closed: %d - %s%n", statusCode, reason);
        }

        // A null session also ends the keep-alive loop at its next check.
        this.session = null;

        if (exitOnClose) {
            // Stops the ping thread before the process exits.
            this.keepAliveLatch.countDown();
            System.exit(0);
        }

        this.closeLatch.countDown();
    }

    @OnWebSocketConnect
    public void onConnect(Session session)
    {
        if(this.verbose) {
            System.out.printf("Got connect: %s%n", session);
        }

        this.session = session;
    }

    @OnWebSocketMessage
    public void onBinaryMessage(byte[] buf, int offset, int length)
    {
        try
        {
            if(this.verbose) {
                System.out.printf("BINARY: %s%n", ByteArrayUtils.byteArrayToHex(buf, offset, length));
            }

            // Binary messages starting with "gz" are decompressed from the third byte on and
            // printed. Other binary data, shorter ones too, is shown only in verbose mode.
            if(length > 1 && buf[offset] == 'g' && buf[offset+1] == 'z') {

                String unzip = ByteArrayUtils.decompress(buf, offset+2, length-2);

                System.out.printf("GZIP: %s%n", unzip);
            }
        }
        catch (DataFormatException ex) {
            System.err.printf("GZIP: invalid data: %s%n", ex.getMessage());
        }
        finally {
            // Invalid gz data is a reply too, so a waiting line goes on.
            if (this.waitLatch != null) {
                this.waitLatch.countDown();
            }
        }
    }

    @OnWebSocketMessage
    public void onTextMessage(String msg)
    {
        // For example, an upload reply starting with {"success":{"upload" releases closeLatch; the
        // message is still printed again as TEXT below.
        if(this.closeKey != null && msg.startsWith(this.closeKey)) {
            System.out.printf("CLOSING - TEXT: %s%n", msg);

            this.session = null;
            this.closeLatch.countDown();
        }

        System.out.printf("TEXT: %s%n", msg);

        if (this.waitLatch != null) {
            this.waitLatch.countDown();
        }
    }

    @OnWebSocketFrame
    public void onFrame(Session session, Frame frame)
    {
        if (this.verbose)
        {
            System.out.printf("Got %s frame%n", frame.getType());
        }
    }

    public void sendKeepAlive() {
        Thread keepAliveThread = new Thread(XferConnection.this::loopKeepAlive);
        keepAliveThread.setDaemon(true);
        keepAliveThread.setName("xferKeepAlive");
        keepAliveThread.start();
    }

    public void loopKeepAlive()
    {
        try
        {
            String helo = "HELLO";
            ByteBuffer xmitBuf = ByteBuffer.wrap(helo.getBytes());

            // await returns false after each 5-second timeout, giving one ping per interval. The
            // loop ends when the latch is counted down or the session is null, and any exception
            // ends it silently.
            while(!this.keepAliveLatch.await(5, TimeUnit.SECONDS) && session != null)
            {
                RemoteEndpoint remote = this.session.getRemote();
                if(remote == null) {
                    break;
                }

                remote.sendPing(xmitBuf);
            }
        }
        catch (Exception ignored) { }

        System.out.println("Keep alive worker done");
    }

    void stopSubscribe()
    {
        if (this.keepAliveLatch != null) {
            this.keepAliveLatch.countDown();
        }

        if(subscribeSocket != null) {
            // Closing the socket makes the blocked receive in loopLink throw, which ends that
            // worker thread.
            subscribeSocket.close();
            subscribeSocket = null;
        }
    }

    public void startSubscribe() throws SocketException {

        // Bound to an ephemeral port on the wildcard address; the caller reads the port number to
        // put into the subscribe request.
        this.subscribeSocket = new DatagramSocket();

        Thread socketWorker = new Thread(XferConnection.this::loopLink);
        socketWorker.setDaemon(true);
        socketWorker.setName("tUdpLink");
        socketWorker.start();
    }

    private void loopLink()
    {
        try
        {
            // 64 KiB holds any UDP payload, and the buffer is reused for each datagram.
            byte[] buffer = new byte[64*1024];

            while(this.subscribeSocket != null)
            {
                JSONObject msg;

                DatagramPacket incoming = new DatagramPacket(buffer, buffer.length);
                this.subscribeSocket.receive(incoming);

                // The whole datagram is decompressed, with no "gz" prefix check. A datagram that
                // fails to decompress or parse leaves the loop through the outer catch, and later
                // datagrams are no longer read.
                if (this.compressed) {
                    msg =  new JSONObject(ByteArrayUtils.decompress(incoming.getData(), 0, incoming.getLength()));
                } else {
                    // Bytes are decoded with the platform default charset.
                    msg = new JSONObject(new String(incoming.getData(), 0, incoming.getLength()));
                }

                System.out.print("UDP: ");
                System.out.println(msg.toString());

            }
        }
        catch (Exception ignored) { }

        System.out.println("UDP worker done");
    }
}
