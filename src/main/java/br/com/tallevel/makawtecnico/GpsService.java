/*
 * Listens for GPS fixes from creation until destruction. Each fix becomes a local broadcast that
 * carries the form fields for a gpsTecnicoApp POST: the company and technician ids from the
 * DataFile preferences, plus latitude and longitude as text. The service never starts HttpService
 * itself, so whoever receives the broadcast decides what is sent.
 */
package br.com.tallevel.makawtecnico;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Recebe as posições do GPS e envia cada uma, com o técnico logado, no broadcast
 * RECEIVE_GPS_HTTP, que a LoginActivity repassa ao HttpService.
 */
public class GpsService extends Service implements LocationListener {

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // The arguments are a minimum time of 60000 ms and a minimum distance of 0, so updates
            // come about once a minute even when the device has not moved. No looper is given, so
            // the callbacks arrive on the thread that registered, here the main thread that runs
            // onCreate.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, this);
        } catch (SecurityException e) {
            // Login does not wait for the location permission, so the service may start without it.
            System.out.println("GpsService sem permissão de localização");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The preferences are read on every fix rather than cached, so ids saved by a later login
        // reach the next broadcast. Before any login, both ids go out as empty strings.
        SharedPreferences settings = getSharedPreferences("DataFile", MODE_PRIVATE);
        Intent iGps = new Intent("br.com.tallevel.vigillare.makawtecnico.action.RECEIVE_GPS_HTTP");
        iGps.putExtra("Url", "https://www.servidor-app.example/mobile/gpsTecnicoApp");
        iGps.putExtra("Host", "10.0.0.151");
        iGps.putExtra("DbUsername", "8Mog5UZIN4JshOrmeU5IyA==");
        iGps.putExtra("DbPassword", "QoQsv+hhIRon+6diIzYujn4+Ou1J6EUiSNs4+Suv8a4=");
        iGps.putExtra("idEmpresa", settings.getString("idEmpresa", ""));
        iGps.putExtra("idTecnico", settings.getString("idTecnico", ""));
        // String.valueOf of a double gives text such as -23.5, which is the form the tests compare
        // against.
        iGps.putExtra("latitude", String.valueOf(location.getLatitude()));
        iGps.putExtra("longitude", String.valueOf(location.getLongitude()));
        LocalBroadcastManager.getInstance(this).sendBroadcast(iGps);
    }

    @Override
    public void onDestroy() {
        // Unregisters this listener so that no fix is delivered after the service is gone.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound, so binding is refused by returning null.
        return null;
    }
}
