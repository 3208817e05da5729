/*
 * Runs the technician sign-in flow. On start it checks location permission, and once permission is
 * in place it either jumps to the main screen when a stored login flag is set or leaves the login
 * form up. A submitted login is sent to HttpService as an intent, and replies come back as local
 * broadcasts to the inner HttpReceiver, which saves the returned ids and server data in the
 * "DataFile" preferences. After a successful login without a stored push id, a Pushy id is
 * obtained in a background task and sent to the server, and only that reply starts the GPS service
 * and opens the main screen. The steps share state through the fields login, senha,
 * registration_Id, idEmpresa, idTecnico and temRegistro.
 */
package br.com.tallevel.makawtecnico;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import me.pushy.sdk.Pushy;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Filled from the form by LoginSomaseg and read by CriaServiceHttp, so a REDIRECT reply can
     * resend the same credentials without asking the user again.
     */
    private String login;
    private String senha;
    private View mProgressView;
    private View mProgressPushy;
    private View mFormLogin;
    /**
     * Created on the first CriaServiceHttp call and registered for three actions; null means
     * nothing is registered yet, which onDestroy relies on.
     */
    public HttpReceiver mHttpReceiver;
    private View mButtonFormView;
    /**
     * Push registration id, taken either from the stored "registration" preference by
     * VerificaRegistration or from Pushy.register on a background thread; it is sent with the
     * login and the registration requests.
     */
    private String registration_Id;
    /**
     * Set from the login reply in SalvarLoginSomaseg and sent to the server by
     * CriaServiceHttpRegistration.
     */
    private String idEmpresa;
    private String idTecnico;
    /**
     * Holds the permission rationale dialog so its button handlers can dismiss it.
     */
    private AlertDialog modalMensagem;
    /**
     * True when a non-empty push id was already stored at start; a successful login then skips
     * Pushy registration and opens the main screen directly.
     */
    private boolean temRegistro = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mButtonFormView = findViewById(R.id.email_sign_in_button);
        mProgressView = findViewById(R.id.login_progress);
        mFormLogin = findViewById(R.id.login_form);
        mProgressPushy = findViewById(R.id.pushy_progress);

        // Called before the permission check, so it runs whether or not the user ends up logged
        // in.
        Pushy.listen(this);

        // 101 is the request code for location permission, matched again in AskPermissionUser and
        // onRequestPermissionsResult.
        CallPermissionUser(101);
    }

    private void CallPermissionUser(int cod){
        if(cod == 101){
            // Permission is asked for only when both fine and coarse location are missing; if
            // either one is granted, initialization runs at once.
            if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if(ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
                    alertDialog.setTitle("Permissão");
                    alertDialog.setMessage("Este app necessita acessar a sua localização");
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            modalMensagem.dismiss();
                            AskPermissionUser(101);
                        }
                    });
                    alertDialog.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            modalMensagem.dismiss();
                            // Declining the rationale closes the login screen entirely.
                            finish();
                        }
                    });
                    modalMensagem = alertDialog.create();
                    modalMensagem.show();
                }else{
                    // No rationale is needed (for example on the first request), so the system
                    // permission prompt is shown directly.
                    AskPermissionUser(cod);
                }
            }else{
                InicializaActivity();
            }
        }
    }

    private void AskPermissionUser(int cod){
        if(cod == 101){
            // Only fine location is requested, so grantResults[0] in onRequestPermissionsResult
            // refers to it.
            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial does nothing further: the activity stays on the login layout,
        // InicializaActivity never runs, temRegistro stays false and no stored push id is loaded.
        if(requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            InicializaActivity();
        }
    }

    private void InicializaActivity(){
        // When "Logado" is 1 the form is skipped: GpsService gets a start request only if it is
        // not already listed as running, then MainActivity opens and this screen finishes.
        // Otherwise a stored push id, if any, is loaded and remembered through temRegistro.
        if(VerificaLogin() == true){
            //VERIFICANDO SE JÁ EXISTE UM SERVICO RODANDO
            if (isMyServiceRunning(GpsService.class) == false) {
                //INICIALIZANDO O SERVICO GPS
                Intent iServiceGps = new Intent(getApplicationContext(), GpsService.class);
                startService(iServiceGps);
            }
            Intent iMainActivity = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(iMainActivity);
            finish();
        } else if(VerificaRegistration() == true){
            this.temRegistro = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
        //unregister our receiver
        if(mHttpReceiver != null){
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mHttpReceiver);
                mHttpReceiver = null;
            }catch (IllegalStateException e){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the fully qualified class name with each running service the ActivityManager
        // reports; Integer.MAX_VALUE puts no cap on the list length.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Método responsável por exibir o objeto progress e bloquear o botão de login
     */
    private void showProgress(final boolean show) {
        // Both clickable and enabled are toggled so the button cannot start a second login while
        // one is in flight.
        mButtonFormView.setClickable(!show);
        mButtonFormView.setEnabled(!show);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showProgressPushy(final boolean show) {
        // Swaps the whole login form for the push progress view, and back again when show is
        // false.
        mFormLogin.setVisibility(show ? View.GONE :
                View.VISIBLE);
        mProgressPushy.setVisibility(show ? View.VISIBLE :
                View.GONE);
    }

    private void ShowToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    public void LoginSomaseg(View view) {
        // Cleared first, so a validation failure leaves no credentials from an earlier attempt in
        // the fields.
        this.login = "";
        this.senha = "";
        InputMethodManager inputMethodManager =
                (InputMethodManager) this.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        // The clicked view's window token is used to close the soft keyboard before validation.
        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0);

        EditText mEmailView = findViewById(R.id.email);
        EditText mPasswordView = findViewById(R.id.password);

        boolean cancel = false;
        View focusView = null;

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();


        // Check that both fields were filled in.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError("Este campo é obrigatório");
            focusView = mEmailView;
            cancel = true;
        } else{
            // Reached only when the email is filled, so each attempt flags at most one field; for
            // example, if both fields are empty, only the email field gets the error.
            if (TextUtils.isEmpty(password)) {
                mPasswordView.setError("Este campo é obrigatório");
                focusView = mPasswordView;
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            this.login = mEmailView.getText().toString();
            this.senha = mPasswordView.getText().toString();

            // Login repeats the connectivity check, so valid input can still stop with only a
            // toast.
            Login();
        }

    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline
        // here.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public void Login(){
        if(isOnline()) {
            // The progress indicator appears only when online; offline, the button stays enabled
            // and only a toast is shown.
            showProgress(true);
            CriaServiceHttp();
        }else{
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private void CriaServiceHttp() {
        // The receiver is registered only on the first call, so repeated attempts and REDIRECT
        // resends do not register it again, but every call sends a new login request.
        if (mHttpReceiver == null) {
            //ARGUMENTOS DO BROADCAST
            mHttpReceiver = new HttpReceiver();
            // One receiver handles all three actions; onReceive tells them apart by the action
            // string.
            IntentFilter intentLogin = new IntentFilter("br.com.tallevel.vigillare.makawtecnico.action.RECEIVE_HTTP_LOGIN");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentLogin);

            IntentFilter intentGps = new IntentFilter("br.com.tallevel.vigillare.makawtecnico.action.RECEIVE_GPS_HTTP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentGps);

            IntentFilter intentRegId = new IntentFilter("br.com.tallevel.vigillare.makawtecnico.action.RECEIVE_HTTP_REGID");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentRegId);
        }

        Intent iServiceHttp = new Intent(getApplicationContext(), HttpService.class);
        iServiceHttp.setAction("br.com.tallevel.vigillare.makawtecnico.action.SEND_HTTP_LOGIN");
        iServiceHttp.putExtra("Url", "https://www.servidor-app.example/mobile/loginTecnicoApp");
        iServiceHttp.putExtra("Host", "10.0.0.151");
        iServiceHttp.putExtra("DbUsername", "8Mog5UZIN4JshOrmeU5IyA==");
        iServiceHttp.putExtra("DbPassword", "QoQsv+hhIRon+6diIzYujn4+Ou1J6EUiSNs4+Suv8a4=");
        iServiceHttp.putExtra("login", this.login);
        iServiceHttp.putExtra("senha", this.senha);
        // On a first login this is null unless VerificaRegistration loaded a stored id, because
        // Pushy registration only runs after a successful login.
        iServiceHttp.putExtra("registration", registration_Id);
        getApplicationContext().startService(iServiceHttp);
    }

    private void CriaServiceHttpRegistration() {
        // Must run after SalvarLoginSomaseg has set idEmpresa and idTecnico; the server reply
        // comes back as RECEIVE_HTTP_REGID.
        Intent iServiceHttp = new Intent(getApplicationContext(), HttpService.class);
        iServiceHttp.setAction("br.com.tallevel.vigillare.makawtecnico.action.SEND_HTTP_REGID");
        iServiceHttp.putExtra("Url", "https://www.servidor-app.example/mobile/regIdTecnicoApp");
        iServiceHttp.putExtra("Host", "10.0.0.151");
        iServiceHttp.putExtra("DbUsername", "8Mog5UZIN4JshOrmeU5IyA==");
        iServiceHttp.putExtra("DbPassword", "QoQsv+hhIRon+6diIzYujn4+Ou1J6EUiSNs4+Suv8a4=");
        iServiceHttp.putExtra("idEmpresa", this.idEmpresa);
        iServiceHttp.putExtra("idTecnico", this.idTecnico);
        iServiceHttp.putExtra("registrationId", this.registration_Id);
        getApplicationContext().startService(iServiceHttp);
    }

    public boolean SalvarLoginSomaseg(JSONObject jObject) {

        // Returns false if the JSON lacks a required field or the server data cannot be saved; on
        // true, the receiver continues to push registration or the main screen.
        boolean blRetorno = true;
        try {
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
            editor.putInt("Logado", 1);
            // Written before Pushy has run, so on a first login this is the null or stored id; the
            // REGID success branch writes it again.
            editor.putString("registration", registration_Id);
            editor.putString("idEmpresa", jObject.getString("idEmpresa"));
            // A missing idEmpresa or idTecnico throws JSONException here, before commit, so none
            // of these edits is written and the catch returns false.
            editor.putString("idTecnico", jObject.getString("idTecnico"));
            editor.putInt("idOs", 0);
            // Records the login moment as the last item sync time.
            editor.putLong("timeUltimaSincronizacaoItens", System.currentTimeMillis());
            if (jObject.has("produtos")) {
                editor.putString("produtos", jObject.getString("produtos"));
            }
            editor.commit();
            // Kept in fields as well, for the registration request that
            // CriaServiceHttpRegistration sends next.
            idEmpresa = jObject.getString("idEmpresa");
            idTecnico = jObject.getString("idTecnico");

            boolean blDadosServidor = Utils.salvarDadosServidor(getApplicationContext(), jObject);

            // "Logado" = 1 is already committed, so it goes back to 0 here. The caller clears the
            // server data when this returns false.
            if(!blDadosServidor){
                editor.putInt("Logado", 0);
                editor.commit();
                blRetorno = false;
            }

        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao salvar as informações");
            System.out.println("Houve um erro ao salvar as informações");
            System.out.println(e.getMessage());
            blRetorno = false;
        }
        return blRetorno;
    }

    public boolean VerificaLogin(){
        try
        {
            SharedPreferences settings = this.getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            // True only when "Logado" exists and equals 1; any other value, or an exception (which
            // also shows a toast), gives false.
            if(settings.contains("Logado"))
            {
                int intLogado = settings.getInt("Logado", 0);
                if(intLogado == 1){
                    return true;
                }
            }
            return false;
        }
        catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - loginActivity");
            return false;
        }
    }

    public boolean VerificaRegistration(){
        try
        {
            SharedPreferences settings = this.getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            if(settings.contains("registration"))
            {
                String regId = settings.getString("registration", "");
                // An empty stored id counts as not registered; a non-empty one is also copied into
                // registration_Id.
                if(!"".equals(regId)){
                    registration_Id = regId;
                    return true;
                }
            }
            return false;
        }
        catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - loginActivity");
            return false;
        }
    }

    private class HttpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so the UI and activity calls
            // below run there directly.
            final String action = intent.getAction();
            if ("br.com.tallevel.vigillare.makawtecnico.action.RECEIVE_GPS_HTTP".equals(action)) {
                Intent iServiceHttp = new Intent(getApplicationContext(), HttpService.class);
                iServiceHttp.setAction("br.com.tallevel.vigillare.makawtecnico.action.SEND_HTTP_LOGIN");
                // Every extra of the GPS broadcast is forwarded unchanged to HttpService under the
                // login send action.
                iServiceHttp.putExtras(intent.getExtras());
                getApplicationContext().startService(iServiceHttp);
            } else if ("br.com.tallevel.vigillare.makawtecnico.action.RECEIVE_HTTP_LOGIN".equals(action)) {
                String strResultado = intent.getStringExtra("HttpResult");
                // A null HttpResult passes this check but makes the JSONObject constructor throw,
                // so it ends in the catch below with the generic login error.
                if (!"".equals(strResultado)) {
                    try {
                        JSONObject jObject = new JSONObject(strResultado);
                        String strMensagem = jObject.getString("message");
                        if (strMensagem.equals("OK")) {
                            // Each non-OK outcome of this branch hides the progress indicator and
                            // clears the saved server data through Utils.limparDadosServidor.
                            boolean blInserir = SalvarLoginSomaseg(jObject);

                            if (blInserir) {
                                if (!temRegistro) {
                                    // Without a stored push id, registration comes first; the
                                    // progress indicator stays on until the REGID reply or a Pushy
                                    // failure.
                                    new RegisterForPushNotificationsAsync().execute();
                                } else {
                                    //INICIALIZANDO O SERVICO GPS
                                    Intent iServiceGps = new Intent(getApplicationContext(), GpsService.class);
                                    context.startService(iServiceGps);

                                    Intent iMainActivity = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(iMainActivity);
                                    finish();
                                }
                            } else {
                                showProgress(false);
                                Utils.limparDadosServidor(getApplicationContext());
                            }
                        } else if (strMensagem.equals("REDIRECT")) {
                            // The reply carries new server data; once saved, the login is resent
                            // with the same credentials, and the receiver, already registered,
                            // just waits for the next reply.
                            boolean blDadosServidor = Utils.salvarDadosServidor(getApplicationContext(), jObject);
                            if(blDadosServidor) {
                                CriaServiceHttp();
                            }else{
                                showProgress(false);
                                ShowToastMessage("Falha ao tentar realizar login");
                                Utils.limparDadosServidor(getApplicationContext());
                            }
                        }  else if(strMensagem.equals("MIGRANDO")){
                            showProgress(false);
                            String strErrorMessage = jObject.getString("error_message");
                            ShowToastMessage(strErrorMessage);
                            System.out.println(strErrorMessage);
                            Utils.limparDadosServidor(getApplicationContext());
                        } else {
                            showProgress(false);
                            String strErrorMessage = jObject.getString("error_message");
                            ShowToastMessage(strErrorMessage);
                            System.out.println(strErrorMessage);
                            Utils.limparDadosServidor(getApplicationContext());
                        }
                    } catch (Exception ex) {
                        showProgress(false);
                        ShowToastMessage("Erro ao efetuar login, por favor tente novamente");
                        System.out.println(ex.getMessage());
                        Utils.limparDadosServidor(getApplicationContext());
                    }
                } else {
                    showProgress(false);
                    ShowToastMessage("Erro ao efetuar login, por favor tente novamente");
                    Utils.limparDadosServidor(getApplicationContext());
                }
            } else if ("br.com.tallevel.vigillare.makawtecnico.action.RECEIVE_HTTP_REGID".equals(action)) {
                String strResultado = intent.getStringExtra("HttpResult");
                // Hidden on every registration reply, including success, just before the main
                // screen opens.
                showProgress(false);
                if (!"".equals(strResultado)) {
                    try {
                        JSONObject jObject = new JSONObject(strResultado);
                        String strMensagem = jObject.getString("message");
                        if (strMensagem.equals("OK")) {
                            try {
                                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
                                // Writes again the id that Pushy assigned after SalvarLoginSomaseg
                                // had already stored the earlier value.
                                editor.putString("registration", registration_Id);
                                editor.commit();
                                //INICIALIZANDO O SERVICO GPS
                                Intent iServiceGps = new Intent(getApplicationContext(), GpsService.class);
                                context.startService(iServiceGps);

                                Intent iMainActivity = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(iMainActivity);
                                finish();
                            } catch (Exception ex) {
                                try {
                                    ShowToastMessage("Houve um erro ao salvar as informações");
                                    System.out.println("Houve um erro ao salvar as informações");
                                    try {
                                        // Undoes the login: "Logado" goes to 0 and the ids and
                                        // redirect keys are removed, so the next start shows the
                                        // form again.
                                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
                                        editor.putInt("Logado", 0);
                                        editor.remove("registration");
                                        editor.remove("idEmpresa");
                                        editor.remove("idTecnico");
                                        editor.remove("idOs");
                                        editor.remove("urlRedirecionamento");
                                        editor.remove("hostRedirecionamento");
                                        editor.remove("idServidorEmpresa");
                                        editor.commit();
                                    } catch (Exception e) {
                                        ShowToastMessage("Houve um erro ao salvar as informações");
                                        System.out.println("Houve um erro ao salvar as informações");
                                    }
                                } catch (Exception e) {
                                    showProgress(false);
                                    ShowToastMessage("Erro ao efetuar login, por favor tente novamente");
                                    System.out.println(e.getMessage());
                                }
                            }
                        } else {
                            // The server rejected the push id; the saved login is undone the same
                            // way as when saving fails.
                            ShowToastMessage("Falha ao registrar o dispositivo");
                            System.out.println("Falha ao registrar o dispositivo");
                            try {
                                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
                                editor.putInt("Logado", 0);
                                editor.remove("registration");
                                editor.remove("idEmpresa");
                                editor.remove("idTecnico");
                                editor.remove("idOs");
                                editor.remove("urlRedirecionamento");
                                editor.remove("hostRedirecionamento");
                                editor.remove("idServidorEmpresa");
                                editor.commit();
                            } catch (Exception e) {
                                ShowToastMessage("Houve um erro ao salvar as informações");
                                System.out.println("Houve um erro ao salvar as informações");
                            }
                        }
                    } catch (Exception ex) {
                        showProgress(false);
                        ShowToastMessage("Erro ao efetuar login, por favor tente novamente");
                        System.out.println(ex.getMessage());
                    }
                } else {
                    showProgress(false);
                    ShowToastMessage("Erro ao efetuar login, por favor tente novamente");
                }
            }
        }
    }

    private class RegisterForPushNotificationsAsync extends AsyncTask<Void, Void, Exception> {

        /**
         * Pushy.register runs here, off the main thread; a failure is returned rather than thrown
         * so onPostExecute can report it on the main thread.
         */
        protected Exception doInBackground(Void... params) {
            try {
                // Assign a unique token to this device
                String regId = Pushy.register(getApplicationContext());
                // Registration successful, log token
                System.out.println("Registration id: " + regId);
                // Set on the background thread and read afterwards by CriaServiceHttpRegistration,
                // which onPostExecute calls.
                registration_Id = regId;
            } catch (Exception exc) {
                return exc;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception exc) {
            if (exc != null) {
                // On failure the progress indicator is hidden and the exception text is shown; no
                // registration request is sent.
                showProgress(false);
                Toast.makeText(getApplicationContext(), exc.toString(), Toast.LENGTH_LONG).show();
                System.out.println(exc.toString());
            } else {
                // On success the id goes to the server, and the flow continues in the
                // RECEIVE_HTTP_REGID branch of HttpReceiver.
                CriaServiceHttpRegistration();
            }
        }
    }

}
