/*
 * Loads seed.json into the shared data object, then has each routes class's constructor register
 * its routes; start binds a loopback port and only then rewrites {backend} strings, because url()
 * reads the running server's port. Route paths become regexes in which each {name} matches a run
 * of non-slash characters. Serve tries routes in registration order, checking both method and
 * path, and runs each handler under this object's lock; the decoded path parameters overwrite any
 * query or form parameter of the same name. A handler returning NEXT passes the request on to
 * later matches. A null result goes out as an empty body with length -1, an HttpError as its own
 * status and body, and any other RuntimeException as a 500 whose message is the exception's text.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend: a small HTTP server on the JDK's HTTP server that serves the
 * endpoints the app calls, with real state, seeded from seed.json. Each area's endpoints live in
 * a routes class registered in the constructor. Errors go out as {"error": {"message": ...}} with
 * their status code.
 *
 * Run alone: java -cp <backend jar>:<gson jar> backend.Backend [port]
 */
public class Backend {

    public static final String APP = "/native/api/v17/apps/your_app_uid";
    public static final String TOKEN_HEADER = "X-User-Token";
    /** What a handler answers for a request that is another route's: several gadgets share a path. */
    public static final Object NEXT = new Object();

    /** The seed, changed in place as requests (or tests) change the data. */
    public final JsonObject data;
    final Gson gson = new Gson();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;

    public Backend() {
        try (InputStream in = Backend.class.getResourceAsStream("/seed.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        new AppRoutes(this);
        new FormEditorRoutes(this);
        new RequestsRoutes(this);
        new DeliveryRoutes(this);
        new CheckoutRoutes(this);
        new AccountRoutes(this);
        new MediaRoutes(this);
        new InformationRoutes(this);
        new FeedRoutes(this);
        new EventsRoutes(this);
        new TakeAwayRoutes(this);
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend listening on " + backend.url());
    }

    public synchronized Backend start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
        pointAtSelf(data);
        return this;
    }

    /**
     * Seed strings that start with {backend} name this server's own URLs (media, feeds): they get
     * its address once it listens.
     */
    private void pointAtSelf(JsonElement element) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if (value.isJsonPrimitive() && value.getAsString().startsWith("{backend}")) {
                    entry.setValue(new JsonPrimitive(url() + value.getAsString().substring("{backend}".length())));
                } else {
                    pointAtSelf(value);
                }
            }
        } else if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                pointAtSelf(item);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Registers a handler for a method and a path whose {name} segments become parameters.
     */
    public void route(String method, String path, Handler handler) {
        Matcher names = Pattern.compile("\\{([^}]+)}").matcher(path);
        List<String> params = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        int last = 0;
        while (names.find()) {
            regex.append(Pattern.quote(path.substring(last, names.start()))).append("([^/]+?)");
            params.add(names.group(1));
            last = names.end();
        }
        regex.append(Pattern.quote(path.substring(last)));
        routes.add(new Route(method, Pattern.compile(regex.toString()), params, handler));
    }

    /** The seed's gadget with this id. */
    public JsonObject gadget(long id) {
        for (JsonElement gadget : data.getAsJsonArray("gadgets")) {
            if (gadget.getAsJsonObject().get("id").getAsLong() == id) {
                return gadget.getAsJsonObject();
            }
        }
        throw error(404, "No gadget " + id);
    }

    public static HttpError error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return new HttpError(status, body);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Request request = new Request(exchange);
            Map<String, String> queryAndForm = new HashMap<>(request.params);
            for (Route route : routes) {
                Matcher matcher = route.pattern.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    request.params.clear();
                    request.params.putAll(queryAndForm);
                    for (int i = 0; i < route.params.size(); i++) {
                        request.params.put(route.params.get(i), URLDecoder.decode(matcher.group(i + 1), "UTF-8"));
                    }
                    Object result;
                    synchronized (this) {
                        result = route.handler.handle(request);
                    }
                    if (result == NEXT) {
                        continue;
                    }
                    send(exchange, 200, result);
                    return;
                }
            }
            throw error(404, "Not found: " + exchange.getRequestMethod() + " " + path);
        } catch (HttpError e) {
            send(exchange, e.status, e.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, error(500, String.valueOf(e)).body);
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int status, Object result) throws IOException {
        byte[] bytes;
        String type = "application/json; charset=utf-8";
        if (result == null) {
            // What Retrofit reads as no body: a Void call's answer.
            bytes = new byte[0];
        } else if (result instanceof Raw) {
            bytes = ((Raw) result).bytes;
            type = ((Raw) result).contentType;
        } else {
            bytes = (result instanceof JsonElement ? result.toString() : gson.toJson(result)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public interface Handler {
        Object handle(Request request);
    }

    /** A body that is not JSON: an image or a feed. */
    public static class Raw {
        final String contentType;
        final byte[] bytes;

        public Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public static class HttpError extends RuntimeException {
        final int status;
        final JsonObject body;

        HttpError(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> params;
        final Handler handler;

        Route(String method, Pattern pattern, List<String> params, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.params = params;
            this.handler = handler;
        }
    }

    /**
     * A request's path, query and form parameters in one map, its JSON body and its user token.
     */
    public static class Request {
        public final Map<String, String> params = new HashMap<>();
        public final String token;
        public final byte[] rawBody;
        public final String contentType;
        private JsonObject json;

        Request(HttpExchange exchange) throws IOException {
            token = exchange.getRequestHeaders().getFirst(TOKEN_HEADER);
            contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            rawBody = body.toByteArray();
            parseForm(exchange.getRequestURI().getRawQuery());
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(rawBody, StandardCharsets.UTF_8));
            }
        }

        private void parseForm(String form) throws IOException {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public long longParam(String name) {
            String value = params.get(name);
            if (value == null) {
                throw error(422, name + " is missing");
            }
            return Long.parseLong(value);
        }

        /** The JSON body, or an empty object. */
        public JsonObject json() {
            if (json == null) {
                String text = new String(rawBody, StandardCharsets.UTF_8).trim();
                json = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
            }
            return json;
        }
    }
}
