package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * The news and telegram feeds: /feeds/{name}.xml serves the seed's "feeds" entry of that name (RSS
 * or Atom), with "{base}" in it replaced by the backend's address. The seed's feed items name
 * their feed by path; resolveUrls makes those URLs absolute once the port is known.
 */
class FeedRoutes {

    FeedRoutes(Backend backend) {
        backend.route("GET", "/feeds/{name}.xml", request -> {
            JsonElement feed = backend.data.getAsJsonObject("feeds").get(request.param("name"));
            if (feed == null) {
                throw Backend.error(404, "No feed " + request.param("name"));
            }
            String xml = feed.getAsString().replace("{base}", backend.url());
            return new Backend.Raw("text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        });
    }

    /** Prefixes the backend's address to every feed item URL that is a path. */
    static void resolveUrls(Backend backend) {
        for (JsonElement gadget : backend.data.getAsJsonArray("gadgets")) {
            String key = gadget.getAsJsonObject().get("key").getAsString();
            if (!"news".equals(key) && !"telegram".equals(key)) {
                continue;
            }
            for (JsonElement item : gadget.getAsJsonObject().getAsJsonArray("items")) {
                JsonObject object = item.getAsJsonObject();
                if (object.has("url") && object.get("url").getAsString().startsWith("/")) {
                    object.addProperty("url", backend.url() + object.get("url").getAsString());
                }
            }
        }
    }
}
