// Stand-in for the app maker's stat server, which can't be had here. It serves on the address of
// the app's stat_url setting, counts the requests for each app named in them (?app=NAME) and
// answers each with the ad it was started with: a line of text, then a line with its link, or
// nothing when it was started with no ad.
package stat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatServer {
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StatServer(String statUrl, final String adText, final String adLink) throws IOException {
        URI uri = URI.create(statUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                if (query != null && query.startsWith("app=")) {
                    counts.merge(query.substring(4), 1, Integer::sum);
                }
                byte[] answer = (adText == null ? "" : adText + "\n" + adLink + "\n").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
                OutputStream body = exchange.getResponseBody();
                body.write(answer);
                body.close();
            }
        });
        server.start();
    }

    /** How many requests named this app. */
    public int count(String app) {
        return counts.getOrDefault(app, 0);
    }

    public void stop() {
        server.stop(0);
    }
}
