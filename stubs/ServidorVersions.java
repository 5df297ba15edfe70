// Stand-in for the update server app-updates.example, which can't be had here: a small HTTPS file server on
// 127.0.0.1:443 that serves versions/<id>/versio.json from the folder it is given, reading the file at each request.
// Its certificate (for app-updates.example) is stubs/app-updates.p12, password "botifarra"; stubs/hosts points the
// name at this machine. Start from the project root: java stubs/ServidorVersions.java stubs
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorVersions {
    public static void main(String[] args) throws Exception {
        Path arrel = Path.of(args[0]).toAbsolutePath().normalize();
        char[] clau = "botifarra".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs", "app-updates.p12"))) {
            ks.load(in, clau);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clau);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/versions/", x -> {
            Path f = arrel.resolve(x.getRequestURI().getPath().substring(1)).normalize();
            byte[] cos = f.startsWith(arrel) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(cos == null ? 404 : 200, cos == null ? -1 : cos.length);
            if (cos != null) x.getResponseBody().write(cos);
            x.close();
        });
        servidor.start();
    }
}
