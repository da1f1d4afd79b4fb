package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * End users: sign-in (password or social account), sign-up, profile, password change and
 * renewal, SMS confirmation, social links, countries, captchas and access requests.
 *
 * Users live in data "users" with their password, token (X-User-Token), SMS code and social
 * links; what the app sees of a user leaves those out. SMS sent go to data "sms_outbox"
 * ({"phone", "text"}), captcha codes to data "captchas" (by key, each good for one answer),
 * access requests to data "access_requests".
 */
class AccountRoutes {

    private static final String USERS = Backend.APP + "/end_users";
    /** Fields of the end user the app may set. */
    private static final String[] FIELDS = {"login", "email", "first_name", "last_name", "phone", "birthdate",
            "female", "contact_email", "city", "zip", "address", "country_id"};

    private final Backend backend;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, byte[]> avatars = new HashMap<>();

    AccountRoutes(Backend backend) {
        this.backend = backend;
        backend.route("POST", USERS + "/signin.json", this::signIn);
        backend.route("POST", USERS + "/signup.json", this::signUp);
        backend.route("GET", USERS + "/me.json", request -> view(user(backend, request.token)));
        backend.route("PUT", USERS + "/me/update.json", this::update);
        backend.route("PUT", USERS + "/me/change_password.json", this::changePassword);
        backend.route("POST", USERS + "/me/confirm.json", request -> {
            sendCode(user(backend, request.token));
            return null;
        });
        backend.route("POST", USERS + "/me/confirm/sms.json", this::confirmSms);
        backend.route("GET", USERS + "/me/check.json", this::check);
        backend.route("POST", USERS + "/forgot_password.json", this::forgotPassword);
        backend.route("POST", USERS + "/reset_password.json", this::resetPassword);
        backend.route("PUT", USERS + "/authentications/link/{provider}.json", this::link);
        backend.route("DELETE", USERS + "/authentications/unlink/{provider}.json", this::unlink);
        backend.route("POST", USERS + "/request_access.json", this::requestAccess);
        backend.route("GET", "/native/api/v17/countries.json", request -> backend.data.get("countries"));
        backend.route("GET", "/api_captcha/new.json", request -> newCaptcha());
        backend.route("GET", "/api_captcha/{key}.png", request -> captchaImage(request.param("key")));
        backend.route("GET", "/avatars/{id}.jpg", request -> {
            byte[] avatar = avatars.get(request.longParam("id"));
            if (avatar == null) {
                throw Backend.error(404, "No avatar");
            }
            return new Backend.Raw("image/jpeg", avatar);
        });
    }

    /**
     * The user of this token, for every route class that needs the logged-in user; 401 without
     * one.
     */
    static JsonObject user(Backend backend, String token) {
        JsonObject user = token == null ? null : find(backend, "token", token);
        if (user == null) {
            throw Backend.error(401, "Please log in");
        }
        return user;
    }

    private static JsonObject find(Backend backend, String field, String value) {
        for (JsonElement element : users(backend)) {
            JsonObject user = element.getAsJsonObject();
            if (user.has(field) && !user.get(field).isJsonNull() && user.get(field).getAsString().equalsIgnoreCase(value)) {
                return user;
            }
        }
        return null;
    }

    private static JsonArray users(Backend backend) {
        if (!backend.data.has("users")) {
            backend.data.add("users", new JsonArray());
        }
        return backend.data.getAsJsonArray("users");
    }

    private JsonObject status() {
        return backend.data.getAsJsonObject("status");
    }

    private boolean flag(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() && object.get(name).getAsBoolean();
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static Backend.HttpError invalid(int status, List<String> messages) {
        Backend.HttpError error = Backend.error(status, String.join("\n", messages));
        JsonArray list = new JsonArray();
        messages.forEach(list::add);
        error.body.getAsJsonObject("error").add("messages", list);
        return error;
    }

    /** What the app sees of a user: no password, codes or social tokens. */
    private JsonObject view(JsonObject user) {
        JsonObject view = user.deepCopy();
        for (String secret : new String[]{"password", "sms_code", "reset_password_token", "confirmed", "locations"}) {
            view.remove(secret);
        }
        view.addProperty("sms_confirmation", user.has("confirmed") && !flag(user, "confirmed"));
        view.addProperty("locations_count", user.has("locations") ? user.getAsJsonArray("locations").size() : 0);
        if (user.has("country_id") && !user.get("country_id").isJsonNull()) {
            for (JsonElement country : backend.data.getAsJsonArray("countries")) {
                if (country.getAsJsonObject().get("id").getAsLong() == user.get("country_id").getAsLong()) {
                    view.add("country_name", country.getAsJsonObject().get("name"));
                }
            }
        }
        JsonArray socials = new JsonArray();
        for (JsonElement social : socials(user)) {
            JsonObject shown = social.getAsJsonObject().deepCopy();
            shown.remove("token");
            socials.add(shown);
        }
        view.add("social_models", socials);
        return view;
    }

    private static JsonArray socials(JsonObject user) {
        if (!user.has("social_models")) {
            user.add("social_models", new JsonArray());
        }
        return user.getAsJsonArray("social_models");
    }

    private Object signIn(Backend.Request request) {
        JsonObject body = request.json();
        JsonObject user;
        if (body.has("social")) {
            JsonObject social = body.getAsJsonObject("social");
            user = socialOwner(text(social, "provider"), text(social, "uid"));
            if (user == null) {
                throw Backend.error(400, "No account is linked to this " + text(social, "provider") + " login");
            }
        } else {
            String login = text(body, "login");
            user = find(backend, "login", login);
            if (user == null) {
                user = login.isEmpty() ? null : find(backend, "phone", login);
            }
            if (user == null) {
                user = login.isEmpty() ? null : find(backend, "email", login);
            }
            if (user == null || !text(user, "password").equals(body.has("password") ? body.get("password").getAsString() : null)) {
                throw Backend.error(400, "Login or password is incorrect");
            }
        }
        if (body.has("android_device")) {
            user.add("android_device", body.get("android_device"));
        }
        if (user.has("confirmed") && !flag(user, "confirmed")) {
            // The phone waits for its code: the app gets the token to confirm it with.
            sendCode(user);
            Backend.HttpError error = Backend.error(422, "Please confirm your phone number");
            error.body.add("token", user.get("token"));
            throw error;
        }
        return view(user);
    }

    private JsonObject socialOwner(String provider, String uid) {
        for (JsonElement element : users(backend)) {
            for (JsonElement social : socials(element.getAsJsonObject())) {
                if (provider.equals(text(social.getAsJsonObject(), "provider")) && uid.equals(text(social.getAsJsonObject(), "uid"))) {
                    return element.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private Object signUp(Backend.Request request) {
        if (!flag(status(), "can_register")) {
            throw Backend.error(403, "Registration is closed");
        }
        JsonObject body = request.json();
        JsonObject fields = body.has("end_user") ? body.getAsJsonObject("end_user") : new JsonObject();
        List<String> errors = new ArrayList<>();
        if (text(fields, "password").length() < 6) {
            errors.add("Password is too short (minimum is 6 characters)");
        }
        for (JsonElement element : status().getAsJsonArray("end_user_fields")) {
            JsonObject field = element.getAsJsonObject();
            String key = text(field, "key");
            if (flag(field, "obligatory")) {
                String[] keys = key.equals("name") ? new String[]{"first_name", "last_name"}
                        : new String[]{key.equals("avatar") ? "profile_image" : key.equals("gender") ? "female" : key};
                for (String name : keys) {
                    if (text(fields, name).isEmpty()) {
                        errors.add(name.replace('_', ' ') + " can't be blank");
                    }
                }
            }
        }
        if (!text(status(), "privacy_policy_text").isEmpty() && !flag(fields, "privacy_policy_accepted")) {
            errors.add("The privacy policy must be accepted");
        }
        JsonObject user = new JsonObject();
        long id = 0;
        for (JsonElement element : users(backend)) {
            id = Math.max(id, element.getAsJsonObject().get("id").getAsLong());
        }
        user.addProperty("id", id + 1);
        user.addProperty("token", UUID.randomUUID().toString());
        user.addProperty("password", text(fields, "password"));
        user.addProperty("total_points", 0);
        user.add("social_models", fields.has("social_models") ? fields.get("social_models") : new JsonArray());
        errors.addAll(setFields(user, user, fields, true));
        if (!errors.isEmpty()) {
            throw invalid(422, errors);
        }
        boolean smsConfirmation = flag(status(), "sms_confirmation") && !text(user, "phone").isEmpty();
        user.addProperty("confirmed", !smsConfirmation);
        users(backend).add(user);
        if (smsConfirmation) {
            sendCode(user);
        }
        return view(user);
    }

    /**
     * Copies the fields sent into the user, refusing a login, email or phone a user other than self
     * has; the messages of what was refused.
     */
    private List<String> setFields(JsonObject user, JsonObject self, JsonObject fields, boolean checkCustomFields) {
        List<String> errors = new ArrayList<>();
        for (String name : new String[]{"login", "email", "phone"}) {
            JsonObject other = text(fields, name).isEmpty() ? null : find(backend, name, text(fields, name));
            if (other != null && other != self) {
                errors.add(name.substring(0, 1).toUpperCase() + name.substring(1) + " has already been taken");
            }
        }
        for (String name : FIELDS) {
            if (fields.has(name)) {
                user.add(name, fields.get(name));
            }
        }
        JsonObject values = fields.has("custom_fields") ? fields.getAsJsonObject("custom_fields") : null;
        if (values != null || checkCustomFields) {
            JsonArray customFields = new JsonArray();
            for (JsonElement element : status().getAsJsonArray("custom_fields")) {
                JsonObject field = element.getAsJsonObject();
                String value = values == null ? "" : text(values, text(field, "id"));
                if (value.isEmpty() && flag(field, "obligatory")) {
                    errors.add(text(field, "title") + " can't be blank");
                }
                JsonObject userField = new JsonObject();
                userField.add("id", field.get("id"));
                userField.add("title", field.get("title"));
                userField.addProperty("value", value);
                customFields.add(userField);
            }
            user.add("custom_fields", customFields);
        }
        if (!text(fields, "profile_image").isEmpty()) {
            long id = user.get("id").getAsLong();
            avatars.put(id, Base64.getMimeDecoder().decode(text(fields, "profile_image")));
            JsonObject avatar = new JsonObject();
            String url = backend.url() + "/avatars/" + id + ".jpg";
            avatar.addProperty("original", url);
            avatar.addProperty("thumb", url);
            user.add("avatar", avatar);
        }
        return errors;
    }

    private Object update(Backend.Request request) {
        JsonObject user = user(backend, request.token);
        JsonObject body = request.json();
        // Made on a copy, so a refused update changes nothing.
        JsonObject changed = user.deepCopy();
        List<String> errors = setFields(changed, user, body.has("end_user") ? body.getAsJsonObject("end_user") : new JsonObject(), false);
        if (!errors.isEmpty()) {
            throw invalid(422, errors);
        }
        for (Map.Entry<String, JsonElement> entry : changed.entrySet()) {
            user.add(entry.getKey(), entry.getValue());
        }
        return view(user);
    }

    private Object changePassword(Backend.Request request) {
        JsonObject user = user(backend, request.token);
        JsonObject password = request.json().has("password") ? request.json().getAsJsonObject("password") : new JsonObject();
        if (!text(user, "password").equals(text(password, "current"))) {
            throw Backend.error(403, "The current password is wrong");
        }
        if (text(password, "new").length() < 6) {
            throw Backend.error(422, "Password is too short (minimum is 6 characters)");
        }
        user.addProperty("password", text(password, "new"));
        return null;
    }

    /** A new 4-digit code for the user's phone, kept with the user and sent by SMS. */
    private void sendCode(JsonObject user) {
        String code = String.format("%04d", random.nextInt(10000));
        user.addProperty("sms_code", code);
        sms(text(user, "phone"), "Your confirmation code: " + code);
    }

    private void sms(String phone, String text) {
        if (!backend.data.has("sms_outbox")) {
            backend.data.add("sms_outbox", new JsonArray());
        }
        JsonObject sms = new JsonObject();
        sms.addProperty("phone", phone);
        sms.addProperty("text", text);
        backend.data.getAsJsonArray("sms_outbox").add(sms);
    }

    private Object confirmSms(Backend.Request request) {
        JsonObject user = user(backend, request.token);
        String code = text(request.json(), "token");
        if (code.isEmpty() || !code.equals(text(user, "sms_code"))) {
            throw Backend.error(422, "The code is wrong");
        }
        user.remove("sms_code");
        user.addProperty("confirmed", true);
        return null;
    }

    private Object check(Backend.Request request) {
        if (request.token == null) {
            throw Backend.error(422, "No user token");
        }
        if (find(backend, "token", request.token) == null) {
            throw Backend.error(404, "No such user");
        }
        JsonObject result = new JsonObject();
        result.addProperty("exist", true);
        return result;
    }

    private Object forgotPassword(Backend.Request request) {
        JsonObject fields = request.json().has("end_user") ? request.json().getAsJsonObject("end_user") : new JsonObject();
        boolean byPhone = !fields.has("email");
        String value = text(fields, byPhone ? "phone" : "email");
        JsonObject user = value.isEmpty() ? null : find(backend, byPhone ? "phone" : "email", value);
        if (user == null) {
            throw Backend.error(404, "No user with this " + (byPhone ? "phone" : "email"));
        }
        if (byPhone) {
            // By SMS the user gets a new password at once.
            StringBuilder password = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
            }
            user.addProperty("password", password.toString());
            sms(value, "Your new password: " + password);
        } else {
            // By email a link with this token, for reset_password.
            user.addProperty("reset_password_token", UUID.randomUUID().toString());
        }
        return null;
    }

    private Object resetPassword(Backend.Request request) {
        JsonObject fields = request.json().has("end_user") ? request.json().getAsJsonObject("end_user") : new JsonObject();
        String token = text(fields, "reset_password_token");
        JsonObject user = token.isEmpty() ? null : find(backend, "reset_password_token", token);
        if (user == null) {
            throw Backend.error(422, "The reset link is not valid");
        }
        if (text(fields, "password").length() < 6) {
            throw Backend.error(422, "Password is too short (minimum is 6 characters)");
        }
        user.addProperty("password", text(fields, "password"));
        user.remove("reset_password_token");
        return null;
    }

    private Object link(Backend.Request request) {
        JsonObject user = user(backend, request.token);
        String provider = request.param("provider");
        JsonObject social = request.json();
        JsonObject owner = socialOwner(provider, text(social, "uid"));
        if (text(social, "uid").isEmpty() || owner != null && owner != user) {
            throw Backend.error(422, "This " + provider + " account is linked to another user");
        }
        social.addProperty("provider", provider);
        remove(user, provider);
        socials(user).add(social);
        JsonObject shown = social.deepCopy();
        shown.remove("token");
        return shown;
    }

    private Object unlink(Backend.Request request) {
        JsonObject removed = remove(user(backend, request.token), request.param("provider"));
        if (removed == null) {
            throw Backend.error(404, "No " + request.param("provider") + " account is linked");
        }
        removed.remove("token");
        return removed;
    }

    private JsonObject remove(JsonObject user, String provider) {
        JsonArray socials = socials(user);
        for (int i = 0; i < socials.size(); i++) {
            if (provider.equals(text(socials.get(i).getAsJsonObject(), "provider"))) {
                return socials.remove(i).getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject captchas() {
        if (!backend.data.has("captchas")) {
            backend.data.add("captchas", new JsonObject());
        }
        return backend.data.getAsJsonObject("captchas");
    }

    private Object newCaptcha() {
        String key = UUID.randomUUID().toString();
        captchas().addProperty(key, String.format("%05d", random.nextInt(100000)));
        JsonObject captcha = new JsonObject();
        captcha.addProperty("captcha_key", key);
        captcha.addProperty("captcha_url", backend.url() + "/api_captcha/" + key + ".png");
        return captcha;
    }

    /** The code as a PNG of seven-segment digits. */
    private Object captchaImage(String key) {
        String code = captchas().has(key) ? captchas().get(key).getAsString() : null;
        if (code == null) {
            throw Backend.error(404, "No captcha " + key);
        }
        // Segments a..g of each digit, as bits 0..6.
        int[] digits = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] segments = {{2, 0, 16, 4}, {16, 2, 4, 16}, {16, 18, 4, 16}, {2, 32, 16, 4}, {0, 18, 4, 16}, {0, 2, 4, 16}, {2, 16, 16, 4}};
        BufferedImage image = new BufferedImage(code.length() * 26 + 8, 52, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, 0xFFFFFF);
            }
        }
        for (int i = 0; i < code.length(); i++) {
            int bits = digits[code.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((bits & 1 << s) != 0) {
                    int[] r = segments[s];
                    for (int x = 0; x < r[2]; x++) {
                        for (int y = 0; y < r[3]; y++) {
                            image.setRGB(8 + i * 26 + r[0] + x, 8 + r[1] + y, 0x303030);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Backend.Raw("image/png", out.toByteArray());
    }

    private Object requestAccess(Backend.Request request) {
        JsonObject body = request.json();
        if (!text(body, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw Backend.error(422, "The email is not valid");
        }
        JsonElement code = captchas().remove(text(body, "captcha_key"));
        if (code == null || !code.getAsString().equals(text(body, "captcha"))) {
            throw Backend.error(422, "The captcha is wrong");
        }
        if (!backend.data.has("access_requests")) {
            backend.data.add("access_requests", new JsonArray());
        }
        JsonObject accessRequest = new JsonObject();
        accessRequest.addProperty("email", text(body, "email"));
        backend.data.getAsJsonArray("access_requests").add(accessRequest);
        return new JsonObject();
    }
}
