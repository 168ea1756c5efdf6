// Stand-in for the server program that the app connects to (not part of this project): answers
// GET /api/licencia on 127.0.0.1 with its licence always refused. Run: java stubs/Servidor.java <port> [client name]
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class Servidor {
    public static void main(String[] a) throws Exception {
        String cliente = a.length > 1 ? '"' + a[1].replace("\\", "\\\\").replace("\"", "\\\"") + '"' : "null";
        byte[] cuerpo = ("{\"valid\": false, \"client_name\": " + cliente + "}").getBytes("UTF-8");
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        s.createContext("/api/licencia", x -> {
            boolean es = x.getRequestMethod().equals("GET") && x.getRequestURI().getPath().equals("/api/licencia");
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(es ? 200 : 404, es ? cuerpo.length : -1);
            if (es) x.getResponseBody().write(cuerpo);
            x.close();
        });
        s.start();
    }
}
