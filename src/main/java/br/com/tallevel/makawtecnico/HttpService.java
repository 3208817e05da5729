/*
 * Handles each queued request on the IntentService worker thread. It resolves the endpoint URL,
 * form-encodes the extras, POSTs them and replies with a local broadcast whose action is the
 * request's action with .SEND_ turned into .RECEIVE_. The stored redirect settings
 * urlRedirecionamento and hostRedirecionamento, which Utils writes after a login, override the URL
 * base and the Host extra for every request. Failures are caught, so a reply is still broadcast,
 * carrying an empty result.
 */
package br.com.tallevel.makawtecnico;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Envia por POST os extras de um pedido SEND_HTTP_* (menos "Url") e devolve a resposta no
 * broadcast RECEIVE_HTTP_* correspondente, em "HttpResult"; "" quando o pedido falha.
 */
public class HttpService extends IntentService {

    public HttpService() {
        super("HttpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String strResultado = "";
        try {
            SharedPreferences settings = getSharedPreferences("DataFile", MODE_PRIVATE);
            Bundle extras = intent.getExtras();
            String strUrl = extras.getString("Url");
            String urlServidor = settings.getString("urlRedirecionamento", "");
            if (!"".equals(urlServidor)) {
                // The stored server base replaces everything before the endpoint name.
                strUrl = urlServidor + strUrl.substring(strUrl.lastIndexOf('/') + 1);
            }
            StringBuilder corpo = new StringBuilder();
            for (String chave : extras.keySet()) {
                // The Host extra is replaced by the stored hostRedirecionamento when one exists.
                // Other extras are taken as they are, and non-string values are sent as text
                // through String.valueOf.
                Object valor = "Host".equals(chave) ? settings.getString("hostRedirecionamento", extras.getString(chave)) : extras.get(chave);
                // Url only chooses the target, and null values are dropped rather than sent as the
                // word null.
                if ("Url".equals(chave) || valor == null) {
                    continue;
                }
                if (corpo.length() > 0) {
                    corpo.append('&');
                }
                // Percent-encoding keys and values keeps a value containing & or = from splitting
                // the body. Pairs follow whatever order Bundle.keySet yields.
                corpo.append(URLEncoder.encode(chave, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(valor), "UTF-8"));
            }
            HttpURLConnection conexao = (HttpURLConnection) new URL(strUrl).openConnection();
            conexao.setRequestMethod("POST");
            conexao.setDoOutput(true);
            conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conexao.getOutputStream()) {
                out.write(corpo.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream resposta = new ByteArrayOutputStream();
            // getInputStream throws for HTTP error statuses, which lands in the catch and leaves
            // the result empty.
            try (InputStream in = conexao.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The loop copies in 4 KB chunks and stops when read reports end of stream with
                // -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    resposta.write(buffer, 0, n);
                }
            }
            strResultado = resposta.toString("UTF-8");
        } catch (Exception e) {
            System.out.println("HttpService: " + e);
        }
        // For example, a request on .SEND_HTTP_LOGIN is answered on .RECEIVE_HTTP_LOGIN, the
        // action the requesting screen listens on.
        Intent iResultado = new Intent(intent.getAction().replace(".SEND_", ".RECEIVE_"));
        iResultado.putExtra("HttpResult", strResultado);
        LocalBroadcastManager.getInstance(this).sendBroadcast(iResultado);
    }
}
