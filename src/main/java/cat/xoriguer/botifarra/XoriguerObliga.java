package cat.xoriguer.botifarra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Obligació: si la versió instal·lada és més antiga que la mínima del servidor
 * (apk_minim), un quadre que no es pot tancar obliga a baixar la nova.
 */
public final class XoriguerObliga {

    private XoriguerObliga() {}

    /** Comprova-ho a cada arrencada, sense interval: joc és la carpeta del servidor. */
    public static void comprova(final Activity a, final String joc) {
        new Thread(() -> {
            try {
                JSONObject v = AvisApk.versio(joc);
                // Sense apk_minim (0) o sense enllaç, res.
                long minim = v.optLong("apk_minim", 0L);
                String apk = v.optString("apk", "");
                long meu = AvisApk.codiInstal(a, a.getPackageManager().getPackageInfo(a.getPackageName(), 0));
                if (meu >= minim || apk.isEmpty()) return;

                String versio = v.optString("apk_versio", "");
                final String appName = a.getApplicationInfo()
                        .loadLabel(a.getPackageManager()).toString();
                a.runOnUiThread(() -> {
                    if (a.isFinishing()) return;
                    new AlertDialog.Builder(a)
                            .setTitle(AvisApk.t("titol"))
                            .setMessage(AvisApk.t("text", versio, appName).replace("  ", " "))
                            .setCancelable(false)
                            .setPositiveButton(AvisApk.t("baixa"), (d, which) -> {
                                try {
                                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk)));
                                } catch (Exception ignore) {
                                    // cap app no pot obrir l'enllaç
                                }
                                a.finish();
                            })
                            .show();
                });
            } catch (Exception ignore) {
                // Sense xarxa o resposta dolenta: en silenci.
            }
        }).start();
    }
}
