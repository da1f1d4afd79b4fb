package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;

/**
 * The calls whose screens the app does not hold: booking slots, calendar data (with the program
 * steps they link to), stamp cards, the forecast, aparat channels and email lists. Each area keeps
 * its data per gadget id under its own key of the seed ("booking", "calendar", "program", "stamp",
 * "aparat", "email"; "forecast" is app-wide).
 */
class RequestsRoutes {

    /** The answer to a call the app reads no body from: empty, as Gson cannot make a Void. */
    private static final Backend.Raw NO_CONTENT = new Backend.Raw("application/json", new byte[0]);

    private final Backend backend;

    RequestsRoutes(Backend backend) {
        this.backend = backend;
        String gadget = Backend.APP + "/gadgets/{id}";

        // Booking: a day's slots with their services; a slot is free until it is booked.
        backend.route("GET", gadget + "/booking/day.json", request -> {
            JsonObject booking = area("booking", request);
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            String day = String.format(Locale.US, "%04d-%02d-%02d",
                    intParam(request, "year", today.getYear()),
                    intParam(request, "month", today.getMonthValue()),
                    intParam(request, "day", today.getDayOfMonth()));
            JsonArray items = new JsonArray();
            for (JsonElement element : booking.getAsJsonArray("slots")) {
                JsonObject slot = element.getAsJsonObject();
                if (slot.get("start_at").getAsString().startsWith(day)) {
                    JsonObject item = slot.deepCopy();
                    item.addProperty("free", bookingOf(booking, slot.get("id").getAsLong()) == null);
                    items.add(item);
                }
            }
            JsonObject result = new JsonObject();
            result.add("items", items);
            return result;
        });
        backend.route("POST", gadget + "/booking/create.json", request -> {
            JsonObject booking = area("booking", request);
            JsonObject data = request.json().getAsJsonObject("widget_booking_data");
            if (data == null || !data.has("booking_item_id")) {
                throw Backend.error(422, "Choose a time");
            }
            long slotId = data.get("booking_item_id").getAsLong();
            JsonObject slot = find(booking.getAsJsonArray("slots"), slotId, "No such time");
            if (bookingOf(booking, slotId) != null) {
                throw Backend.error(422, "This time is already booked");
            }
            if (blank(data, "name")) {
                throw Backend.error(422, "Name can't be blank");
            }
            JsonArray serviceIds = new JsonArray();
            JsonObject assignments = data.getAsJsonObject("service_assignments_attributes");
            if (assignments != null) {
                for (String key : assignments.keySet()) {
                    long serviceId = assignments.getAsJsonObject(key).get("service_id").getAsLong();
                    if (find(slot.getAsJsonArray("services"), serviceId) == null) {
                        throw Backend.error(422, "Service " + serviceId + " is not offered at this time");
                    }
                    serviceIds.add(serviceId);
                }
            }
            JsonObject made = data.deepCopy();
            made.remove("service_assignments_attributes");
            made.add("service_ids", serviceIds);
            booking.getAsJsonArray("bookings").add(made);
            return NO_CONTENT;
        });

        // Calendar data of a gadget: list within optional bounds, show, create, edit, remove.
        backend.route("GET", gadget + "/calendar/datas.json", request -> {
            String start = request.param("search[start_at]");
            String end = request.param("search[end_at]");
            JsonArray datas = new JsonArray();
            for (JsonElement element : calendar(request)) {
                JsonObject data = element.getAsJsonObject();
                String startAt = data.get("start_at").getAsString();
                String endAt = data.has("end_at") ? data.get("end_at").getAsString() : startAt;
                // A bound compares with as many characters as it has, so a date bound takes in
                // the whole day.
                if ((start == null || prefix(endAt, start).compareTo(start) >= 0)
                        && (end == null || prefix(startAt, end).compareTo(end) <= 0)) {
                    datas.add(data);
                }
            }
            JsonObject result = new JsonObject();
            result.add("calendar_datas", datas);
            return result;
        });
        backend.route("GET", gadget + "/calendar/datas/{data}.json",
                request -> find(calendar(request), request.longParam("data"), "No such calendar data"));
        backend.route("POST", gadget + "/calendar/datas.json", request -> {
            JsonArray datas = calendar(request);
            JsonObject data = new JsonObject();
            long id = 0;
            for (JsonElement element : datas) {
                id = Math.max(id, element.getAsJsonObject().get("id").getAsLong());
            }
            data.addProperty("id", id + 1);
            fillCalendarData(data, request);
            datas.add(data);
            return data;
        });
        backend.route("PUT", gadget + "/calendar/datas/{data}.json", request -> {
            JsonObject data = find(calendar(request), request.longParam("data"), "No such calendar data");
            JsonObject edited = data.deepCopy();
            fillCalendarData(edited, request);
            for (String key : edited.keySet()) {
                data.add(key, edited.get(key));
            }
            return data;
        });
        backend.route("DELETE", gadget + "/calendar/datas/{data}.json", request -> {
            JsonArray datas = calendar(request);
            datas.remove(find(datas, request.longParam("data"), "No such calendar data"));
            return NO_CONTENT;
        });

        // Programs that calendar data link to: a participation and a program with its steps.
        backend.route("GET", gadget + "/program/participations/{participation}.json", request -> {
            JsonObject program = area("program", request);
            JsonObject participation = find(program.getAsJsonArray("participations"),
                    request.longParam("participation"), "No such participation").deepCopy();
            JsonObject data = find(program.getAsJsonArray("programs"),
                    participation.remove("program_data_id").getAsLong(), "No such program").deepCopy();
            data.remove("steps");
            participation.add("program_data", data);
            return participation;
        });
        backend.route("GET", gadget + "/program/datas/{program}.json", request ->
                find(area("program", request).getAsJsonArray("programs"), request.longParam("program"), "No such program"));

        // Stamp cards: each holder (a user token, else a session id) fills its own card by the
        // card's code, and empties it with the code once it is full.
        backend.route("POST", gadget + "/stamp/create.json", request -> {
            JsonObject card = card(request);
            JsonArray stamps = stamps(request, card);
            if (stamps.size() >= card.get("max_stamps").getAsInt()) {
                throw Backend.error(422, "The card is full");
            }
            stamps.add(System.currentTimeMillis());
            return stampData(card, stamps);
        });
        backend.route("POST", gadget + "/stamp/clear.json", request -> {
            JsonObject card = card(request);
            JsonArray stamps = stamps(request, card);
            if (stamps.size() < card.get("max_stamps").getAsInt()) {
                throw Backend.error(422, "The card is not full yet");
            }
            while (stamps.size() > 0) {
                stamps.remove(0);
            }
            return stampData(card, stamps);
        });

        // Forecast of the seed's place nearest to the coordinates, in the asked language.
        backend.route("GET", "/native/api/v17/forecast/ten_days.json", request -> {
            double latitude = doubleParam(request, "latitude");
            double longitude = doubleParam(request, "longitude");
            JsonObject nearest = null;
            double best = Double.MAX_VALUE;
            for (JsonElement element : backend.data.getAsJsonArray("forecast")) {
                JsonObject place = element.getAsJsonObject();
                double distance = distance(latitude, longitude,
                        place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble());
                if (distance < best) {
                    best = distance;
                    nearest = place;
                }
            }
            if (nearest == null) {
                throw Backend.error(404, "No forecast");
            }
            JsonObject forecast = nearest.deepCopy();
            String locale = request.param("locale");
            JsonArray days = new JsonArray();
            for (JsonElement element : forecast.getAsJsonArray("days")) {
                JsonObject day = element.getAsJsonObject();
                JsonObject summaries = day.getAsJsonObject("summary");
                day.add("summary", summaries.has(locale) ? summaries.get(locale) : summaries.get("en"));
                if (days.size() < 10) {
                    days.add(day);
                }
            }
            forecast.add("days", days);
            return forecast;
        });

        // Aparat: a channel's videos.
        backend.route("GET", gadget + "/aparat/channel/{channel}.json", request -> {
            JsonObject channel = find(area("aparat", request).getAsJsonArray("channels"),
                    request.longParam("channel"), "No such channel");
            JsonObject result = new JsonObject();
            result.add("videos", channel.get("videos"));
            return result;
        });

        // Email list: a valid email joins the gadget's list once.
        backend.route("POST", gadget + "/email/datas.json", request -> {
            JsonArray emails = area("email", request).getAsJsonArray("emails");
            String email = String.valueOf(request.param("email_data[email]")).trim();
            if (request.param("email_data[email]") == null || email.isEmpty()) {
                throw Backend.error(422, "Email can't be blank");
            }
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw Backend.error(422, "Email is invalid");
            }
            for (JsonElement element : emails) {
                if (element.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) {
                    throw Backend.error(422, "Email has already been taken");
                }
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", emails.size() + 1);
            item.addProperty("email", email);
            emails.add(item);
            return item;
        });
    }

    /** The data of the request's gadget under the area's key. */
    private JsonObject area(String key, Backend.Request request) {
        JsonElement area = backend.data.getAsJsonObject(key).get(request.param("id"));
        if (area == null) {
            throw Backend.error(404, "No " + key + " gadget " + request.param("id"));
        }
        return area.getAsJsonObject();
    }

    private JsonArray calendar(Backend.Request request) {
        return area("calendar", request).getAsJsonArray("datas");
    }

    private static void fillCalendarData(JsonObject data, Backend.Request request) {
        JsonObject sent = request.json().getAsJsonObject("calendar_data");
        if (sent != null) {
            for (String key : sent.keySet()) {
                if (!key.equals("id")) {
                    data.add(key, sent.get(key));
                }
            }
        }
        if (blank(data, "title")) {
            throw Backend.error(422, "Title can't be blank");
        }
        if (blank(data, "start_at")) {
            throw Backend.error(422, "Start at can't be blank");
        }
    }

    private JsonObject card(Backend.Request request) {
        JsonObject card = find(area("stamp", request).getAsJsonArray("cards"),
                request.longParam("stamp_data_id"), "No such stamp card");
        JsonObject issuance = request.json().getAsJsonObject("stamp_issuance");
        if (issuance == null || !card.get("code").getAsString().equals(issuance.get("code").getAsString())) {
            throw Backend.error(422, "Wrong code");
        }
        return card;
    }

    /** The stamps of the request's holder on the request's card. */
    private static JsonArray stamps(Backend.Request request, JsonObject card) {
        String holder = request.token != null ? "user " + request.token
                : request.param("session_id") != null ? "session " + request.param("session_id") : null;
        if (holder == null) {
            throw Backend.error(401, "Log in or send a session id");
        }
        JsonObject holders = card.getAsJsonObject("holders");
        if (!holders.has(holder)) {
            holders.add(holder, new JsonArray());
        }
        return holders.getAsJsonArray(holder);
    }

    private static JsonObject stampData(JsonObject card, JsonArray stamps) {
        JsonObject data = new JsonObject();
        data.add("id", card.get("id"));
        data.add("title", card.get("title"));
        data.add("max_stamps", card.get("max_stamps"));
        data.add("stamps", stamps.deepCopy());
        data.addProperty("server_time", System.currentTimeMillis());
        JsonObject result = new JsonObject();
        result.add("stamp_data", data);
        return result;
    }

    private static JsonObject bookingOf(JsonObject booking, long slotId) {
        for (JsonElement element : booking.getAsJsonArray("bookings")) {
            if (element.getAsJsonObject().get("booking_item_id").getAsLong() == slotId) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject find(JsonArray array, long id) {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get("id").getAsLong() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject find(JsonArray array, long id, String missing) {
        JsonObject found = find(array, id);
        if (found == null) {
            throw Backend.error(404, missing);
        }
        return found;
    }

    private static boolean blank(JsonObject object, String key) {
        return !object.has(key) || object.get(key).isJsonNull() || object.get(key).getAsString().trim().isEmpty();
    }

    private static String prefix(String value, String bound) {
        return value.substring(0, Math.min(value.length(), bound.length()));
    }

    private static int intParam(Backend.Request request, String name, int otherwise) {
        return request.param(name) == null ? otherwise : (int) request.longParam(name);
    }

    private static double doubleParam(Backend.Request request, String name) {
        try {
            return Double.parseDouble(request.param(name));
        } catch (NullPointerException | NumberFormatException e) {
            throw Backend.error(422, name + " is missing or not a number");
        }
    }

    /** Great-circle distance in kilometres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
