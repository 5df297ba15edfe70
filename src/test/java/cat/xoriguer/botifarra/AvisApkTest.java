/*
 * Drives the optional update notice end to end: each test writes the version file the server
 * returns, starts MainActivity through Escenari, waits for the check's thread and reads back
 * toasts, dialogs and the "avis_apk" preferences. Served code 1 is reported as the installed 1.0,
 * so 2 and 3 count as newer. Toast and dialog counts add up over the whole test rather than per
 * start.
 */
package cat.xoriguer.botifarra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Escenari.OmbraServiceWorker.class)
public class AvisApkTest {
    /**
     * Filled with String.format: String.format(VERSIO, 2) gives {"apk_codi":2,...} with the same
     * name 1.1 and link each time, so only the code changes between cases.
     */
    private static final String VERSIO = "{\"apk_codi\":%d,\"apk_versio\":\"1.1\",\"apk\":\"https://app-updates.example/b.apk\"}";
    private static final String BUSCANT = "Checking for updates…";

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("avis_apk", Context.MODE_PRIVATE);
    }

    private static int dialegs() {
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void theAutomaticNoticeOffersTheLinkAndLaterSilencesThatCode() throws Exception {
        Escenari.serveix(String.format(VERSIO, 2));
        MainActivity a = Escenari.arrenca(null).get();
        Escenari.espera();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version is available", shadowOf(d).getTitle());
        assertEquals("Version 1.1 of Botifarra is available. Download it and install it over the current one:"
                + " nothing is lost.", shadowOf(d).getMessage());
        assertEquals("Download", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Later", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Both buttons are clicked before the main looper runs; afterwards the started intent
        // opens the link and tancada holds the offered code 2.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://app-updates.example/b.apk", it.getDataString());
        assertEquals(2, prefs().getLong("tancada", 0));

        // Clearing ultima lets the next start ask the server again, which a recent value prevents
        // (see the 19-hour case); the count stays at 1 because code 2 was put aside.
        prefs().edit().putLong("ultima", 0).commit();
        Escenari.arrenca(null);
        Escenari.espera();
        assertEquals(1, dialegs());

        // A newer code 3 is not covered by tancada, so a second dialog appears.
        Escenari.serveix(String.format(VERSIO, 3));
        prefs().edit().putLong("ultima", 0).commit();
        Escenari.arrenca(null);
        Escenari.espera();
        assertEquals(2, dialegs());
    }

    @Test
    public void withinTwentyHoursNoAutomaticRequest() throws Exception {
        long fa19Hores = System.currentTimeMillis() - 19L * 3600 * 1000;
        prefs().edit().putLong("ultima", fa19Hores).commit();
        Escenari.serveix(String.format(VERSIO, 2));
        Escenari.arrenca(null);
        Escenari.espera();
        assertEquals(fa19Hores, prefs().getLong("ultima", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theShortcutChecksOnceAtAColdStartAndAgainWhenOpen() throws Exception {
        Escenari.serveix(String.format(VERSIO, 2));
        ActivityController<MainActivity> c = Escenari.arrenca(AvisApk.ACCIO);
        Escenari.espera();
        // A cold start through the shortcut gives one toast and one dialog, so the start runs no
        // second check alongside it.
        assertEquals(List.of(BUSCANT), Escenari.toasts());
        assertEquals(1, dialegs());

        // Delivering the shortcut to the running activity checks again; code 2 was never put aside
        // here, so its dialog shows again.
        c.newIntent(new Intent(AvisApk.ACCIO));
        Escenari.espera();
        assertEquals(List.of(BUSCANT, BUSCANT), Escenari.toasts());
        assertEquals(2, dialegs());
    }

    @Test
    public void aManualCheckSaysTheLatestVersionOrTheError() throws Exception {
        Escenari.serveix(String.format(VERSIO, 1));
        ActivityController<MainActivity> c = Escenari.arrenca(AvisApk.ACCIO);
        Escenari.espera();
        assertEquals(List.of(BUSCANT, "You already have the latest version (1.0)."), Escenari.toasts());

        String error = "Couldn't check. Are you connected to the Internet?";
        Escenari.serveix("<html>");
        c.newIntent(new Intent(AvisApk.ACCIO));
        Escenari.espera();
        // Each manual check adds two toasts, the opening one and then its result, so results sit
        // at indexes 1, 3 and 5; an HTML body that isn't JSON gives the error at 3.
        assertEquals(error, Escenari.toasts().get(3));

        // With the file deleted the server answers 404, giving the same error at 5.
        Files.delete(Escenari.VERSIO);
        c.newIntent(new Intent(AvisApk.ACCIO));
        Escenari.espera();
        assertEquals(error, Escenari.toasts().get(5));
        assertEquals(0, dialegs());
    }
}
