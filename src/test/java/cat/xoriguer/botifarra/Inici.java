package cat.xoriguer.botifarra;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: MainActivity in Robolectric, its host, opened by the launcher's intent (or, with
 * -Daccio=cat.xoriguer.BUSCA_ACTUALITZACIO, by the shortcut's), printing what the screen shows.
 * Run: mvn -B test -Dtest=Inici
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Escenari.OmbraServiceWorker.class)
public class Inici {
    @Test
    public void inicia() throws Exception {
        MainActivity a = Escenari.arrenca(System.getProperty("accio")).get();
        Escenari.espera();
        System.out.println("WebView: " + shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
        for (String t : Escenari.toasts()) System.out.println("Toast: " + t);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            AlertDialog q = (AlertDialog) d;
            System.out.println("Dialog: " + shadowOf(q).getTitle() + " | " + shadowOf(q).getMessage()
                    + " | [" + q.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + q.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
    }
}
