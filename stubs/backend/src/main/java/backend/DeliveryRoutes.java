package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The end user's delivery addresses: list, create, update, delete, for the user the request's
 * token names. They live in data "delivery_locations", each with its owner's "user_id" (which the
 * app never sees); the user's "locations_count" follows every create and delete.
 */
class DeliveryRoutes {

    private static final String LOCATIONS = Backend.APP + "/end_users/locations";
    /** The fields of an address the app may set. */
    private static final String[] FIELDS = {"title", "address", "city", "region", "country", "zipcode", "phone",
            "company_number", "custom_fields"};

    private final Backend backend;

    DeliveryRoutes(Backend backend) {
        this.backend = backend;
        if (backend.data.has("users")) {
            for (JsonElement user : backend.data.getAsJsonArray("users")) {
                user.getAsJsonObject().addProperty("locations_count", count(user.getAsJsonObject().get("id").getAsLong()));
            }
        }
        backend.route("GET", LOCATIONS + ".json", request -> {
            long userId = userId(request);
            JsonArray list = new JsonArray();
            for (JsonElement location : locations()) {
                if (location.getAsJsonObject().get("user_id").getAsLong() == userId) {
                    list.add(view(location.getAsJsonObject()));
                }
            }
            return list;
        });
        backend.route("POST", LOCATIONS + ".json", request -> {
            JsonObject user = CheckoutRoutes.user(backend, request);
            JsonObject location = new JsonObject();
            long id = 0;
            for (JsonElement other : locations()) {
                id = Math.max(id, other.getAsJsonObject().get("id").getAsLong());
            }
            location.addProperty("id", id + 1);
            location.add("user_id", user.get("id"));
            setFields(location, request);
            locations().add(location);
            user.addProperty("locations_count", count(user.get("id").getAsLong()));
            return view(location);
        });
        backend.route("PUT", LOCATIONS + "/{id}.json", request -> {
            JsonObject location = find(request);
            setFields(location, request);
            return view(location);
        });
        backend.route("DELETE", LOCATIONS + "/{id}.json", request -> {
            JsonObject user = CheckoutRoutes.user(backend, request);
            JsonObject location = find(request);
            locations().remove(location);
            user.addProperty("locations_count", count(user.get("id").getAsLong()));
            return view(location);
        });
    }

    private long userId(Backend.Request request) {
        return CheckoutRoutes.user(backend, request).get("id").getAsLong();
    }

    private JsonArray locations() {
        if (!backend.data.has("delivery_locations")) {
            backend.data.add("delivery_locations", new JsonArray());
        }
        return backend.data.getAsJsonArray("delivery_locations");
    }

    private int count(long userId) {
        int count = 0;
        for (JsonElement location : locations()) {
            if (location.getAsJsonObject().get("user_id").getAsLong() == userId) {
                count++;
            }
        }
        return count;
    }

    /** The user's address of the path's id; 404 for another user's or an unknown one. */
    private JsonObject find(Backend.Request request) {
        long userId = userId(request);
        long id = request.longParam("id");
        for (JsonElement element : locations()) {
            JsonObject location = element.getAsJsonObject();
            if (location.get("id").getAsLong() == id && location.get("user_id").getAsLong() == userId) {
                return location;
            }
        }
        throw Backend.error(404, "No delivery address " + id);
    }

    /** Takes the fields of the body's "delivery_location"; an address needs a title or a street. */
    private static void setFields(JsonObject location, Backend.Request request) {
        JsonElement body = request.json().get("delivery_location");
        if (body == null || !body.isJsonObject()) {
            throw Backend.error(422, "delivery_location is missing");
        }
        for (String field : FIELDS) {
            JsonElement value = body.getAsJsonObject().get(field);
            if (value != null) {
                location.add(field, value);
            }
        }
        if (blank(location, "title") && blank(location, "address")) {
            throw Backend.error(422, "Enter a title or an address");
        }
    }

    private static boolean blank(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() || value.getAsString().trim().isEmpty();
    }

    private static JsonObject view(JsonObject location) {
        JsonObject view = location.deepCopy();
        view.remove("user_id");
        return view;
    }
}
