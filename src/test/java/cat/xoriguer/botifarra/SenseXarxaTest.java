/*
 * Calls the interceptors directly with hand-made requests, both on the WebView's client and on the
 * service-worker client kept by Escenari's shadow. With no validated network, requests for the
 * game's address are answered from the bundled assets; with one, they pass through until the main
 * page fails, after which the assets take over. A null response leaves the request to the WebView.
 */
package cat.xoriguer.botifarra;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Through the clients SenseXarxa installs when MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Escenari.OmbraServiceWorker.class)
public class SenseXarxaTest {
    private static final String BASE = "https://games.example/botifarra/";

    /**
     * A main-frame GET or POST with no redirect, no gesture and empty headers; only the method and
     * URL change between cases.
     */
    private static WebResourceRequest peticio(String metode, String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return metode; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Expects a 200 text/html response whose body, read as UTF-8, equals the bundled
     * public/index.html.
     */
    private static void esIndex(WebResourceResponse r) throws Exception {
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        assertEquals(new String(RuntimeEnvironment.getApplication().getAssets().open("public/index.html")
                .readAllBytes(), UTF_8), new String(r.getData().readAllBytes(), UTF_8));
    }

    @Test
    public void offlineTheGameComesFromTheAssets() throws Exception {
        // No network capabilities are set in this test, so the client treats the device as
        // offline.
        WebView w = Escenari.arrenca(null).get().getBridge().getWebView();
        WebViewClient client = shadowOf(w).getWebViewClient();
        esIndex(client.shouldInterceptRequest(w, peticio("GET", BASE)));
        // The address without its trailing slash gets the same index.
        esIndex(client.shouldInterceptRequest(w, peticio("GET", "https://games.example/botifarra")));
        // A path under the game's address that the assets lack gets a 404 with an empty body
        // rather than null.
        WebResourceResponse falta = client.shouldInterceptRequest(w, peticio("GET", BASE + "falta.js"));
        assertEquals(404, falta.getStatusCode());
        assertEquals(-1, falta.getData().read());
        // Another host, or a POST, gets null.
        assertNull(client.shouldInterceptRequest(w, peticio("GET", "https://other.example/botifarra/")));
        assertNull(client.shouldInterceptRequest(w, peticio("POST", BASE)));
        esIndex(Escenari.OmbraServiceWorker.client.shouldInterceptRequest(peticio("GET", BASE)));
        Escenari.espera();
    }

    @Test
    public void onlineRequestsGoOnUntilTheMainPageFails() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities xarxa = ShadowNetworkCapabilities.newInstance();
        shadowOf(xarxa).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(xarxa).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The active network gets INTERNET and VALIDATED, so the same requests get null and go out
        // to the server.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), xarxa);
        WebView w = Escenari.arrenca(null).get().getBridge().getWebView();
        WebViewClient client = shadowOf(w).getWebViewClient();
        assertNull(client.shouldInterceptRequest(w, peticio("GET", BASE)));
        assertNull(Escenari.OmbraServiceWorker.client.shouldInterceptRequest(peticio("GET", BASE)));

        // A failed load of the main page reloads that URL, and from then on the game's address is
        // answered from the assets although the network is still up.
        client.onReceivedError(w, peticio("GET", BASE + "index.html"), null);
        assertEquals(BASE + "index.html", shadowOf(w).getLastLoadedUrl());
        esIndex(client.shouldInterceptRequest(w, peticio("GET", BASE)));
        Escenari.espera();
    }
}
