// Stand-in for the app's server and for the SMS verification service, neither of which can be had
// here. It keeps its data in memory, is seeded from stubs/server/seed.json, and answers the paths
// the app calls, whatever host the app wrote in front of them.
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small HTTP server answering the app's calls from data held in memory. Every handler runs under
 * one lock (this object), so the data needs no other care.
 */
public final class StubServer {

    /** The photo slots of the rent form, in the order they are listed back. */
    private static final List<String> PHOTO_SLOTS = List.of("cover", "room", "dining", "bath", "balcony", "kitchen");
    private static final List<String> INT_FIELDS = List.of("category_id", "room_count", "dining_count", "bath_count",
            "kitchen_count", "balcony_count", "lift", "ac", "rooftop", "garage", "generator", "month");
    private static final List<String> TEXT_FIELDS = List.of("phone", "address", "floor", "description", "rules");
    private static final String REMOVED_PHOTO = "image_removed";

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Gson SEED_GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final JsonArray categories;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    /** Rents by id, each as the JSON the app reads plus user_id, without user and rent_images. */
    private final TreeMap<Integer, JsonObject> rents = new TreeMap<>();
    /** Per rent, the image number stored for each photo slot. */
    private final Map<Integer, Map<String, Integer>> rentPhotos = new HashMap<>();
    private final Map<Integer, byte[]> images = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    /** SMS validations by id: {number, pin}. */
    private final Map<String, String[]> validations = new HashMap<>();
    /** Numbers validated by SMS that no user has claimed yet. */
    private final Set<String> validatedNumbers = new HashSet<>();
    private final Map<String, String> lastPins = new HashMap<>();
    /** Per path, how long its next answer is held back once the work is done. */
    private final Map<String, Long> replyDelays = new ConcurrentHashMap<>();
    private int nextUserId = 1;
    private int nextRentId = 1;
    private int nextImageId = 1;

    /** A user as held in memory and as read from the seed. */
    private static final class User {
        int id;
        String name;
        String email;
        String password;
        String type;
        String phone;
        String permanentAddress;
        boolean banned;
        List<String> verifiedPhoneNumbers = new ArrayList<>();
    }

    /** An answer: HTTP status, content type and body. */
    private record Reply(int status, String contentType, byte[] body) {
    }

    private StubServer(int port, Path seed) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        categories = data.getAsJsonArray("categories");
        for (JsonElement element : data.getAsJsonArray("users")) {
            User user = SEED_GSON.fromJson(element, User.class);
            users.put(user.id, user);
            nextUserId = Math.max(nextUserId, user.id + 1);
        }
        for (JsonElement element : data.getAsJsonArray("rents")) {
            JsonObject rent = element.getAsJsonObject();
            rent.remove("rent_images");
            int id = rent.get("id").getAsInt();
            rents.put(id, rent);
            nextRentId = Math.max(nextRentId, id + 1);
        }
        // Listens on the loopback address only, so only programs on this machine can reach it.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    /**
     * Starts a server on 127.0.0.1 at the given port (0 picks a free one), seeded from the file
     * named by the system property stubserver.seed, or else stubs/server/seed.json.
     */
    public static StubServer start(int port) throws IOException {
        Path seed = Path.of(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
        StubServer server = new StubServer(port, seed);
        server.http.start();
        return server;
    }

    /** The address to put in the app's "server_url" setting, e.g. http://127.0.0.1:8080. */
    public String url() {
        // The URLs this server writes into its answers always use this address, whatever host the
        // request was sent to; next_page_url and every image URL are built from it.
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last PIN sent for a number, or null when none was requested. */
    public synchronized String pinFor(String number) {
        return lastPins.get(number);
    }

    /** Holds the next answer on the path back for the given time, as a slow server would. */
    public void delayNextReply(String path, long millis) {
        replyDelays.put(path, millis);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port);
        System.out.println("Stub server running at " + server.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException
                | UnsupportedOperationException | ClassCastException e) {
            reply = json(400, message("error"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, message("error"));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status());
        // The delay is taken after the work is done under the lock, so the data has already
        // changed while the slow answer is still on its way. Each delay is removed when it is
        // used, so it holds back only the next request on that path.
        Long delay = replyDelays.remove(exchange.getRequestURI().getPath());
        if (delay != null) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply route(HttpExchange exchange, String body) {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        switch (exchange.getRequestMethod() + " " + path) {
            case "GET /api/categories":
                return json(200, withData(categories));
            case "POST /api/register_user":
                return register(parseJson(body));
            case "POST /api/login":
                return login(parseJson(body));
            case "GET /api/user_details":
                return userDetails(bearer);
            case "POST /api/logout":
                return logout(bearer);
            case "POST /api/change_password":
                return changePassword(bearer, parseForm(body));
            case "POST /api/get_rents":
                return getRents(parseJson(body), query.get("page"));
            case "GET /api/get_rents_of_user":
                return rentsOfUser(bearer);
            case "POST /api/get_specific_rents":
                return specificRents(parseJson(body));
            case "POST /api/add_rent":
                return addRent(bearer, parseForm(body));
            case "DELETE /api/delete_rent":
                return deleteRent(bearer, query.get("rent_id"));
            case "GET /api/phone_number_verification_status":
                return verificationStatus(bearer, query.get("phone_number"));
            case "POST /v1/validation/request":
                return requestPin(exchange, parseJson(body));
            case "POST /v1/validation/verify":
                return verifyPin(exchange, parseJson(body));
            default:
                if (exchange.getRequestMethod().equals("GET") && path.startsWith("/images/")) {
                    return image(path);
                }
                return json(404, message("not found"));
        }
    }

    // ---- accounts ----

    private Reply register(JsonObject body) {
        String name = text(body, "name").trim();
        String email = text(body, "email").trim();
        String password = text(body, "password");
        JsonObject errors = new JsonObject();
        if (name.isEmpty()) {
            addError(errors, "name", "The name field is required.");
        }
        if (email.isEmpty()) {
            addError(errors, "email", "The email field is required.");
        } else if (!email.contains("@")) {
            addError(errors, "email", "The email must be a valid email address.");
        } else if (findByEmail(email) != null) {
            addError(errors, "email", "The email has already been taken.");
        }
        if (password.isEmpty()) {
            addError(errors, "password", "The password field is required.");
        } else if (password.length() < 6) {
            addError(errors, "password", "The password must be at least 6 characters.");
        } else if (!password.equals(text(body, "password_confirmation"))) {
            addError(errors, "password", "The password confirmation does not match.");
        }
        if (errors.size() > 0) {
            JsonObject reply = message("error");
            reply.add("data", errors);
            return json(200, reply);
        }

        User user = new User();
        user.id = nextUserId++;
        user.name = name;
        user.email = email;
        user.password = password;
        user.type = "user";
        user.phone = text(body, "phone").trim();
        user.permanentAddress = text(body, "permanent_address").trim();
        users.put(user.id, user);

        JsonObject data = new JsonObject();
        data.addProperty("token", newToken(user));
        data.add("user", userJson(user));
        return success(data);
    }

    private Reply login(JsonObject body) {
        User user = findByEmail(text(body, "email").trim());
        if (user == null || !user.password.equals(text(body, "password"))) {
            return json(200, message("error"));
        }
        if (user.banned) {
            return json(200, message("banned"));
        }
        JsonObject data = accountData(user);
        data.addProperty("token", newToken(user));
        return success(data);
    }

    private Reply userDetails(String bearer) {
        User user = authorize(bearer);
        return user == null ? unauthorized() : success(accountData(user));
    }

    private Reply logout(String bearer) {
        if (authorize(bearer) == null) {
            return unauthorized();
        }
        tokens.remove(tokenOf(bearer));
        return json(200, message("success"));
    }

    /** Answers in plain text, which the app shows to the user as it is. */
    private Reply changePassword(String bearer, Map<String, String> form) {
        User user = authorize(bearer);
        if (user == null) {
            return unauthorized();
        }
        String newPassword = form.getOrDefault("new_password", "");
        if (!user.password.equals(form.get("old_password"))) {
            return plainText(200, "The old password is incorrect.");
        }
        if (newPassword.length() < 6) {
            return plainText(200, "The new password must be at least 6 characters.");
        }
        user.password = newPassword;
        return plainText(200, "Password changed successfully.");
    }

    private User findByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private String newToken(User user) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, user.id);
        return token;
    }

    private static String tokenOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return "";
        }
        return authorization.substring("Bearer ".length()).trim();
    }

    /** The user owning the Bearer token, or null for an unknown token or a banned user. */
    private User authorize(String authorization) {
        Integer userId = tokens.get(tokenOf(authorization));
        User user = userId == null ? null : users.get(userId);
        return user == null || user.banned ? null : user;
    }

    private static JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("name", user.name);
        json.addProperty("type", user.type);
        json.addProperty("permanent_address", user.permanentAddress);
        json.addProperty("phone", user.phone);
        json.addProperty("email", user.email);
        return json;
    }

    /** {user, verified_phone_numbers}, as login and user_details give them. */
    private static JsonObject accountData(User user) {
        JsonArray numbers = new JsonArray();
        for (String number : user.verifiedPhoneNumbers) {
            JsonObject entry = new JsonObject();
            entry.addProperty("phone_number", number);
            numbers.add(entry);
        }
        JsonObject data = new JsonObject();
        data.add("user", userJson(user));
        data.add("verified_phone_numbers", numbers);
        return data;
    }

    // ---- rents ----

    /**
     * Approved rents matching the filters, newest first. A filter that is absent, 0 or "" does not
     * filter; with no "pagination" every match comes on one page.
     */
    private Reply getRents(JsonObject body, String pageParam) {
        int categoryId = (int) number(body, "category_id");
        int month = (int) number(body, "month");
        String location = text(body, "location").trim().toLowerCase(Locale.ROOT);
        double priceMin = number(body, "price_min");
        double priceMax = number(body, "price_max");
        int pageSize = (int) number(body, "pagination");
        int page = pageParam == null ? 1 : Math.max(1, Integer.parseInt(pageParam));

        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject rent : rents.descendingMap().values()) {
            if (rent.get("approved").getAsInt() != 1
                    || categoryId != 0 && rent.get("category_id").getAsInt() != categoryId
                    || month != 0 && rent.get("month").getAsInt() != month
                    || !location.isEmpty() && !text(rent, "address").toLowerCase(Locale.ROOT).contains(location)
                    || !priceWithin(rent, priceMin, priceMax)) {
                continue;
            }
            matches.add(rent);
        }

        int size = pageSize > 0 ? pageSize : Math.max(1, matches.size());
        int from = Math.min((page - 1) * size, matches.size());
        int to = Math.min(from + size, matches.size());
        JsonObject reply = withData(listingsJson(matches.subList(from, to)));
        reply.addProperty("next_page_url", to < matches.size() ? url() + "/api/get_rents?page=" + (page + 1) : null);
        return json(200, reply);
    }

    private static boolean priceWithin(JsonObject rent, double min, double max) {
        if (min == 0 && max == 0) {
            return true;
        }
        double price;
        try {
            price = Double.parseDouble(text(rent, "price").trim());
        } catch (NumberFormatException e) {
            return false;
        }
        return (min == 0 || price >= min) && (max == 0 || price <= max);
    }

    private Reply rentsOfUser(String bearer) {
        User user = authorize(bearer);
        if (user == null) {
            return unauthorized();
        }
        List<JsonObject> own = new ArrayList<>();
        for (JsonObject rent : rents.descendingMap().values()) {
            if (rent.get("user_id").getAsInt() == user.id) {
                own.add(rent);
            }
        }
        JsonObject reply = withData(listingsJson(own));
        reply.add("next_page_url", JsonNull.INSTANCE);
        return json(200, reply);
    }

    /** The rents with the ids given, in that order; ids of rents that are gone are skipped. */
    private Reply specificRents(JsonObject body) {
        List<JsonObject> found = new ArrayList<>();
        JsonArray ids = body.has("ids") ? body.getAsJsonArray("ids") : new JsonArray();
        for (JsonElement id : ids) {
            JsonObject rent = rents.get(id.getAsInt());
            if (rent != null) {
                found.add(rent);
            }
        }
        return json(200, withData(listingsJson(found)));
    }

    /**
     * Adds a rent, or edits the caller's rent when rent_id is given. A plain user must use a phone
     * number verified for them; their new rents start pending.
     */
    private Reply addRent(String bearer, Map<String, String> form) {
        User user = authorize(bearer);
        if (user == null) {
            return unauthorized();
        }
        JsonObject existing = null;
        if (form.containsKey("rent_id")) {
            existing = rents.get(Integer.parseInt(form.get("rent_id")));
            if (existing == null) {
                return json(404, message("error"));
            }
            if (existing.get("user_id").getAsInt() != user.id) {
                return json(403, message("error"));
            }
        }

        JsonObject rent = new JsonObject();
        JsonObject errors = new JsonObject();
        for (String field : INT_FIELDS) {
            String value = form.getOrDefault(field, "").trim();
            try {
                rent.addProperty(field, value.isEmpty() ? 0 : Integer.parseInt(value));
            } catch (NumberFormatException e) {
                addError(errors, field, "The " + field + " must be a number.");
            }
        }
        for (String field : List.of("latitude", "longitude")) {
            try {
                rent.addProperty(field, Double.parseDouble(form.getOrDefault(field, "")));
            } catch (NumberFormatException e) {
                addError(errors, field, "The " + field + " must be a number.");
            }
        }
        for (String field : TEXT_FIELDS) {
            rent.addProperty(field, form.getOrDefault(field, "").trim());
        }
        String price = form.getOrDefault("price", "").trim();
        rent.addProperty("price", price.isEmpty() ? null : price);

        if (rent.has("category_id") && findCategory(rent.get("category_id").getAsInt()) == null) {
            addError(errors, "category_id", "The selected category is invalid.");
        }
        if (text(rent, "address").isEmpty()) {
            addError(errors, "address", "The address field is required.");
        }
        String phone = text(rent, "phone");
        if (phone.isEmpty()) {
            addError(errors, "phone", "The phone field is required.");
        }
        if (user.type.equals("user")) {
            if (price.isEmpty()) {
                addError(errors, "price", "The price field is required.");
            }
            if (!phone.isEmpty() && verificationCode(user, phone) != 1) {
                addError(errors, "phone", "The phone number is not verified.");
            }
        }
        if (errors.size() > 0) {
            JsonObject reply = message("error");
            reply.add("data", errors);
            return json(200, reply);
        }

        Map<String, byte[]> newPhotos = new HashMap<>();
        for (String slot : PHOTO_SLOTS) {
            String value = form.getOrDefault("base64_" + slot, "");
            if (!value.isEmpty() && !value.equals(REMOVED_PHOTO)) {
                // The decoded bytes are stored exactly as sent. Nothing checks that they form an
                // image, and image() serves them as image/jpeg whatever they hold.
                byte[] bytes = Base64.getMimeDecoder().decode(value);
                if (bytes.length == 0) {
                    return json(200, message("error"));
                }
                newPhotos.put(slot, bytes);
            }
        }

        int id = existing == null ? nextRentId++ : existing.get("id").getAsInt();
        rent.addProperty("id", id);
        rent.addProperty("user_id", user.id);
        rent.addProperty("approved", existing != null ? existing.get("approved").getAsInt()
                : user.type.equals("user") ? 0 : 1);
        rents.put(id, rent);

        Map<String, Integer> photos = rentPhotos.computeIfAbsent(id, key -> new HashMap<>());
        for (String slot : PHOTO_SLOTS) {
            String value = form.getOrDefault("base64_" + slot, "");
            if (value.equals(REMOVED_PHOTO) || newPhotos.containsKey(slot)) {
                Integer old = photos.remove(slot);
                if (old != null) {
                    images.remove(old);
                }
            }
            if (newPhotos.containsKey(slot)) {
                images.put(nextImageId, newPhotos.get(slot));
                photos.put(slot, nextImageId++);
            }
        }

        JsonObject data = new JsonObject();
        data.add("rent", listingJson(rent));
        return success(data);
    }

    private Reply deleteRent(String bearer, String rentId) {
        User user = authorize(bearer);
        if (user == null) {
            return unauthorized();
        }
        JsonObject rent = rentId == null ? null : rents.get(Integer.parseInt(rentId));
        if (rent == null) {
            return json(404, message("error"));
        }
        if (rent.get("user_id").getAsInt() != user.id) {
            return json(403, message("error"));
        }
        rents.remove(rent.get("id").getAsInt());
        Map<String, Integer> photos = rentPhotos.remove(rent.get("id").getAsInt());
        if (photos != null) {
            images.keySet().removeAll(photos.values());
        }
        return json(200, message("success"));
    }

    private JsonObject findCategory(int id) {
        for (JsonElement category : categories) {
            if (category.getAsJsonObject().get("id").getAsInt() == id) {
                return category.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray listingsJson(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject rent : list) {
            array.add(listingJson(rent));
        }
        return array;
    }

    /** A rent as the app reads it: its fields, user {type} and rent_images with full URLs. */
    private JsonObject listingJson(JsonObject rent) {
        JsonObject json = rent.deepCopy();
        User owner = users.get(rent.get("user_id").getAsInt());
        JsonObject poster = new JsonObject();
        poster.addProperty("type", owner == null ? "user" : owner.type);
        json.add("user", poster);

        JsonArray photos = new JsonArray();
        Map<String, Integer> stored = rentPhotos.getOrDefault(rent.get("id").getAsInt(), Map.of());
        for (String slot : PHOTO_SLOTS) {
            if (stored.containsKey(slot)) {
                String address = url() + "/images/" + stored.get(slot) + ".jpg";
                JsonObject photo = new JsonObject();
                photo.addProperty("category", slot);
                photo.addProperty("url", address);
                // No smaller copy is made here, so the thumbnail URL is the full image's own URL.
                photo.addProperty("thumbnail_url", address);
                photos.add(photo);
            }
        }
        json.add("rent_images", photos);
        return json;
    }

    private Reply image(String path) {
        String name = path.substring("/images/".length()).replace(".jpg", "");
        byte[] bytes = null;
        try {
            bytes = images.get(Integer.parseInt(name));
        } catch (NumberFormatException ignored) {
            // not one of ours
        }
        return bytes == null ? json(404, message("not found")) : new Reply(200, "image/jpeg", bytes);
    }

    // ---- phone numbers and the SMS service ----

    private Reply verificationStatus(String bearer, String phoneNumber) {
        User user = authorize(bearer);
        if (user == null) {
            return unauthorized();
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", verificationCode(user, phoneNumber == null ? "" : phoneNumber.trim()));
        return json(200, reply);
    }

    /**
     * 1 when the number is verified for the user, 2 when for another user, 3 when for nobody. A
     * number validated by SMS and not yet claimed becomes the user's here.
     */
    private int verificationCode(User user, String number) {
        for (User other : users.values()) {
            if (other.verifiedPhoneNumbers.contains(number)) {
                return other == user ? 1 : 2;
            }
        }
        if (validatedNumbers.remove(number)) {
            user.verifiedPhoneNumbers.add(number);
            return 1;
        }
        return 3;
    }

    /** Makes a PIN for the number and writes it to the log in place of sending an SMS. */
    private Reply requestPin(HttpExchange exchange, JsonObject body) {
        if (!hasServiceKey(exchange)) {
            return serviceError(401, "Missing Authorization header");
        }
        String number = text(body, "number").trim();
        if (number.isEmpty()) {
            return serviceError(400, "Invalid phone number");
        }
        String id = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        // %04d pads the PIN to four digits, from 0000 to 9999. A validation here never expires and
        // can be tried any number of times until the right PIN is given.
        String pin = String.format("%04d", RANDOM.nextInt(10000));
        validations.put(id, new String[] {number, pin});
        lastPins.put(number, pin);
        System.out.println("SMS to " + number + ": verification PIN " + pin);

        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        reply.addProperty("type", text(body, "type"));
        return json(200, reply);
    }

    private Reply verifyPin(HttpExchange exchange, JsonObject body) {
        if (!hasServiceKey(exchange)) {
            return serviceError(401, "Missing Authorization header");
        }
        String[] validation = validations.get(text(body, "id"));
        boolean validated = validation != null && validation[1].equals(text(body, "pin").trim());
        if (validated) {
            validations.remove(text(body, "id"));
            validatedNumbers.add(validation[0]);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("validated", validated);
        return json(200, reply);
    }

    private static boolean hasServiceKey(HttpExchange exchange) {
        String key = exchange.getRequestHeaders().getFirst("Authorization");
        // Any Authorization header that is not blank passes as the service key; the key's value is
        // never checked here.
        return key != null && !key.isBlank();
    }

    private static Reply serviceError(int status, String error) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", error);
        return json(status, reply);
    }

    // ---- requests and replies ----

    private static JsonObject parseJson(String body) {
        return body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    /** Decodes application/x-www-form-urlencoded text, as a form body or a query string. */
    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** A member as text; "" when it is absent or null. */
    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** A member as a number, sent as a number or as text; 0 when absent, null or "". */
    private static double number(JsonObject object, String key) {
        String value = text(object, key).trim();
        return value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    private static void addError(JsonObject errors, String field, String error) {
        if (!errors.has(field)) {
            errors.add(field, new JsonArray());
        }
        errors.getAsJsonArray(field).add(error);
    }

    private static JsonObject message(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        return json;
    }

    private static JsonObject withData(JsonElement data) {
        JsonObject json = new JsonObject();
        json.add("data", data);
        return json;
    }

    private static Reply success(JsonObject data) {
        JsonObject json = message("success");
        json.add("data", data);
        return json(200, json);
    }

    private static Reply unauthorized() {
        return json(401, message("error"));
    }

    private static Reply json(int status, JsonObject body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply plainText(int status, String body) {
        return new Reply(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
