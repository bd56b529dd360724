// Replacement for NPR's StreamProxy (org.npr.android.news, not served): a small HTTP server on the
// loopback. The player asks it for "http://127.0.0.1:PORT/REMOTE_URL"; it opens REMOTE_URL through
// the app's own network path (ProxyManager, so the user's proxy applies) and streams the answer
// back, passing the Range header on so that the player can seek.
package org.npr.android.news;

import com.elvaza.utils.ProxyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class StreamProxy implements Runnable {
    private ServerSocket socket;
    private Thread thread;
    private volatile boolean running;

    public void init() {
        try {
            socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void start() {
        running = true;
        thread = new Thread(this, "StreamProxy");
        thread.start();
    }

    public void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                final Socket client = socket.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(client);
                    }
                }).start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String requestLine = readLine(in);
            String range = null;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("range:"))
                    range = line.substring(6).trim();
            }
            if (requestLine == null)
                return;
            String path = requestLine.split(" ")[1].substring(1);
            HttpURLConnection connection = ProxyManager.getConnection(new URL(path));
            if (range != null)
                connection.setRequestProperty("Range", range);
            int code = connection.getResponseCode();
            StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + connection.getResponseMessage() + "\r\n");
            for (String name : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
                String value = connection.getHeaderField(name);
                if (value != null)
                    head.append(name).append(": ").append(value).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            OutputStream out = client.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (body != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = body.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
                body.close();
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            if (c == '\n')
                return line.toString();
            if (c != '\r')
                line.append((char) c);
        }
        return line.length() > 0 ? line.toString() : null;
    }
}
