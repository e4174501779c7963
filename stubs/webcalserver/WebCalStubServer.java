// Stand-in for the web calendar server (used only by tests): an HTTP server on 127.0.0.1 at a
// free port that answers 200 to every POST and stores what it received.
package webcalserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebCalStubServer {

    /** One received upload. */
    public static class Upload {
        public final String dataType, orderNo, pass, body;

        Upload(String dataType, String orderNo, String pass, String body) {
            this.dataType = dataType;
            this.orderNo = orderNo;
            this.pass = pass;
            this.body = body;
        }
    }

    private final HttpServer server;
    public final List<Upload> received = Collections.synchronizedList(new ArrayList<>());

    public WebCalStubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                received.add(new Upload(exchange.getRequestHeaders().getFirst("X-WebCal-Data"),
                        exchange.getRequestHeaders().getFirst("X-WebCal-Order"),
                        exchange.getRequestHeaders().getFirst("X-WebCal-Pass"), body));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    public void stop() {
        server.stop(0);
    }
}
