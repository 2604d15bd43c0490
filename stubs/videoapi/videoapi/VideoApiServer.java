/*
 * Stand-in for the app's video API server, which can't be had here. It serves a folder on
 * 127.0.0.1 at the port given (0: any free one): each sub-folder is a category, its name the
 * CAT_ID, and its files are the category's videos, in name order.
 *   GET /videos/<category>?page=N  {"videos":[{"url":..., "title":...}, ...]}, ten a page
 *   GET /files/<category>/<file>   the file's bytes
 * A title is the file's name without its extension.
 */
package videoapi;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class VideoApiServer
{
    private static final int PAGE_SIZE = 10;
    private final File root;
    private final HttpServer server;

    public VideoApiServer(File root, int port) throws IOException
    {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/videos/", this::list);
        server.createContext("/files/", this::file);
        server.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void list(HttpExchange exchange) throws IOException
    {
        String category = exchange.getRequestURI().getPath().substring("/videos/".length());
        String query = exchange.getRequestURI().getQuery();
        int page = query != null && query.startsWith("page=") ? Integer.parseInt(query.substring(5)) : 1;
        File[] files = new File(root, category).listFiles(File::isFile);
        if (files == null || page < 1) {
            send(exchange, 404, new byte[0]);
            return;
        }
        Arrays.sort(files);
        List<Map<String, String>> videos = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(files.length, page * PAGE_SIZE); i++) {
            String name = files[i].getName();
            String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            videos.add(Map.of("url", fileUrl(category + "/" + name), "title", title));
        }
        send(exchange, 200, new Gson().toJson(Map.of("videos", videos)).getBytes(StandardCharsets.UTF_8));
    }

    private String fileUrl(String path)
    {
        try {
            return new URI("http", null, "127.0.0.1", server.getAddress().getPort(), "/files/" + path, null, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void file(HttpExchange exchange) throws IOException
    {
        File file = new File(root, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (file.isFile())
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        else
            send(exchange, 404, new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
