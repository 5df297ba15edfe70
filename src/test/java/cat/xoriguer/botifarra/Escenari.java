package cat.xoriguer.botifarra;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.widget.Toast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity in Robolectric as the launcher would, on what a device would have. */
final class Escenari {

    /** The file that the update server's stand-in serves to the tests (a copy of stubs/versions). */
    static final Path VERSIO = Path.of("target/android/versions/botifarra/versio.json");

    private Escenari() {}

    /**
     * Stands in for the device's WebView provider, which Robolectric lacks: its
     * ServiceWorkerController.getInstance() throws. Keeps the client set on it.
     */
    @Implements(ServiceWorkerController.class)
    public static class OmbraServiceWorker {
        static ServiceWorkerClient client;

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient c) {
                    client = c;
                }
            };
        }
    }

    /** The launcher's intent, or with accio the shortcut's; the notices in English. */
    static ActivityController<MainActivity> arrenca(String accio) {
        AvisApk.posaIdioma(RuntimeEnvironment.getApplication(), "en");
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent it = (accio != null) ? new Intent(accio)
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, it).setup();
    }

    /** Waits for the update checks' threads, then runs what they left for the UI thread. */
    static void espera() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread-")) t.join(20000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the toasts shown so far. */
    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(ReflectionHelpers.getField(shadowOf(t), "text"));
        }
        return texts;
    }

    static void serveix(String json) throws Exception {
        Files.writeString(VERSIO, json);
    }
}
