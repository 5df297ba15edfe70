/*
 * Sends the game's plugin calls into the bridge the way Capacitor's JavaScript does, then checks
 * their effects on the saved notice language, on toasts and on dialogs. Each call goes through the
 * androidBridge interface as a JSON message and is waited for before the assertions run.
 */
package cat.xoriguer.botifarra;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game's calls, as Capacitor's JS sends them to the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Escenari.OmbraServiceWorker.class)
public class XoriguerAvisTest {

    /**
     * The call is handled on the bridge's own thread, so a countdown queued behind it with
     * bridge.execute marks when it is done; espera then waits for any check thread it started.
     */
    private static void crida(MainActivity a, String metode, String idioma) throws Exception {
        Bridge bridge = a.getBridge();
        MessageHandler js = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        js.postMessage("{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"XoriguerAvis\",\"methodName\":\""
                + metode + "\",\"options\":{\"idioma\":\"" + idioma + "\"}}");
        CountDownLatch fet = new CountDownLatch(1);
        bridge.execute(fet::countDown);
        fet.await();
        Escenari.espera();
    }

    @Test
    public void idiomaSetsTheNoticesLanguageAndKeepsIt() throws Exception {
        Escenari.serveix("{\"apk_codi\":1}");
        ActivityController<MainActivity> c = Escenari.arrenca(null);
        MainActivity a = c.get();
        crida(a, "idioma", "es");
        WebView w = a.getBridge().getWebView();
        String resposta = shadowOf(w).getLastEvaluatedJavascript();
        // The reply to callback 7 is evaluated in the WebView as JavaScript and must report
        // success.
        assertTrue(resposta, resposta.contains("\"callbackId\":\"7\"") && resposta.contains("\"success\":true"));
        assertEquals("es", a.getSharedPreferences("avis_apk", Context.MODE_PRIVATE).getString("idioma", null));

        // An empty language leaves the saved "es" in place, so the later shortcut check speaks
        // Spanish instead of the English set at start.
        crida(a, "idioma", "");
        c.newIntent(new Intent(AvisApk.ACCIO));
        Escenari.espera();
        assertEquals(List.of("Buscando actualizaciones…", "Ya tienes la última versión (1.0)."), Escenari.toasts());
    }

    @Test
    public void comprovaChecksInTheGivenLanguage() throws Exception {
        Escenari.serveix("{\"apk_codi\":2,\"apk\":\"https://app-updates.example/b.apk\"}");
        MainActivity a = Escenari.arrenca(null).get();
        Escenari.espera();
        crida(a, "comprova", "fr");
        // Only the French toast appears: the start's own check, with code 2 available, showed no
        // toast.
        assertEquals(List.of("Recherche de mises à jour…"), Escenari.toasts());
        assertEquals("Une nouvelle version est disponible",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
