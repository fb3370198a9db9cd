/*
 * Stand-in for the radio stations' servers (SHOUTcast-style), used by the README's run command and
 * by the tests. Not part of the app. It runs on this machine and makes all it serves itself:
 *
 *   /<Station>/live           endless live stream: a WAV (PCM, 8000 Hz, 16 bit, mono = 128 kbit/s)
 *                             of tones; the tone changes every SONG_SECONDS, and every listener
 *                             hears the same one
 *   /7.html                   SHOUTcast v1 status line from this server's own state (also any path
 *                             ending in /7.html):
 *                             <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
 *                             CURRENT = live-stream connections open now, PEAK = most open at once,
 *                             MAX = MAX_LISTENERS, UNIQUE = distinct client addresses that opened a
 *                             live stream, BITRATE = what /live sends, SONGTITLE = the tone on air
 *   /files/<name>.wav         short WAV files (track1, track2, track3); 404 for other names
 *   /playlists/<Station>.m3u  extended M3U: the station's live stream and two files, unless
 *                             setPlaylist replaced it (null: 404); a PUT of a playlist to this path
 *                             replaces it the same way (curl -T new.m3u <url>)
 *   /notaudio.html            an HTML page, for "page where audio was expected"
 *
 * Run: java stubs/radio/RadioServer.java [port]   (default 8765)
 * Tests: RadioServer server = RadioServer.start(8765); ... server.stop();
 */

package net.mivorio.dev260045.app406796;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RadioServer
{
    static final int RATE = 8000;
    static final int BITRATE = RATE * 16 / 1000;
    static final int MAX_LISTENERS = 32;
    static final int SONG_SECONDS = 20;
    static final int[] SONG_TONES = {440, 494, 523, 587, 659, 698, 784};
    static final Map<String, Integer> FILE_TONES = Map.of("track1", 330, "track2", 392, "track3", 494);
    static final int FILE_SECONDS = 2;

    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;
    private final long startNanos = System.nanoTime();
    private final Map<String, String> playlists = new HashMap<>();
    private final Set<String> clients = new HashSet<>();
    private int current;
    private int peak;

    private RadioServer(final int port) throws IOException
    {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            final Thread t = new Thread(r, "RadioServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static RadioServer start(final int port) throws IOException
    {
        return new RadioServer(port);
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Replaces a station's playlist; null makes /playlists/<station>.m3u answer 404. */
    public synchronized void setPlaylist(final String station, final String m3u)
    {
        playlists.put(station, m3u);
    }

    public static void main(final String[] args) throws IOException
    {
        final int port = (args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        start(port);
        System.out.println("Radio server stand-in on http://localhost:" + port + "/ (Ctrl-C stops it)");
    }

    private void handle(final HttpExchange exchange) throws IOException
    {
        final String path = exchange.getRequestURI().getPath();
        final String[] parts = path.substring(1).split("/");
        final String name = (parts.length == 2 ? parts[1].replaceAll("\\.(wav|m3u)$", "") : "");
        final boolean playlistPath = parts.length == 2 && parts[0].equals("playlists") && parts[1].endsWith(".m3u");
        try
        {
            if (exchange.getRequestMethod().equals("PUT") && playlistPath)
            {
                setPlaylist(name, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(204, -1);
            }
            else if (path.endsWith("/7.html"))
            {
                send(exchange, "text/html", ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            }
            else if (path.equals("/notaudio.html"))
            {
                send(exchange, "text/html", "<html><head><title>Not audio</title></head><body><p>This page is not an audio stream.</p></body></html>".getBytes(StandardCharsets.UTF_8));
            }
            else if (parts.length == 2 && parts[0].equals("files") && parts[1].endsWith(".wav") && FILE_TONES.containsKey(name))
            {
                final int samples = RATE * FILE_SECONDS;
                final ByteArrayOutputStream wav = new ByteArrayOutputStream();
                wav.write(wavHeader(samples * 2));
                for (int s = 0; s < samples; s++)
                {
                    writeSample(wav, FILE_TONES.get(name), s);
                }
                send(exchange, "audio/wav", wav.toByteArray());
            }
            else if (playlistPath && playlist(name) != null)
            {
                send(exchange, "audio/x-mpegurl", playlist(name).getBytes(StandardCharsets.UTF_8));
            }
            else if (parts.length == 2 && parts[1].equals("live"))
            {
                live(exchange);
            }
            else
            {
                exchange.sendResponseHeaders(404, -1);
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private synchronized String statusLine()
    {
        // STATUS is always 1 here, whereas SHOUTcast reports 0 in that field while no source feeds
        // the stream.
        return current + ",1," + peak + "," + MAX_LISTENERS + "," + clients.size() + "," + BITRATE + "," + songTitle(sampleNow());
    }

    private synchronized String playlist(final String station)
    {
        if (playlists.containsKey(station))
        {
            return playlists.get(station);
        }
        final String base = "http://localhost:" + port;
        return "#EXTM3U\n#EXTINF:-1," + station + " live\n" + base + "/" + station + "/live\n"
                + "#EXTINF:" + FILE_SECONDS + ",Track 1\n" + base + "/files/track1.wav\n"
                + "#EXTINF:" + FILE_SECONDS + ",Track 2\n" + base + "/files/track2.wav\n";
    }

    /** Sends the tone on air, in real time, until the client goes or the server stops. */
    private void live(final HttpExchange exchange) throws IOException
    {
        synchronized (this)
        {
            current++;
            peak = Math.max(peak, current);
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // Length 0 makes the response chunked under a plain HTTP status line, whereas a
            // SHOUTcast v1 server answers a stream request with an "ICY 200 OK" status line.
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(-1));
            long sent = sampleNow();
            while (!Thread.currentThread().isInterrupted())
            {
                final long due = sampleNow() + RATE / 2;
                final ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                for (long s = sent; s < due; s++)
                {
                    // No song titles are interleaved in the audio even if the client sends
                    // Icy-MetaData: 1, unlike SHOUTcast, which then adds an icy-metaint header and
                    // inserts metadata blocks every that many bytes. Here the title is available
                    // only from /7.html.
                    writeSample(chunk, SONG_TONES[song(s) % SONG_TONES.length], s);
                }
                out.write(chunk.toByteArray());
                out.flush();
                sent = due;
                Thread.sleep(100);
            }
        }
        catch (IOException | InterruptedException ex)
        {
            // The client closed the stream, or the server stopped
        }
        finally
        {
            synchronized (this)
            {
                current--;
            }
        }
    }

    private long sampleNow()
    {
        return (System.nanoTime() - startNanos) * RATE / 1000000000L;
    }

    private static int song(final long sample)
    {
        return (int) (sample / ((long) RATE * SONG_SECONDS));
    }

    private static String songTitle(final long sample)
    {
        final int song = song(sample);
        return "Test tone " + (song + 1) + " (" + SONG_TONES[song % SONG_TONES.length] + " Hz)";
    }

    /** Sample number s of a sine tone, 16-bit little-endian. */
    private static void writeSample(final ByteArrayOutputStream out, final int hz, final long s)
    {
        final int v = (int) (Math.sin(2 * Math.PI * hz * s / RATE) * 8000);
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    /** A 44-byte PCM WAV header; dataBytes -1 (0xFFFFFFFF) stands for an endless stream. */
    private static byte[] wavHeader(final int dataBytes)
    {
        final java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes == -1 ? -1 : dataBytes + 36);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return b.array();
    }

    private static void send(final HttpExchange exchange, final String type, final byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}
