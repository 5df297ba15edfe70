package cat.xoriguer.botifarra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Avís a l'usuari: mira al servidor si hi ha una versió nova de l'APK i,
 * si n'hi ha, mostra un quadre amb un botó que obre l'enllaç de l'APK.
 */
public final class AvisApk {

    /** Acció de l'intent que demana una comprovació manual. */
    public static final String ACCIO = "cat.xoriguer.BUSCA_ACTUALITZACIO";

    /** Com a molt una comprovació automàtica cada 20 hores. */
    private static final long CADA = 20L * 60L * 60L * 1000L;

    /** Idioma que ha triat l'usuari a la web (ca/es/en/fr); null = el del sistema. */
    private static volatile String idioma = null;

    private AvisApk() {}

    /** Registra l'idioma que ha triat la web (perquè el quadre surti en el seu idioma). */
    public static void posaIdioma(Context ctx, String lang) {
        // A null or empty value leaves the current language unchanged, both in memory and in the
        // stored preferences.
        if (lang == null || lang.isEmpty()) return;
        // It is lowercased with the root locale so that "CA" matches "ca". A tagged value such as
        // "ca-es" matches none of the texts and gives English.
        idioma = lang.toLowerCase(Locale.ROOT);
        if (ctx != null) {
            ctx.getSharedPreferences("avis_apk", Context.MODE_PRIVATE)
                    .edit().putString("idioma", idioma).apply();
        }
    }

    // ====== textos del quadre, en l'idioma que ha triat l'usuari (ca/es/en/fr) ======
    private static String llengua() {
        // Any language other than ca, es or fr falls back to English, whether the user chose it or
        // it comes from the system.
        String l = (idioma != null) ? idioma : Locale.getDefault().getLanguage();
        return (l.equals("ca") || l.equals("es") || l.equals("fr")) ? l : "en";
    }

    static String t(String clau, Object... args) {
        String l = llengua();
        String s;
        switch (clau) {
            case "titol":
                s = l.equals("ca") ? "Hi ha una versió nova" :
                    l.equals("es") ? "Hay una versión nueva" :
                    l.equals("fr") ? "Une nouvelle version est disponible" :
                                     "A new version is available";
                break;
            case "text":
                s = l.equals("ca") ? "Hi ha la versió %s de %s. Baixa-la i instal·la-la per sobre: no es perd res." :
                    l.equals("es") ? "Hay la versión %s de %s. Descárgala e instálala encima: no se pierde nada." :
                    l.equals("fr") ? "La version %s de %s est disponible. Téléchargez-la et installez-la par-dessus : rien n'est perdu." :
                                     "Version %s of %s is available. Download it and install it over the current one: nothing is lost.";
                break;
            case "baixa":
                s = l.equals("ca") ? "Baixa-la" : l.equals("es") ? "Descargarla" :
                    l.equals("fr") ? "Télécharger" : "Download";
                break;
            case "tard":
                s = l.equals("ca") ? "Més tard" : l.equals("es") ? "Más tarde" :
                    l.equals("fr") ? "Plus tard" : "Later";
                break;
            case "buscant":
                s = l.equals("ca") ? "Buscant actualitzacions…" : l.equals("es") ? "Buscando actualizaciones…" :
                    l.equals("fr") ? "Recherche de mises à jour…" : "Checking for updates…";
                break;
            case "darrera":
                s = l.equals("ca") ? "Ja tens la darrera versió (%s)." :
                    l.equals("es") ? "Ya tienes la última versión (%s)." :
                    l.equals("fr") ? "Vous avez déjà la dernière version (%s)." :
                                     "You already have the latest version (%s).";
                break;
            default: // "error"
                s = l.equals("ca") ? "No s'ha pogut comprovar. Tens connexió a Internet?" :
                    l.equals("es") ? "No se ha podido comprobar. ¿Tienes conexión a Internet?" :
                    l.equals("fr") ? "Impossible de vérifier. Êtes-vous connecté à Internet ?" :
                                     "Couldn't check. Are you connected to the Internet?";
                break;
        }
        // Only "text" (version, then app name) and "darrera" (version name) take arguments. The
        // other texts are returned without formatting.
        return (args.length > 0) ? String.format(s, args) : s;
    }

    /** Un toast llarg, mostrat al fil de la UI. */
    private static void toast(final Activity act, final String text) {
        // This posts to the UI thread because it is also called from the worker thread.
        act.runOnUiThread(() -> Toast.makeText(act, text, Toast.LENGTH_LONG).show());
    }

    /**
     * El codi de versió de l'APK instal·lat: de l'API 28 (Android 9) en amunt
     * el codi llarg; si no, el sencer.
     */
    static long codiInstal(Context ctx, PackageInfo pi) {
        // The int versionCode is read only below API 28, where the long code does not exist.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
    }

    /** El versio.json de la carpeta <id> del servidor. */
    static JSONObject versio(String id) throws Exception {
        // Sense memòria cau: sempre el versio.json actual.
        HttpURLConnection conn = (HttpURLConnection)
                new URL("https://app-updates.example/versions/" + id + "/versio.json").openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setUseCaches(false);

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The loop reads the whole body and stops when read() returns -1.
        try (InputStream in = conn.getInputStream()) {
            byte[] data = new byte[8192];
            int n;
            while ((n = in.read(data)) > 0) buf.write(data, 0, n);
        }
        return new JSONObject(buf.toString("UTF-8"));
    }

    /**
     * Comprova si hi ha una versió nova.
     * @param manual true: no respecta l'interval entre comprovacions i, si no hi
     *               ha versió nova, diu la versió instal·lada. false: calla una
     *               versió que l'usuari ja ha rebutjat.
     */
    public static void comprova(final Activity a, final boolean manual) {
        if (a == null) return;

        final SharedPreferences prefs =
                a.getSharedPreferences("avis_apk", Context.MODE_PRIVATE);
        // The stored language is read only when none has been set in this process yet.
        if (idioma == null) idioma = prefs.getString("idioma", null); // l'idioma desat, si encara no n'ha arribat cap
        long ara = System.currentTimeMillis();

        // Automatic checks run at most once every 20 hours (72,000,000 ms). A missing timestamp
        // counts as 0, so the first automatic check always runs.
        if (!manual && (ara - prefs.getLong("ultima", 0L)) < CADA) return;
        // The timestamp is saved before the request, so a failed check also waits out the
        // interval. Manual checks reset it too.
        prefs.edit().putLong("ultima", ara).apply();
        if (manual) toast(a, t("buscant"));

        new Thread(() -> {
            try {
                // La carpeta del servidor és l'últim tros de l'applicationId.
                String pkgId = a.getPackageName();
                // This takes the last segment of the package id, so "a.b.joc" gives "joc". With no
                // dot, the whole id is used.
                String id = pkgId.substring(pkgId.lastIndexOf('.') + 1);

                // A body that is not JSON throws and ends up in the catch below.
                JSONObject v = versio(id);

                // A missing code gives 0, which is never above the installed code, so no dialog
                // appears. A missing "apk" link also gives no dialog.
                long nou = v.optLong("apk_codi", 0L);
                String apk = v.optString("apk", "");

                PackageInfo pi = a.getPackageManager().getPackageInfo(pkgId, 0);
                long meu = codiInstal(a, pi);

                String versio = v.optString("apk_versio", "");
                final String appName = a.getApplicationInfo()
                        .loadLabel(a.getPackageManager()).toString();

                a.runOnUiThread(() -> {
                    if (nou <= meu || apk.isEmpty()) {
                        // No hi ha versió nova (o no hi ha enllaç). No toquem
                        // la marca de versió rebutjada.
                        if (manual) toast(a, t("darrera", pi.versionName));
                        return;
                    }
                    // "tancada" holds the code the user postponed. Only that exact code is
                    // silenced, so a higher one shows again, and manual checks ignore it.
                    if (!manual && prefs.getLong("tancada", 0L) == nou) return; // l'ha rebutjada
                    // The dialog is not shown on an activity that is closing.
                    if (a.isFinishing()) return;

                    // With an empty version the text has a double space ("Version  of ..."), and
                    // the replace collapses it to one.
                    new AlertDialog.Builder(a)
                            .setTitle(t("titol"))
                            .setMessage(t("text", versio, appName)
                                    .replace("  ", " "))
                            .setPositiveButton(t("baixa"), (d, which) -> {
                                // If no app can open the link, the exception is swallowed and
                                // nothing else happens.
                                try {
                                    // Obre l'enllaç de l'APK.
                                    a.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(apk)));
                                } catch (Exception ignore) {
                                    // cap app no pot obrir l'enllaç
                                }
                            })
                            .setNegativeButton(t("tard"),
                                    (d, which) -> prefs.edit().putLong("tancada", nou).apply())
                            .show();
                });

            } catch (Exception ignore) {
                // Sense xarxa o resposta dolenta: en silenci, tret que ho hagi
                // demanat l'usuari.
                if (manual) toast(a, t("error"));
            }
        }).start();
    }
}
