package com.dravabex.diamondplatnumzsongs.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the stream's server (a Shoutcast v1 server, which cannot be had here). Plain JDK,
 * bound to localhost. It answers:
 * <ul>
 * <li>{@code /stream}: an endless 440 Hz tone as 8 kHz 8-bit mono WAV (64 kbps), sent in real
 * time; each open connection is a listener, up to the configured maximum (more get 503);</li>
 * <li>{@code /7.html}: the v1 status page from its own state, one comma list: current listeners,
 * stream status (1), peak listeners, max listeners, unique listeners, bitrate, song title.</li>
 * </ul>
 * Start: {@code java -cp target/classes com.dravabex.diamondplatnumzsongs.stubs.ShoutcastStandIn
 * [port] [title...]} (port 8765 and the title "Stand-in Tone" by default; port 0 takes a free one).
 */
public class ShoutcastStandIn {

    public static final int DEFAULT_PORT = 8765;
    public static final int DEFAULT_MAX_LISTENERS = 32;
    private static final int SAMPLE_RATE = 8000;
    /** kbps of the tone: 8 kHz, 8 bits, one channel. */
    public static final int BITRATE = SAMPLE_RATE * 8 / 1000;

    private final int requestedPort;
    private final String title;
    private final int maxListeners;
    private final Set<InetAddress> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private ServerSocket serverSocket;
    private Thread acceptor;

    public ShoutcastStandIn(int port, String title, int maxListeners) {
        this.requestedPort = port;
        this.title = title;
        this.maxListeners = maxListeners;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String title = args.length > 1 ? String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length))
                : "Stand-in Tone";
        ShoutcastStandIn server = new ShoutcastStandIn(port, title, DEFAULT_MAX_LISTENERS);
        server.start();
        System.out.println("Stream stand-in on http://localhost:" + server.getPort() + "/stream (status: /7.html)");
        server.acceptor.join();
    }

    /** Binds to localhost and serves on a background thread. */
    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "stand-in client");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "stand-in acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The port it listens on. */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /** The v1 status page's body. */
    public synchronized String statusLine() {
        return currentListeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueListeners.size() + ","
                + BITRATE + "," + title;
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String line;
            while ((line = in.readLine()) != null && line.length() > 0) {
                // the headers are not needed
            }
            String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
            String path = parts.length > 1 ? parts[1] : "";
            OutputStream out = socket.getOutputStream();
            if (path.equals("/7.html")) {
                byte[] body = ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            } else if (path.equals("/stream")) {
                if (!addListener(socket.getInetAddress())) {
                    out.write("HTTP/1.0 503 Server Full\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    try {
                        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: " + title
                                + "\r\nicy-br: " + BITRATE + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        sendTone(out);
                    } finally {
                        removeListener();
                    }
                }
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private synchronized boolean addListener(InetAddress address) {
        if (currentListeners >= maxListeners) {
            return false;
        }
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        uniqueListeners.add(address);
        return true;
    }

    private synchronized void removeListener() {
        currentListeners--;
    }

    /** Writes a WAV header of the largest size, then a tone, a tenth of a second at a time, until the client leaves. */
    private void sendTone(OutputStream out) throws IOException {
        int size = Integer.MAX_VALUE - 64;
        byte[] header = new byte[44];
        putText(header, 0, "RIFF");
        putInt(header, 4, size + 36);
        putText(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        header[20] = 1; // PCM
        header[22] = 1; // mono
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, SAMPLE_RATE); // bytes per second
        header[32] = 1; // block align
        header[34] = 8; // bits per sample
        putText(header, 36, "data");
        putInt(header, 40, size);
        out.write(header);
        byte[] chunk = new byte[SAMPLE_RATE / 10];
        long sample = 0;
        while (!serverSocket.isClosed()) {
            for (int i = 0; i < chunk.length; i++, sample++) {
                chunk[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
            }
            out.write(chunk);
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void putText(byte[] buffer, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            buffer[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] buffer, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
