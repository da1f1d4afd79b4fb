package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * The form editor: a sent form is kept under "form_results" in the data, one entry for each send
 * with the gadget, the sender's token and every form field as sent (field[id], field[id][title],
 * send_copy_to_user...).
 */
class FormEditorRoutes {

    FormEditorRoutes(Backend backend) {
        backend.route("POST", Backend.APP + "/gadgets/{id}/form_editor/create_result.json", request -> {
            long id = request.longParam("id");
            if (!"form_editor".equals(backend.gadget(id).get("key").getAsString())) {
                throw Backend.error(404, "Gadget " + id + " is not a form");
            }
            JsonObject fields = new JsonObject();
            for (Map.Entry<String, String> field : new TreeMap<>(request.params).entrySet()) {
                if (!field.getKey().equals("id")) {
                    fields.addProperty(field.getKey(), field.getValue());
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("gadget_id", id);
            result.addProperty("token", request.token);
            result.add("fields", fields);
            if (!backend.data.has("form_results")) {
                backend.data.add("form_results", new JsonArray());
            }
            backend.data.getAsJsonArray("form_results").add(result);
            return null;
        });
    }
}
