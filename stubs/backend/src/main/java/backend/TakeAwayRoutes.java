package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/**
 * The take-away shop: a gadget's catalog, its promo tabs, paging and search, neighbours, and a cart
 * per api_session_token.
 *
 * State, for other routes (the checkout's) to use:
 * - the catalog: the gadget's "catalog" array in the seed, categories and products in their order,
 *   each with id, parent_id (0 or none at the top) and type ("category" / "item"); stock is a product's
 *   "remaining_quantity" (absent or null: unlimited), changed in place; "new" and "hot" put a product
 *   in those tabs, a discount in the sale tab. {@link #product} finds one.
 * - the tax: the gadget's settings tax_percent, tax_is_included and tax_title.
 * - the carts: backend.data "carts", {token: {"rows": [{"id", "widget_id", "product_id", "size_id",
 *   "custom_price", "quantity", "subproducts": [{"id", "subproduct_id"}]}]}}. {@link #cart} gives
 *   a token's cart as the app reads it (items, widgets, tax, total), {@link #addToCart} adds as
 *   cart/items.json does (refusing past the stock or the per-order maximum), {@link #clearCart}
 *   empties it.
 */
class TakeAwayRoutes {

    private static final String G = Backend.APP + "/gadgets/{gid}";
    private static final String TA = G + "/take_away";
    private static final int PER_PAGE = 20;

    private final Backend backend;

    TakeAwayRoutes(Backend backend) {
        this.backend = backend;
        backend.route("GET", TA + "/tabs.json", request -> {
            long gid = request.longParam("gid");
            JsonObject tabs = new JsonObject();
            tabs.add("newest_items", products(gid, p -> p.has("new") && p.get("new").getAsBoolean()));
            tabs.add("hot_items", products(gid, p -> p.has("hot") && p.get("hot").getAsBoolean()));
            tabs.add("discounted_items", products(gid, p -> num(p, "discount") > 0));
            return tabs;
        });
        backend.route("GET", TA + "/datas.json", this::page);
        backend.route("GET", Backend.APP + "/ta_datas_search.json", this::searchAll);
        backend.route("GET", G + "/datas/{id}.json", request -> {
            long gid = request.longParam("gid");
            // A path other gadgets share
            return backend.gadget(gid).has("catalog") ? view(gid, item(gid, request.longParam("id"), null)) : Backend.NEXT;
        });
        backend.route("GET", TA + "/categories/{id}.json", request -> {
            long gid = request.longParam("gid");
            return view(gid, item(gid, request.longParam("id"), "category"));
        });
        backend.route("GET", TA + "/categories/{id}/{dir}.json", request -> neighbour(request, "category"));
        backend.route("GET", TA + "/datas/{id}/{dir}.json", request -> neighbour(request, "item"));
        backend.route("POST", TA + "/cart/items.json", request -> {
            JsonObject body = request.json();
            JsonObject item = body.getAsJsonObject("item");
            if (item == null || !item.has("product_id")) {
                throw Backend.error(422, "item.product_id is missing");
            }
            List<Long> options = new ArrayList<>();
            if (item.has("subproduct_ids") && item.get("subproduct_ids").isJsonArray()) {
                item.getAsJsonArray("subproduct_ids").forEach(e -> options.add(e.getAsLong()));
            }
            int added = addToCart(backend, token(body.get("api_session_token")), request.longParam("gid"),
                    item.get("product_id").getAsLong(), longOrNull(item.get("priced_size_id")), options,
                    item.has("custom_price") && !item.get("custom_price").isJsonNull() ? item.get("custom_price").getAsFloat() : null,
                    item.has("quantity") ? item.get("quantity").getAsInt() : 1,
                    item.has("is_new") && item.get("is_new").getAsBoolean());
            return moved(added, 0);
        });
        backend.route("POST", TA + "/cart/products/{id}/add.json", request -> {
            // The list's fast +: one plain unit, or none when the stock or the maximum is reached
            try {
                return moved(addToCart(backend, token(request.json().get("api_session_token")), request.longParam("gid"),
                        request.longParam("id"), null, new ArrayList<>(), null, 1, false), 0);
            } catch (Backend.HttpError e) {
                if (e.status != 422) {
                    throw e;
                }
                return moved(0, 0);
            }
        });
        backend.route("DELETE", TA + "/cart/products/{id}/remove.json", request -> {
            JsonArray rows = rows(backend, token(request.param("api_session_token")));
            long productId = request.longParam("id");
            JsonObject row = null;
            for (JsonElement e : rows) {
                JsonObject r = e.getAsJsonObject();
                if (r.get("product_id").getAsLong() == productId && (row == null || isPlain(r))) {
                    row = r;
                }
            }
            if (row == null) {
                return moved(0, 0);
            }
            int quantity = row.get("quantity").getAsInt() - 1;
            if (quantity > 0) {
                row.addProperty("quantity", quantity);
            } else {
                rows.remove(row);
            }
            return moved(0, 1);
        });
        backend.route("DELETE", TA + "/cart/{type}/{id}.json", request -> {
            JsonArray rows = rows(backend, token(request.param("api_session_token")));
            long id = request.longParam("id");
            String type = request.param("type");
            for (JsonElement e : rows) {
                JsonObject row = e.getAsJsonObject();
                if (("products".equals(type) || "sizes".equals(type)) && row.get("id").getAsLong() == id) {
                    rows.remove(row);
                    return new JsonObject();
                }
                if ("subproducts".equals(type)) {
                    for (JsonElement option : row.getAsJsonArray("subproducts")) {
                        if (option.getAsJsonObject().get("id").getAsLong() == id) {
                            row.getAsJsonArray("subproducts").remove(option);
                            return new JsonObject();
                        }
                    }
                }
            }
            throw Backend.error(404, "No such " + type + " in the cart");
        });
        backend.route("GET", TA + "/cart.json", request -> cart(backend, token(request.param("api_session_token"))));
        backend.route("PUT", TA + "/cart.json", request -> {
            JsonObject body = request.json();
            JsonArray rows = rows(backend, token(body.get("api_session_token")));
            JsonObject quantities = body.has("cart") ? body.getAsJsonObject("cart").getAsJsonObject("quantities") : null;
            // Checked on a copy first, so a refused update changes nothing
            JsonArray updated = rows.deepCopy();
            if (quantities != null) {
                for (String kind : new String[]{"products", "sizes"}) {
                    if (!quantities.has(kind) || !quantities.get(kind).isJsonObject()) {
                        continue;
                    }
                    for (Map.Entry<String, JsonElement> entry : quantities.getAsJsonObject(kind).entrySet()) {
                        JsonObject row = row(updated, Long.parseLong(entry.getKey()));
                        if (row == null) {
                            throw Backend.error(404, "No cart row " + entry.getKey());
                        }
                        row.addProperty("quantity", entry.getValue().getAsInt());
                    }
                }
            }
            for (int i = updated.size() - 1; i >= 0; i--) {
                if (updated.get(i).getAsJsonObject().get("quantity").getAsInt() <= 0) {
                    updated.remove(i);
                }
            }
            for (JsonElement row : updated) {
                checkLimits(backend, updated, row.getAsJsonObject().get("widget_id").getAsLong(), row.getAsJsonObject().get("product_id").getAsLong(), 0);
            }
            backend.data.getAsJsonObject("carts").getAsJsonObject(token(body.get("api_session_token"))).add("rows", updated);
            // No body: the app reads nothing back
            return new Backend.Raw("application/json", new byte[0]);
        });
    }

    // ---- catalog

    static JsonArray catalog(Backend backend, long gid) {
        JsonObject gadget = backend.gadget(gid);
        if (!gadget.has("catalog")) {
            throw Backend.error(404, "Gadget " + gid + " is not a take-away gadget");
        }
        return gadget.getAsJsonArray("catalog");
    }

    /** The product of the gadget's catalog with this id, or null. */
    static JsonObject product(Backend backend, long gid, long id) {
        for (JsonElement e : catalog(backend, gid)) {
            JsonObject item = e.getAsJsonObject();
            if (item.get("id").getAsLong() == id && "item".equals(item.get("type").getAsString())) {
                return item;
            }
        }
        return null;
    }

    private JsonObject item(long gid, long id, String type) {
        for (JsonElement e : catalog(backend, gid)) {
            JsonObject item = e.getAsJsonObject();
            if (item.get("id").getAsLong() == id && (type == null || type.equals(item.get("type").getAsString()))) {
                return item;
            }
        }
        throw Backend.error(404, "No " + (type == null ? "item" : type) + " " + id);
    }

    private List<JsonObject> children(long gid, long parentId, String type) {
        List<JsonObject> children = new ArrayList<>();
        for (JsonElement e : catalog(backend, gid)) {
            JsonObject item = e.getAsJsonObject();
            if (parentId(item) == parentId && (type == null || type.equals(item.get("type").getAsString()))) {
                children.add(item);
            }
        }
        return children;
    }

    private static long parentId(JsonObject item) {
        return item.has("parent_id") ? item.get("parent_id").getAsLong() : 0;
    }

    private void descendants(long gid, long parentId, List<JsonObject> into) {
        for (JsonObject child : children(gid, parentId, null)) {
            into.add(child);
            descendants(gid, child.get("id").getAsLong(), into);
        }
    }

    private interface Filter {
        boolean accept(JsonObject product);
    }

    private JsonArray products(long gid, Filter filter) {
        JsonArray products = new JsonArray();
        for (JsonElement e : catalog(backend, gid)) {
            JsonObject item = e.getAsJsonObject();
            if ("item".equals(item.get("type").getAsString()) && filter.accept(item)) {
                products.add(view(gid, item));
            }
        }
        return products;
    }

    /** An item as the app reads it: counts for a category, its category's name for a product. */
    private JsonObject view(long gid, JsonObject item) {
        JsonObject view = item.deepCopy();
        view.remove("new");
        view.remove("hot");
        long id = item.get("id").getAsLong();
        if ("category".equals(item.get("type").getAsString())) {
            view.addProperty("items_count", children(gid, id, null).size());
            view.addProperty("products_count", children(gid, id, "item").size());
        } else {
            for (JsonElement e : catalog(backend, gid)) {
                if (e.getAsJsonObject().get("id").getAsLong() == item.get("parent_id").getAsLong()) {
                    view.add("category_name", e.getAsJsonObject().get("name"));
                }
            }
        }
        return view;
    }

    /**
     * A page of a level (category_id, none for the top), of products or categories only (load), or
     * the matches of search[text] in it, or anywhere below it with scope all_levels.
     */
    private Object page(Backend.Request request) {
        long gid = request.longParam("gid");
        long categoryId = request.param("category_id") == null ? 0 : request.longParam("category_id");
        String search = request.param("search[text]");
        String load = request.param("load");
        List<JsonObject> items;
        if (search != null && "all_levels".equals(request.param("scope"))) {
            items = new ArrayList<>();
            descendants(gid, categoryId, items);
        } else {
            items = children(gid, categoryId, null);
        }
        String type = "items".equals(load) ? "item" : "categories".equals(load) ? "category" : null;
        String text = search == null ? null : search.toLowerCase(Locale.ROOT);
        items.removeIf(item -> type != null && !type.equals(item.get("type").getAsString())
                || text != null && !item.get("name").getAsString().toLowerCase(Locale.ROOT).contains(text));
        return paged(request, items, gid);
    }

    /** The app-wide search: products of every take-away gadget whose name holds search[text]. */
    private Object searchAll(Backend.Request request) {
        String text = String.valueOf(request.param("search[text]")).toLowerCase(Locale.ROOT);
        JsonArray all = new JsonArray();
        for (JsonElement gadget : backend.data.getAsJsonArray("gadgets")) {
            if (gadget.getAsJsonObject().has("catalog")) {
                long gid = gadget.getAsJsonObject().get("id").getAsLong();
                List<JsonObject> found = new ArrayList<>();
                for (JsonElement e : catalog(backend, gid)) {
                    JsonObject item = e.getAsJsonObject();
                    if ("item".equals(item.get("type").getAsString()) && item.get("name").getAsString().toLowerCase(Locale.ROOT).contains(text)) {
                        found.add(item);
                    }
                }
                for (JsonElement view : viewsOf(gid, found)) {
                    view.getAsJsonObject().addProperty("added_widget_id", gid);
                    all.add(view);
                }
            }
        }
        List<JsonObject> items = new ArrayList<>();
        all.forEach(e -> items.add(e.getAsJsonObject()));
        return paged(request, items, null);
    }

    private JsonArray viewsOf(long gid, List<JsonObject> items) {
        JsonArray views = new JsonArray();
        items.forEach(item -> views.add(view(gid, item)));
        return views;
    }

    /** {"items": the page's items, "total_pages_count"}; pages start at 1. */
    private JsonObject paged(Backend.Request request, List<JsonObject> items, Long gid) {
        int perPage = request.param("per_page") == null ? PER_PAGE : Integer.parseInt(request.param("per_page"));
        int page = request.param("page") == null ? 1 : Integer.parseInt(request.param("page"));
        JsonArray pageItems = new JsonArray();
        for (int i = (page - 1) * perPage; i >= 0 && i < Math.min(items.size(), page * perPage); i++) {
            pageItems.add(gid == null ? items.get(i) : view(gid, items.get(i)));
        }
        JsonObject result = new JsonObject();
        result.add("items", pageItems);
        result.addProperty("total_pages_count", Math.max(1, (items.size() + perPage - 1) / perPage));
        return result;
    }

    /** The next or previous category, or product, under the same parent; 404 when there is none. */
    private Object neighbour(Backend.Request request, String type) {
        long gid = request.longParam("gid");
        String dir = request.param("dir");
        if (!"next".equals(dir) && !"prev".equals(dir)) {
            throw Backend.error(404, "Not found: " + dir);
        }
        JsonObject item = item(gid, request.longParam("id"), type);
        List<JsonObject> siblings = children(gid, parentId(item), type);
        int index = siblings.indexOf(item) + ("next".equals(dir) ? 1 : -1);
        if (index < 0 || index >= siblings.size()) {
            throw Backend.error(404, "No " + dir + " " + ("item".equals(type) ? "product" : type));
        }
        return view(gid, siblings.get(index));
    }

    // ---- carts

    private static String token(Object token) {
        String value = token instanceof JsonElement ? ((JsonElement) token).isJsonNull() ? null : ((JsonElement) token).getAsString() : (String) token;
        if (value == null || value.isEmpty()) {
            throw Backend.error(422, "api_session_token is missing");
        }
        return value;
    }

    private static JsonArray rows(Backend backend, String token) {
        if (!backend.data.has("carts")) {
            backend.data.add("carts", new JsonObject());
        }
        JsonObject carts = backend.data.getAsJsonObject("carts");
        if (!carts.has(token)) {
            JsonObject cart = new JsonObject();
            cart.add("rows", new JsonArray());
            carts.add(token, cart);
        }
        return carts.getAsJsonObject(token).getAsJsonArray("rows");
    }

    private static JsonObject row(JsonArray rows, long id) {
        for (JsonElement e : rows) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean isPlain(JsonObject row) {
        return !row.has("size_id") && !row.has("custom_price") && row.getAsJsonArray("subproducts").isEmpty();
    }

    private static JsonObject moved(int added, int removed) {
        JsonObject answer = new JsonObject();
        answer.addProperty("items_added", added);
        answer.addProperty("items_removed", removed);
        return answer;
    }

    private static float num(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsFloat() : 0;
    }

    private static Integer intOrNull(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsInt() : null;
    }

    private static Long longOrNull(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsLong();
    }

    private static JsonObject settings(Backend backend, long gid) {
        JsonObject gadget = backend.gadget(gid);
        return gadget.has("settings") ? gadget.getAsJsonObject("settings") : new JsonObject();
    }

    private static boolean flag(JsonObject settings, String name) {
        return settings.has(name) && settings.get(name).getAsBoolean();
    }

    /**
     * Refuses (422) when the units of the product in these rows, plus extra, pass its stock or its
     * per-order maximum.
     */
    private static void checkLimits(Backend backend, JsonArray rows, long gid, long productId, int extra) {
        JsonObject product = product(backend, gid, productId);
        int units = extra;
        for (JsonElement e : rows) {
            JsonObject row = e.getAsJsonObject();
            if (row.get("product_id").getAsLong() == productId && row.get("widget_id").getAsLong() == gid) {
                units += row.get("quantity").getAsInt();
            }
        }
        Integer stock = product == null ? Integer.valueOf(0) : intOrNull(product, "remaining_quantity");
        if (stock != null && units > stock) {
            throw Backend.error(422, stock == 0 ? "This product is not available" : "Only " + stock + " left in stock");
        }
        Integer max = product == null ? null : intOrNull(product, "max_quantity_per_order");
        if (max != null && units > max) {
            throw Backend.error(422, "At most " + max + " per order");
        }
    }

    /**
     * Adds units of a product (with a priced size, options and a custom price where the gadget
     * allows them) to a token's cart, to an equal row unless isNew; returns the units added.
     */
    static int addToCart(Backend backend, String token, long gid, long productId, Long sizeId, List<Long> optionIds,
                         Float customPrice, int quantity, boolean isNew) {
        JsonObject product = product(backend, gid, productId);
        if (product == null) {
            throw Backend.error(404, "No product " + productId);
        }
        if (product.has("deleted_at") && !product.get("deleted_at").isJsonNull()) {
            throw Backend.error(422, "This product is not available");
        }
        if (quantity < 1) {
            throw Backend.error(422, "Quantity must be at least 1");
        }
        JsonObject settings = settings(backend, gid);
        float price = num(product, "price");
        if (product.has("priced_sizes") && !product.getAsJsonArray("priced_sizes").isEmpty()) {
            JsonObject size = sizeOf(product, sizeId);
            if (size == null) {
                throw Backend.error(422, "Choose a size");
            }
            price = num(size, "price");
        } else if (sizeId != null) {
            throw Backend.error(422, "This product has no sizes");
        }
        TreeSet<Long> options = new TreeSet<>(optionIds);
        if (product.has("subproducts")) {
            for (JsonElement group : product.getAsJsonArray("subproducts")) {
                int chosen = 0;
                for (JsonElement child : group.getAsJsonObject().getAsJsonArray("children")) {
                    chosen += options.contains(child.getAsJsonObject().get("id").getAsLong()) ? 1 : 0;
                }
                if (group.getAsJsonObject().get("limited").getAsBoolean() && chosen > 1) {
                    throw Backend.error(422, "Choose one " + group.getAsJsonObject().get("name").getAsString());
                }
            }
        }
        for (Long option : options) {
            if (optionOf(product, option) == null) {
                throw Backend.error(422, "No option " + option);
            }
        }
        if (!flag(settings, "allow_custom_prices")) {
            customPrice = null;
        }
        float unitPrice = customPrice != null ? customPrice : price;
        if (unitPrice < 0 || unitPrice == 0 && !flag(settings, "allow_purchase_with_zero_price")) {
            throw Backend.error(422, "This price is not allowed");
        }
        JsonArray rows = rows(backend, token);
        checkLimits(backend, rows, gid, productId, quantity);
        if (!isNew) {
            for (JsonElement e : rows) {
                JsonObject row = e.getAsJsonObject();
                TreeSet<Long> rowOptions = new TreeSet<>();
                row.getAsJsonArray("subproducts").forEach(o -> rowOptions.add(o.getAsJsonObject().get("subproduct_id").getAsLong()));
                if (row.get("widget_id").getAsLong() == gid && row.get("product_id").getAsLong() == productId
                        && Objects.equals(longOrNull(row.get("size_id")), sizeId) && rowOptions.equals(options)
                        && Objects.equals(row.has("custom_price") ? row.get("custom_price").getAsFloat() : null, customPrice)) {
                    row.addProperty("quantity", row.get("quantity").getAsInt() + quantity);
                    return quantity;
                }
            }
        }
        long id = nextRowId(backend);
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("widget_id", gid);
        row.addProperty("product_id", productId);
        if (sizeId != null) {
            row.addProperty("size_id", sizeId);
        }
        if (customPrice != null) {
            row.addProperty("custom_price", customPrice);
        }
        row.addProperty("quantity", quantity);
        JsonArray rowOptions = new JsonArray();
        for (Long option : options) {
            JsonObject o = new JsonObject();
            o.addProperty("id", ++id);
            o.addProperty("subproduct_id", option);
            rowOptions.add(o);
        }
        row.add("subproducts", rowOptions);
        rows.add(row);
        return quantity;
    }

    private static long nextRowId(Backend backend) {
        long max = 0;
        for (Map.Entry<String, JsonElement> cart : backend.data.getAsJsonObject("carts").entrySet()) {
            for (JsonElement row : cart.getValue().getAsJsonObject().getAsJsonArray("rows")) {
                max = Math.max(max, row.getAsJsonObject().get("id").getAsLong());
                for (JsonElement option : row.getAsJsonObject().getAsJsonArray("subproducts")) {
                    max = Math.max(max, option.getAsJsonObject().get("id").getAsLong());
                }
            }
        }
        return max + 1;
    }

    private static JsonObject sizeOf(JsonObject product, Long sizeId) {
        if (sizeId != null && product.has("priced_sizes")) {
            for (JsonElement size : product.getAsJsonArray("priced_sizes")) {
                if (size.getAsJsonObject().get("id").getAsLong() == sizeId) {
                    return size.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static JsonObject optionOf(JsonObject product, long optionId) {
        if (product.has("subproducts")) {
            for (JsonElement group : product.getAsJsonArray("subproducts")) {
                for (JsonElement child : group.getAsJsonObject().getAsJsonArray("children")) {
                    if (child.getAsJsonObject().get("id").getAsLong() == optionId) {
                        return child.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    /** Empties a token's cart, e.g. once its order is placed. */
    static void clearCart(Backend backend, String token) {
        JsonArray rows = rows(backend, token);
        while (rows.size() > 0) {
            rows.remove(0);
        }
    }

    /**
     * A token's cart as the app reads it (TakeAwayOrder): rows as items with their product, size,
     * options, unit price and availability; the gadgets they come from; the first gadget's tax;
     * the total with the tax when it is not included.
     */
    static JsonObject cart(Backend backend, String token) {
        JsonArray items = new JsonArray();
        JsonArray widgets = new JsonArray();
        float subtotal = 0;
        for (JsonElement e : rows(backend, token)) {
            JsonObject row = e.getAsJsonObject();
            long gid = row.get("widget_id").getAsLong();
            JsonObject product = product(backend, gid, row.get("product_id").getAsLong());
            JsonObject size = product == null ? null : sizeOf(product, longOrNull(row.get("size_id")));
            int quantity = row.get("quantity").getAsInt();
            Integer stock = product == null ? Integer.valueOf(0) : intOrNull(product, "remaining_quantity");
            boolean available = product != null && (!product.has("deleted_at") || product.get("deleted_at").isJsonNull())
                    && (stock == null || stock > 0) && (size != null) == row.has("size_id");
            float price = row.has("custom_price") ? row.get("custom_price").getAsFloat()
                    : size != null ? num(size, "price") : product == null ? 0 : num(product, "price");
            JsonObject item = new JsonObject();
            item.addProperty("id", row.get("id").getAsLong());
            item.addProperty("item_type", size != null ? "size" : "product");
            item.add("name", product == null ? JsonNull.INSTANCE : product.get("name"));
            if (product != null) {
                JsonObject productView = product.deepCopy();
                productView.remove("new");
                productView.remove("hot");
                productView.addProperty("added_widget_id", gid);
                item.add("product", productView);
            }
            if (size != null) {
                item.add("size", size.deepCopy());
            }
            item.addProperty("quantity", quantity);
            item.addProperty("price", price);
            item.addProperty("available", available);
            JsonArray options = new JsonArray();
            float optionsPrice = 0;
            for (JsonElement o : row.getAsJsonArray("subproducts")) {
                JsonObject option = product == null ? null : optionOf(product, o.getAsJsonObject().get("subproduct_id").getAsLong());
                JsonObject sub = new JsonObject();
                sub.add("id", o.getAsJsonObject().get("id"));
                sub.addProperty("item_type", "subproduct");
                sub.add("name", option == null ? JsonNull.INSTANCE : option.get("name"));
                sub.addProperty("quantity", quantity);
                sub.addProperty("price", option == null ? 0 : num(option, "price"));
                optionsPrice += option == null ? 0 : num(option, "price");
                options.add(sub);
            }
            item.add("subproducts", options);
            items.add(item);
            if (available) {
                subtotal += (price + optionsPrice) * quantity;
            }
            if (!widgets.contains(new JsonPrimitive(gid))) {
                widgets.add(gid);
            }
        }
        JsonObject settings = widgets.isEmpty() ? new JsonObject() : settings(backend, widgets.get(0).getAsLong());
        float tax = num(settings, "tax_percent");
        boolean included = flag(settings, "tax_is_included");
        JsonObject order = new JsonObject();
        order.addProperty("status", "new");
        order.add("items", items);
        order.add("widgets", widgets);
        order.addProperty("tax_percent", tax);
        order.addProperty("tax_is_included", included);
        order.add("tax_title", settings.has("tax_title") ? settings.get("tax_title") : JsonNull.INSTANCE);
        order.addProperty("total", Math.round((included ? subtotal : subtotal * (1 + tax / 100)) * 100) / 100f);
        return order;
    }
}
