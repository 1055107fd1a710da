/*
 * Sets up process-wide services when the app process starts, before any activity or service runs.
 * The static block runs once, when the class loads. onCreate then configures logging and the
 * default font, and registers the Bluetooth, socket and connectivity singletons with the
 * application context. It also clears pending requests and creates the two service singletons. The
 * region default is chosen last because it reads the DeviceRepository instance that initServices
 * creates.
 */
package com.obtalor.olimpia;

import io.github.inflationx.viewpump.ViewPump;

import logging.Logger;
import logging.RequestInterceptor;

import app.bluetooth.GattManager;
import app.channel.RequestManager;
import app.messages.SocketConnector;
import connectivity.ConnectivityMonitor;

import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.service.MachineApiClient;

import android.app.Application;
import android.util.Log;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.security.Security;
import java.util.Locale;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class OlimpiaApplication extends Application {

    static {
        // Position 1 is the highest priority, so a lookup that names no provider gets this one
        // first, ahead of the platform providers.
        Security.insertProviderAt(
                new BouncyCastleProvider(), 1);
    }

    private void initServices() {
        DeviceRepository.init(getApplicationContext());
        MachineApiClient.init(getApplicationContext());
    }

    private void configureRegion() {
        DeviceRepository repo = DeviceRepository.getInstance();

        // A stored value from an earlier launch is kept, so a default is picked only on a run
        // where none has been written yet.
        if (repo.hasUofsSetting(getApplicationContext())) {
            return;
        }

        // The country comes from the device locale, not from location. For example, "US" stores
        // false, while "IT" falls to the default and stores true.
        switch (Locale.getDefault().getCountry()) {
            case "BS": // Bahamas
            case "BZ": // Belize
            case "FM": // Micronesia, Federated States of
            case "KY": // Cayman Islands
            case "MH": // Marshall Islands
            case "PW": // Palau
            case "US": // United States of America
                repo.disableUofs(getApplicationContext());
                break;
            default:
                repo.enableUofs(getApplicationContext());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.getInterceptors().add(new RequestInterceptor());
        Logger.setLevel(Log.INFO);
        ViewPump.init(
                ViewPump.builder().addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/PillGothic600mg-Thin.otf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
                .build());

        GattManager.getInstance().register(getApplicationContext());
        SocketConnector.getInstance().register(getApplicationContext());
        ConnectivityMonitor.getInstance().register(getApplicationContext());
        RequestManager.getInstance().clearRequests();
        // Must come before configureRegion, because DeviceRepository.getInstance throws until init
        // has run.
        initServices();
        configureRegion();
    }
}
