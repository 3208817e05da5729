// Plays Android's part for the app under Robolectric, the app's host here: starts the company and
// Pushy stand-ins, points the app at them, launches LoginActivity from the manifest, types the
// login and password, taps the button, runs each service that the app starts and prints the
// toasts and the screen reached. Run by the README's start command:
//   mvn -B -q test -Dtest=Start -Dlogin=ana@empresa.com -Dsenha=123
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import br.com.tallevel.makawtecnico.GpsService;
import br.com.tallevel.makawtecnico.HttpService;
import br.com.tallevel.makawtecnico.LoginActivity;
import br.com.tallevel.makawtecnico.R;
import company.CompanyServer;
import me.pushy.sdk.Pushy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import pushy.PushyApi;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The services that the app started and that Android ran, in order. */
    public static final List<Intent> started = new ArrayList<>();

    /** Grants what Android grants at install and points the app at the stand-ins. */
    public static Application install(CompanyServer company, PushyApi pushyApi) {
        started.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        app.getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit().putString("urlRedirecionamento", company.url()).commit();
        Pushy.setEnterpriseConfig(pushyApi.url(), null, app);
        return app;
    }

    /** Types the login and the password and taps the button. */
    public static void entrar(Activity activity, String login, String senha) {
        ((EditText) activity.findViewById(R.id.email)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(senha);
        activity.findViewById(R.id.email_sign_in_button).performClick();
    }

    /** Types the login, taps the button and runs the app until the login ends. */
    public static void login(ActivityController<? extends Activity> controller, String login, String senha) throws InterruptedException {
        entrar(controller.get(), login, senha);
        run(controller);
    }

    /** Destroys the screen unless it is already, as Android does, so that its receivers leave the shared LocalBroadcastManager. */
    public static void close(ActivityController<? extends Activity> controller) {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Runs each service that the app starts and its main looper until the login screen is free
     * again, or is finished, which Android then destroys.
     */
    public static void run(ActivityController<? extends Activity> controller) throws InterruptedException {
        Activity activity = controller.get();
        Application app = activity.getApplication();
        int toasts = ShadowToast.shownToastCount();
        // Robolectric's clock stands still, so the wait is counted in steps: 20 s at most.
        for (int passo = 0; passo < 1000; passo++, Thread.sleep(20)) {
            boolean executou = false;
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; executou = true) {
                started.add(i);
                if (i.getComponent().getClassName().equals(HttpService.class.getName())) {
                    Robolectric.buildIntentService(HttpService.class, i).create().handleIntent().destroy();
                } else if (i.getComponent().getClassName().equals(GpsService.class.getName())) {
                    Robolectric.buildService(GpsService.class, i).create().startCommand(0, 1);
                }
            }
            ShadowLooper.idleMainLooper();
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (!executou && activity.isFinishing()) {
                close(controller);
                return;
            }
            if (!executou && activity.findViewById(R.id.email_sign_in_button).isEnabled()) {
                return;
            }
        }
    }

    @Test
    public void start() throws Exception {
        CompanyServer company = new CompanyServer(0);
        PushyApi pushyApi = new PushyApi(0);
        Application app = install(company, pushyApi);
        login(Robolectric.buildActivity(LoginActivity.class).setup(), System.getProperty("login", ""), System.getProperty("senha", ""));
        String tela = ".LoginActivity";
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            tela = i.getComponent() != null ? i.getComponent().getShortClassName() : tela;
        }
        System.out.println("Screen: " + tela);
        company.stop();
        pushyApi.stop();
    }
}
