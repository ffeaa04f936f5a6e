/*
 * An in-memory HTTP server built on the JDK's com.sun.net.httpserver. Each request body is parsed
 * as a form, dispatched on the last path segment and answered under the object's lock with
 * hand-built JSON; an unknown endpoint gets 404 and a runtime error gets 500. Accounts,
 * notifications and contacts are seeded once from a properties file. Signals, OTPs and every later
 * change live only in this process's memory. Replies take three shapes: status/message, error/msg
 * and status/data.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * STAND-IN: the Orbis monitoring server the app talks to (WebRequest and ApiClient). It is not
 * the real service: a small HTTP server, JDK only, that keeps its state in memory, seeded from a
 * properties file (stubs/server/seed.properties, or the file named by the system property
 * "orbis.seed"). It answers the form POSTs of WebRequest.ApiInterface with JSON shaped like the
 * app's Gson models: accounts with profile and settings, OTP issue and check, signals (kept and
 * printed one line each), notifications with read state, local and global escalation contacts,
 * restriction status and logout.
 *
 * Run: java stubs/server/stubserver/StubServer.java 8080   (from the project root), then start the
 * app with -Dorbis.server=http://127.0.0.1:8080/ . Tests: StubServer.start(0), url(), signals(), ...
 */
public class StubServer {

    /** The default seed file, relative to the project root. */
    public static final String DEFAULT_SEED = "stubs/server/seed.properties";

    /** One received signal ("signal") or trigger record ("trigger"). */
    public static final class Signal {
        public final String kind, type, number, status, lat, lng, interval, time;

        Signal(String kind, String type, String number, String status, String lat, String lng,
               String interval, String time) {
            this.kind = kind;
            this.type = type;
            this.number = number;
            this.status = status;
            this.lat = lat;
            this.lng = lng;
            this.interval = interval;
            this.time = time;
        }

        @Override
        public String toString() {
            return kind + " type=" + type + " number=" + number + " status=" + status + " lat=" + lat
                    + " lng=" + lng + " interval=" + interval + " time=" + time;
        }
    }

    /** An account: its profile (every UserDataBeans field), server settings and restriction. */
    public static final class Account {
        public final String number;
        public final Map<String, String> profile = new LinkedHashMap<>();
        public final Map<String, String> settings = new LinkedHashMap<>();
        /** "1" = allowed, "0" = restricted (the kill signal). */
        public String restriction = "1";
        public String restrictionMessage = "";
        public boolean loggedIn;

        Account(String number) {
            this.number = number;
        }

        public String lindex() {
            return profile.getOrDefault("lindex", "");
        }
    }

    /** One notification; readStatus "0" = unread. */
    public static final class Notification {
        public final String number, composeId, broadcastId, title, message;
        public String readStatus;

        Notification(String number, String composeId, String broadcastId, String title, String message,
                     String readStatus) {
            this.number = number;
            this.composeId = composeId;
            this.broadcastId = broadcastId;
            this.title = title;
            this.message = message;
            this.readStatus = readStatus;
        }
    }

    /** An escalation contact. phoneNumber is the home number, workNumber the office number. */
    public static final class Contact {
        public final String identifier;
        public String name, mobileNumber, phoneNumber, workNumber, emailAddress;

        Contact(String identifier) {
            this.identifier = identifier;
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final List<Signal> signals = new ArrayList<>();
    private final List<Notification> notifications = new ArrayList<>();
    /** Local contacts by account index (lindex), in priority order. */
    private final Map<String, List<Contact>> localContacts = new HashMap<>();
    private final List<Contact> globalContacts = new ArrayList<>();
    private int nextContactId = 1;
    private int nextNotificationId = 9001;

    private StubServer(int port, String seedPath) throws IOException {
        loadSeed(seedPath);
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the port (0 = any free port), seeded from orbis.seed or the default file. */
    public static StubServer start(int port) throws IOException {
        return start(port, System.getProperty("orbis.seed", DEFAULT_SEED));
    }

    public static StubServer start(int port, String seedPath) throws IOException {
        return new StubServer(port, seedPath);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer stub = start(port);
        System.out.println("Stub server on port " + stub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL to put in the system property orbis.server. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Signal> signals() {
        return new ArrayList<>(signals);
    }

    /** The last OTP issued to the number, or null. */
    public synchronized String lastOtp(String number) {
        return otps.get(number);
    }

    public synchronized Account account(String number) {
        return accounts.get(number);
    }

    public synchronized List<Notification> notifications(String number) {
        List<Notification> result = new ArrayList<>();
        for (Notification n : notifications) {
            if (n.number.equals(number)) {
                result.add(n);
            }
        }
        return result;
    }

    /** The centre sends the number a new, unread notification. */
    public synchronized void addNotification(String number, String title, String message) {
        String id = String.valueOf(nextNotificationId++);
        notifications.add(new Notification(number, id, id, title, message, "0"));
    }

    public synchronized List<Contact> localContacts(String lindex) {
        return new ArrayList<>(localContacts.getOrDefault(lindex, new ArrayList<>()));
    }

    public synchronized List<Contact> globalContacts() {
        return new ArrayList<>(globalContacts);
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed(String seedPath) throws IOException {
        Properties p = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(seedPath), StandardCharsets.UTF_8)) {
            p.load(reader);
        }
        TreeSet<String> names = new TreeSet<>(p.stringPropertyNames());
        for (String number : list(p, "accounts")) {
            Account account = new Account(number);
            copyPrefixed(p, names, "user." + number + ".", account.profile);
            copyPrefixed(p, names, "settings." + number + ".", account.settings);
            account.restriction = p.getProperty("restriction." + number + ".status", "1");
            account.restrictionMessage = p.getProperty("restriction." + number + ".message", "");
            accounts.put(number, account);
        }
        for (String id : list(p, "notifications")) {
            String key = "notification." + id + ".";
            notifications.add(new Notification(p.getProperty(key + "number", ""), p.getProperty(key + "composeId", id),
                    p.getProperty(key + "broadcastId", id), p.getProperty(key + "title", ""),
                    p.getProperty(key + "message", ""), p.getProperty(key + "read", "0")));
        }
        for (String name : names) {
            if (name.startsWith("local.")) {
                List<Contact> contacts = new ArrayList<>();
                for (String id : list(p, name)) {
                    contacts.add(seedContact(p, id));
                }
                localContacts.put(name.substring("local.".length()), contacts);
            }
        }
        for (String id : list(p, "global")) {
            globalContacts.add(seedContact(p, id));
        }
    }

    private Contact seedContact(Properties p, String id) {
        String key = "contact." + id + ".";
        Contact c = new Contact(id);
        c.name = p.getProperty(key + "name", "");
        c.mobileNumber = p.getProperty(key + "mobileNumber", "");
        c.phoneNumber = p.getProperty(key + "phoneNumber", "");
        c.workNumber = p.getProperty(key + "workNumber", "");
        c.emailAddress = p.getProperty(key + "emailAddress", "");
        try {
            nextContactId = Math.max(nextContactId, Integer.parseInt(id) + 1);
        } catch (NumberFormatException ignored) {
            // a non-numeric seed id does not move the counter
        }
        return c;
    }

    private static List<String> list(Properties p, String key) {
        List<String> values = new ArrayList<>();
        for (String v : p.getProperty(key, "").split(",")) {
            if (!v.trim().isEmpty()) {
                values.add(v.trim());
            }
        }
        return values;
    }

    private static void copyPrefixed(Properties p, TreeSet<String> names, String prefix, Map<String, String> into) {
        for (String name : names) {
            if (name.startsWith(prefix)) {
                into.put(name.substring(prefix.length()), p.getProperty(name));
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        int code = 200;
        try (InputStream in = exchange.getRequestBody()) {
            Map<String, List<String>> form = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Dispatch on the last path segment, so any base path (e.g. /app/api/index.php/) works.
            String path = exchange.getRequestURI().getPath();
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            synchronized (this) {
                reply = answer(endpoint, form);
            }
            if (reply == null) {
                code = 404;
                reply = status("0", "Not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            reply = status("0", "Server error");
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The JSON reply for one request, or null for an unknown endpoint. */
    private String answer(String endpoint, Map<String, List<String>> form) {
        String number = field(form, "number");
        Account account = accounts.get(number);
        switch (endpoint) {
            case "signal":
            case "trigger": {
                String interval = endpoint.equals("signal") ? field(form, "interval") : field(form, "subtype");
                Signal s = new Signal(endpoint, field(form, "type"), number, field(form, "status"),
                        field(form, "lat"), field(form, "lng"), interval, field(form, "dateTime"));
                signals.add(s);
                System.out.println(s);
                return account == null ? status("0", "Unknown number") : status("1", "Signal received");
            }
            case "login": {
                if (account == null) {
                    return status("0", "Unknown number");
                }
                String otp = String.format("%04d", random.nextInt(10000));
                otps.put(number, otp);
                System.out.println("otp number=" + number + " otp=" + otp);
                Map<String, Object> m = map("status", "1", "message", "OTP sent");
                m.put("otp", otp);
                return json(m);
            }
            case "verify": {
                if (account == null || !field(form, "otp").equals(otps.get(number))) {
                    return status("0", "Invalid OTP");
                }
                account.loggedIn = true;
                Map<String, Object> m = map("status", "1", "message", "Verified");
                m.put("data", account.profile);
                return json(m);
            }
            case "user":
                return accounts.isEmpty() ? json(new LinkedHashMap<>()) : json(accounts.values().iterator().next().profile);
            case "logout":
                if (account == null) {
                    return status("0", "Unknown number");
                }
                account.loggedIn = false;
                return status("1", "Logged out");
            case "kill_signal":
                return account == null ? status("0", "Unknown number")
                        : status(account.restriction, account.restrictionMessage);
            case "settings": {
                if (account == null) {
                    return status("0", "Unknown number");
                }
                Map<String, Object> m = map("status", "1", "message", "");
                m.putAll(account.settings);
                return json(m);
            }
            case "notifications": {
                List<Object> data = new ArrayList<>();
                for (Notification n : notifications(number)) {
                    data.add(notificationJson(n));
                }
                return data(data);
            }
            case "notification_detail": {
                List<Object> data = new ArrayList<>();
                for (Notification n : notifications) {
                    if (n.broadcastId.equals(field(form, "broadcastId")) && n.composeId.equals(field(form, "composeId"))) {
                        n.readStatus = "1";
                        data.add(notificationJson(n));
                    }
                }
                return data(data);
            }
            case "notifications_clear":
                notifications.removeIf(n -> n.number.equals(number));
                return status("1", "Notifications cleared");
            case "notification_delete":
                return notifications.removeIf(n -> n.broadcastId.equals(field(form, "broadcastId")))
                        ? status("1", "Notification deleted") : status("0", "Notification not found");
            case "escalation_local": {
                List<Object> data = new ArrayList<>();
                for (Contact c : localContacts.getOrDefault(field(form, "lindex"), new ArrayList<>())) {
                    data.add(contactJson(c));
                }
                return data(data);
            }
            case "escalation_global": {
                List<Object> data = new ArrayList<>();
                for (Contact c : globalContacts) {
                    data.add(contactJson(c));
                }
                return data(data);
            }
            case "escalation_add": {
                if (!knownIndex(field(form, "lindex"))) {
                    return error("1", "Unknown account");
                }
                Contact c = new Contact(String.valueOf(nextContactId++));
                fillContact(c, form);
                localContacts.computeIfAbsent(field(form, "lindex"), k -> new ArrayList<>()).add(c);
                return error("0", "Contact added successfully");
            }
            case "escalation_edit": {
                Contact c = findContact(field(form, "lindex"), field(form, "identifier"));
                if (c == null) {
                    return error("1", "Contact not found");
                }
                fillContact(c, form);
                return error("0", "Contact updated successfully");
            }
            case "escalation_delete": {
                Contact c = findContact(field(form, "lindex"), field(form, "identifier"));
                if (c == null) {
                    return error("1", "Contact not found");
                }
                localContacts.get(field(form, "lindex")).remove(c);
                return error("0", "Contact deleted successfully");
            }
            case "escalation_priority": {
                // Each entry is "name,lindex,identifier"; the name itself may hold commas.
                List<String> entries = form.getOrDefault("priority", new ArrayList<>());
                if (entries.isEmpty()) {
                    return error("1", "No priority given");
                }
                String[] first = splitPriority(entries.get(0));
                List<Contact> contacts = localContacts.get(first[0]);
                if (contacts == null) {
                    return error("1", "Unknown account");
                }
                List<Contact> ordered = new ArrayList<>();
                for (String entry : entries) {
                    Contact c = findContact(first[0], splitPriority(entry)[1]);
                    if (c != null && !ordered.contains(c)) {
                        ordered.add(c);
                    }
                }
                for (Contact c : contacts) {
                    if (!ordered.contains(c)) {
                        ordered.add(c);
                    }
                }
                contacts.clear();
                contacts.addAll(ordered);
                return error("0", "Priority updated successfully");
            }
            default:
                return null;
        }
    }

    /** lindex and identifier from a "name,lindex,identifier" entry. */
    private static String[] splitPriority(String entry) {
        int last = entry.lastIndexOf(',');
        int middle = entry.lastIndexOf(',', last - 1);
        return new String[]{entry.substring(middle + 1, last), entry.substring(last + 1)};
    }

    private boolean knownIndex(String lindex) {
        for (Account a : accounts.values()) {
            if (a.lindex().equals(lindex)) {
                return true;
            }
        }
        return false;
    }

    private Contact findContact(String lindex, String identifier) {
        for (Contact c : localContacts.getOrDefault(lindex, new ArrayList<>())) {
            if (c.identifier.equals(identifier)) {
                return c;
            }
        }
        return null;
    }

    private static void fillContact(Contact c, Map<String, List<String>> form) {
        c.name = field(form, "name");
        c.mobileNumber = field(form, "mobileNumber");
        c.phoneNumber = field(form, "homeNumber");
        c.workNumber = field(form, "officeNumber");
        c.emailAddress = field(form, "email");
    }

    private static Map<String, Object> notificationJson(Notification n) {
        Map<String, Object> m = map("messageComposeId", n.composeId, "messageBroadcastId", n.broadcastId);
        m.put("messageTitle", n.title);
        m.put("messageMainmessage", n.message);
        m.put("readStatus", n.readStatus);
        return m;
    }

    private static Map<String, Object> contactJson(Contact c) {
        Map<String, Object> m = map("customerContactIdentifier", c.identifier, "name", c.name);
        m.put("mobileNumber", c.mobileNumber);
        m.put("phoneNumber", c.phoneNumber);
        m.put("workNumber", c.workNumber);
        m.put("emailAddress", c.emailAddress);
        return m;
    }

    // ---------------------------------------------------------------- form and JSON

    private static Map<String, List<String>> parseForm(String body) {
        Map<String, List<String>> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return form;
    }

    private static String field(Map<String, List<String>> form, String key) {
        List<String> values = form.get(key);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    private static Map<String, Object> map(String k1, Object v1, String k2, Object v2) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(k1, v1);
        m.put(k2, v2);
        return m;
    }

    private static String status(String status, String message) {
        return json(map("status", status, "message", message));
    }

    private static String error(String error, String msg) {
        return json(map("error", error, "msg", msg));
    }

    private static String data(List<Object> data) {
        return json(map("status", "1", "data", data));
    }

    private static String json(Object value) {
        StringBuilder out = new StringBuilder();
        if (value instanceof Map) {
            out.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(sep).append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
                sep = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String sep = "";
            for (Object item : (List<?>) value) {
                out.append(sep).append(json(item));
                sep = ",";
            }
            out.append(']');
        } else if (value == null) {
            out.append("null");
        } else {
            out.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
        return out.toString();
    }
}
