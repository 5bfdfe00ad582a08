package com.Lorvaza.sansinternet;

/*
 * A stand-in for the app's remote audio files and live stream, which are not reachable here. It is
 * not part of the app: tests start it on the loopback address, and a person can start it by hand:
 *
 *     java stubs/server/StandInServer.java <port> <folder> [<live file> [<kbit/s> [<max listeners>]]]
 *
 *   GET /<name>   a file of the folder, with a Content-Type by its extension (404 when absent)
 *   GET /live     the live file, over and over at the bitrate, until the client disconnects
 *   GET /7.html   Shoutcast-v1 status: current,status,peak,max,unique,bitrate,songtitle
 *
 * The live file defaults to the folder's first audio file by name, the bitrate to 128 kbit/s, the
 * maximum to 32 listeners. Tests call StandInServer.start(0, folder), which gives the port, and
 * StandInServer.stop(). One server runs at a time.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer
{
    private static final Map<String, String> TYPES = Map.of("wav", "audio/wav", "mp3", "audio/mpeg",
        "ogg", "audio/ogg", "m3u", "audio/x-mpegurl", "html", "text/html", "json", "application/json");

    private static HttpServer server;
    private static ExecutorService threads;
    private static File live;
    private static int bitrate;
    private static int maxListeners;
    private static final AtomicInteger listeners = new AtomicInteger();
    private static int peak;
    private static final Set<String> addresses = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException
    {
        int port = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : null,
            args.length > 3 ? Integer.parseInt(args[3]) : 128, args.length > 4 ? Integer.parseInt(args[4]) : 32);
        System.out.println("StandInServer on http://127.0.0.1:" + port + "/ (live: " + live + ")");
    }

    /** Serves the folder on 127.0.0.1 (port 0: any free port) with the default live stream; returns the port. */
    public static int start(int port, File folder) throws IOException
    {
        return start(port, folder, null, 128, 32);
    }

    /** As {@link #start(int, File)}, streaming the folder's file liveName (null: the default) at kbps. */
    public static synchronized int start(int port, File folder, String liveName, int kbps, int max) throws IOException
    {
        String[] names = folder.list();
        Arrays.sort(names);
        live = null;
        for (String name : names)
            if (live == null && (liveName != null ? name.equals(liveName) : type(name).matches("audio/(?!x-mpegurl).*")))
                live = new File(folder, name);
        bitrate = kbps;
        maxListeners = max;
        listeners.set(0);
        peak = 0;
        addresses.clear();
        threads = Executors.newCachedThreadPool(task ->
        {
            Thread thread = new Thread(task, "StandInServer");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(threads);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/live"))
                serveLive(exchange);
            else if (path.equals("/7.html"))
                serveStatus(exchange);
            else
                serveFile(exchange, folder, path.substring(1));
        });
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop()
    {
        server.stop(0);
        threads.shutdownNow();
    }

    private static String type(String name)
    {
        return TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream");
    }

    private static void serveFile(HttpExchange exchange, File folder, String name) throws IOException
    {
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile())
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type(name));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody())
        {
            Files.copy(file.toPath(), out);
        }
    }

    /** Sends the live file in a loop, a tenth of a second's bytes at a time, until the client goes. */
    private static void serveLive(HttpExchange exchange) throws IOException
    {
        if (live == null)
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(live.toPath());
        int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
        addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        synchronized (StandInServer.class)
        {
            peak = Math.max(peak, listeners.incrementAndGet());
        }
        exchange.getResponseHeaders().set("Content-Type", type(live.getName()));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody())
        {
            for (int offset = 0; ; offset = (offset + chunk) % bytes.length)
            {
                out.write(bytes, offset, Math.min(chunk, bytes.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // The client went away, or the server stops.
        }
        finally
        {
            listeners.decrementAndGet();
            exchange.close();
        }
    }

    private static void serveStatus(HttpExchange exchange) throws IOException
    {
        String line = listeners.get() + "," + (live != null ? 1 : 0) + "," + peak + "," + maxListeners + ","
            + addresses.size() + "," + bitrate + "," + (live != null ? live.getName() : "");
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
