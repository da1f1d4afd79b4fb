/*
 * Registers GET routes on the given Backend that answer from its shared data: a PNG square, the
 * status with each gadget's id and updated_at, credentials, publish data, the app with copied
 * gadgets, and promo content, refused with 404 for gadgets whose key is not promo.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The app as a whole: its status (with when each gadget last changed), credentials, publish data,
 * content with all gadgets, one gadget, and the promo gadget's content.
 */
class AppRoutes {

    AppRoutes(Backend backend) {
        // The pictures the seed names: a small solid square each.
        backend.route("GET", "/images/{name}.png", request -> new Backend.Raw("image/png", Png.square(0x3F51B5)));
        backend.route("GET", Backend.APP + "/status.json", request -> {
            JsonObject status = backend.data.getAsJsonObject("status").deepCopy();
            JsonArray widgets = new JsonArray();
            for (JsonElement gadget : backend.data.getAsJsonArray("gadgets")) {
                JsonObject widget = new JsonObject();
                widget.add("id", gadget.getAsJsonObject().get("id"));
                widget.add("updated_at", gadget.getAsJsonObject().get("updated_at"));
                widgets.add(widget);
            }
            status.add("widgets", widgets);
            return status;
        });
        backend.route("GET", Backend.APP + "/credentials.json", request -> backend.data.get("credentials"));
        backend.route("GET", Backend.APP + "/publish_datas/android.json", request -> backend.data.get("publish_data"));
        backend.route("GET", Backend.APP + ".json", request -> {
            JsonObject content = backend.data.getAsJsonObject("app").deepCopy();
            content.add("widgets", backend.data.getAsJsonArray("gadgets").deepCopy());
            return content;
        });
        backend.route("GET", Backend.APP + "/gadgets/{id}.json", request -> InformationRoutes.gadget(backend, request));
        backend.route("GET", Backend.APP + "/gadgets/{id}/promo/datas.json", request -> {
            long id = request.longParam("id");
            if (!"promo".equals(backend.gadget(id).get("key").getAsString())) {
                throw Backend.error(404, "Gadget " + id + " is not a promo gadget");
            }
            JsonObject promo = backend.data.getAsJsonObject("promo").deepCopy();
            promo.addProperty("id", id);
            return promo;
        });
    }
}
