// Stand-in for the Currency+ rate server, which cannot be had: it answers RateClient's
// protocol on localhost with the rates and ticker text of stubs/rates.properties.
// Run from the project's root: java stubs/RateServer.java [port]   (8080 by default)
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.TreeSet;

public class RateServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/currency/currency", exchange -> {
            String request = new DataInputStream(exchange.getRequestBody()).readUTF();
            Properties data = new Properties();
            try (InputStream in = new FileInputStream("stubs/rates.properties")) {
                data.load(in);
            }
            StringBuilder rates = new StringBuilder();
            for (String code : new TreeSet<>(data.stringPropertyNames())) {
                if (!code.equals("Adware")) {
                    rates.append(code).append("= ").append(data.getProperty(code)).append(';');
                }
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            new DataOutputStream(answer).writeUTF("Exchange=" + rates + "&Adware=" + data.getProperty("Adware"));
            System.out.println(request + " -> " + answer.size() + " bytes");
            exchange.sendResponseHeaders(200, answer.size());
            exchange.getResponseBody().write(answer.toByteArray());
            exchange.close();
        });
        server.start();
        System.out.println("RateServer listening on http://localhost:" + port + "/currency/currency");
    }
}
