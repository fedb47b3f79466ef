package launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher's Jetty (on an ephemeral port of 127.0.0.1 instead of 8010) with the URL that
 * "Launch Player" builds: the player page and the files it names are served.
 */
class JettyLaunchTest
{
    private static Server server;
    private static int port;
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @TempDir
    static Path tmp;

    @BeforeAll
    static void start() throws Exception
    {
        server = JettyLaunch.newJettyServer(0);
        server.start();
        port = server.getConnectors()[0].getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception
    {
        server.stop();
    }

    private static HttpResponse<byte[]> get(String url, String... headers) throws Exception
    {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url.replace("localhost:8010", "127.0.0.1:" + port)));
        if (headers.length > 0)
            b.headers(headers);
        return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String browserUrl(SwingLauncher.Model model) throws Exception
    {
        Method m = SwingLauncher.class.getDeclaredMethod("getBrowserUrl", SwingLauncher.Model.class);
        m.setAccessible(true);
        return (String) m.invoke(null, model);
    }

    /** Reads the hash the way the player does: key:=value pairs, each value decoded once. */
    private static Map<String, String> hashParams(String url)
    {
        Map<String, String> params = new HashMap<>();
        for (String pair : url.substring(url.indexOf('#') + 1).split(","))
        {
            int i = pair.indexOf(":=");
            params.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 2), StandardCharsets.UTF_8));
        }
        return params;
    }

    @Test
    void launchUrlOpensPlayerThatGetsAudioAndBothTranscripts() throws Exception
    {
        byte[] mp3 = { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0 };
        Path audio = Files.write(tmp.resolve("my talk, part 1.mp3"), mp3);
        Path trs = Files.writeString(tmp.resolve("zh.trs"), "<Trans><Episode><Section><Turn startTime=\"0\" endTime=\"1\">ni hao</Turn></Section></Episode></Trans>");
        Path trs2 = Files.writeString(tmp.resolve("en.trs"), "<Trans><Episode><Section><Turn startTime=\"0\" endTime=\"1\">hello</Turn></Section></Episode></Trans>");

        SwingLauncher.Model model = new SwingLauncher.Model();
        model.setAudioFile(audio.toString());
        model.setTrsFile(trs.toString());
        model.setTrsFile2(trs2.toString());
        model.setIncludeTrs2(true);
        String url = browserUrl(model);

        assertTrue(url.startsWith("http://localhost:8010/InteractiveTranscript.html#e:=true,a:=http://localhost:8010/grab/?path=file%253A%252F"), url);
        // the file URI is encoded twice: once for the grab URL, once more for the hash
        assertTrue(url.contains("my%252520talk%252C%252520part%2525201.mp3,n:=Untitled,t:="), url);
        assertTrue(url.contains("%252Fzh.trs,f:=18,ff:=Serif,l:=135%25,t2:=http://localhost:8010/grab/?path=file%253A%252F"), url);
        assertTrue(url.endsWith("%252Fen.trs,f2:=18,ff2:=Serif,l2:=135%25"), url);

        HttpResponse<byte[]> page = get(url.substring(0, url.indexOf('#')));
        assertEquals(200, page.statusCode());
        assertTrue(new String(page.body(), StandardCharsets.UTF_8).contains("parseParams(location.hash)"));

        Map<String, String> params = hashParams(url);
        HttpResponse<byte[]> a = get(params.get("a"));
        assertEquals(200, a.statusCode());
        assertEquals("audio/mpeg", a.headers().firstValue("Content-Type").orElse(""));
        assertArrayEquals(mp3, a.body());
        assertEquals(Files.readString(trs), new String(get(params.get("t")).body(), StandardCharsets.UTF_8));
        assertEquals(Files.readString(trs2), new String(get(params.get("t2")).body(), StandardCharsets.UTF_8));
        assertEquals("135%", params.get("l"));

        // without the tick the second transcript stays out; with no files only the flag is left
        model.setIncludeTrs2(false);
        assertFalse(browserUrl(model).contains(",t2:="));
        assertEquals("http://localhost:8010/InteractiveTranscript.html#e:=true", browserUrl(new SwingLauncher.Model()));
    }

    @Test
    void launchUrlWithTheAudioAloneOrATranscriptAlone() throws Exception
    {
        SwingLauncher.Model model = new SwingLauncher.Model();
        model.setAudioFile(tmp.resolve("talk.mp3").toString());
        assertTrue(browserUrl(model).matches(".*#e:=true,a:=[^,]+,n:=Untitled,f:=18,ff:=Serif,l:=135%25"));
        model = new SwingLauncher.Model();
        model.setTrsFile(tmp.resolve("zh.trs").toString());
        assertTrue(browserUrl(model).matches(".*#e:=true,n:=Untitled,t:=[^,]+,f:=18,ff:=Serif,l:=135%25"));
    }

    @Test
    void grabAnswersMissingFilesAndBadPaths() throws Exception
    {
        String grab = "http://127.0.0.1:" + port + "/grab/?path=";
        assertEquals(404, get(grab + tmp.resolve("gone.mp3").toUri()).statusCode());
        assertEquals(404, get(grab + tmp.toUri()).statusCode());
        assertEquals(400, get(grab + "http%3A%2F%2Flocalhost%2Fx.mp3").statusCode());
        assertEquals(400, get("http://127.0.0.1:" + port + "/grab/").statusCode());

    }
}
