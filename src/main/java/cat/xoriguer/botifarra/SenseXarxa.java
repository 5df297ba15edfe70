package cat.xoriguer.botifarra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Quan no hi ha connexió (o la càrrega des de la xarxa ha fallat), serveix les
 * peticions GET al servidor del joc des dels recursos de l'APK (assets/public).
 * Intercepta tant les peticions normals com les del Service Worker.
 */
public final class SenseXarxa {

    /** L'allotjament del servidor i el camí base dins seu. **/
    private static String host = null;
    /**
     * Once installed, this always ends in "/", so prefix tests compare whole path segments.
     */
    private static String base = "/";

    /** Un cop ha fallat la càrrega des de la xarxa, sempre es serveixen els
     *  fitxers locals. **/
    private static volatile boolean forca = false;

    private SenseXarxa() {}

    /** Instal·la'l (al MainActivity, després d'arrencar el pont). **/
    public static void instala(final Bridge bridge) {
        final Context ctx = bridge.getContext();
        final String url = bridge.getServerUrl();
        // Without a server URL, nothing is intercepted.
        if (url == null) return;

        Uri u = Uri.parse(url);
        host = u.getHost();
        String p = u.getPath();
        // For example, the path "/joc" becomes "/joc/", and an empty or missing path gives "/".
        base = (p == null || p.isEmpty()) ? "/"
                : (p.endsWith("/") ? p : p + "/");

        // ==========================================================
        // La petició normal
        // ==========================================================
        final BridgeWebViewClient anterior = bridge.getWebViewClient();
        // Requests not served locally, and errors not handled here, go to the client that was in
        // place before.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest req) {
                WebResourceResponse r = copia(ctx, req);
                return (r != null) ? r : anterior.shouldInterceptRequest(view, req);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req,
                                        WebResourceError error) {
                // Only the first main-frame failure on our host switches to local files. forca is
                // never reset, so from then on pages come from the APK for as long as the process
                // lives.
                if (req.isForMainFrame() && esNostra(req.getUrl()) && !forca) {
                    forca = true;
                    view.loadUrl(req.getUrl().toString()); // ara entrarà per copia()
                    return;
                }
                anterior.onReceivedError(view, req, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest req,
                                            WebResourceResponse resp) {
                // An HTTP error status on the main page triggers the same switch.
                if (req.isForMainFrame() && esNostra(req.getUrl()) && !forca) {
                    forca = true;
                    view.loadUrl(req.getUrl().toString());
                    return;
                }
                anterior.onReceivedHttpError(view, req, resp);
            }
        });

        // ==========================================================
        // El Service Worker
        // ==========================================================
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Service Worker interception needs API 24; below that, those requests are not
            // intercepted here.
            ServiceWorkerController.getInstance()
                    .setServiceWorkerClient(new ServiceWorkerClient() {
                        @Override
                        public WebResourceResponse shouldInterceptRequest(
                                WebResourceRequest req) {
                            WebResourceResponse r = copia(ctx, req);
                            return (r != null) ? r
                                    : bridge.getLocalServer().shouldInterceptRequest(req);
                        }
                    });
        }
    }

    /** És una adreça del nostre servidor, dins del camí base? */
    private static boolean esNostra(Uri u) {
        String p = u.getPath();
        // Appending "/" lets "/joc" match the base "/joc/", while "/jocs" does not. The host is
        // compared without regard to case.
        return host != null && host.equalsIgnoreCase(u.getHost())
                && p != null && (p + "/").startsWith(base);
    }

    private static WebResourceResponse copia(Context ctx, WebResourceRequest req) {
        Uri u = req.getUrl();
        // Non-GET requests always go on to the network or the previous handler.
        if (!"GET".equalsIgnoreCase(req.getMethod())) return null;
        if (!esNostra(u)) return null;

        // Amb connexió, la petició va a la xarxa (si falla, onReceivedError() activa forca)
        if (!forca && hiHaInternet(ctx)) return null;

        // Camí relatiu dins de la base; per als directoris, index.html.
        String p = u.getPath();
        // With base "/joc/", the path "/joc/css/a.css" gives "css/a.css". "/joc" is shorter than
        // the base and gives "", which becomes index.html.
        String dins = ((p + "/").startsWith(base) && p.length() >= base.length())
                ? p.substring(base.length()) : "";
        if (dins.isEmpty() || dins.endsWith("/")) dins += "index.html";
        String fitxer = "public/" + dins;

        try {
            InputStream is = ctx.getAssets().open(fitxer);
            WebResourceResponse resp = new WebResourceResponse(tipus(dins),
                    null, // codificació no especificada
                    is);
            Map<String, String> h = new HashMap<>();
            h.put("Cache-Control", "no-store"); // que no es desi a la memòria cau
            resp.setStatusCodeAndReasonPhrase(200, "OK");
            resp.setResponseHeaders(h);
            return resp;
        } catch (Exception e) {
            // El fitxer no és als recursos: un 404 buit.
            WebResourceResponse resp = new WebResourceResponse(
                    "text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            // A missing asset gets an empty 404 rather than falling through, so past this point no
            // request in scope reaches the network.
            resp.setStatusCodeAndReasonPhrase(404, "Not Found");
            resp.setResponseHeaders(Collections.singletonMap("Cache-Control", "no-store"));
            return resp;
        }
    }

    /** Hi ha Internet validada? Si no es pot saber, suposem que sí. */
    private static boolean hiHaInternet(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without the connectivity service, the code assumes it is online and lets the request
            // go out.
            if (cm == null) return true;
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            // Both capabilities are required, so a network that is connected but not validated
            // counts as offline.
            return caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception ignore) {
            // Any failure here also counts as online.
            return true;
        }
    }

    /** Tipus MIME segons l'extensió del fitxer. */
    private static String tipus(String dins) {
        // This takes the text after the last dot. With no dot, the whole name is used; it matches
        // no case and gives application/octet-stream.
        String ext = dins.substring(dins.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "html": return "text/html";
            case "css":  return "text/css";
            case "js":   return "text/javascript";
            case "json":
            case "webmanifest": return "application/json";
            case "png":  return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "svg":  return "image/svg+xml";
            case "webp": return "image/webp";
            case "ico":  return "image/x-icon";
            case "mp3":  return "audio/mpeg";
            case "woff2": return "font/woff2";
            case "woff":  return "font/woff";
            case "ttf":   return "font/ttf";
            default:      return "application/octet-stream";
        }
    }
}
