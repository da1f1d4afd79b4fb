/*
 * The constructor first turns each seeded order's created_days_ago into an ISO created_at, counted
 * back from the moment of construction, and then registers the routes. Every payment route checks
 * that the gadget's payment_solutions list holds its solution, then calls placeOrder. placeOrder
 * keeps only the cart's available rows, with their options' catalog ids, and adds the delivery
 * option's price when a location is given. It rounds the total to cents and gives the order the
 * highest existing id plus one. It then clears the session's cart through TakeAwayRoutes. Points
 * use integer steps: with total 25, points_reward 10 and amount_for_points 5, paying costs
 * ceil(25*10/5)=50 points, and any other payment by a logged-in user earns (long)(25/5)*10=50.
 * Reorder re-adds each product that still exists and skips any whose addToCart throws; if nothing
 * was added it answers 422, otherwise it returns the refreshed cart.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Take-away checkout and orders: placing the session's cart as an order (cash and the like,
 * points, invoice, Stripe token, PayPal identifier), the user's orders by period, and reorder.
 *
 * Orders live in data "orders" ({"user_id"} of a logged-in buyer, else null; seeded ones give
 * "created_days_ago" instead of "created_at"). An order is the cart's available items with status
 * "new", the cart's total (with its tax) plus the gadget's "delivery" option price when a delivery
 * address comes with it; the cart is then emptied. Points: a purchase earns
 * points_reward for each amount_for_points of its total; paying with points costs its total at
 * that rate and is refused when the user has too few.
 */
class CheckoutRoutes {

    private static final String CART = Backend.APP + "/gadgets/{id}/take_away/cart";

    private final Backend backend;

    CheckoutRoutes(Backend backend) {
        this.backend = backend;
        for (JsonElement order : orders()) {
            JsonObject seeded = order.getAsJsonObject();
            if (seeded.has("created_days_ago")) {
                Instant created = Instant.now().minus(seeded.remove("created_days_ago").getAsLong(), ChronoUnit.DAYS);
                seeded.addProperty("created_at", created.truncatedTo(ChronoUnit.SECONDS).toString());
            }
        }
        backend.route("POST", CART + "/process.json", request -> {
            // Points, card and PayPal payments have routes of their own
            String solution = String.valueOf(request.param("cart[payment_solution]"));
            if (solution.matches("points|stripe|paypal")) {
                throw Backend.error(422, "This payment is not available");
            }
            checkPayment(request, solution);
            JsonObject location = null;
            if (request.param("cart[delivery_location][address]") != null) {
                location = new JsonObject();
                for (String field : new String[]{"address", "city", "country", "latitude", "longitude"}) {
                    location.addProperty(field, request.param("cart[delivery_location][" + field + "]"));
                }
            }
            placeOrder(request, solution, location, null);
            return null;
        });
        backend.route("POST", CART + "/purchase/points.json", request -> {
            checkPayment(request, "points");
            placeOrder(request, "points", null, null);
            return null;
        });
        backend.route("POST", CART + "/request_invoice.json", request -> {
            checkPayment(request, "invoice");
            placeOrder(request, "invoice", null, null);
            return null;
        });
        backend.route("POST", CART + "/purchase/stripe.json", request -> {
            checkPayment(request, "stripe");
            placeOrder(request, "stripe", null, required(request, "stripe_token"));
            return null;
        });
        backend.route("POST", CART + "/confirm.json", request -> {
            checkPayment(request, "paypal");
            placeOrder(request, "paypal", null, required(request, "identifier"));
            return null;
        });
        backend.route("GET", Backend.APP + "/end_users/orders/period/{period}.json", request -> {
            long userId = user(backend, request).get("id").getAsLong();
            String period = request.param("period");
            Instant since;
            switch (period) {
                case "week": since = Instant.now().minus(7, ChronoUnit.DAYS); break;
                case "month": since = Instant.now().minus(30, ChronoUnit.DAYS); break;
                case "all": since = Instant.EPOCH; break;
                default: throw Backend.error(404, "No period " + period);
            }
            JsonArray list = new JsonArray();
            for (JsonElement element : orders()) {
                JsonObject order = element.getAsJsonObject();
                if (!order.get("user_id").isJsonNull() && order.get("user_id").getAsLong() == userId
                        && !Instant.parse(order.get("created_at").getAsString()).isBefore(since)) {
                    list.add(view(order));
                }
            }
            JsonObject response = new JsonObject();
            response.add("orders", list);
            return response;
        });
        backend.route("POST", Backend.APP + "/gadgets/{id}/take_away/orders/{order}/reorder.json", request -> {
            long userId = user(backend, request).get("id").getAsLong();
            long id = request.longParam("order");
            JsonObject order = null;
            for (JsonElement element : orders()) {
                JsonObject candidate = element.getAsJsonObject();
                if (candidate.get("id").getAsLong() == id && !candidate.get("user_id").isJsonNull()
                        && candidate.get("user_id").getAsLong() == userId) {
                    order = candidate;
                }
            }
            if (order == null) {
                throw Backend.error(404, "No order " + id);
            }
            String session = request.json().has("api_session_token") ? request.json().get("api_session_token").getAsString() : null;
            int added = 0;
            for (JsonElement element : order.getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject();
                long gadgetId = gadgetOf(order, item);
                long productId = item.getAsJsonObject("product").get("id").getAsLong();
                if (product(gadgetId, productId) != null) {
                    List<Long> options = new ArrayList<>();
                    if (item.has("subproduct_ids")) {
                        item.getAsJsonArray("subproduct_ids").forEach(option -> options.add(option.getAsLong()));
                    }
                    Long sizeId = item.has("size") && !item.get("size").isJsonNull() ? item.getAsJsonObject("size").get("id").getAsLong() : null;
                    try {
                        addToCart(session, gadgetId, productId, sizeId, options, item.get("quantity").getAsInt());
                        added++;
                    } catch (Backend.HttpError e) {
                        // its size or stock is gone: left out like a removed product
                    }
                }
            }
            if (added == 0) {
                throw Backend.error(422, "The products of this order are no longer available");
            }
            return cart(session);
        });
    }

    /** The user the request's token names (the account routes' users); 401 without one. */
    static JsonObject user(Backend backend, Backend.Request request) {
        return AccountRoutes.user(backend, request.token);
    }

    private JsonObject userOrNull(Backend.Request request) {
        return request.token == null ? null : user(backend, request);
    }

    private JsonArray orders() {
        if (!backend.data.has("orders")) {
            backend.data.add("orders", new JsonArray());
        }
        return backend.data.getAsJsonArray("orders");
    }

    private JsonObject settings(Backend.Request request) {
        return backend.gadget(request.longParam("id")).getAsJsonObject("settings");
    }

    /** Refuses a payment the gadget does not offer. */
    private void checkPayment(Backend.Request request, String solution) {
        JsonArray solutions = settings(request).getAsJsonArray("payment_solutions");
        if (solutions == null || !solutions.contains(new JsonPrimitive(solution))) {
            throw Backend.error(422, "This payment is not available");
        }
    }

    private static String required(Backend.Request request, String name) {
        String value = request.param(name);
        if (value == null || value.trim().isEmpty()) {
            throw Backend.error(422, name + " is missing");
        }
        return value;
    }

    private static double number(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    /** Turns the session's cart into an order with status new and empties the cart. */
    private void placeOrder(Backend.Request request, String solution, JsonObject location, String paymentId) {
        String session = request.param("api_session_token");
        JsonObject cart = cart(session);
        JsonArray items = new JsonArray();
        for (JsonElement element : cart.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            if (item.get("available").getAsBoolean()) {
                item.add("subproduct_ids", optionIds(session, item.get("id").getAsLong()));
                items.add(item);
            }
        }
        if (items.size() == 0) {
            throw Backend.error(422, "Your cart is empty");
        }
        JsonObject settings = settings(request);
        double total = number(cart, "total");
        if (location != null && settings.has("delivery_options")) {
            for (JsonElement option : settings.getAsJsonArray("delivery_options")) {
                if ("delivery".equals(option.getAsJsonObject().get("name").getAsString())) {
                    total += number(option.getAsJsonObject(), "price");
                }
            }
        }
        total = Math.round(total * 100) / 100.0;

        JsonObject user = userOrNull(request);
        double reward = number(settings, "points_reward");
        double amount = number(settings, "amount_for_points");
        if ("points".equals(solution)) {
            if (user == null) {
                throw Backend.error(401, "Please log in");
            }
            long cost = amount > 0 ? (long) Math.ceil(total * reward / amount) : 0;
            long points = (long) number(user, "total_points");
            if (amount <= 0 || reward <= 0 || points < cost) {
                throw Backend.error(422, "Not enough points: " + cost + " needed, " + points + " available");
            }
            user.addProperty("total_points", points - cost);
        } else if (user != null && amount > 0) {
            user.addProperty("total_points", (long) number(user, "total_points") + (long) (total / amount) * (long) reward);
        }

        JsonObject order = new JsonObject();
        long id = 0;
        for (JsonElement other : orders()) {
            id = Math.max(id, other.getAsJsonObject().get("id").getAsLong());
        }
        order.addProperty("id", id + 1);
        order.add("user_id", user == null ? null : user.get("id"));
        order.addProperty("status", "new");
        order.addProperty("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        order.add("items", items);
        for (String field : new String[]{"widgets", "tax_percent", "tax_is_included", "tax_title"}) {
            order.add(field, cart.get(field));
        }
        order.addProperty("total", total);
        order.addProperty("payment_solution", solution);
        order.add("delivery_location", location);
        order.addProperty("payment_id", paymentId);
        orders().add(order);
        TakeAwayRoutes.clearCart(backend, session);
    }

    /** The catalog ids of the options of a cart row (the cart shows the rows' own ids). */
    private JsonArray optionIds(String session, long rowId) {
        JsonArray ids = new JsonArray();
        for (JsonElement row : backend.data.getAsJsonObject("carts").getAsJsonObject(session).getAsJsonArray("rows")) {
            if (row.getAsJsonObject().get("id").getAsLong() == rowId) {
                row.getAsJsonObject().getAsJsonArray("subproducts").forEach(option -> ids.add(option.getAsJsonObject().get("subproduct_id")));
            }
        }
        return ids;
    }

    /** An order as the app sees it: products no longer in the shop are marked deleted. */
    private JsonObject view(JsonObject order) {
        JsonObject view = order.deepCopy();
        view.remove("user_id");
        for (JsonElement item : view.getAsJsonArray("items")) {
            item.getAsJsonObject().remove("subproduct_ids");
            JsonObject product = item.getAsJsonObject().getAsJsonObject("product");
            if (product(gadgetOf(order, item.getAsJsonObject()), product.get("id").getAsLong()) == null) {
                product.addProperty("deleted_at", order.get("created_at").getAsString());
            }
        }
        return view;
    }

    /** The gadget an order's row was added from. */
    private static long gadgetOf(JsonObject order, JsonObject item) {
        JsonElement gadget = item.getAsJsonObject("product").get("added_widget_id");
        return gadget != null ? gadget.getAsLong() : order.getAsJsonArray("widgets").get(0).getAsLong();
    }

    private JsonObject product(long gadgetId, long productId) {
        JsonObject product = TakeAwayRoutes.product(backend, gadgetId, productId);
        return product == null || product.has("deleted_at") && !product.get("deleted_at").isJsonNull() ? null : product;
    }

    private JsonObject cart(String session) {
        return TakeAwayRoutes.cart(backend, session);
    }

    private void addToCart(String session, long gadgetId, long productId, Long sizeId, List<Long> options, int quantity) {
        TakeAwayRoutes.addToCart(backend, session, gadgetId, productId, sizeId, options, null, quantity, false);
    }
}
