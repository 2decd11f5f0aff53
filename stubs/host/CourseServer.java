// Stand-in for the course server behind the lecture page: serves a folder over HTTP on 127.0.0.1.
// A request with a query, such as the note servlet's or the content page's, gets the static file
// <path less extension>/<query values joined by '-'>.html; any other request gets the file at its path.
package host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CourseServer {
    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
    }

    /**
     * Example: /NoteServlet?course_Id=1&courseEdition_Id=2&lecture_Id=3&content_Id=10 is answered
     * with NoteServlet/1-2-3-10.html, and /content.jsp?content_Id=11 with content/11.html.
     */
    private static void serve(Path root, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            path = path.replaceFirst("\\.[^./]*$", "") + "/" + query.replaceAll("[^&=]*=", "").replace('&', '-') + ".html";
        }
        Path file = root.resolve(path.substring(1));
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        if (path.endsWith(".html")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
