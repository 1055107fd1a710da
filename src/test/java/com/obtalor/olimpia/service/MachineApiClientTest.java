/*
 * Runs MachineApiClient against a local CloudServer holding one machine for a ClimateUnit. It
 * checks registration, reading a machine, paged notifications and HTTP errors. Each test starts
 * with a fresh client init and a fresh server, and the server is stopped afterwards. Results
 * arrive through Result, a ResponseCallback that records either the value or the error. Its await
 * runs the main looper until one of the two callbacks has fired.
 */
package com.obtalor.olimpia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import api.ResponseCallback;
import model.Machine;
import model.MachineSlot;
import responses.NotificationsResponse;
import stubs.cloud.CloudServer;
import stubs.unit.ClimateUnit;
import testing.Helpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MachineApiClientTest {

    private final ClimateUnit unit = new ClimateUnit("100234", "Living room");
    private CloudServer cloud;
    private int machineId;

    @Before
    public void startCloud() throws Exception {
        MachineApiClient.init(RuntimeEnvironment.getApplication());
        cloud = new CloudServer().start(RuntimeEnvironment.getApplication());
        // This is the id the server assigns. Registration must return this same number as the
        // slot.
        machineId = cloud.addMachine(unit);
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void registeredUserGetsTheMachineSlot() throws Exception {
        assertEquals(machineId, register(unit.pin).getSlot());
    }

    @Test
    public void machineIsReadWithTheUsersCredentials() throws Exception {
        Result<Machine> machine = new Result<>();
        MachineApiClient.getInstance().getMachine(register(unit.pin), machineId, machine);

        assertEquals("Living room", machine.await().getName());
        // The machine's IP is the loopback address that the local server reports.
        assertEquals("127.0.0.1", machine.value.getIpAddress());
    }

    @Test
    public void notificationsComeInPages() throws Exception {
        // Twelve alarms numbered 1 to 12. At ten a page, newest first, page 1 holds 12 down to 3
        // and page 2 holds 2 and 1.
        for (int alarm = 1; alarm <= 12; alarm++)
            cloud.addNotification(machineId, alarm);
        Result<NotificationsResponse> page = new Result<>();
        // Asks for page 2 for a list containing the one machine id.
        MachineApiClient.getInstance().getNotifications(register(unit.pin), Arrays.asList(machineId), 2, page);

        // newest first, ten a page: page 2 holds alarms 2 and 1
        assertEquals(2, page.await().items.size());
        assertEquals(1, page.value.items.get(1).getAlarm());
        assertEquals("Living room", page.value.items.get(1).getName());
        // Twelve items at ten a page need two pages, so the last page is 2.
        assertEquals(2, page.value.pageInfo.lastPage);
    }

    @Test
    public void httpErrorReachesOnError() throws Exception {
        Result<MachineSlot> wrongPin = new Result<>();
        // Same call as register, but with "0000" in place of unit.pin, and the server answers 403.
        MachineApiClient.getInstance().registerUser("user", unit.serial, "grant", "cert", "0000", "Living room", 1, wrongPin);
        wrongPin.await();

        // The error carries the HTTP code and a null message, so callers cannot count on a message
        // being present.
        assertNull(wrongPin.message);
        assertEquals(Integer.valueOf(403), wrongPin.code);
    }

    private MachineSlot register(String pin) throws Exception {
        Result<MachineSlot> slot = new Result<>();
        MachineApiClient.getInstance().registerUser("user", unit.serial, "grant", "cert", pin, "Living room", 1, slot);
        return slot.await();
    }

    /** Keeps what a call reports; await runs the main looper, where Retrofit delivers, until then. */
    static class Result<T> implements ResponseCallback<T> {
        T value;
        String message;
        Integer code;
        /**
         * Both callbacks set done. value stays null on an error, so await then returns null, as
         * with wrongPin.
         */
        boolean done;

        @Override
        public void onSuccess(T value) {
            this.value = value;
            done = true;
        }

        @Override
        public void onError(String message, Integer code) {
            this.message = message;
            this.code = code;
            done = true;
        }

        T await() throws InterruptedException {
            // Waits until done is set. It returns value without checking which callback fired.
            Helpers.await(() -> done);
            return value;
        }
    }
}
