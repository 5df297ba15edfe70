package cat.xoriguer.botifarra;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // el registre dels plugins va abans del super()
        registerPlugin(XoriguerAvis.class);
        super.onCreate(savedInstanceState);

        XoriguerObliga.comprova(this, "botifarra");

        // Serveix els fitxers locals del joc quan no hi ha connexió.
        SenseXarxa.instala(getBridge());

        // Si l'intent demana la comprovació d'actualitzacions, és manual.
        Intent it = getIntent();
        // Any other or missing action gives an automatic check, which obeys the 20-hour interval
        // and skips a postponed version.
        boolean actualitza = it != null && AvisApk.ACCIO.equals(it.getAction());
        AvisApk.comprova(this, actualitza);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // L'app ja era oberta i arriba la petició: comprovem igualment. BridgeActivity.load() ens
        // crida amb getIntent() dins del super.onCreate(); aquella comprovació la fa onCreate().
        if (intent != null && intent != getIntent() && AvisApk.ACCIO.equals(intent.getAction())) {
            // Only the update action triggers a check here; other new intents do nothing.
            AvisApk.comprova(this, true);
        }
    }
}
