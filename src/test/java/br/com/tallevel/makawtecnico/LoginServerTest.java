/*
 * Runs whole logins against local CompanyServer and PushyApi instances. Each test builds
 * LoginActivity, types the credentials and lets Start run every started service until the screen
 * settles. It then checks the preferences, toasts and services that ran. The assertions fix the
 * outcomes: ana logs in directly, bruno is redirected to the second server, and carla's company is
 * migrating. The setup stores the first server's URL as urlRedirecionamento so that HttpService
 * targets it.
 */
package br.com.tallevel.makawtecnico;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import company.CompanyServer;
import host.Start;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import pushy.PushyApi;

/** Logging in through LoginActivity, HttpService and the stand-ins of the company's server and Pushy's API. */
@RunWith(RobolectricTestRunner.class)
public class LoginServerTest {

    private CompanyServer company;
    private PushyApi pushyApi;
    private Application app;
    private SharedPreferences dados;
    private ActivityController<LoginActivity> tela;

    @Before
    public void iniciar() throws Exception {
        // Port 0 lets the system pick a free port, which url() then reports.
        company = new CompanyServer(0);
        pushyApi = new PushyApi(0);
        // Clears Start.started, grants the install-time permissions and points the app and the
        // Pushy SDK at the local servers.
        app = Start.install(company, pushyApi);
        dados = app.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
    }

    @After
    public void parar() {
        Start.close(tela);
        company.stop();
        pushyApi.stop();
    }

    private LoginActivity abrir() {
        // Any previous screen is closed first so its receivers leave LocalBroadcastManager and do
        // not also answer the next login's broadcasts.
        Start.close(tela);
        tela = Robolectric.buildActivity(LoginActivity.class).setup();
        return tela.get();
    }

    /**
     * Counts the services Start has run, by class and optionally by action suffix; a null acao
     * counts every action.
     */
    private long iniciados(Class<?> servico, String acao) {
        return Start.started.stream().filter(i -> i.getComponent().getClassName().equals(servico.getName())
                && (acao == null || i.getAction().endsWith(acao))).count();
    }

    private void assertMainScreen(LoginActivity activity) {
        // Start.run destroys a finishing screen, so a destroyed screen means the login ended by
        // leaving it.
        assertTrue(activity.isDestroyed());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Exactly one GpsService start shows that location tracking began once.
        assertEquals(1, iniciados(GpsService.class, null));
    }

    /** Logs in with a stored registration, which LoginActivity reads only when location is granted. */
    private void entrarComRegistro(String login, String senha) throws InterruptedException {
        dados.edit().putString("registration", "token-antigo").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        abrir();
        Start.login(tela, login, senha);
        assertMainScreen(tela.get());
    }

    @Test
    public void firstLoginRegistersTheDeviceWithPushy() throws Exception {
        LoginActivity activity = abrir();
        Start.login(tela, "ana@empresa.com", "123");
        assertMainScreen(activity);
        // The token PushyApi issued must reach the company server under idTecnico 1 and must also
        // be stored locally.
        String token = company.registrations.get("1");
        assertNotNull(token);
        assertEquals(token, dados.getString("registration", null));
        assertEquals(1, dados.getInt("Logado", 0));
        // idEmpresa 10 comes from the login's OK reply.
        assertEquals("10", dados.getString("idEmpresa", null));
    }

    @Test
    public void storedRegistrationOpensMainScreenWithoutRegistering() throws Exception {
        entrarComRegistro("ana@empresa.com", "123");
        // No SEND_HTTP_REGID request was run and the server recorded no registration.
        assertEquals(0, iniciados(HttpService.class, "SEND_HTTP_REGID"));
        assertTrue(company.registrations.isEmpty());
    }

    @Test
    public void redirectSendsTheLoginAgainToTheSecondServer() throws Exception {
        entrarComRegistro("bruno@empresa.com", "456");
        // There are two login requests: the first server answers REDIRECT, the app saves the
        // server fields and sends the login again to the second base, which answers OK with
        // idTecnico 2.
        assertEquals(2, iniciados(HttpService.class, "SEND_HTTP_LOGIN"));
        assertTrue(dados.getString("urlRedirecionamento", "").endsWith("/servidor2/mobile/"));
        assertEquals("servidor2", dados.getString("hostRedirecionamento", null));
        assertEquals("2", dados.getString("idServidorEmpresa", null));
        assertEquals("2", dados.getString("idTecnico", null));
    }

    @Test
    public void refusedLoginsShowTheServersMessageAndClearItsData() throws Exception {
        String[][] casos = {{"carla@empresa.com", "789", "Empresa em migração, tente novamente mais tarde"},
                {"ana@empresa.com", "999", "Senha inválida"}};
        for (String[] caso : casos) {
            // Each case reinstalls, which resets Start.started and restores urlRedirecionamento,
            // since the previous refusal removed it.
            app = Start.install(company, pushyApi);
            LoginActivity activity = abrir();
            Start.login(tela, caso[0], caso[1]);
            assertEquals(caso[2], ShadowToast.getTextOfLatestToast());
            // A refused login clears the server fields, so the stored URL is gone.
            assertFalse(dados.contains("urlRedirecionamento"));
            // The button is enabled again and the screen stays open for another try.
            assertTrue(activity.findViewById(R.id.email_sign_in_button).isEnabled());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void emptyOrIncompleteRepliesAreErrors() throws Exception {
        // With the server stopped, the connection fails and HttpService broadcasts an empty
        // HttpResult. The app shows its generic error.
        company.stop();
        LoginActivity activity = abrir();
        Start.login(tela, "ana@empresa.com", "123");
        assertEquals("Erro ao efetuar login, por favor tente novamente", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.email_sign_in_button).isEnabled());

        // From here on, replies are broadcast directly on RECEIVE_HTTP_LOGIN without HttpService.
        // An OK without ids fails to save.
        Intent resposta = new Intent("br.com.tallevel.vigillare.makawtecnico.action.RECEIVE_HTTP_LOGIN");
        LocalBroadcastManager.getInstance(app).sendBroadcast(resposta.putExtra("HttpResult", "{\"message\":\"OK\"}"));
        ShadowLooper.idleMainLooper();
        assertEquals("Houve um erro ao salvar as informações", ShadowToast.getTextOfLatestToast());

        // This OK reply has ids but no server fields, so Utils.salvarDadosServidor returns false
        // and the login is not kept.
        String semDadosServidor = "{\"message\":\"OK\",\"idEmpresa\":\"10\",\"idTecnico\":\"1\"}";
        LocalBroadcastManager.getInstance(app).sendBroadcast(resposta.putExtra("HttpResult", semDadosServidor));
        ShadowLooper.idleMainLooper();
        assertFalse(activity.VerificaLogin());
    }

    @Test
    public void refusedDeviceIdRollsTheLoginBack() throws Exception {
        LoginActivity activity = abrir();
        // The login request is run by hand. Clearing the technicians then makes the later
        // device-id request fail when Start.run executes it.
        Start.entrar(activity, "ana@empresa.com", "123");
        Robolectric.buildIntentService(HttpService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        company.technicians.clear();
        Start.run(tela);
        assertEquals("Falha ao registrar o dispositivo", ShadowToast.getTextOfLatestToast());
        // The rollback sets Logado to 0 and removes the ids, the registration and the server
        // fields, and GpsService never starts.
        assertEquals(0, dados.getInt("Logado", 1));
        assertFalse(dados.contains("idTecnico") || dados.contains("registration") || dados.contains("urlRedirecionamento"));
        assertEquals(0, iniciados(GpsService.class, null));
    }

    @Test
    public void pushyFailureShowsTheExceptionAndFreesTheButton() throws Exception {
        // With PushyApi stopped, the Pushy SDK's exception text becomes the toast and no device id
        // is sent to the company server.
        pushyApi.stop();
        LoginActivity activity = abrir();
        Start.login(tela, "ana@empresa.com", "123");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("me.pushy.sdk.util.exceptions."));
        assertTrue(activity.findViewById(R.id.email_sign_in_button).isEnabled());
        assertEquals(0, iniciados(HttpService.class, "SEND_HTTP_REGID"));
    }
}
