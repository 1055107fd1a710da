/*
 * Persists the paired devices, user slots and a few flags. Two stores are used. The
 * SharedPreferences file "olimpia-prefs" holds booleans, read through the static methods and the
 * instance flag methods. A KeyValueStore created in init holds the device list, user list,
 * notification time and privacy-note flag. Each list operation reads the whole list, changes
 * entries in it and writes the whole list back under its key, so nothing is cached in fields
 * between calls. init must run before getInstance or any method that touches storage; the static
 * SharedPreferences methods need only a Context.
 */
package com.obtalor.olimpia.service;

import app.model.ClimaDevice;
import model.MachineSlot;

import persistence.KeyValueStore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceRepository {

    /**
     * These key strings are part of the stored data; renaming one makes existing installs read no
     * saved value.
     */
    private static String DEVICE_LIST_KEY = "saved-device-list";
    private static String USER_LIST_KEY = "saved-user-list";
    private static String USER_UOFS_KEY = "saved-user-uofs";
    private static String ALARM_KEY = "alarm-key";
    private static String NOTIFICATION_KEY = "notification-key";
    private static String PRIVACY_NOTE_KEY = "privacy-note-accepted-key";
    private static String PUSH_REGISTERED_KEY = "push-registered-key";

    private static KeyValueStore storage;
    private static DeviceRepository instance;

    /**
     * Throws instead of returning null, so a caller that runs before Application.onCreate has
     * called init fails at once.
     */
    public static DeviceRepository getInstance() {
        if (instance == null) {
            throw new RuntimeException("must call init before");
        }
        return instance;
    }

    public boolean hasUofsSetting(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("olimpia-prefs", Context.MODE_PRIVATE);

        // contains tells "never set" apart from a stored false. isUofsEnabled cannot do this,
        // since it reports true when the key is missing.
        return prefs.contains(USER_UOFS_KEY);
    }

    public boolean isUofsEnabled(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("olimpia-prefs", Context.MODE_PRIVATE);

        return prefs.getBoolean(USER_UOFS_KEY, true);
    }

    public void disableUofs(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("olimpia-prefs", Context.MODE_PRIVATE);

        prefs.edit()
            .putBoolean(USER_UOFS_KEY, false)
            .apply();
    }

    public void enableUofs(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("olimpia-prefs", Context.MODE_PRIVATE);

        prefs.edit()
                .putBoolean(USER_UOFS_KEY, true)
                .apply();
    }

    public static boolean isAlarmEnabled(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("olimpia-prefs", Context.MODE_PRIVATE);

        // Reports false when the key has never been written.
        return prefs.getBoolean(ALARM_KEY, false);
    }

    public static void setAlarmEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = context
                .getSharedPreferences("olimpia-prefs", Context.MODE_PRIVATE);

        prefs.edit()
                .putBoolean(ALARM_KEY, enabled)
                .apply();
    }

    public static void setPushRegistered(Context context, boolean registered) {
        SharedPreferences prefs = context
                .getSharedPreferences("olimpia-prefs", Context.MODE_PRIVATE);

        prefs.edit()
                .putBoolean(PUSH_REGISTERED_KEY, registered)
                .apply();
    }

    public static void init(Context context) {
        // Calling init again replaces both the store and the instance; instances obtained earlier
        // keep working, because storage is static.
        storage = new KeyValueStore(context.getApplicationContext());
        instance = new DeviceRepository();
    }

    public void saveNotificationTime() {
        // Milliseconds since the epoch, taken from the device clock.
        Long notificationTime = (new Date()).getTime();
        storage.put(
                NOTIFICATION_KEY, notificationTime, KeyValueStore.StorageLocation.Persistent);
    }

    public void selectDevice(ClimaDevice device) {
        List devices = getDeviceList();
        // Every entry's flag is set to whether it equals the argument. A device that is not in the
        // list therefore clears all flags, and getSelectedDevice then returns null.
        for (ClimaDevice d : (List<ClimaDevice>) devices) {
            d.setLastDeviceUsed(d.equals(device));
        }
        storage.put(
                DEVICE_LIST_KEY, devices, KeyValueStore.StorageLocation.Persistent);
    }

    public void addDevice(ClimaDevice device) {
        List devices = getDeviceList();
        for (ClimaDevice d : (List<ClimaDevice>) devices) {
            // Addresses are compared ignoring case; a match returns without writing.
            if (d.getBluetoothAddress().equalsIgnoreCase(device.getBluetoothAddress()))
                return;
        }
        // Appended at the end, without the last-used flag being set.
        devices.add(device);
        storage.put(
                DEVICE_LIST_KEY, devices, KeyValueStore.StorageLocation.Persistent);
    }

    public boolean removeDevice(ClimaDevice device) {
        List devices = getDeviceList();
        // Matches by equals, not by the address check used in addDevice.
        boolean removed = devices.remove(device);
        if (removed) {
            storage.put(
                DEVICE_LIST_KEY, devices, KeyValueStore.StorageLocation.Persistent);
        }
        return removed;
    }

    /**
     * Null if saveNotificationTime has never run.
     */
    public Long getNotificationTime() {
        return (Long) storage.get(
                NOTIFICATION_KEY, KeyValueStore.StorageLocation.Persistent);
    }

    public ClimaDevice getSelectedDevice() {
        List devices = getDeviceList();
        for (ClimaDevice device : (List<ClimaDevice>) devices) {
            // Returns the first flagged entry in list order, or null when none is flagged or the
            // list is empty.
            if (device.isLastDeviceUsed())
                return device;
        }
        return null;
    }

    public ClimaDevice findDevice(ClimaDevice device) {
        List devices = getDeviceList();
        for (ClimaDevice d : (List<ClimaDevice>) devices) {
            if (d.equals(device)) {
                return d;
            }
        }
        return null;
    }
    public ClimaDevice findDeviceBySerial(String serial) {
        List devices = getDeviceList();
        for (ClimaDevice d : (List<ClimaDevice>) devices) {
            // The stored serial is the receiver of equals, so a null argument matches nothing.
            if (d.getSerialNumber().equals(serial)) {
                return d;
            }
        }
        return null;
    }

    public MachineSlot findUser(int slot) {
        List users = getUserList();
        for (MachineSlot s : (List<MachineSlot>) users) {
            if (s.getSlot() == slot) {
                return s;
            }
        }
        return null;
    }

    public List getDeviceList() {
        // A missing key gives null, which is replaced by a new empty list so callers can iterate
        // and add without a null check. The stored value must be an ArrayList for the cast to
        // succeed.
        List list = (ArrayList) storage.get(
                DEVICE_LIST_KEY, KeyValueStore.StorageLocation.Persistent);
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    private List getUserList() {
        List list = (ArrayList) storage.get(
                USER_LIST_KEY, KeyValueStore.StorageLocation.Persistent);
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    public boolean isPrivacyNoteAccepted() {
        Boolean noteAccepted = (Boolean) storage.get(
                PRIVACY_NOTE_KEY, KeyValueStore.StorageLocation.Persistent);

        // A value that was never set counts as not accepted.
        if (null == noteAccepted)
            return false;

        return noteAccepted;
    }

    public void removeUser(final int slot) {
        List users = getUserList();
        // Walks from the end so that removing an entry does not shift the ones still to be
        // visited; every entry with that slot number is removed. The list is written back even
        // when nothing matched.
        for (int i = users.size() - 1; i >= 0; i--) {
            MachineSlot s = (MachineSlot) users.get(i);
            if (s.getSlot() == slot) {
                users.remove(s);
            }
        }
        storage.put(
                USER_LIST_KEY, users, KeyValueStore.StorageLocation.Persistent);
    }

    public void resetDevice(ClimaDevice device) {
        List devices = getDeviceList();
        for (ClimaDevice d : (List<ClimaDevice>) devices) {
            // Saves only when a device matches. Both fields cleared here are also written by
            // setDeviceSsid and setDeviceIpAddress.
            if (d.equals(device)) {
                d.setSsid(null);
                d.setIpAddress(null);
                storage.put(
                    DEVICE_LIST_KEY, devices, KeyValueStore.StorageLocation.Persistent);
                return;
            }
        }
    }

    public void setDeviceFirmwareNumber(ClimaDevice device, int firmwareNumber) {
        List devices = getDeviceList();
        for (ClimaDevice d : (List<ClimaDevice>) devices) {
            if (d.equals(device)) {
                // The list is saved even when nothing matched; the setters below do the same.
                d.setFirmwareNumber(firmwareNumber);
                break;
            }
        }
        storage.put(
                DEVICE_LIST_KEY, devices, KeyValueStore.StorageLocation.Persistent);
    }

    public void setDeviceIpAddress(ClimaDevice device, String ipAddress) {
        List devices = getDeviceList();
        for (ClimaDevice d : (List<ClimaDevice>) devices) {
            if (d.equals(device)) {
                d.setIpAddress(ipAddress);
                break;
            }
        }
        storage.put(
                DEVICE_LIST_KEY, devices, KeyValueStore.StorageLocation.Persistent);
    }

    public void setDeviceMachineId(ClimaDevice device, Integer machineId) {
        List devices = getDeviceList();
        for (ClimaDevice d : (List<ClimaDevice>) devices) {
            if (d.equals(device)) {
                d.setMachineId(machineId);
                break;
            }
        }
        storage.put(
                DEVICE_LIST_KEY, devices, KeyValueStore.StorageLocation.Persistent);
    }

    public void setDeviceName(ClimaDevice device, String name) {
        List devices = getDeviceList();
        for (ClimaDevice d : (List<ClimaDevice>) devices) {
            if (d.equals(device)) {
                d.setName(name);
                break;
            }
        }
        storage.put(
                DEVICE_LIST_KEY, devices, KeyValueStore.StorageLocation.Persistent);
    }

    public void setDeviceSsid(ClimaDevice device, String ssid) {
        List devices = getDeviceList();
        for (ClimaDevice d : (List<ClimaDevice>) devices) {
            if (d.equals(device)) {
                d.setSsid(ssid);
                break;
            }
        }
        storage.put(
                DEVICE_LIST_KEY, devices, KeyValueStore.StorageLocation.Persistent);
    }

    public void saveUser(MachineSlot slot) {
        List users = getUserList();
        // Same backward walk as removeUser, so older entries for the slot are dropped and the new
        // one is appended. For example, slots [1, 2] become [2, 1] after saving slot 1.
        for (int i = users.size() - 1; i >= 0; i--) {
            MachineSlot s = (MachineSlot) users.get(i);
            if (s.getSlot() == slot.getSlot()) {
                users.remove(s);
            }
        }
        users.add(slot);
        storage.put(
                USER_LIST_KEY, users, KeyValueStore.StorageLocation.Persistent);
    }

    public void setPrivacyNoteAccepted(boolean accepted) {
        // Stored as a boxed Boolean, which isPrivacyNoteAccepted casts back.
        storage.put(
                PRIVACY_NOTE_KEY, accepted, KeyValueStore.StorageLocation.Persistent);
    }

    /**
     * Private, so instances are created only by init.
     */
    private DeviceRepository() {}
}
