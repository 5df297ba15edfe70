/*
 * Starts MainActivity as the launcher would and checks the Capacitor bridge it builds: the
 * XoriguerAvis plugin is registered, the WebView loads the game's address, and its client is the
 * bridge's own, with a class name beginning with SenseXarxa's.
 */
package cat.xoriguer.botifarra;

import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Escenari.OmbraServiceWorker.class)
public class MainActivityTest {
    @Test
    public void theLauncherStartsTheBridgeOnTheGameServer() throws Exception {
        Bridge bridge = Escenari.arrenca(null).get().getBridge();
        assertNotNull(bridge.getPlugin("XoriguerAvis"));
        WebView webView = bridge.getWebView();
        assertEquals("https://games.example/botifarra/", shadowOf(webView).getLastLoadedUrl());
        assertSame(bridge.getWebViewClient(), shadowOf(webView).getWebViewClient());
        assertTrue(bridge.getWebViewClient().getClass().getName().startsWith(SenseXarxa.class.getName()));
        // The start begins a background version check; waiting for its thread keeps it from
        // running on into the next test.
        Escenari.espera();
    }
}
