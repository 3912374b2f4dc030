/*
 * Stand-in for a SHOUTcast-style stream server (none can be installed here), for the remote tracks
 * of the shipped playlist. It listens on this machine's loopback address, port 8765 unless the
 * first argument gives another (a second argument sets the maximum listeners, default 32), and
 * serves:
 *   /live        an endless stream of generated tones as 8 kHz 8-bit mono WAV (64 kbps); each tone
 *                plays 30 seconds and is the stream's current song;
 *   /7.html      SHOUTcast's stats page, "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,
 *                UNIQUELISTENERS,BITRATE,SONGTITLE", computed from the server's own state: the
 *                listeners connected now, their distinct addresses, the peak, the maximum, the
 *                bitrate and the current song;
 *   /remote.wav  a two-second generated WAV file.
 * Start it with: java stubs/com/drarevio/svip/StreamServer.java [port] [maxListeners]
 */
package com.drarevio.svip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class StreamServer implements Runnable {
    static final int SAMPLE_RATE = 8000;
    static final int BITRATE = SAMPLE_RATE * 8 / 1000;
    static final long SONG_MILLIS = 30000;
    static final String[] SONGS = {"Tone A, 440 Hz", "Tone C, 523 Hz", "Tone E, 659 Hz"};
    static final int[] FREQUENCIES = {440, 523, 659};

    private final ServerSocket serverSocket;
    private final int maxListeners;
    private final long startMillis = System.currentTimeMillis();
    private final Set<Socket> sockets = new HashSet<>();
    private final Map<String, Integer> listenerAddresses = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    StreamServer(int port, int maxListeners) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.maxListeners = maxListeners;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        int maxListeners = args.length > 1 ? Integer.parseInt(args[1]) : 32;
        System.out.println("Stream server at http://127.0.0.1:" + port + "/live");
        new StreamServer(port, maxListeners).run();
    }

    /** Starts a server on a background thread, as the tests do. */
    static StreamServer start(int port) throws IOException {
        StreamServer server = new StreamServer(port, 32);
        startDaemon(server);
        return server;
    }

    private static void startDaemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /** Accepts connections until stop(), one thread each. */
    @Override
    public void run() {
        try {
            while (true) {
                final Socket socket = serverSocket.accept();
                synchronized (this) {
                    sockets.add(socket);
                }
                startDaemon(() -> serve(socket));
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    /** Closes the server and every open connection. */
    synchronized void stop() throws IOException {
        serverSocket.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    synchronized String statsPage() {
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + listenerAddresses.size() + "," + BITRATE + "," + SONGS[currentSong()] + "</body></html>";
    }

    private int currentSong() {
        return (int) ((System.currentTimeMillis() - startMillis) / SONG_MILLIS % SONGS.length);
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String[] request = String.valueOf(reader.readLine()).split(" ");
            String path = request.length > 1 ? request[1].split("\\?")[0] : "";
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                // headers are not needed
            }
            OutputStream out = socket.getOutputStream();
            if (path.equals("/live")) {
                stream(socket, out);
            } else if (path.equals("/7.html")) {
                respond(out, "200 OK", "text/html", statsPage().getBytes("UTF-8"));
            } else if (path.equals("/remote.wav")) {
                byte[] header = wavHeader(2 * SAMPLE_RATE);
                byte[] file = new byte[header.length + 2 * SAMPLE_RATE];
                System.arraycopy(header, 0, file, 0, header.length);
                tone(file, header.length, 2 * SAMPLE_RATE, 330, 0);
                respond(out, "200 OK", "audio/wav", file);
            } else {
                respond(out, "404 Not Found", "text/plain", "Not found".getBytes("UTF-8"));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (this) {
                sockets.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void stream(Socket socket, OutputStream out) throws IOException {
        String address = socket.getInetAddress().getHostAddress();
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                respond(out, "503 Server Full", "text/plain", "Server full".getBytes("UTF-8"));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            Integer count = listenerAddresses.get(address);
            listenerAddresses.put(address, count == null ? 1 : count + 1);
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-br: " + BITRATE + "\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(wavHeader(Integer.MAX_VALUE - 36));
            long begin = System.currentTimeMillis();
            byte[] chunk = new byte[SAMPLE_RATE / 10];
            for (long sent = 0; ; sent += chunk.length) {
                tone(chunk, 0, chunk.length, FREQUENCIES[currentSong()], sent);
                out.write(chunk);
                out.flush();
                // Paced to play time, as a real stream arrives.
                Thread.sleep(Math.max(0, begin + (sent + chunk.length) * 1000 / SAMPLE_RATE - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            // ends the stream
        } finally {
            synchronized (this) {
                currentListeners--;
                int count = listenerAddresses.get(address);
                if (count > 1) {
                    listenerAddresses.put(address, count - 1);
                } else {
                    listenerAddresses.remove(address);
                }
            }
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    /** A 44-byte header of 8 kHz 8-bit mono PCM. */
    private static byte[] wavHeader(int dataLength) {
        byte[] header = new byte[44];
        put(header, 0, "RIFF");
        putInt(header, 4, 36 + dataLength);
        put(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        putInt(header, 20, 1 | 1 << 16);
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, SAMPLE_RATE);
        putInt(header, 32, 1 | 8 << 16);
        put(header, 36, "data");
        putInt(header, 40, dataLength);
        return header;
    }

    private static void put(byte[] bytes, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            bytes[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >> 8 * i);
        }
    }

    /** Fills samples of a sine tone; first is the number of samples before them. */
    private static void tone(byte[] bytes, int offset, int count, int frequency, long first) {
        for (int i = 0; i < count; i++) {
            bytes[offset + i] = (byte) (128 + 64 * Math.sin(2 * Math.PI * frequency * (first + i) / SAMPLE_RATE));
        }
    }
}
