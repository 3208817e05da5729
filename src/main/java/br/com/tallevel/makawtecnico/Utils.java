/*
 * Saves or clears, as one set, the three server fields that a login reply supplies, in the
 * DataFile preferences that HttpService reads to redirect its requests.
 */
package br.com.tallevel.makawtecnico;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class Utils {

    /**
     * These three keys are written and removed together; HttpService reads the first two.
     */
    private static final String[] DADOS_SERVIDOR = {"urlRedirecionamento", "hostRedirecionamento", "idServidorEmpresa"};

    /**
     * Guarda os dados do servidor da empresa vindos do login. Sem algum deles nada é gravado.
     */
    public static boolean salvarDadosServidor(Context context, JSONObject jObject) {
        SharedPreferences.Editor editor = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
        for (String chave : DADOS_SERVIDOR) {
            // Returning here skips the commit, so the puts already made in this editor are
            // dropped.
            if (!jObject.has(chave)) {
                return false;
            }
            editor.putString(chave, jObject.optString(chave));
        }
        // commit writes synchronously and reports success, so the caller can treat a failed write
        // like a missing field.
        return editor.commit();
    }

    public static void limparDadosServidor(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
        for (String chave : DADOS_SERVIDOR) {
            editor.remove(chave);
        }
        editor.commit();
    }
}
