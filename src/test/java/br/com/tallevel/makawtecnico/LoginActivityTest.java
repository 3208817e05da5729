/*
 * Drives LoginActivity under Robolectric with only the permissions each test grants. The tests
 * check the start-up branches: the location request, the rationale dialog, a stored login jumping
 * to MainActivity, field validation and the relay of a GPS fix. Started services are only
 * inspected and no HTTP request runs; GpsService is created directly so that a fix can be
 * simulated. fechar destroys each test's screen through Start.close.
 */
package br.com.tallevel.makawtecnico;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * iniciar sets this field. It stays null in tests that never call iniciar, and Start.close
     * accepts null.
     */
    private ActivityController<LoginActivity> tela;

    private LoginActivity iniciar(String... permissoes) {
        // Permissions are granted before setup because setup runs the activity's start-up checks.
        shadowOf(app).grantPermissions(permissoes);
        tela = Robolectric.buildActivity(LoginActivity.class).setup();
        return tela.get();
    }

    @After
    public void fechar() {
        Start.close(tela);
    }

    @Test
    public void startShowsFormAndAsksForFineLocation() {
        LoginActivity activity = iniciar();
        // With no permission granted, the form stays visible and only fine location is requested.
        assertTrue(activity.findViewById(R.id.login_form).isShown());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void rationaleDialogFecharClosesTheScreen() {
        // When a rationale is due, the activity shows a dialog instead of requesting the
        // permission, and the dialog's negative button finishes the screen.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        LoginActivity activity = iniciar();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted on the main looper before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedLoginStartsGpsAndMainScreen() {
        // Logado 1 marks a stored login. With coarse location granted, setup alone starts
        // GpsService and MainActivity and finishes the login screen.
        app.getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit().putInt("Logado", 1).commit();
        LoginActivity activity = iniciar(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(GpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void formChecksEachFieldThenTheNetwork() {
        LoginActivity activity = iniciar(Manifest.permission.ACCESS_FINE_LOCATION);
        EditText email = activity.findViewById(R.id.email);
        EditText senha = activity.findViewById(R.id.password);
        // The empty email is reported, and takes focus, before the password is checked.
        Start.entrar(activity, "", "");
        assertEquals("Este campo é obrigatório", email.getError().toString());
        assertTrue(email.hasFocus());
        Start.entrar(activity, "ana", "");
        assertEquals("Este campo é obrigatório", senha.getError().toString());
        assertTrue(senha.hasFocus());
        // With no active network, the third attempt only shows a toast and starts no service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Start.entrar(activity, "ana", "123");
        assertEquals("Sem internet disponível no momento", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void gpsFixIsForwardedToHttpService() {
        LoginActivity activity = iniciar(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only the start of HttpService is checked; the request is never run, so no server is
        // needed.
        Start.entrar(activity, "ana", "123");
        assertEquals(HttpService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.setupService(GpsService.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5);
        fix.setLongitude(-46.6);
        // The shadow LocationManager delivers the fix to GpsService. Idling the looper then
        // delivers its broadcast, which the activity turns into the next started service.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        Intent envio = shadowOf(app).getNextStartedService();
        // The relayed request carries the login action and the coordinates as the text GpsService
        // produced.
        assertEquals("br.com.tallevel.vigillare.makawtecnico.action.SEND_HTTP_LOGIN", envio.getAction());
        assertEquals("-23.5", envio.getStringExtra("latitude"));
        assertEquals("-46.6", envio.getStringExtra("longitude"));
    }

    @Test
    public void mainScreenOpens() {
        // Only checks that MainActivity builds and inflates its layout.
        assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content));
    }
}
