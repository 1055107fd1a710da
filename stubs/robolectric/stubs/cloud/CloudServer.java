/*
 * Stand-in for the cloud API that MachineApiClient calls: an HTTP server on the host and
 * port of the app setting cloud_base_url. It keeps users, machines and notifications; each machine
 * is a stubs.unit.ClimateUnit, whose commands the feature and state paths run, so the cloud reads
 * and changes the same device model as the unit's other fronts. Calls other than POST user need
 * the Basic credentials (label, code) of a registered user.
 */
package stubs.cloud;

import android.content.Context;

import com.google.gson.Gson;
import com.obtalor.olimpia.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.spongycastle.util.encoders.Hex;

import stubs.unit.ClimateUnit;

/**
 * One lock, this server, guards machines, users, notifications and the user field: serve,
 * addMachine and addNotification are all synchronized on the instance, while each unit's own lock
 * guards its state.
 */
public class CloudServer {

    /**
     * With 10, page 2 covers matching events 10 to 19, and 21 matching events give lastPage (21 +
     * 9) / 10 = 3.
     */
    private static final int PAGE_SIZE = 10;
    /** Cloud property id (TagParser) → unit command, and the width of its LE value (-1 = hex bytes). */
    private static final int[][] PROPERTIES = {{2, 0x10, 2}, {4, 0x12, 1}, {5, 0x14, 1}, {15, 0x5B, 1},
            {12, 0x16, 0}, {10, 0x26, 0}, {11, 0x27, 0}, {14, 0x56, -1}, {13, 0x59, -1}};

    /** Newest firmware version, as GET firmware reports it. */
    public int firmware = 1;

    /**
     * Machine ids are 1-based positions in this list: the first machine added is id 1, and
     * machine() maps id n back to index n - 1; nothing removes entries, so ids stay fixed.
     */
    private final List<ClimateUnit> machines = new ArrayList<>();
    /**
     * Keyed by label, so registering the same label again replaces the record and its code.
     */
    private final Map<String, Map<String, Object>> users = new HashMap<>();
    /**
     * Newest first, since addNotification inserts at index 0.
     */
    private final List<Map<String, Object>> notifications = new ArrayList<>();
    private HttpServer server;
    /** The user whose credentials came with the request being served. */
    private Map<String, Object> user;

    public CloudServer start(Context context) throws IOException {
        // The server takes the host and port of cloud_base_url, so the app reaches it unchanged; a
        // URL without an explicit port gives -1, which InetSocketAddress rejects.
        URI base = URI.create(context.getString(R.string.cloud_base_url));
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        // Every path goes to serve, which routes on method and path itself.
        server.createContext("/", this::serve);
        // With no executor set, the HttpServer handles exchanges on the thread that start creates.
        server.start();
        return this;
    }

    public void stop() {
        // A delay of 0 closes at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    /** The machine's id, which is also the slot its users get. */
    public synchronized int addMachine(ClimateUnit unit) {
        machines.add(unit);
        // The id is the new list size, so the first machine gets 1.
        return machines.size();
    }

    public synchronized void addNotification(int machineId, int alarm) {
        Map<String, Object> event = new HashMap<>();
        // Ids come from the list size before adding, so they run 1, 2, 3 in creation order even
        // though the list is newest first.
        event.put("id", notifications.size() + 1);
        event.put("idMachine", machineId);
        event.put("alarm", alarm);
        // machineId must be one addMachine returned; 0 or one past the end throws
        // IndexOutOfBoundsException to the caller.
        event.put("name", machines.get(machineId - 1).name);
        event.put("createdAt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        notifications.add(0, event);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        Map<String, List<String>> in = parameters(exchange.getRequestURI().getRawQuery());
        // For a name in both query and body, putAll lets the body's values replace the query's.
        in.putAll(parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        // The leading slash is dropped before splitting, so /machine/3/state gives [machine, 3,
        // state] and the route GET machine/3/state.
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Object body;
        try {
            // Registration alone is served without credentials; every other call first sets user
            // through authorized, and answer reads it.
            if (path[0].equals("user") && exchange.getRequestMethod().equals("POST"))
                body = register(in);
            else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization")))
                throw new HttpError(401);
            else
                body = answer(exchange.getRequestMethod() + " " + String.join("/", path), path, in);
        } catch (HttpError | RuntimeException e) {
            // a parameter that is no number is a bad request too
            exchange.sendResponseHeaders(e instanceof HttpError ? ((HttpError) e).code : 400, -1);
            // Length -1 means no body, so a refused call reaches the client as a bare status code.
            exchange.close();
            return;
        }
        // A served call always answers 200 with the handler's map turned into JSON.
        byte[] json = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    private Object answer(String route, String[] path, Map<String, List<String>> in) throws HttpError {
        switch (route) {
            case "GET firmware":
                return Map.of("firmware", Map.of("version", firmware));
            case "POST machine/name":
                // The machine renamed is the caller's own, taken from the user record, not one
                // named in the request.
                ClimateUnit own = machine(user.get("machineId").toString());
                own.command(0x03, required(in, "name").getBytes());
                return Map.of();
            case "GET notification":
                return notifications(in);
            case "POST feature":
                return Map.of("value", feature(in));
            case "GET feature/min":
                // A mode that is no number throws NumberFormatException, which serve turns into
                // 400.
                return features(0x19, in, new byte[]{Byte.parseByte(required(in, "mode"))});
            case "GET feature/max":
                return features(0x20, in, new byte[0]);
            case "GET feature/roomtemperature":
                return features(0x17, in, new byte[0]);
            case "GET feature/scheduler":
                return features(0x58, in, new byte[0]);
        }
        // The id reported is recomputed from the unit's list position, so GET machine/3 answers id
        // 3.
        if (path.length == 2 && route.startsWith("GET machine/")) {
            ClimateUnit unit = machine(path[1]);
            return Map.of("machine", Map.of("id", machines.indexOf(unit) + 1, "serial", unit.serial,
                    "name", unit.name, "ipAddress", unit.address));
        }
        if (path.length == 3 && route.startsWith("GET machine/") && path[2].equals("state"))
            return Map.of("state", Map.of("data", event(machine(path[1]))));
        throw new HttpError(404);
    }

    /** POST user: the unit is found by its serial (uid) and must have the PIN given. */
    private Object register(Map<String, List<String>> in) throws HttpError {
        String label = required(in, "username");
        ClimateUnit unit = null;
        // Every machine is checked, so with duplicate serials the last match wins; with no
        // machines uid is never read and the answer is 404, not 400.
        for (ClimateUnit machine : machines)
            if (machine.serial.equals(required(in, "uid")))
                unit = machine;
        if (unit == null)
            throw new HttpError(404);
        if (!unit.pin.equals(required(in, "pin")))
            throw new HttpError(403);
        // A user's machineId and slot are both the machine's id, so every user of machine 2 gets
        // slot 2.
        int id = machines.indexOf(unit) + 1;
        // A mutable copy of the map is stored; code is a fresh random UUID that the client must
        // send as the Basic password.
        Map<String, Object> record = new HashMap<>(Map.of("machineId", id, "slot", id, "label", label,
                "code", UUID.randomUUID().toString()));
        users.put(label, record);
        return Map.of("user", record);
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic "))
            return false;
        // "Basic " is 6 characters; splitting with limit 2 keeps further colons in the code, so
        // "a:b:c" is label a, code b:c; invalid Base64 throws and becomes 400.
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        // user is set even when the code is wrong, but serve reads it only after this returns
        // true.
        user = users.get(credentials[0]);
        return user != null && credentials.length == 2 && user.get("code").equals(credentials[1]);
    }

    private Object notifications(Map<String, List<String>> in) throws HttpError {
        int page = Integer.parseInt(required(in, "CM_PAGE"));
        if (!in.containsKey("idMachine[]") || page < 1)
            throw new HttpError(400);
        List<Integer> ids = new ArrayList<>();
        // Each listed id must name an existing machine, else 404.
        for (String id : in.get("idMachine[]"))
            ids.add(machines.indexOf(machine(id)) + 1);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> event : notifications)
            if (ids.contains(event.get("idMachine")))
                found.add(event);
        // from is clamped, so a page past the end gives empty items, not an error; e.g. 12
        // matching events on page 2 give from 10, items 10 to 11 and lastPage 2, and no events
        // still give lastPage 1.
        int from = Math.min(found.size(), (page - 1) * PAGE_SIZE);
        return Map.of("items", found.subList(from, Math.min(found.size(), from + PAGE_SIZE)),
                "pageInfo", Map.of("lastPage", Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE)));
    }

    /** POST feature: the property's command runs on the unit; the reply carries its state event. */
    private Object feature(Map<String, List<String>> in) throws HttpError {
        ClimateUnit unit = machine(required(in, "idMachine"));
        String property = required(in, "idProperty");
        String value = required(in, "value");
        // Each row is {property id, unit command, value width}; an id not in the table falls
        // through to 400.
        for (int[] known : PROPERTIES) {
            if (!String.valueOf(known[0]).equals(property))
                continue;
            // A negative width takes the value as hex bytes; otherwise the decimal value goes
            // little-endian into width bytes, e.g. property 2 with 235 sends {0xEB, 0x00} to
            // command 0x10, and width 0 sends an empty payload.
            byte[] data = known[2] < 0 ? Hex.decode(value) : new byte[known[2]];
            for (int i = 0; i < known[2]; i++)
                data[i] = (byte) (Long.parseLong(value) >> 8 * i);
            // Holding the unit's lock from the command through event keeps any other front's
            // change out, so the returned event shows this command's effect.
            synchronized (unit) {
                // A non-zero status byte means the unit refused, e.g. a setpoint below the mode's
                // minimum.
                if (unit.command(known[1], data)[0] != 0)
                    throw new HttpError(422);
                return Map.of("idMachine", machines.indexOf(unit) + 1, "idProperty", known[0], "value", value,
                        "transmitted", true, "tlv", event(unit));
            }
        }
        throw new HttpError(400);
    }

    /** A feature read: the unit's reply to the command, as the hex of one reply frame. */
    private Object features(int command, Map<String, List<String>> in, byte[] data) throws HttpError {
        byte[] reply = machine(required(in, "idMachine")).command(command, data);
        // The frame is [0][length][command][reply], where length counts the command byte plus the
        // reply, itself led by its status byte; a 3-byte reply to 0x17 gives 00 04 17 and those
        // three bytes.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0);
        frame.write(reply.length + 1);
        frame.write(command);
        frame.writeBytes(reply);
        return Map.of("features", Map.of("data", Hex.toHexString(frame.toByteArray())));
    }

    /** The unit's state event [61][08][state] as hex. */
    private static String event(ClimateUnit unit) {
        synchronized (unit) {
            // The unit's lock keeps the 8 bytes from changing mid-read, as command writes them
            // under the same lock.
            return "6108" + Hex.toHexString(unit.state);
        }
    }

    private ClimateUnit machine(String id) throws HttpError {
        try {
            // A non-number, 0 or an id past the end all throw here and become 404; "0" gives index
            // -1.
            return machines.get(Integer.parseInt(id) - 1);
        } catch (RuntimeException e) {
            throw new HttpError(404);
        }
    }

    private static String required(Map<String, List<String>> in, String name) throws HttpError {
        if (!in.containsKey(name))
            throw new HttpError(400);
        // Only the first value of a repeated name is used; a name sent without "=" gives an empty
        // string, not 400.
        return in.get(name).get(0);
    }

    private static Map<String, List<String>> parameters(String encoded) {
        Map<String, List<String>> out = new HashMap<>();
        if (encoded != null && !encoded.isEmpty())
            for (String pair : encoded.split("&")) {
                // Each pair splits at its first "=" only and is URL-decoded, so "+" becomes a
                // space; repeated names collect in order, which is how idMachine[] carries several
                // ids.
                String[] nameValue = pair.split("=", 2);
                out.computeIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        return out;
    }

    private static class HttpError extends Exception {
        /**
         * The status that serve sends for a refused call.
         */
        final int code;

        HttpError(int code) {
            this.code = code;
        }
    }
}
