/*
 * Checks the forced update from XoriguerObliga. The served apk_codi stays at the installed code,
 * so any dialog comes from apk_minim alone: above the installed code it must block the app, and at
 * it nothing shows.
 */
package cat.xoriguer.botifarra;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Escenari.OmbraServiceWorker.class)
public class XoriguerObligaTest {
    /** apk_codi at the installed code, so that only the forced update can speak. */
    private static final String VERSIO =
            "{\"apk_codi\":1,\"apk_versio\":\"2.0\",\"apk\":\"https://app-updates.example/b.apk\",\"apk_minim\":%d}";

    @Test
    public void belowTheMinimumOnlyDownloadRemains() throws Exception {
        Escenari.serveix(String.format(VERSIO, 2));
        MainActivity a = Escenari.arrenca(null).get();
        Escenari.espera();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version is available", shadowOf(d).getTitle());
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Version 2.0 of Botifarra "));
        // The dialog can't be dismissed, and since no Later or neutral button is set, AlertDialog
        // leaves those buttons hidden.
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Download opens the link with ACTION_VIEW and then finishes the activity, so the app
        // closes behind the download.
        ShadowLooper.idleMainLooper();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://app-updates.example/b.apk", it.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void atTheMinimumNothingShows() throws Exception {
        // A minimum of 1 equals the installed code, so meu >= minim and the check returns without
        // a dialog.
        Escenari.serveix(String.format(VERSIO, 1));
        Escenari.arrenca(null);
        Escenari.espera();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
