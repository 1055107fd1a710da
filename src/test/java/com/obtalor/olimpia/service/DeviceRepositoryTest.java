/*
 * Checks that DeviceRepository keeps its units across a fresh init on the same context. Adding a
 * unit whose address differs only in letter case must not create a second entry. The selected unit
 * must also survive the re-init.
 */
package com.obtalor.olimpia.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import app.model.ClimaDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceRepositoryTest {

    @Test
    public void storedUnitsOutliveARestartAndAreNotDoubled() {
        Context context = RuntimeEnvironment.getApplication();
        // init is called again below to stand for a restart. So whatever the repository keeps must
        // be stored through the context, not only held in memory.
        DeviceRepository.init(context);
        ClimaDevice device = new ClimaDevice("12345678", "AA:BB:CC:DD:EE:FF", "Salotto", -60);
        DeviceRepository.getInstance().addDevice(device);
        // the same unit again, its address written in lower case
        DeviceRepository.getInstance().addDevice(new ClimaDevice("12345678", "aa:bb:cc:dd:ee:ff", "Copia", -60));
        DeviceRepository.getInstance().selectDevice(device);

        // as after a restart of the app
        DeviceRepository.init(context);

        assertEquals(1, DeviceRepository.getInstance().getDeviceList().size());
        // The entry kept is the first one added, named Salotto, not the Copia duplicate.
        assertEquals("Salotto", DeviceRepository.getInstance().getSelectedDevice().getName());
    }
}
