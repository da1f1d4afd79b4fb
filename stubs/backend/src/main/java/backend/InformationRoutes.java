package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The information gadget: its tree of categories and articles asked for page by page (a
 * category's children, or with a search text every entry below it; nearest to a position first),
 * one entry, articles created and edited by logged-in users with an uploaded picture, and ratings.
 * A rating with a comment waits for moderation, in "information_pending_ratings", when the
 * gadget's settings have comments_moderation; others join the article at once.
 */
class InformationRoutes {

    private static final String[] QUERY_KEYS = {"page", "per_page", "category_id", "search[text]", "latitude", "longitude"};

    private final Backend backend;
    private final Map<String, byte[]> uploads = new HashMap<>();

    InformationRoutes(Backend backend) {
        this.backend = backend;
        backend.route("GET", Backend.APP + "/gadgets/{id}/datas/{item}.json", request -> {
            JsonObject gadget = backend.gadget(request.longParam("id"));
            return "information".equals(gadget.get("key").getAsString()) ? entry(gadget, request.longParam("item")) : Backend.NEXT;
        });
        backend.route("POST", Backend.APP + "/gadgets/{id}/information.json", this::create);
        backend.route("POST", Backend.APP + "/gadgets/{id}/information/{item}/update.json", this::update);
        backend.route("POST", Backend.APP + "/gadgets/{id}/information/{item}/ratings/create.json", this::rate);
        backend.route("GET", "/uploads/information/{name}", request -> {
            byte[] bytes = uploads.get(request.param("name"));
            if (bytes == null) {
                throw Backend.error(404, "No picture " + request.param("name"));
            }
            return new Backend.Raw("image/jpeg", bytes);
        });
    }

    /**
     * The gadget of gadgets/{id}.json: an information gadget asked with any query key gets one
     * page of the matching entries with total_pages and total_items; any other comes whole.
     */
    static JsonObject gadget(Backend backend, Backend.Request request) {
        JsonObject gadget = backend.gadget(request.longParam("id"));
        boolean asked = false;
        for (String key : QUERY_KEYS) {
            asked |= request.params.containsKey(key);
        }
        if (!asked || !"information".equals(gadget.get("key").getAsString())) {
            return gadget;
        }
        long categoryId = number(request.param("category_id"), 0).longValue();
        String text = request.param("search[text]") == null ? "" : request.param("search[text]").trim().toLowerCase();
        Map<Long, JsonObject> byId = new HashMap<>();
        for (JsonElement item : gadget.getAsJsonArray("items")) {
            byId.put(item.getAsJsonObject().get("id").getAsLong(), item.getAsJsonObject());
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : gadget.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            if (text.isEmpty() ? parentOf(item) == categoryId : isBelow(item, categoryId, byId) && matches(item, text)) {
                found.add(item);
            }
        }
        if (request.param("latitude") != null && request.param("longitude") != null) {
            double latitude = number(request.param("latitude"), 0).doubleValue();
            double longitude = number(request.param("longitude"), 0).doubleValue();
            found.sort(Comparator.comparingDouble(item -> distance(item, latitude, longitude)));
        }
        int perPage = Math.max(1, number(request.param("per_page"), Math.max(1, found.size())).intValue());
        int page = Math.max(1, number(request.param("page"), 1).intValue());
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
            items.add(found.get(i).deepCopy());
        }
        JsonObject result = gadget.deepCopy();
        result.add("items", items);
        result.addProperty("total_pages", Math.max(1, (found.size() + perPage - 1) / perPage));
        result.addProperty("total_items", found.size());
        return result;
    }

    private static Number number(String value, Number otherwise) {
        return value == null || value.isEmpty() ? otherwise : Double.valueOf(value);
    }

    private static boolean isCategory(JsonObject item) {
        return "category".equals(string(item, "type"));
    }

    /** The category holding the entry, 0 on the root level. */
    private static long parentOf(JsonObject item) {
        JsonElement parent = item.get(isCategory(item) ? "parent_id" : "category_id");
        return parent == null || parent.isJsonNull() ? 0 : parent.getAsLong();
    }

    private static boolean isBelow(JsonObject item, long categoryId, Map<Long, JsonObject> byId) {
        long parent = parentOf(item);
        for (int step = 0; step <= byId.size(); step++) {
            if (parent == categoryId) {
                return true;
            }
            JsonObject next = byId.get(parent);
            if (next == null) {
                return false;
            }
            parent = parentOf(next);
        }
        return false;
    }

    /** Title or text (without its HTML tags) holding the lower-case text. */
    private static boolean matches(JsonObject item, String text) {
        String description = string(item, "description") == null ? "" : string(item, "description").replaceAll("<[^>]*>", " ");
        return String.valueOf(string(item, "title")).toLowerCase().contains(text) || description.toLowerCase().contains(text);
    }

    /** Kilometres from the position; entries without coordinates go last. */
    private static double distance(JsonObject item, double latitude, double longitude) {
        if (!item.has("latitude") || item.get("latitude").isJsonNull() || !item.has("longitude") || item.get("longitude").isJsonNull()) {
            return Double.MAX_VALUE;
        }
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(item.get("latitude").getAsDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(item.get("longitude").getAsDouble() - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject entry(JsonObject gadget, long itemId) {
        for (JsonElement item : gadget.getAsJsonArray("items")) {
            if (item.getAsJsonObject().get("id").getAsLong() == itemId) {
                return item.getAsJsonObject();
            }
        }
        throw Backend.error(404, "No entry " + itemId);
    }

    private JsonObject information(Backend.Request request) {
        JsonObject gadget = backend.gadget(request.longParam("id"));
        if (!"information".equals(gadget.get("key").getAsString())) {
            throw Backend.error(404, "Gadget " + request.param("id") + " is not an information gadget");
        }
        return gadget;
    }

    private static void requireUser(Backend.Request request) {
        if (request.token == null || request.token.isEmpty()) {
            throw Backend.error(401, "Log in to edit articles");
        }
    }

    private static String title(String title) {
        if (title == null || title.trim().isEmpty()) {
            throw Backend.error(422, "Title can't be blank");
        }
        return title.trim();
    }

    private Object create(Backend.Request request) {
        requireUser(request);
        JsonObject gadget = information(request);
        JsonObject body = request.json();
        String title = title(string(body, "title"));
        long categoryId = body.has("category_id") ? body.get("category_id").getAsLong() : 0;
        long id = 1;
        for (JsonElement item : gadget.getAsJsonArray("items")) {
            id = Math.max(id, item.getAsJsonObject().get("id").getAsLong() + 1);
        }
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("type", "item");
        item.addProperty("title", title);
        item.addProperty("description", string(body, "description"));
        item.add("parent_id", categoryId == 0 ? JsonNull.INSTANCE : body.get("category_id"));
        item.add("category_id", categoryId == 0 ? JsonNull.INSTANCE : body.get("category_id"));
        for (String list : new String[]{"contacts", "tags", "ratings", "items", "sub_gadget_ids"}) {
            item.add(list, new JsonArray());
        }
        if (categoryId != 0) {
            JsonObject category = entry(gadget, categoryId);
            if (!isCategory(category)) {
                throw Backend.error(422, "Entry " + categoryId + " is not a category");
            }
            category.getAsJsonArray("items").add(id);
        }
        gadget.getAsJsonArray("items").add(item);
        gadget.addProperty("updated_at", Instant.now().toString());
        return item;
    }

    private Object update(Backend.Request request) {
        requireUser(request);
        JsonObject gadget = information(request);
        JsonObject item = entry(gadget, request.longParam("item"));
        if (request.contentType.startsWith("multipart/")) {
            Map<String, byte[]> parts = multipart(request);
            for (String field : new String[]{"title", "description"}) {
                if (parts.containsKey(field)) {
                    item.addProperty(field, new String(parts.get(field), StandardCharsets.UTF_8));
                }
            }
            if (parts.containsKey("image")) {
                String name = "item" + item.get("id").getAsLong() + "_" + uploads.size() + ".jpg";
                uploads.put(name, parts.get("image"));
                JsonObject photo = new JsonObject();
                photo.addProperty("original", backend.url() + "/uploads/information/" + name);
                photo.addProperty("thumb", backend.url() + "/uploads/information/" + name);
                item.add("photo", photo);
            }
        } else {
            JsonObject body = request.json();
            if (body.has("title")) {
                item.addProperty("title", title(string(body, "title")));
            }
            if (body.has("description")) {
                item.addProperty("description", string(body, "description"));
            }
        }
        title(string(item, "title"));
        gadget.addProperty("updated_at", Instant.now().toString());
        return item;
    }

    /** The parts of a multipart/form-data body by name, as bytes. */
    private static Map<String, byte[]> multipart(Backend.Request request) {
        String boundary = request.contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String body = new String(request.rawBody, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
            if (name.find()) {
                String content = part.substring(headerEnd + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private Object rate(Backend.Request request) {
        JsonObject gadget = information(request);
        JsonObject item = entry(gadget, request.longParam("item"));
        if (isCategory(item)) {
            throw Backend.error(422, "Only articles can be rated");
        }
        JsonObject body = request.json();
        int stars = body.has("rating") ? body.get("rating").getAsInt() : 0;
        if (stars < 1 || stars > 5) {
            throw Backend.error(422, "Choose from 1 to 5 stars");
        }
        String comment = string(body, "comment") == null ? "" : string(body, "comment").trim();
        if (!backend.data.has("information_pending_ratings")) {
            backend.data.add("information_pending_ratings", new JsonArray());
        }
        JsonArray pending = backend.data.getAsJsonArray("information_pending_ratings");
        JsonArray ratings = pending.deepCopy();
        for (JsonElement other : gadget.getAsJsonArray("items")) {
            if (other.getAsJsonObject().has("ratings")) {
                ratings.addAll(other.getAsJsonObject().getAsJsonArray("ratings"));
            }
        }
        long id = 1;
        for (JsonElement other : ratings) {
            id = Math.max(id, other.getAsJsonObject().get("id").getAsLong() + 1);
        }
        JsonElement moderation = gadget.getAsJsonObject("settings").get("comments_moderation");
        boolean approved = comment.isEmpty() || moderation == null || !moderation.getAsBoolean();
        JsonObject rating = new JsonObject();
        rating.addProperty("id", id);
        rating.add("item_id", item.get("id"));
        rating.addProperty("rating", stars);
        rating.addProperty("comment", comment);
        rating.addProperty("created_at", Instant.now().toString());
        rating.addProperty("approved", approved);
        if (approved) {
            item.getAsJsonArray("ratings").add(rating);
            gadget.addProperty("updated_at", Instant.now().toString());
        } else {
            pending.add(rating);
        }
        return rating;
    }
}
