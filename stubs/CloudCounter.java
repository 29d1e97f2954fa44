// Stand-in for the cloud counter server that SystemTrayProgram.getNumberOfFilesOnCloud reads.
// Answers GET /count with the number of files in FOLDER, counted afresh on every request.
// Run: java stubs/CloudCounter.java FOLDER PORT (listens on 127.0.0.1; reach it through
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class CloudCounter {

    public static void main(String[] args) throws IOException {
        final File folder = new File(args[0]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.createContext("/count", exchange -> {
            File[] files = folder.listFiles(File::isFile);
            byte[] body = ((files == null ? 0 : files.length) + "\n").getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("CloudCounter counting " + folder + " on 127.0.0.1:" + args[1]);
    }
}
