package backend;

import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;

/**
 * The news and telegram feeds: /feeds/{name}.xml serves the seed's "feeds" entry of that name (RSS
 * or Atom), with "{backend}" in it replaced by the backend's address.
 */
class FeedRoutes {

    FeedRoutes(Backend backend) {
        backend.route("GET", "/feeds/{name}.xml", request -> {
            JsonElement feed = backend.data.getAsJsonObject("feeds").get(request.param("name"));
            if (feed == null) {
                throw Backend.error(404, "No feed " + request.param("name"));
            }
            String xml = feed.getAsString().replace("{backend}", backend.url());
            return new Backend.Raw("text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        });
    }
}
