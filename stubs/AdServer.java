// Stand-in for the BraroTra ad server, an ad service that is not rebuilt here. It answers the SDK's
// load request from the unit files in stubs/units (its own address put in for ${server}), serves
// the videos in stubs/video and answers every tracking URL, printing each request it gets.
// JDK only; run from the project's root:  java stubs/AdServer.java [port]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {

    private static final Path UNITS = Paths.get("stubs", "units");
    private static final Path VIDEOS = Paths.get("stubs", "video");
    private static final Pattern AD_ID = Pattern.compile("\"ad_id\"\\s*:\\s*(\\d+)");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final String self = "http://localhost:" + port;

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);

                if (path.equals("/rewarded_video/load")) {
                    Matcher adId = AD_ID.matcher(body);
                    Path unit = UNITS.resolve((adId.find() ? adId.group(1) : "none") + ".json");

                    if (Files.isRegularFile(unit)) {
                        send(exchange, 200, Files.readString(unit).replace("${server}", self).getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(exchange, 404, "{\"code\": 1404, \"message\": \"no such ad unit\"}".getBytes(StandardCharsets.UTF_8));
                    }
                } else if (path.startsWith("/video/")) {
                    Path video = VIDEOS.resolve(Paths.get(path).getFileName());

                    send(exchange, Files.isRegularFile(video) ? 200 : 404,
                            Files.isRegularFile(video) ? Files.readAllBytes(video) : new byte[0]);
                } else {
                    send(exchange, 200, new byte[0]);
                }
            }
        });
        server.start();
        System.out.println("ad server stand-in on " + self);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
