/*
 * Robolectric test of the game view. JsInterface.playGame shows the game WebView and loads the URL
 * with a _t parameter appended, and the view's client rewrites only the hooked page. A local
 * HttpServer echoes the X-Player request header into a page with an upper-case HEAD tag, so the
 * test can check both header forwarding and where the script is placed.
 */
package com.ellafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ellafen.app.client.JsInterface;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PlayGameTest {

    /**
     * Minimal main-frame GET request carrying the given URL and headers, for calling
     * shouldInterceptRequest directly.
     */
    private static WebResourceRequest request(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return headers;
            }
        };
    }

    @Test
    public void playGameShowsGameAndInjectsSpeedScriptIntoHookedPage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game/", exchange -> {
            byte[] page = ("<html><HEAD><title>game</title></HEAD><body>player "
                    + exchange.getRequestHeaders().getFirst("X-Player") + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            String gameUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/game/index.html?id=9";
            MainActivity activity = TestSupport.startAgreed().get();
            JsInterface js = TestSupport.androidJs(activity);
            WebView game = activity.findViewById(R.id.webview_game);

            // The second argument is the path whose request gets the script.
            js.playGame(gameUrl, "/game/index.html");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, game.getVisibility());
            String loaded = shadowOf(game).getLastLoadedUrl();
            // The URL already has ?id=9, so the extra parameter is joined with &.
            assertTrue(loaded, loaded.startsWith(gameUrl + "&_t="));

            WebViewClient client = shadowOf(game).getWebViewClient();
            // Another page on the game site is left for the WebView to load.
            assertFalse(client.shouldOverrideUrlLoading(game, gameUrl.replace("index.html", "level2.html")));
            WebResourceResponse response = client.shouldInterceptRequest(game,
                    request(loaded, Collections.singletonMap("X-Player", "p1")));
            // The \A delimiter makes Scanner return the whole stream as one token.
            String html = new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next();
            // The script must start right after <HEAD>, must define window.setGameSpeed, and p1 in
            // the body proves the header reached the server.
            assertTrue(html, html.startsWith("<html><HEAD><script>"));
            assertTrue(html, html.contains("window.setGameSpeed") && html.endsWith("</script><title>game</title></HEAD><body>player p1</body></html>"));
            // Requests other than the hooked path return null, so the WebView fetches them itself.
            assertNull(client.shouldInterceptRequest(game, request(gameUrl.replace("index.html", "game.js"), Collections.emptyMap())));

            js.exitGame();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, game.getVisibility());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }
}
