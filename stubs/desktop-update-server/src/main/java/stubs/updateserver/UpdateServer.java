// Stand-in for the update server of the 003 desktop tool (the maker's HTTPS update host, which is
// not rebuilt). It serves a local folder on 127.0.0.1 over HTTPS the way the updater asks for it:
// a GET of "/<path>" returns that file, and a POST (form fields "directory" and "file") returns a
// <fileSet reqDir="..."> list with the name, MD5 and size of every file in that folder, computed
// from the files themselves. A folder asked for by a local absolute path (the legacy program asks
// for <its data folder>/resource) is served from the longest tail of that path the served folder
// holds (its resource/), and reqDir repeats the path, so the files land in the asker's folder. Its certificate is made with the JDK's keytool (CN and SAN localhost,
// 127.0.0.1) and trusted through the trust store written beside it.
package stubs.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateServer {

    public static final String PASSWORD = "update-stand-in";

    private final HttpsServer server;
    private final Path root;
    private final File trustStore;

    private UpdateServer(HttpsServer server, Path root, File trustStore) {
        this.server = server;
        this.root = root;
        this.trustStore = trustStore;
    }

    /** Starts on 127.0.0.1:port (0 picks a free port), serving root, with keys under keyDir. */
    public static UpdateServer start(int port, File root, File keyDir) throws Exception {
        keyDir.mkdirs();
        root.mkdirs();
        File ks = new File(keyDir, "update-server.p12");
        File ts = new File(keyDir, "update-trust.p12");
        if (!ks.exists() || !ts.exists()) {
            ks.delete();
            ts.delete();
            File crt = new File(keyDir, "update-server.crt");
            keytool("-genkeypair", "-alias", "update", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "update", "-keystore", ks.getPath(), "-storepass", PASSWORD,
                    "-file", crt.getPath());
            keytool("-importcert", "-noprompt", "-alias", "update", "-file", crt.getPath(), "-storetype", "PKCS12",
                    "-keystore", ts.getPath(), "-storepass", PASSWORD);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        UpdateServer us = new UpdateServer(server, root.toPath().toAbsolutePath().normalize(), ts);
        server.createContext("/", us::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return us;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** PKCS12 trust store (password PASSWORD) holding this server's certificate. */
    public File trustStore() {
        return trustStore;
    }

    /** A client SSL context that trusts this server. */
    public SSLContext clientContext() throws Exception {
        KeyStore ts = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStore)) {
            ts.load(in, PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String xml = fileSet(form.getOrDefault("directory", ""), form.getOrDefault("file", ""));
                reply(ex, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
                return;
            }
            // the whole target: in "//" + an absolute path, getRawPath would take the first folder as a host
            String path = URLDecoder.decode(ex.getRequestURI().getRawSchemeSpecificPart(), StandardCharsets.UTF_8);
            Path file = local(path.substring(1));
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                reply(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply(ex, 200, "application/octet-stream", Files.readAllBytes(file));
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The file list of one folder (or only the named file in it), with MD5 and size. */
    String fileSet(String directory, String fileName) throws Exception {
        String dir = directory.replace('\\', '/');
        Path base = local(dir);
        if (!absolute(dir)) {
            dir = dir.replaceAll("^/+", "");
        }
        if (!dir.isEmpty() && !dir.endsWith("/")) {
            dir += "/";
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<fileSet reqDir=\"").append(esc(dir)).append("\">\n");
        if (base.startsWith(root) && Files.isDirectory(base)) {
            List<Path> files = new ArrayList<>();
            try (Stream<Path> walk = Files.walk(base)) {
                walk.filter(Files::isRegularFile).sorted().forEach(files::add);
            }
            for (Path f : files) {
                String rel = base.relativize(f).toString().replace('\\', '/');
                if (!fileName.isEmpty() && !rel.equals(fileName)) {
                    continue;
                }
                sb.append("  <file name=\"").append(esc(rel)).append("\" md5=\"").append(md5(f))
                        .append("\" size=\"").append(Files.size(f)).append("\"/>\n");
            }
        }
        return sb.append("</fileSet>\n").toString();
    }

    private static boolean absolute(String path) {
        return path.startsWith("/") || path.matches("[A-Za-z]:/.*");
    }

    /** The served file or folder for a path; an absolute path maps to its longest tail under root. */
    private Path local(String path) {
        String p = path.replace('\\', '/');
        if (!absolute(p)) {
            return root.resolve(p.replaceFirst("^/+", "")).normalize();
        }
        for (String t = p.replaceFirst("^([A-Za-z]:)?/+", "").replaceFirst("/+$", "");; t = t.substring(t.indexOf('/') + 1)) {
            Path f = root.resolve(t).normalize();
            if (Files.exists(f) || !t.contains("/")) {
                return f;
            }
        }
    }

    private static String md5(Path f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(Files.readAllBytes(f));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    /** Arguments: port, served folder, key folder. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File root = new File(args.length > 1 ? args[1] : "update-root");
        File keys = new File(args.length > 2 ? args[2] : "update-keys");
        UpdateServer us = start(port, root, keys);
        System.out.println("Update server stand-in on https://127.0.0.1:" + us.port() + "/ serving " + root.getAbsolutePath()
                + " (trust store " + us.trustStore().getAbsolutePath() + ", password " + PASSWORD + ")");
    }
}
