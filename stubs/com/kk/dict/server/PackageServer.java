package com.kk.dict.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's download server, which can't be had here: serves the files of a folder
 * over HTTP on this machine, and answers a Range request with the rest of the file (206). A delay
 * after each 8 KiB block stands for a slow network.
 * Run: java -cp target/classes com.kk.dict.server.PackageServer FOLDER PORT [DELAY_MS]
 */
public class PackageServer implements HttpHandler {
    /**
     * Each request as "path" or "path Range-header", in the order they came.
     */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final File folder;
    private final long delayMillis;
    private final HttpServer server;
    
    public PackageServer(File folder, int port, long delayMillis) throws IOException {
        this.folder = folder;
        this.delayMillis = delayMillis;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }
    
    public int getPort() {
        return server.getAddress().getPort();
    }
    
    public void stop() {
        server.stop(0);
    }
    
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(range == null ? path : path + " " + range);
        System.out.println("GET " + path + (range == null ? "" : " " + range));
        File file = new File(folder, path);
        if(!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            long length = in.length();
            long start = 0;
            if(range != null && range.startsWith("bytes=")) {
                start = Long.parseLong(range.substring(6, range.indexOf('-')));
            }
            if(start >= length && start > 0) {
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            if(start > 0) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
                exchange.sendResponseHeaders(206, length - start);
            } else {
                exchange.sendResponseHeaders(200, length);
            }
            in.seek(start);
            byte[] buffer = new byte[8192];
            int n;
            while((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
                Thread.sleep(delayMillis);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, as a paused download does.
        }
    }
    
    public static void main(String[] args) throws IOException {
        PackageServer server = new PackageServer(new File(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? Long.parseLong(args[2]) : 0);
        System.out.println("Serving " + args[0] + " on port " + server.getPort());
    }
}
