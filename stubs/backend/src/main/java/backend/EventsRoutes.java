package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The events gadget: attendance requests (the seed's "event_attendees", each with the device uuid
 * that sent it; invited at once when the event auto-approves, and then counted in its
 * attends_count), their status for a device, all of an event's attendees, refusing, and creating
 * and editing events (the gadget's items) with their photo.
 */
class EventsRoutes {

    private static final String EVENTS = Backend.APP + "/gadgets/{gid}";
    private final Backend backend;
    private final Map<Long, byte[]> photos = new HashMap<>();
    private final Map<Long, String> photoTypes = new HashMap<>();
    private long nextId = 1000;

    EventsRoutes(Backend backend) {
        this.backend = backend;
        backend.route("POST", EVENTS + "/events/create", request -> {
            JsonObject event = event(request.longParam("gid"), request.longParam("event[event_id]"));
            String email = request.param("event[attendee][email]");
            String name = request.param("event[attendee][fullname]");
            if (blank(name) || blank(email) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw Backend.error(422, "A name and a valid email are required");
            }
            JsonObject attendee = new JsonObject();
            attendee.addProperty("id", ++nextId);
            attendee.add("event_id", event.get("id"));
            attendee.addProperty("uuid", uuid(request.param("event[uuid]")));
            attendee.addProperty("fullname", name);
            attendee.addProperty("email", email);
            attendee.addProperty("message", request.param("event[attendee][message]"));
            attendee.addProperty("photo_base64", request.param("event[attendee][photo_base64]"));
            boolean invited = event.has("auto_approve") && event.get("auto_approve").getAsBoolean();
            attendee.addProperty("invited", invited);
            attendees().add(attendee);
            if (invited) {
                count(event, 1);
            }
            // No body: the app reads nothing back (Void).
            return new Backend.Raw("application/json", new byte[0]);
        });
        backend.route("GET", EVENTS + "/events/check_status.json", request -> {
            long eventId = event(request.longParam("gid"), request.longParam("id")).get("id").getAsLong();
            String uuid = uuid(request.param("uuid"));
            JsonArray own = new JsonArray();
            for (JsonElement attendee : attendees()) {
                if (eventId(attendee) == eventId && uuid.equals(attendee.getAsJsonObject().get("uuid").getAsString())) {
                    own.add(view(attendee.getAsJsonObject(), uuid));
                }
            }
            return own;
        });
        backend.route("GET", EVENTS + "/events/{eventId}/attends.json", request -> {
            JsonObject event = event(request.longParam("gid"), request.longParam("eventId"));
            JsonArray all = new JsonArray();
            for (JsonElement attendee : attendees()) {
                if (eventId(attendee) == event.get("id").getAsLong()) {
                    all.add(view(attendee.getAsJsonObject(), request.param("uuid")));
                }
            }
            JsonObject response = new JsonObject();
            response.add("participants", event.get("attends_count"));
            response.add("attends", all);
            return response;
        });
        backend.route("POST", EVENTS + "/events/refuse.json", request -> {
            long gadgetId = request.longParam("gid");
            long id = request.longParam("id");
            String uuid = uuid(request.param("uuid"));
            for (Iterator<JsonElement> it = attendees().iterator(); it.hasNext(); ) {
                JsonObject attendee = it.next().getAsJsonObject();
                if (attendee.get("id").getAsLong() != id) {
                    continue;
                }
                JsonObject event = event(gadgetId, eventId(attendee));
                if (!uuid.equals(attendee.get("uuid").getAsString())) {
                    throw Backend.error(403, "This invitation belongs to another device");
                }
                it.remove();
                if (attendee.get("invited").getAsBoolean()) {
                    count(event, -1);
                }
                JsonObject response = new JsonObject();
                response.addProperty("success", true);
                return response;
            }
            throw Backend.error(404, "No invitation " + id);
        });
        backend.route("POST", EVENTS + "/guestlist.json", request -> {
            JsonObject event = new JsonObject();
            event.addProperty("id", ++nextId);
            event.addProperty("attends_count", 0);
            update(event, request);
            events(request.longParam("gid")).add(event);
            return event;
        });
        backend.route("PUT", EVENTS + "/guestlist/{id}.json", request -> {
            long gadgetId = request.longParam("gid");
            JsonObject event = event(gadgetId, request.longParam("id"));
            if (request.contentType.startsWith("multipart/form-data")) {
                savePhoto(gadgetId, event, request);
            } else {
                update(event, request);
            }
            return event;
        });
        backend.route("GET", EVENTS + "/guestlist/{id}/photo", request -> {
            byte[] photo = photos.get(request.longParam("id"));
            if (photo == null) {
                throw Backend.error(404, "No photo");
            }
            return new Backend.Raw(photoTypes.get(request.longParam("id")), photo);
        });
    }

    private JsonArray events(long gadgetId) {
        JsonObject gadget = backend.gadget(gadgetId);
        if (!"events".equals(gadget.get("key").getAsString())) {
            throw Backend.error(404, "Gadget " + gadgetId + " is not an events gadget");
        }
        return gadget.getAsJsonArray("items");
    }

    private JsonObject event(long gadgetId, long id) {
        for (JsonElement event : events(gadgetId)) {
            if (event.getAsJsonObject().get("id").getAsLong() == id) {
                return event.getAsJsonObject();
            }
        }
        throw Backend.error(404, "No event " + id);
    }

    private JsonArray attendees() {
        if (!backend.data.has("event_attendees")) {
            backend.data.add("event_attendees", new JsonArray());
        }
        return backend.data.getAsJsonArray("event_attendees");
    }

    private static long eventId(JsonElement attendee) {
        return attendee.getAsJsonObject().get("event_id").getAsLong();
    }

    /** An attendee as the app sees it: no uuid or photo, but whether it is the asking device's. */
    private static JsonObject view(JsonObject attendee, String uuid) {
        JsonObject view = new JsonObject();
        for (String key : new String[]{"id", "fullname", "email", "message", "invited"}) {
            view.add(key, attendee.get(key));
        }
        view.addProperty("own", attendee.get("uuid").getAsString().equals(uuid));
        return view;
    }

    private void count(JsonObject event, int change) {
        event.addProperty("attends_count", event.get("attends_count").getAsInt() + change);
    }

    /** Takes the JSON body's widget_guestlist_data fields; a team member's token is needed. */
    private void update(JsonObject event, Backend.Request request) {
        if (request.token == null) {
            throw Backend.error(401, "Log in as a team member to manage events");
        }
        JsonObject data = request.json().getAsJsonObject("widget_guestlist_data");
        if (data == null || !data.has("name") || blank(data.get("name").getAsString())) {
            throw Backend.error(422, "The event needs a name");
        }
        for (String key : new String[]{"name", "description", "address", "start_at", "auto_approve"}) {
            if (data.has(key)) {
                event.add(key, data.get(key));
            }
        }
        touch(request.longParam("gid"));
    }

    /** Keeps the part widget_guestlist_data[photo] of a multipart body as the event's photo. */
    private void savePhoto(long gadgetId, JsonObject event, Backend.Request request) {
        String body = new String(request.rawBody, StandardCharsets.ISO_8859_1);
        String boundary = "--" + request.contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        int part = body.indexOf("name=\"widget_guestlist_data[photo]\"");
        int start = body.indexOf("\r\n\r\n", Math.max(part, 0));
        int end = body.indexOf("\r\n" + boundary, Math.max(start, 0));
        if (part < 0 || start < 0 || end < 0) {
            throw Backend.error(422, "widget_guestlist_data[photo] is missing");
        }
        String headers = body.substring(part, start);
        long id = event.get("id").getAsLong();
        photos.put(id, body.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1));
        photoTypes.put(id, headers.contains("image/png") ? "image/png" : "image/jpeg");
        String url = backend.url() + Backend.APP + "/gadgets/" + gadgetId + "/guestlist/" + id + "/photo";
        JsonObject photo = new JsonObject();
        photo.addProperty("original", url);
        photo.addProperty("thumb", url);
        event.add("photo", photo);
        touch(gadgetId);
    }

    private void touch(long gadgetId) {
        backend.gadget(gadgetId).addProperty("updated_at", Instant.now().toString());
    }

    private static String uuid(String uuid) {
        if (blank(uuid)) {
            throw Backend.error(422, "uuid is missing");
        }
        return uuid;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
