/*
 * Every path goes to handle, which matches the request path against fixed patterns; requests run
 * on a cached thread pool, so a slow /stream never holds up other requests. start must come before
 * any request is answered.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote host of the app's tracks, which can't be had here: a small HTTP server
 * on localhost. Its port is the system property stub.server.port (8765 unless set, as pom.xml
 * sets it); a test passes its own, 0 for any free one. It serves:
 * <ul>
 * <li>GET /files/NAME.mp3: placeholder audio (silent MPEG frames), audio/mpeg, with its length;</li>
 * <li>GET /files/NAME.html: a page, text/html (not audio: the download cache refuses it);</li>
 * <li>GET /files/NAME.txt: text/plain;</li>
 * <li>GET /stream: a live audio stream, chunked audio/mpeg, ending after a few seconds;</li>
 * <li>GET /status: the stream's status page, a SHOUTcast-like table;</li>
 * <li>GET /podcast.xml: an RSS feed whose items enclose /files/episodeN.mp3.</li>
 * </ul>
 * Anything else is 404.
 */
public class StubServer
{
    private static final int FRAME = 417;   // one MPEG-1 Layer III frame, 128 kbps, 44.1 kHz

    private final HttpServer server;

    public StubServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException
    {
        StubServer stub = new StubServer(Integer.getInteger("stub.server.port", 8765)).start();
        System.out.println("Stub server at " + stub.url("/") + " (Ctrl-C stops it)");
    }

    public StubServer start()
    {
        server.start();
        return this;
    }

    public void stop()
    {
        server.stop(0);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public String url(String path)
    {
        return "http://localhost:" + getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        if (path.matches("/files/[^/]+\\.mp3"))
        {
            send(exchange, "audio/mpeg", silence(100));
        }
        else if (path.matches("/files/[^/]+\\.html"))
        {
            send(exchange, "text/html", "<html><body><p>Not audio</p></body></html>".getBytes(StandardCharsets.UTF_8));
        }
        else if (path.matches("/files/[^/]+\\.txt"))
        {
            send(exchange, "text/plain", "Not audio\n".getBytes(StandardCharsets.UTF_8));
        }
        else if (path.equals("/stream"))
        {
            stream(exchange);
        }
        else if (path.equals("/status"))
        {
            send(exchange, "text/html", status().getBytes(StandardCharsets.UTF_8));
        }
        else if (path.equals("/podcast.xml"))
        {
            send(exchange, "application/rss+xml", podcast().getBytes(StandardCharsets.UTF_8));
        }
        else
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String mimeType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", mimeType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /**
     * A bounded live stream: chunks of silent frames at about the pace they play.
     */
    private static void stream(HttpExchange exchange) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Dangdut Koplo Live");
        exchange.getResponseHeaders().set("icy-br", "128");
        // Length 0 makes HttpServer send a chunked body; 20 chunks of 10 frames, 250 ms apart, end
        // the stream after about five seconds.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody())
        {
            for (int chunk = 0; chunk < 20; chunk++)
            {
                out.write(silence(10));
                out.flush();
                Thread.sleep(250);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Silent MPEG-1 Layer III frames (mono, 128 kbps, 44.1 kHz): a header, then zeros.
     */
    static byte[] silence(int frames)
    {
        byte[] audio = new byte[frames * FRAME];
        for (int frame = 0; frame < audio.length; frame += FRAME)
        {
            audio[frame] = (byte) 0xFF;
            audio[frame + 1] = (byte) 0xFB;
            audio[frame + 2] = (byte) 0x90;
            audio[frame + 3] = (byte) 0xC0;
        }
        return audio;
    }

    /**
     * The stream's status page: two-cell rows, as StreamInfoTask reads them.
     */
    private static String status()
    {
        return "<html><head><title>Stream Status</title></head><body><table>"
                + "<tr><td>Stream Status:</td><td>Online</td></tr>"
                + "<tr><td>Stream Title:</td><td>Dangdut Koplo Live</td></tr>"
                + "<tr><td>Current Song:</td><td>Placeholder Song</td></tr>"
                + "<tr><td>Bitrate:</td><td>128 kbps</td></tr>"
                + "<tr><td>Current Listeners:</td><td>3</td></tr>"
                + "<tr><td>Unique Listeners:</td><td>2</td></tr>"
                + "<tr><td>Peak Listeners:</td><td>12</td></tr>"
                + "<tr><td>Max Listeners:</td><td>100</td></tr>"
                + "</table></body></html>";
    }

    private String podcast()
    {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel><title>Dangdut Koplo Podcast</title>"
                + "<link>" + url("/") + "</link><description>Placeholder episodes</description>\n");
        for (int episode = 1; episode <= 3; episode++)
        {
            feed.append("<item><title>Episode ").append(episode).append("</title>")
                    .append("<description>Placeholder episode ").append(episode).append("</description>")
                    .append("<enclosure url=\"").append(url("/files/episode" + episode + ".mp3"))
                    .append("\" length=\"").append(100 * FRAME).append("\" type=\"audio/mpeg\"/></item>\n");
        }
        return feed.append("</channel></rss>\n").toString();
    }
}
