package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The end user's delivery addresses: list, create, update, delete, for the user the request's
 * token names. They live in the user's "locations" array, whose size the account routes show as
 * the user's locations_count.
 */
class DeliveryRoutes {

    private static final String LOCATIONS = Backend.APP + "/end_users/locations";
    /** The fields of an address the app may set. */
    private static final String[] FIELDS = {"title", "address", "city", "region", "country", "zipcode", "phone",
            "company_number", "custom_fields"};

    private final Backend backend;

    DeliveryRoutes(Backend backend) {
        this.backend = backend;
        backend.route("GET", LOCATIONS + ".json", request -> locations(CheckoutRoutes.user(backend, request)));
        backend.route("POST", LOCATIONS + ".json", request -> {
            JsonObject user = CheckoutRoutes.user(backend, request);
            JsonObject location = new JsonObject();
            long id = 0;
            for (JsonElement other : backend.data.getAsJsonArray("users")) {
                for (JsonElement known : locations(other.getAsJsonObject())) {
                    id = Math.max(id, known.getAsJsonObject().get("id").getAsLong());
                }
            }
            location.addProperty("id", id + 1);
            setFields(location, request);
            locations(user).add(location);
            return location;
        });
        backend.route("PUT", LOCATIONS + "/{id}.json", request -> {
            JsonObject location = find(request);
            setFields(location, request);
            return location;
        });
        backend.route("DELETE", LOCATIONS + "/{id}.json", request -> {
            JsonObject location = find(request);
            locations(CheckoutRoutes.user(backend, request)).remove(location);
            return location;
        });
    }

    private static JsonArray locations(JsonObject user) {
        if (!user.has("locations")) {
            user.add("locations", new JsonArray());
        }
        return user.getAsJsonArray("locations");
    }

    /** The user's address of the path's id; 404 for another user's or an unknown one. */
    private JsonObject find(Backend.Request request) {
        long id = request.longParam("id");
        for (JsonElement location : locations(CheckoutRoutes.user(backend, request))) {
            if (location.getAsJsonObject().get("id").getAsLong() == id) {
                return location.getAsJsonObject();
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
}
