package cat.xoriguer.botifarra;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin perquè el joc indiqui el seu idioma als avisos de l'Android i
 * demani una comprovació manual de versió nova.
 */
@CapacitorPlugin(name = "XoriguerAvis")
public class XoriguerAvis extends Plugin {

    /**
     * El joc passa l'idioma que ha triat; a partir d'aquí, els avisos de
     * l'Android es diuen en aquell idioma.
     */
    @PluginMethod
    public void idioma(PluginCall call) {
        // A missing or empty "idioma" keeps the language already set.
        AvisApk.posaIdioma(getContext(), call.getString("idioma"));
        call.resolve();
    }

    /**
     * Desa l'idioma i fa una comprovació manual de versió nova; el quadre diu
     * si n'hi ha i quina.
     */
    @PluginMethod
    public void comprova(PluginCall call) {
        AvisApk.posaIdioma(getContext(), call.getString("idioma"));
        AvisApk.comprova(getActivity(), true);
        // The call resolves right away. The outcome is shown as a toast or dialog and is not
        // returned to the caller.
        call.resolve();
    }
}
