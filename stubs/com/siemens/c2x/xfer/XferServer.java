/*
 * start builds a TLS connector and a /xfer handler whose creator prints the handshake's origin,
 * header and client certificate, and makes one XferServer per connection. Text and inflated gz
 * frames both pass through reply, which reads and writes the static subscribers map that all
 * connections share. onClose removes the closing session from that map.
 */
package com.siemens.c2x.xfer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;

import javax.net.ssl.TrustManager;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketFrame;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.api.extensions.Frame;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the roadside device's xfer service, which can't be had here: a plain wss server on
 * 127.0.0.1, path /xfer, subprotocol xfer, with the TLS key of the project's its.jks. It answers
 * each JSON object with {"success":{"received":...}}, takes {"subscribe":{...}} and then sends
 * every later object to the subscriber's UDP port, answers gz frames in kind, and takes any other
 * binary frame as an upload. It prints what it gets. Start: XferServer PORT
 */
@WebSocket
public class XferServer
{
    /** A subscriber's UDP address, and whether its datagrams are deflated. */
    record Subscriber(InetSocketAddress address, boolean compress) {}

    static final Map<Session, Subscriber> subscribers = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception
    {
        Server server = start(Integer.parseInt(args[0]));
        System.out.println("Listening on wss://127.0.0.1:" + args[0] + "/xfer");
        server.join();
    }

    /**
     * Starts the server on 127.0.0.1 and the given port (0 takes a free one). Stopping it, or the
     * JVM, closes the open connections.
     */
    public static Server start(int port) throws Exception
    {
        SslContextFactory.Server ssl = new SslContextFactory.Server() {
            // Asks for a client certificate and takes any.
            @Override
            protected TrustManager[] getTrustManagers(KeyStore trustStore, Collection<? extends CRL> crls)
            {
                return TRUST_ALL_CERTS;
            }
        };
        ssl.setKeyStoreResource(Resource.newResource(XferServer.class.getResource("/its.jks")));
        ssl.setKeyStorePassword("<keystore-password>");
        ssl.setKeyManagerPassword("<key-password>");
        ssl.setWantClientAuth(true);

        Server server = new Server();
        HttpConfiguration https = new HttpConfiguration();
        https.addCustomizer(new SecureRequestCustomizer());
        ServerConnector connector = new ServerConnector(server,
            new SslConnectionFactory(ssl, HttpVersion.HTTP_1_1.asString()), new HttpConnectionFactory(https));
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        ContextHandler context = new ContextHandler("/xfer");
        context.setAllowNullPathInfo(true);
        context.setHandler(new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory)
            {
                factory.getPolicy().setMaxBinaryMessageSize(16 * 1024 * 1024);
                factory.setCreator((req, resp) -> {
                    System.out.println("Origin: " + req.getOrigin());
                    if (req.getHeader("Authorization") != null) {
                        System.out.println("Authorization: " + req.getHeader("Authorization"));
                    }
                    X509Certificate[] certs = req.getCertificates();
                    if (certs != null && certs.length > 0) {
                        System.out.println("Client certificate: " + certs[0].getSubjectX500Principal());
                    }
                    if (req.getSubProtocols().contains("xfer")) {
                        resp.setAcceptedSubProtocol("xfer");
                    }
                    return new XferServer();
                });
            }
        });
        server.setHandler(context);
        server.setStopAtShutdown(true);
        server.start();
        return server;
    }

    @OnWebSocketMessage
    public void onText(Session session, String msg) throws Exception
    {
        System.out.println("Got: " + msg);
        session.getRemote().sendString(reply(session, msg));
    }

    @OnWebSocketMessage
    public void onBinary(Session session, byte[] buf, int offset, int length) throws Exception
    {
        if (length >= 2 && buf[offset] == 'g' && buf[offset+1] == 'z') {
            String reply;
            try {
                String msg = ByteArrayUtils.decompress(buf, offset+2, length-2);
                System.out.println("Got gz: " + msg);
                reply = reply(session, msg);
            }
            catch (DataFormatException ex) {
                reply = new JSONObject().put("error", ex.getMessage()).toString();
            }
            byte[] gzString = ByteArrayUtils.compress(reply);
            ByteBuffer xmitBuf = ByteBuffer.allocate(2 + gzString.length);
            xmitBuf.put((byte)'g');
            xmitBuf.put((byte)'z');
            xmitBuf.put(gzString);
            session.getRemote().sendBytes(ByteBuffer.wrap(xmitBuf.array()));
            return;
        }

        System.out.printf("Got upload: %d bytes%n", length);
        if (length == 0) {
            session.getRemote().sendString(new JSONObject().put("error", "empty upload").toString());
        }
        else {
            JSONObject upload = new JSONObject().put("bytes", length);
            session.getRemote().sendString(new JSONObject().put("success", new JSONObject().put("upload", upload)).toString());
        }
    }

    @OnWebSocketFrame
    public void onFrame(Frame frame)
    {
        if (frame.getType() == Frame.Type.PING) {
            ByteBuffer payload = frame.getPayload();
            System.out.println("Ping: " + (payload == null ? "" : StandardCharsets.UTF_8.decode(payload.slice())));
        }
    }

    @OnWebSocketClose
    public void onClose(Session session, int statusCode, String reason)
    {
        System.out.printf("Closed: %d %s%n", statusCode, reason);
        subscribers.remove(session);
    }

    /**
     * The answer to one JSON text: a subscription is remembered, any other object is passed on
     * to the subscribers.
     */
    static String reply(Session session, String msg) throws Exception
    {
        JSONObject json;
        try {
            json = new JSONObject(msg);
        }
        catch (JSONException ex) {
            return new JSONObject().put("error", ex.getMessage()).toString();
        }

        if (json.has("subscribe")) {
            JSONObject subscribe = json.getJSONObject("subscribe");
            InetSocketAddress remote = session.getRemoteAddress();
            subscribers.put(session, new Subscriber(
                new InetSocketAddress(remote.getAddress(), subscribe.getInt("port")), subscribe.optBoolean("compress")));
            return new JSONObject().put("success", new JSONObject().put("subscribe", subscribe)).toString();
        }

        try (DatagramSocket udp = new DatagramSocket()) {
            for (Subscriber subscriber : subscribers.values()) {
                byte[] data = subscriber.compress()
                    ? ByteArrayUtils.compress(json.toString())
                    : json.toString().getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(data, data.length, subscriber.address()));
            }
        }
        return new JSONObject().put("success", new JSONObject().put("received", json)).toString();
    }
}
