// Stand-in for the PHP site at http://minitour.example/test/ that the sketch talks to, which can't
// be had here. It serves the folder stubs/site (run from the project's root) as /test/:
//   askdir.php?path=P    one line: the entries of folder P, comma-separated, "." and ".." first, then
//                        in name order; a file's name gets a leading "~"
//   image.php?path=./P   stands in for the display that shows a chosen picture: prints P and answers
//   any other path       that file's bytes, or 404
// Requests may come in proxy form, so the sketch's fixed URL reaches it through -Dhttp.proxyHost.
// Run: java stubs/SiteStub.java [port]   (port 8080 by default)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class SiteStub {
  static final File SITE = new File("stubs/site");

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/test/", SiteStub::handle);
    server.start();
    System.out.println("site stand-in listening on 127.0.0.1:" + port);
  }

  static void handle(HttpExchange ex) throws IOException {
    ex.getRequestBody().readAllBytes();
    String name = ex.getRequestURI().getPath().substring("/test/".length());
    String query = ex.getRequestURI().getRawQuery();
    String path = "";
    for (String pair : query == null ? new String[0] : query.split("&")) {
      if (pair.startsWith("path=")) { // decoded as PHP decodes it
        path = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
      }
    }
    byte[] body = null;
    if (name.equals("askdir.php")) {
      String[] names = new File(SITE, path).list();
      if (names != null) {
        Arrays.sort(names);
        StringBuilder line = new StringBuilder(".,..");
        for (String n : names) {
          line.append(',').append(new File(SITE, path + "/" + n).isFile() ? "~" : "").append(n);
        }
        body = line.append('\n').toString().getBytes(StandardCharsets.UTF_8);
      }
    } else if (name.equals("image.php")) {
      System.out.println("image.php asked to show " + path);
      body = "ok\n".getBytes(StandardCharsets.UTF_8);
    } else if (new File(SITE, name).isFile()) {
      body = Files.readAllBytes(new File(SITE, name).toPath());
    }
    ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      if (body != null) {
        out.write(body);
      }
    }
  }
}
