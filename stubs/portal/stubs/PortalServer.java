// Stand-in for the patient-portal server (see the class comment below and README.md).
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the patient-portal server: a small HTTP server on 127.0.0.1 and a free port,
 * holding the organizations and users of portal-data.json in memory. It checks the
 * "MyChart user:ticket:method" token of each call, rotates the ticket (X-Epic-Authenticator)
 * and serves the Video web services (GetVideoLink, LogVideoView, SetVideoHandled), the login
 * (Authenticate, GetPatientAccesses), FDI session URLs (GetFdiSessionUrl), the Audit web
 * service LogFeatureUse, the web session's URLs (GetMyChartLoginToken, GetMyChartUrl), the
 * patients' billing documents (GetBillingDocument, inline or by a blob ticket; GetBlobResource) and the
 * details of a user's push notification (GetPushNotificationDetails). The
 * theme's image library (any path ending in library.svg) is the public file library.svg beside
 * the data file. For sign-in it serves the phonebook of the data file's organizations
 * (phonebook.json), each organization's login information (GetLoginInformation) or login
 * configuration file (loginconfig.xml), a SAML identity provider's login (.../Authentication/SAML/Login?user=, which
 * sends a known user to the mobile-login page with a one-time login token), token and device-token
 * logins, restricted-access tokens (GetRestrictedAccessToken, RemoveRestrictedAccessTokens) and
 * two-step verification (GetTwoFactorInformation, SetTwoFactorOptIn).
 * The health-link services (rows to track, linked ids and devices, reading uploads
 * identified by linked id and device) are in their own block at the end.
 */
public final class PortalServer {
    static final class User {
        String username;
        String password;
        String ticket;
        String organization;
        Map<String, String> videos;
        JsonObject profile = new JsonObject();
        List<JsonObject> patients = new ArrayList<>();
        final List<String> viewedVideos = new ArrayList<>();
        final Set<String> handledVideos = new HashSet<>();
        final List<String> featureUses = new ArrayList<>();
        boolean acceptedTermsConditions;
        /** Health links: linked id to {Source, DeviceId}; the linked devices; the uploaded readings. */
        final Map<String, JsonObject> linkedIds = new java.util.HashMap<>();
        final List<JsonObject> linkedDevices = new ArrayList<>();
        final List<JsonObject> healthReadings = new ArrayList<>();
        // Push notifications: each notification id's details (DeepLinkUrl, FocusWPR).
        Map<String, JsonObject> pushNotifications;
        // Account settings: the patient's preferences and the devices registered to the account.
        JsonObject preferences = new JsonObject();
        List<JsonObject> devices = new ArrayList<>();
        // The last tickets before the current one: calls sent at the same time carry the same ticket.
        final java.util.Deque<String> recentTickets = new java.util.ArrayDeque<>();
    }

    static final class Data {
        List<JsonObject> organizations;
        List<User> users;
        List<JsonObject> billingDocuments = new ArrayList<>();
        JsonObject healthLinks;
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final HttpServer server;

    private PortalServer(Data data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server with the data file's contents. */
    public static PortalServer start() throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile(), StandardCharsets.UTF_8)) {
            return new PortalServer(new Gson().fromJson(reader, Data.class));
        }
    }

    private static Path dataFile() {
        String property = System.getProperty("portal.data");
        if (property != null) return Paths.get(property);
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path file = dir.resolve("stubs/portal/portal-data.json");
            if (Files.exists(file)) return file;
        }
        throw new IllegalStateException("stubs/portal/portal-data.json not found");
    }

    /** The server's base URL, e.g. for the app's custom server setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds a user that can sign in with the password; profile holds the user's own login fields. */
    public synchronized void addUser(String username, String password, JsonObject profile, List<JsonObject> patients) {
        User user = new User();
        user.username = username;
        user.password = password;
        user.ticket = UUID.randomUUID().toString();
        user.profile = profile;
        user.patients = patients;
        data.users.add(user);
    }

    /** Whether the user accepted the organization's terms and conditions (AcceptTermsConditions). */
    public synchronized boolean hasAcceptedTermsConditions(String username) {
        return data.users.stream().anyMatch(user -> user.username.equals(username) && user.acceptedTermsConditions);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String endpoint = path[path.length - 1];
            if (endpoint.equals("library.svg")) {
                exchange.getResponseHeaders().add("Content-Type", "image/svg+xml");
                send(exchange, 200, new String(Files.readAllBytes(dataFile().resolveSibling("library.svg")), StandardCharsets.UTF_8));
                return;
            }
            if (signInPage(exchange, endpoint, path)) {
                return;
            }
            if (endpoint.equals("Authenticate")) {
                authenticateLogin(exchange);
                return;
            }
            if (endpoint.equals("UploadFlowsheetReadings")) {
                uploadFlowsheetReadings(exchange);
                return;
            }
            User user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                send(exchange, 401, "The session token is not valid.");
                return;
            }
            JsonObject body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            String name = body != null && body.has("Name") ? body.get("Name").getAsString() : null;
            JsonObject answer = new JsonObject();
            switch (endpoint) {
                case "GetVideoLink":
                    String link = user.videos == null ? null : user.videos.get(name);
                    if (link == null) {
                        send(exchange, 404, "No video named " + name + ".");
                        return;
                    }
                    answer.addProperty("VideoLink", link);
                    break;
                case "LogVideoView":
                    user.viewedVideos.add(name);
                    break;
                case "SetVideoHandled":
                    user.handledVideos.add(name);
                    break;
                case "GetPatientAccesses":
                    answer.add("Patients", gson.toJsonTree(user.patients));
                    break;
                case "GetFdiSessionUrl":
                    int index = Integer.parseInt(path[path.length - 2]);
                    if (index < 0 || index >= user.patients.size()) {
                        send(exchange, 404, "No patient at index " + index + ".");
                        return;
                    }
                    String account = user.patients.get(index).get("AccountID").getAsString();
                    answer.addProperty("Url", url() + "/fdi/" + account + "/" + body.get("Id").getAsString() + "?session=" + UUID.randomUUID());
                    break;
                case "GetMyChartLoginToken":
                    answer.addProperty("RedirectURL", webSessionUrl("Authentication/Login", body));
                    answer.addProperty("IsSSOPost", false);
                    answer.addProperty("UriEncodedSsoPostData", "");
                    break;
                case "GetMyChartUrl":
                    answer.addProperty("RedirectURL", webSessionUrl("Jump", body));
                    break;
                // --- Billing documents (billingDocuments of the data file) ---
                case "GetBillingDocument":
                    JsonObject document = billingDocument(user, path, body);
                    if (document == null) {
                        send(exchange, 404, "No such billing document.");
                        return;
                    }
                    byte[] content = Base64.getDecoder().decode(document.get("data").getAsString());
                    answer.addProperty("FileExtension", document.get("fileExtension").getAsString());
                    answer.addProperty("DecryptedDocID", document.get("decryptedDocId").getAsString());
                    if (document.get("blob").getAsBoolean() && body.get("UseBlobTicket").getAsBoolean()) {
                        String blobTicket = UUID.randomUUID().toString();
                        billingBlobs.put(user.username + "|" + blobTicket, content);
                        answer.addProperty("BlobResourceTicket", blobTicket);
                    } else {
                        // Gson reads a byte[] from an array of numbers.
                        answer.add("Data", gson.toJsonTree(content));
                    }
                    break;
                case "GetBlobResource":
                    byte[] blob = billingBlobs.remove(user.username + "|" + body.get("BlobResourceTicket").getAsString());
                    if (blob == null) {
                        send(exchange, 404, "No such blob.");
                        return;
                    }
                    user.ticket = UUID.randomUUID().toString();
                    exchange.getResponseHeaders().add("X-Epic-Authenticator", user.ticket);
                    exchange.getResponseHeaders().add("Content-Type", "application/pdf");
                    exchange.sendResponseHeaders(200, blob.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(blob);
                    }
                    return;
                // --- end of billing documents ---
                case "LoadExternalAccountInfo":
                case "CreateLinkedId":
                case "UnlinkDevice":
                case "RemoveLinkedData":
                    healthLinks(endpoint, user, body, answer);
                    break;
                case "LogFeatureUse":
                    user.featureUses.add(body.get("Metric").getAsString());
                    break;
                // Onboarding: the terms and conditions of the organization named by X-Epic-WebsiteName.
                case "GetTermsConditions":
                    String website = exchange.getRequestHeaders().getFirst("X-Epic-WebsiteName");
                    JsonObject organization = data.organizations.stream()
                            .filter(org -> org.get("websiteName").getAsString().equals(website) && org.has("termsConditions"))
                            .findFirst().orElse(null);
                    if (organization == null) {
                        send(exchange, 404, "No terms and conditions for " + website + ".");
                        return;
                    }
                    answer.add("TermsConditions", organization.get("termsConditions"));
                    break;
                case "AcceptTermsConditions":
                    user.acceptedTermsConditions = true;
                    break;
                // Push notifications: the details of one of the user's notifications.
                case "GetPushNotificationDetails":
                    String notificationId = body.get("NotificationID").getAsString();
                    JsonObject notification = user.pushNotifications == null ? null : user.pushNotifications.get(notificationId);
                    if (notification == null) {
                        send(exchange, 404, "No push notification " + notificationId + ".");
                        return;
                    }
                    JsonObject details = notification.deepCopy();
                    details.addProperty("ID", notificationId);
                    answer.add("Notification", details);
                    break;
                case "GetPatientPreferences":
                case "GetDevices":
                case "AddDevice":
                case "SaveDevice":
                    accountSettings(endpoint, user, body, answer);
                    break;
                default:
                    if (!signInCall(endpoint, user, body, answer)) {
                        send(exchange, 404, "Unknown web service " + endpoint + ".");
                        return;
                    }
                    break;
            }
            answer.addProperty("Success", true);
            // Each accepted call replaces the ticket; the client stores the new one.
            user.recentTickets.push(user.ticket);
            if (user.recentTickets.size() > 8) user.recentTickets.removeLast();
            user.ticket = UUID.randomUUID().toString();
            exchange.getResponseHeaders().add("X-Epic-Authenticator", user.ticket);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            send(exchange, 200, gson.toJson(answer));
        } catch (RuntimeException e) {
            send(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    /** Blob tickets handed out for billing documents ("username|ticket"), each good for one download. */
    private final Map<String, byte[]> billingBlobs = new HashMap<>();

    /** The billing document the call asks for, if it belongs to the patient at the call's index. */
    private JsonObject billingDocument(User user, String[] path, JsonObject body) {
        int index = Integer.parseInt(path[path.length - 2]);
        if (index < 0 || index >= user.patients.size()) return null;
        String account = user.patients.get(index).get("AccountID").getAsString();
        for (JsonObject document : data.billingDocuments) {
            if (document.get("account").getAsString().equals(account)
                    && document.get("fileKey").getAsString().equals(body.get("FileKey").getAsString())
                    && document.get("type").getAsString().equals(body.get("DocType").getAsString())
                    && document.get("id").getAsString().equals(body.get("DocID").getAsString())
                    && document.get("billSys").getAsString().equals(body.get("BillSys").getAsString())
                    && document.get("earId").getAsString().equals(body.get("EarID").getAsString())) {
                return document;
            }
        }
        return null;
    }

    /** A one-time URL into the web site for the call's web mode, with the call's parameters in its query. */
    private String webSessionUrl(String page, JsonObject body) {
        StringBuilder link = new StringBuilder(url() + "/MyChart/" + page + "?token=" + UUID.randomUUID() + "&mode=" + body.get("Mode").getAsString());
        for (JsonElement parameter : body.getAsJsonArray("Parameters")) {
            JsonObject pair = parameter.getAsJsonObject();
            link.append('&').append(URLEncoder.encode(pair.get("Name").getAsString(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(pair.get("Value").getAsString(), StandardCharsets.UTF_8));
        }
        return link.toString();
    }

    /** A login answers LoginStatus 1 with the user and a new ticket, or 2 for wrong credentials. */
    private void authenticateLogin(HttpExchange exchange) throws IOException {
        JsonObject body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        JsonObject answer = new JsonObject();
        answer.addProperty("LoginStatus", 2);
        String authType = body.has("AuthType") ? body.get("AuthType").getAsString() : "PASSWORD";
        String tokenUser = authType.equals("PASSWORD") ? null : tokenLoginUser(authType, body.get("AuthValue").getAsString());
        for (User user : data.users) {
            if (tokenUser != null ? user.username.equals(tokenUser)
                    : authType.equals("PASSWORD") && user.username.equals(body.get("Username").getAsString()) && user.password.equals(body.get("AuthValue").getAsString())) {
                user.ticket = UUID.randomUUID().toString();
                JsonObject profile = user.profile.deepCopy();
                profile.addProperty("AuthUsername", user.username);
                profile.addProperty("Ticket", user.ticket);
                profile.addProperty("Method", 1);
                answer.addProperty("LoginStatus", 1);
                answer.add("User", profile);
            }
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, 200, gson.toJson(answer));
    }

    // ---- Account settings: preferences, devices, adding a device, saving a device ----

    /**
     * GetPatientPreferences answers the user's preferences; GetDevices the account's devices.
     * AddDevice registers this device (by AndroidId) for a secondary login when the username is the
     * caller's and the AuthCode, if any, is the password, and answers a new device token.
     * SaveDevice stores a device's push status and token (and appointment-arrival setting); an
     * unknown device is added only when IsNewDevice, else Saved is false.
     */
    private void accountSettings(String endpoint, User user, JsonObject body, JsonObject answer) {
        switch (endpoint) {
            case "GetPatientPreferences":
                for (Map.Entry<String, JsonElement> entry : user.preferences.entrySet()) answer.add(entry.getKey(), entry.getValue());
                break;
            case "GetDevices":
                answer.add("Devices", gson.toJsonTree(user.devices));
                break;
            case "AddDevice":
                JsonObject added = new JsonObject();
                String authCode = body.get("AuthCode").getAsString();
                if (!user.username.equals(body.get("Username").getAsString()) || (!authCode.isEmpty() && !authCode.equals(user.password))) {
                    added.addProperty("Status", "Failed");
                } else {
                    JsonObject device = findDevice(user, body);
                    if (device == null) {
                        device = newDevice(user, body);
                        device.addProperty("PushStatus", "OFF");
                    }
                    // The token logs in by device token (see issueDeviceToken).
                    device.addProperty("DeviceToken", issueDeviceToken(user.username));
                    added.addProperty("Status", "Succeeded");
                    added.add("DeviceToken", device.get("DeviceToken"));
                }
                answer.add("AddDeviceResponse", added);
                break;
            case "SaveDevice":
                JsonObject device = findDevice(user, body);
                if (device == null && body.get("IsNewDevice").getAsBoolean()) device = newDevice(user, body);
                if (device != null) {
                    for (String name : new String[]{"PushStatus", "PushToken", "AppointmentArrivalEnabled"}) {
                        if (body.has(name)) device.add(name, body.get(name));
                    }
                }
                answer.addProperty("Saved", device != null);
                break;
        }
    }

    private static JsonObject findDevice(User user, JsonObject body) {
        for (JsonObject device : user.devices) {
            if (body.has("DeviceId") && device.get("DeviceId").equals(body.get("DeviceId"))) return device;
            if (body.has("AndroidId") && device.get("AndroidId").equals(body.get("AndroidId"))) return device;
        }
        return null;
    }

    private static JsonObject newDevice(User user, JsonObject body) {
        JsonObject device = new JsonObject();
        device.addProperty("DeviceId", "D-" + UUID.randomUUID());
        device.add("Name", body.get("Name"));
        device.add("AndroidId", body.get("AndroidId"));
        user.devices.add(device);
        return device;
    }

    /** The user's devices as the server keeps them (for tests). */
    public synchronized List<JsonObject> devices(String username) {
        for (User user : data.users) {
            if (user.username.equals(username)) return user.devices;
        }
        return null;
    }

    // ---- end of account settings ----

    private User authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("MyChart ")) return null;
        String[] parts = authorization.substring("MyChart ".length()).split(":");
        if (parts.length < 2) return null;
        for (User user : data.users) {
            if (user.username.equals(parts[0]) && (user.ticket.equals(parts[1]) || user.recentTickets.contains(parts[1]))) return user;
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Portal server at " + start().url());
        Thread.currentThread().join();
    }

    // ---- Sign-in: the phonebook, each organization's login configuration, SAML, token and
    // device-token logins, restricted-access tokens and two-factor information. ----

    /** Login tokens handed out (token -> user): SAML and other web logins, used once. */
    private final Map<String, String> loginTokens = new HashMap<>();
    /** Device tokens handed out (token -> user): passcode/biometric and restricted-access logins, kept until removed. */
    private final Map<String, String> deviceTokens = new HashMap<>();
    /** Each user's two-step verification opt-in. */
    private final Map<String, Boolean> twoFactorOptIns = new HashMap<>();

    /** Gives the user a device token for passcode or biometric login (what the device's setup would get). */
    public synchronized String issueDeviceToken(String username) {
        String token = UUID.randomUUID().toString();
        deviceTokens.put(token, username);
        return token;
    }

    /** The user whose token this is: a login token is used up, a device token stays. */
    private String tokenLoginUser(String authType, String token) {
        if (authType.equals("TOKEN") || authType.equals("OAUTH_TOKEN")) return loginTokens.remove(token);
        if (authType.equals("DEVICE_TOKEN")) return deviceTokens.get(token);
        return null;
    }

    private JsonObject organization(String field, String value) {
        for (JsonObject org : data.organizations) {
            if (org.has(field) && org.get(field).getAsString().equalsIgnoreCase(value)) return org;
        }
        return null;
    }

    /** The organization's phonebook entry: its Interconnect address is this server's. */
    private JsonObject phonebookEntry(JsonObject org) {
        JsonObject entry = new JsonObject();
        String id = org.get("id").getAsString();
        entry.addProperty("OrgId", id);
        entry.addProperty("OrganizationName", org.has("name") ? org.get("name").getAsString() : id);
        entry.addProperty("BrandName", org.has("brandName") ? org.get("brandName").getAsString() : "MyChart");
        entry.addProperty("WebsiteName", org.get("websiteName").getAsString());
        entry.addProperty("Url", url() + "/" + id + "/api");
        entry.addProperty("HasPreloginBuild", org.has("login"));
        if (org.has("loginConfigFile")) entry.addProperty("LoginConfigFileUrl", url() + "/" + id + "/loginconfig.xml");
        if (org.has("samlSecondary")) entry.addProperty("IsSAMLLoginMethodSecondary", true);
        if (org.has("loginColor")) entry.addProperty("LoginColor", org.get("loginColor").getAsString());
        if (org.has("features")) entry.add("Features", org.get("features"));
        // Organization lists and locales: the country, the kinds of care and the languages
        for (String[] field : new String[][]{{"country", "CountryCode"}, {"specialties", "Specialties"}, {"defaultLanguage", "DefaultLanguage"},
                {"allowedLanguages", "AllowedLanguages"}, {"formatterLocale", "FormatterLocale"}}) {
            if (org.has(field[0])) entry.add(field[1], org.get(field[0]));
        }
        return entry;
    }

    /** The pages and files read before login; false when the call is none of them. */
    private boolean signInPage(HttpExchange exchange, String endpoint, String[] path) throws IOException {
        if (endpoint.equals("phonebook.json") || endpoint.equals("GetLoginInformation")) {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
        }
        if (endpoint.equals("phonebook.json")) {
            JsonArray entries = new JsonArray();
            for (JsonObject org : data.organizations) entries.add(phonebookEntry(org));
            JsonObject phonebook = new JsonObject();
            phonebook.add("Organizations", entries);
            send(exchange, 200, gson.toJson(phonebook));
            return true;
        }
        if (endpoint.equals("GetLoginInformation")) {
            JsonObject org = organization("websiteName", exchange.getRequestHeaders().getFirst("X-Epic-WebsiteName"));
            if (org == null || !org.has("login")) {
                send(exchange, 404, "No login information for this website.");
                return true;
            }
            // The data file names this server PORTAL in its login methods' addresses.
            send(exchange, 200, gson.toJson(org.get("login")).replace("PORTAL", url()));
            return true;
        }
        if (endpoint.equals("loginconfig.xml")) {
            JsonObject org = organization("id", path[path.length - 2]);
            if (org == null || !org.has("loginConfigFile")) {
                send(exchange, 404, "No login configuration file.");
                return true;
            }
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            send(exchange, 200, org.get("loginConfigFile").getAsString());
            return true;
        }
        if (exchange.getRequestURI().getPath().toLowerCase().endsWith("/authentication/saml/login")) {
            // The identity provider's login: a known user goes on to the mobile-login page with a login token.
            String query = exchange.getRequestURI().getQuery();
            String username = query != null && query.startsWith("user=") ? query.substring(5) : null;
            boolean known = false;
            for (User user : data.users) known |= user.username.equals(username);
            String target = url() + "/MyChart/Authentication/SAML/ShowMobileErrorPage?status=ErrorDuringLogin";
            if (known) {
                String token = UUID.randomUUID().toString();
                loginTokens.put(token, username);
                target = url() + "/MyChart/Authentication/SAML/ShowMobileLoginPage?token=" + token + "&username=" + username;
            }
            exchange.getResponseHeaders().add("Location", target);
            send(exchange, 302, "");
            return true;
        }
        return false;
    }

    /** The signed-in user's sign-in calls; false when the call is none of them. */
    private boolean signInCall(String endpoint, User user, JsonObject body, JsonObject answer) {
        switch (endpoint) {
            case "GetRestrictedAccessToken":
                String token = issueDeviceToken(user.username);
                answer.addProperty("Token", token);
                answer.addProperty("UserId", user.profile.has("AccountID") ? user.profile.get("AccountID").getAsString() : user.username);
                return true;
            case "RemoveRestrictedAccessTokens":
                int removed = 0;
                for (JsonElement listed : body.getAsJsonArray("Tokens")) {
                    if (user.username.equals(deviceTokens.get(listed.getAsString()))) {
                        deviceTokens.remove(listed.getAsString());
                        removed++;
                    }
                }
                answer.addProperty("RemovedCount", removed);
                return true;
            case "SetTwoFactorOptIn":
                twoFactorOptIns.put(user.username, body.get("OptIn").getAsBoolean());
                twoFactorInformation(user, answer);
                return true;
            case "GetTwoFactorInformation":
                twoFactorInformation(user, answer);
                return true;
            default:
                return false;
        }
    }

    private void twoFactorInformation(User user, JsonObject answer) {
        boolean hasEmail = user.profile.has("Email");
        answer.addProperty("IsOptedIn", twoFactorOptIns.getOrDefault(user.username, false));
        answer.addProperty("IsEmailDeliveryConfigured", hasEmail);
        answer.addProperty("IsSMSDeliveryConfigured", user.profile.has("Phone"));
        answer.addProperty("AllowOptIn", hasEmail || user.profile.has("Phone"));
        answer.addProperty("IsTwoFactorRequired", false);
        // Account settings: the authenticator-app option, where the user's data allows it.
        if (user.profile.has("AllowOptInTOTP")) answer.add("AllowOptInTOTP", user.profile.get("AllowOptInTOTP"));
    }

    /** Tokens the server knows for the user: whether the device token still logs in. */
    public synchronized boolean hasDeviceToken(String token) {
        return deviceTokens.containsKey(token);
    }

    // --- Health links ---

    /** The health-link web services of a signed-in user: the rows to track per source, linked ids and devices. */
    private void healthLinks(String endpoint, User user, JsonObject body, JsonObject answer) {
        int source = body.has("Source") ? body.get("Source").getAsInt() : 0;
        switch (endpoint) {
            case "LoadExternalAccountInfo":
                JsonObject link = user.linkedIds.get(body.get("LinkedId").getAsString());
                boolean linked = link != null && link.get("Source").getAsInt() == source;
                JsonElement rows = data.healthLinks.getAsJsonObject("rows").get(String.valueOf(source));
                answer.add("Rows", rows == null ? new com.google.gson.JsonArray() : rows.deepCopy());
                answer.addProperty("MaxSyncDays", data.healthLinks.get("maxSyncDays").getAsInt());
                answer.addProperty("IsLinked", linked);
                answer.addProperty("IsConfirmed", linked);
                com.google.gson.JsonArray devices = new com.google.gson.JsonArray();
                for (JsonObject device : user.linkedDevices) {
                    if (device.get("Source").getAsInt() == source) devices.add(device);
                }
                answer.add("LinkedDevices", devices);
                break;
            case "CreateLinkedId":
                String linkedId = UUID.randomUUID().toString();
                String deviceId = body.get("DeviceId").getAsString();
                JsonObject newLink = new JsonObject();
                newLink.addProperty("Source", source);
                newLink.addProperty("DeviceId", deviceId);
                user.linkedIds.put(linkedId, newLink);
                user.linkedDevices.removeIf(d -> d.get("DeviceId").getAsString().equals(deviceId) && d.get("Source").getAsInt() == source);
                JsonObject device = new JsonObject();
                device.addProperty("DeviceId", deviceId);
                device.addProperty("Name", body.get("DeviceName").getAsString());
                device.addProperty("IsAndroid", true);
                device.addProperty("Source", source);
                user.linkedDevices.add(device);
                answer.addProperty("LinkedId", linkedId);
                break;
            case "UnlinkDevice":
                String unlinked = body.get("DeviceId").getAsString();
                if (!user.linkedDevices.removeIf(d -> d.get("DeviceId").getAsString().equals(unlinked) && d.get("Source").getAsInt() == source)) {
                    throw new IllegalArgumentException("No device " + unlinked + " is linked.");
                }
                user.linkedIds.values().removeIf(l -> l.get("DeviceId").getAsString().equals(unlinked) && l.get("Source").getAsInt() == source);
                break;
            default: // RemoveLinkedData
                String removed = body.get("LinkedId").getAsString();
                user.linkedIds.remove(removed);
                user.healthReadings.removeIf(r -> r.get("LinkedId").getAsString().equals(removed));
                break;
        }
    }

    /**
     * Readings from a device's sync, also sent by the background job without a session: the linked id
     * and the device id that it was created for identify the user. A link that is gone answers Disconnected.
     */
    private void uploadFlowsheetReadings(HttpExchange exchange) throws IOException {
        JsonObject body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        String linkedId = body.get("LinkedId").getAsString();
        JsonObject answer = new JsonObject();
        answer.addProperty("Status", "Disconnected");
        for (User user : data.users) {
            JsonObject link = user.linkedIds.get(linkedId);
            if (link != null && link.get("DeviceId").getAsString().equals(body.get("DeviceId").getAsString())) {
                for (JsonElement reading : body.getAsJsonArray("Readings")) {
                    JsonObject stored = reading.getAsJsonObject().deepCopy();
                    stored.addProperty("LinkedId", linkedId);
                    user.healthReadings.add(stored);
                }
                answer.addProperty("Status", "Success");
            }
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, 200, gson.toJson(answer));
    }

    /** The health readings the user's devices uploaded. */
    public synchronized List<JsonObject> healthReadings(String username) {
        return findUser(username).healthReadings;
    }

    /** The devices linked to the user's health data. */
    public synchronized List<JsonObject> linkedDevices(String username) {
        return findUser(username).linkedDevices;
    }

    /** The rows that the organization tracks, by source; a change holds for the answers after it. */
    public synchronized JsonObject healthLinkRows() {
        return data.healthLinks.getAsJsonObject("rows");
    }

    /** Links another device of the user, as that device's own link would. */
    public synchronized void addLinkedDevice(String username, String deviceId, String name, int source) {
        JsonObject device = new JsonObject();
        device.addProperty("DeviceId", deviceId);
        device.addProperty("Name", name);
        device.addProperty("IsAndroid", false);
        device.addProperty("Source", source);
        findUser(username).linkedDevices.add(device);
    }

    private User findUser(String username) {
        for (User user : data.users) {
            if (user.username.equals(username)) return user;
        }
        throw new IllegalArgumentException("No user " + username);
    }
}
