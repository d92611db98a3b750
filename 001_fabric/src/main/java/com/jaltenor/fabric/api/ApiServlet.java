/*
 * Dispatches HTTP calls under /api to annotated methods of registered beans. start stores the body
 * limit, auditor and OpenAPI setting in static fields and starts the web server; register adds
 * Route records to a copy-on-write list that service reads on every call. service picks a route by
 * its segments, verb, specificity and Accept format. call then authenticates the caller, builds
 * Params from the path, query and body, binds them to the method's arguments by reflection, runs
 * the method inside the bean's call and writes the result with Writers. Any throwable ends in
 * fail, which maps its cause to a status and an error body; authenticated calls are audited with
 * passwords masked.
 */
package com.jaltenor.fabric.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.jaltenor.cdbms.WebServer;
import com.jaltenor.cdbms.exceptions.UnauthorizedException;
import com.jaltenor.cdbms.lut.LuTypeNotFoundException;
import com.jaltenor.fabric.api.context.AuditInfoForApi;
import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.api.request.ApiRequest;
import com.jaltenor.fabric.api.writers.Writers;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.authentication.AuthenticationServices;
import com.jaltenor.fabric.authentication.exceptions.AuthenticationException;
import com.jaltenor.fabric.authentication.exceptions.FabricJwtException;
import com.jaltenor.fabric.authentication.exceptions.InvalidJWTException;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.managedbean.Result;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The servlet that serves the managed beans' endpoints over HTTP, under {@code /api/}. An
 * endpoint's URL is {@code /api/[<bean name>/]<path>}, where the path is the annotation's path
 * (a method name when empty) and {@code {param}} segments bind to the method parameter of that
 * name. Among several matching paths the one with literal segments first wins; among endpoints
 * with the same path the Accept header picks the format (JSON unless asked otherwise). Other
 * parameters bind from the query string, the form or the keys of a JSON body object. Endpoints
 * that require authentication take the JWT of the {@code jwt} cookie or of an
 * {@code Authorization: Bearer} header, and their calls are audited. {@code /api/openapi.json}
 * describes the endpoints.
 */
public final class ApiServlet extends HttpServlet {
    private static final Log log = Log.a(ApiServlet.class);
    private static final String PREFIX = "/api";
    private static final String OPENAPI = "openapi.json";
    /**
     * register writes this list and every request thread reads it. Copy-on-write lets service
     * stream a snapshot while beans are still being added.
     */
    private static final List<Route> ROUTES = new CopyOnWriteArrayList<>();
    /**
     * Unlimited until start replaces it. It is read again on each body read, so the supplier can
     * change the limit at run time.
     */
    private static volatile LongSupplier maxPostBytes = () -> Long.MAX_VALUE;
    /**
     * Null until start, and while it is null audit does nothing.
     */
    private static volatile Auditor auditor;
    private static volatile boolean openApiRequireAuth = true;

    /**
     * Instances are created only by start.
     */
    private ApiServlet() {
    }

    /**
     * Starts the servlet.
     *
     * @param maxPostBytes      the largest accepted request body, in bytes
     * @param auditor           receives one audit entry per call
     * @param openApiRequireAuth whether reading the API description needs authentication
     */
    public static void start(LongSupplier maxPostBytes, Auditor auditor, boolean openApiRequireAuth) {
        ApiServlet.maxPostBytes = maxPostBytes;
        ApiServlet.auditor = auditor;
        ApiServlet.openApiRequireAuth = openApiRequireAuth;
        try {
            WebServer.start(PREFIX + "/*", new ApiServlet(), maxPostBytes.getAsLong());
        } catch (Exception e) {
            // Any start failure becomes unchecked and keeps the original exception as its cause.
            throw new IllegalStateException("Failed to start the web server: " + e.getMessage(), e);
        }
    }

    /**
     * Adds the endpoints of one bean.
     */
    public static void register(List<BaseMB.EndpointMethod> endpoints) {
        // Routes are only ever appended. Registering the same endpoints twice gives equal
        // candidates, and service takes the first one that produces the chosen format.
        for (BaseMB.EndpointMethod e : endpoints) {
            ROUTES.add(Route.of(e.bean(), e.method()));
        }
    }

    /**
     * Hands the audit entry of a call to the auditor; a failing auditor is logged.
     */
    static void audit(String method, ApiRequest request, String userName, AuditInfoForApi info, String error, Map<String, String> params) {
        // The field is read once into a local, so a concurrent start cannot swap it between the
        // null check and the call.
        Auditor a = auditor;
        if (a == null) {
            return;
        }
        try {
            // Without audit info the execution id is null and internal is false.
            a.audit(method, userName, info == null ? null : info.getExecutionId(), info != null && info.isInternalSession(),
                    ApiRequest.getRemoteHost(request.unwrap()), request.unwrap().getProtocol(), error, params);
        } catch (Exception e) {
            log.error("Failed to audit the web API call " + method, e);
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Empty pieces are dropped, so /api/a//b/ and /api/a/b match the same routes, and a
        // request with no path info has zero segments.
        String[] segments = Arrays.stream(Util.def(req.getPathInfo(), "").split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        // Stays JSON until a format is chosen, so failures before that choice are answered in
        // JSON.
        Endpoint.Produce produce = Endpoint.Produce.JSON;
        try {
            // The API description is checked before the routes, so a GET route whose template is
            // exactly openapi.json is never reached.
            if (segments.length == 1 && segments[0].equals(OPENAPI) && req.getMethod().equals("GET")) {
                openApi(req, resp);
                return;
            }
            List<Route> matching = ROUTES.stream().filter(r -> r.matches(segments)).toList();
            if (matching.isEmpty()) {
                // Gives 404 when no template fits the path, and 405 below when templates fit but
                // none accepts the verb.
                throw new ApiServletException("No endpoint at " + req.getRequestURI(), StatusCode.NOT_FOUND.code());
            }
            List<Route> byVerb = matching.stream().filter(r -> r.verbs().contains(req.getMethod())).toList();
            if (byVerb.isEmpty()) {
                throw new ApiServletException("Method " + req.getMethod() + " is not allowed at " + req.getRequestURI(), StatusCode.METHOD_NOT_ALLOWED.code());
            }
            // Example: for /api/users/me, both users/{id} (binary 10 = 2) and users/me (binary 11
            // = 3) match. best is 3, so only the literal route stays a candidate.
            long best = byVerb.stream().mapToLong(Route::specificity).max().orElse(0);
            List<Route> candidates = byVerb.stream().filter(r -> r.specificity() == best).toList();
            produce = produce(req.getHeader("Accept"), candidates);
            Endpoint.Produce p = produce;
            // Takes the first candidate that declares the chosen format, and otherwise the first
            // candidate.
            Route route = candidates.stream().filter(r -> r.produces(p)).findFirst().orElse(candidates.getFirst());
            call(route, produce, segments, req, resp);
        } catch (Throwable e) {
            fail(e, produce, req, resp);
        }
    }

    private void call(Route route, Endpoint.Produce produce, String[] segments, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Stays null for endpoints without authentication, and then no audit entry is written.
        AuthenticatedUser user = null;
        if (route.ws().requireAuthentication()) {
            user = authenticate(req);
            // The bean's authorize is consulted only for endpoints that require authentication.
            if (!route.bean().authorize(user)) {
                throw new ApiServletException(user.name() + " is not allowed to call " + route.name(), StatusCode.FORBIDDEN.code());
            }
        }
        ApiRequest request = new ApiRequest(req, user);
        ApiResponse response = new ApiResponse(resp);
        // Parameters are read and bound before the try, so a bad or missing parameter fails with
        // 400 without invoking the method and without an audit entry.
        Params params = params(route, segments, req);
        Object[] args = bind(route.method(), params);
        // A one-element array lets the lambda pass the audit info out. It stays null if the bean's
        // call fails before running the lambda.
        AuditInfoForApi[] auditInfo = new AuditInfoForApi[1];
        String error = null;
        try {
            route.bean().call(route.name(), request, response, ctx -> {
                auditInfo[0] = ctx.auditInfo();
                Object result = invoke(route, args);
                // A Result's onReturn hook runs after the method returns and before the result is
                // written.
                if (result instanceof Result r && r.getOnReturn() != null) {
                    r.getOnReturn().run();
                }
                // Nothing is written for a null result, when the endpoint took the output stream,
                // or when the response is already committed.
                if (result != null && !response.isStreamed() && !resp.isCommitted()) {
                    write(route, result, produce, resp);
                }
            });
        } catch (Exception e) {
            // Uses the message of the same cause that fail answers with, or its toString when it
            // has no message.
            error = Util.def(cause(e).getMessage(), cause(e).toString());
            throw e;
        } finally {
            if (user != null) {
                // Runs on success and on failure alike, but only for authenticated calls;
                // auditInfo[0] may still be null here.
                audit(route.name(), request, user.name(), auditInfo[0], error, params.audit());
            }
        }
    }

    private static Object invoke(Route route, Object[] args) throws Exception {
        try {
            // Unwraps the reflective wrapper so that the method's own Exception reaches the audit
            // and fail. A cause that is not an Exception stays wrapped.
            return route.method().invoke(route.bean(), args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception ex) {
                throw ex;
            }
            throw e;
        }
    }

    private static void write(Route route, Object result, Endpoint.Produce produce, HttpServletResponse resp) throws Exception {
        resp.setContentType(Writers.contentType(produce));
        OutputStream out = resp.getOutputStream();
        // A raw endpoint writes a byte[] result as it is and any other result as its string in
        // UTF-8, bypassing the format writers.
        if (route.ws().isRaw()) {
            out.write(result instanceof byte[] b ? b : String.valueOf(result).getBytes(StandardCharsets.UTF_8));
        } else {
            // Nulls are serialized unless the method carries serializeNull with the value false.
            Endpoint.serializeNull sn = route.method().getAnnotation(Endpoint.serializeNull.class);
            Writers.write(result, produce, sn == null || sn.value(), out);
        }
    }

    /**
     * The caller of the JWT in the "jwt" cookie or the Bearer header; 401 when there is none or
     * it is not valid.
     */
    private static AuthenticatedUser authenticate(HttpServletRequest req) {
        // The cookie takes precedence: the Authorization header is read only when there is no
        // cookie JWT.
        String jwt = new ApiRequest(req, null).cookieJwt();
        String header = req.getHeader("Authorization");
        // The prefix is compared case-insensitively over 7 characters. For example, "bearer abc "
        // gives the token "abc".
        if (Util.isEmpty(jwt) && header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            jwt = header.substring(7).trim();
        }
        if (Util.isEmpty(jwt)) {
            throw new ApiServletException("Authentication required", StatusCode.UNAUTHORIZED.code());
        }
        AuthenticatedUser user;
        try {
            user = AuthenticationServices.instance().byJwt(jwt);
        } catch (FabricJwtException | InvalidJWTException | AuthenticationException e) {
            // Every JWT failure becomes the same 401 without the underlying reason.
            throw new ApiServletException("Invalid JWT", StatusCode.UNAUTHORIZED.code());
        }
        if (user == null) {
            throw new ApiServletException("Invalid JWT", StatusCode.UNAUTHORIZED.code());
        }
        return user;
    }

    /**
     * The first format named in the Accept header that a candidate produces; otherwise JSON when
     * a candidate produces it, else the first candidate's first format.
     */
    private static Endpoint.Produce produce(String accept, List<Route> candidates) {
        if (accept != null) {
            for (String a : accept.toLowerCase().split(",")) {
                for (Endpoint.Produce p : Endpoint.Produce.values()) {
                    if (a.contains(p.name().toLowerCase()) && candidates.stream().anyMatch(r -> r.produces(p))) {
                        return p;
                    }
                }
            }
        }
        if (candidates.stream().anyMatch(r -> r.produces(Endpoint.Produce.JSON))) {
            return Endpoint.Produce.JSON;
        }
        // Reached only when no candidate produces JSON.
        return candidates.getFirst().ws().produce().length > 0 ? candidates.getFirst().ws().produce()[0] : Endpoint.Produce.JSON;
    }

    private static Params params(Route route, String[] segments, HttpServletRequest req) throws IOException {
        // Maps each template variable to the segment at its position.
        Map<String, String> path = route.pathParams(segments);
        // The container's parameter map holds the query string and, for form posts, the form
        // fields.
        Map<String, String[]> query = req.getParameterMap();
        String contentType = Util.def(req.getContentType(), "").toLowerCase();
        String body = null;
        JsonObject json = null;
        // Form and multipart bodies are left to the container and GET bodies are ignored; only
        // other bodies are read here.
        if (!req.getMethod().equals("GET") && !contentType.startsWith("application/x-www-form-urlencoded") && !contentType.startsWith("multipart/")) {
            long max = maxPostBytes.getAsLong();
            // A declared length over the limit is refused before any reading. A body of unknown
            // length reports -1 and is caught by the check after reading.
            if (req.getContentLengthLong() > max) {
                throw new ApiServletException("The request body is larger than " + max + " bytes", StatusCode.PAYLOAD_TOO_LARGE.code());
            }
            // Example: with max 1000 this reads up to 1001 bytes, and getting 1001 bytes means the
            // body is too large.
            byte[] bytes = req.getInputStream().readNBytes((int) Math.min(Integer.MAX_VALUE - 8, max + 1));
            if (bytes.length > max) {
                throw new ApiServletException("The request body is larger than " + max + " bytes", StatusCode.PAYLOAD_TOO_LARGE.code());
            }
            body = new String(bytes, StandardCharsets.UTF_8);
            // The body is parsed as JSON when the content type says so or when it looks like an
            // object. Only an object feeds named parameters; an array or a scalar leaves json
            // null.
            if (contentType.contains("json") || body.trim().startsWith("{")) {
                try {
                    JsonElement e = JsonParser.parseString(body);
                    json = e.isJsonObject() ? e.getAsJsonObject() : null;
                } catch (RuntimeException e) {
                    // A parse error is a 400 only for a declared JSON type. A body that merely
                    // starts with { stays a raw body.
                    if (contentType.contains("json")) {
                        throw new ApiServletException("Invalid JSON body: " + e.getMessage(), StatusCode.BAD_REQUEST.code());
                    }
                }
            }
        }
        return new Params(path, query, json, body);
    }

    /**
     * The arguments of the endpoint method: each {@link Endpoint.param} from the path, the JSON
     * body or the query/form, converted to the parameter's type; a String parameter without the
     * annotation gets the request body. Missing values are null (0/false for primitives).
     */
    private static Object[] bind(Method method, Params params) {
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            Class<?> c = parameter.getType();
            Type t = parameter.getParameterizedType();
            Endpoint.param p = parameter.getAnnotation(Endpoint.param.class);
            if (p == null) {
                // An unannotated String parameter gets the raw body, which is null for GET and
                // form posts. Any other unannotated parameter gets its type's default.
                args[i] = c == String.class ? params.body() : missing(c);
                continue;
            }
            String n = p.name();
            Object v;
            try {
                // Values are looked up in the path, then the JSON body, then the query or form. A
                // JSON null counts as absent and falls through to the query.
                if (params.path().containsKey(n)) {
                    v = convert(new String[]{params.path().get(n)}, t, c);
                } else if (params.json() != null && params.json().has(n) && !params.json().get(n).isJsonNull()) {
                    JsonElement e = params.json().get(n);
                    // A String parameter gets a JSON primitive's text, or the JSON text of an
                    // object or array. Other types are deserialized by Gson into the parameter's
                    // generic type.
                    v = c == String.class ? (e.isJsonPrimitive() ? e.getAsString() : e.toString()) : Json.get().gson().fromJson(e, t);
                } else if (params.query().containsKey(n)) {
                    v = convert(params.query().get(n), t, c);
                } else {
                    v = null;
                }
            } catch (RuntimeException e) {
                // Conversion errors, such as NumberFormatException, become a 400 that names the
                // parameter.
                throw new ApiServletException("Invalid value of parameter " + n + ": " + e.getMessage(), StatusCode.BAD_REQUEST.code());
            }
            // Required is checked after conversion, so a blank number, which converts to null,
            // counts as missing.
            if (v == null && p.required()) {
                throw new ApiServletException("Missing parameter " + n, StatusCode.BAD_REQUEST.code());
            }
            // Example: with no value, an int parameter gets 0 and an Integer parameter gets null.
            args[i] = v == null ? missing(c) : v;
        }
        return args;
    }

    private static Object convert(String[] values, Type t, Class<?> c) {
        if (values.length == 0) {
            return null;
        }
        // An array parameter takes repeated values, one per element, unless there is a single
        // value starting with [. For int[], ?ids=1&ids=2 gives {1, 2}, ?ids=5 gives {5}, and
        // ?ids=[1,2] is parsed as JSON by Gson.
        if (c.isArray() && (values.length > 1 || !values[0].trim().startsWith("["))) {
            Object array = Array.newInstance(c.getComponentType(), values.length);
            for (int i = 0; i < values.length; i++) {
                // A blank element converts to null, and Array.set on a primitive component then
                // throws, which bind answers with a 400.
                Array.set(array, i, scalar(values[i], c.getComponentType(), c.getComponentType()));
            }
            return array;
        }
        return scalar(values[0], t, c);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object scalar(String s, Type t, Class<?> c) {
        // String and Object parameters keep the text untrimmed, even when it is blank.
        if (c == String.class || c == Object.class) {
            return s;
        }
        // For any other type, blank text is null and so counts as absent.
        if (s.isBlank()) {
            return null;
        }
        String v = s.trim();
        if (c == boolean.class || c == Boolean.class) {
            // Only "true" in any case, or "1", gives true; any other text, such as "yes", gives
            // false.
            return v.equalsIgnoreCase("true") || v.equals("1");
        } else if (c == int.class || c == Integer.class) {
            return Integer.valueOf(v);
        } else if (c == long.class || c == Long.class) {
            return Long.valueOf(v);
        } else if (c == double.class || c == Double.class) {
            return Double.valueOf(v);
        } else if (c == float.class || c == Float.class) {
            return Float.valueOf(v);
        } else if (c == short.class || c == Short.class) {
            return Short.valueOf(v);
        } else if (c.isEnum()) {
            // Enum constants are matched by exact name after trimming, and an unknown name throws,
            // which becomes a 400.
            return Enum.valueOf((Class<? extends Enum>) c, v);
        }
        // Any other type is parsed as JSON by Gson with the parameter's generic type.
        return Json.get().gson().fromJson(v, t);
    }

    private static Object missing(Class<?> c) {
        // A one-element array of a primitive type holds that type's default, such as 0 for int or
        // false for boolean. Reference types get null.
        return c.isPrimitive() ? Array.get(Array.newInstance(c, 1), 0) : null;
    }

    /**
     * Answers a failed call with the status its exception implies and an "error" body; a call
     * whose answer has begun is only logged.
     */
    private static void fail(Throwable e, Endpoint.Produce produce, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Throwable cause = cause(e);
        int status = status(cause);
        String message = Util.def(cause.getMessage(), cause.toString());
        // Server errors that are not ApiServletExceptions are logged with their stack trace; other
        // failures are logged only at debug level.
        if (status >= 500 && !(cause instanceof ApiServletException)) {
            log.error("Web API call " + req.getMethod() + " " + req.getRequestURI() + " failed", cause);
        } else {
            log.debug("Web API call {} {} answered {}: {}", req.getMethod(), req.getRequestURI(), status, message);
        }
        // Once the response is committed its status can no longer change, so the failure is only
        // logged.
        if (resp.isCommitted()) {
            return;
        }
        // Drops any partly buffered body so that the error map is the only content.
        resp.resetBuffer();
        resp.setStatus(status);
        resp.setContentType(Writers.contentType(produce));
        try {
            // The error body uses the format negotiated for the call, or JSON when the failure
            // came before that choice.
            Writers.write(Map.of("error", message), produce, false, resp.getOutputStream());
        } catch (Exception we) {
            log.error("Failed to write the error answer", we);
        }
    }

    /**
     * The exception that tells the answer: the first ApiServletException in the cause chain,
     * else the innermost cause of reflective or wrapping exceptions.
     */
    private static Throwable cause(Throwable e) {
        // The whole chain is walked first, so an ApiServletException wrapped inside an endpoint's
        // exception still decides the status.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ApiServletException || t instanceof AuthenticationException || t instanceof UnauthorizedException) {
                return t;
            }
        }
        Throwable t = e;
        // Then only InvocationTargetException and plain RuntimeException wrappers are unwrapped,
        // matched by exact class. Example:
        // RuntimeException(InvocationTargetException(IOException)) yields the IOException, which
        // gives 500.
        while ((t instanceof InvocationTargetException || t.getClass() == RuntimeException.class) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    private static int status(Throwable e) {
        if (e instanceof ApiServletException ae) {
            return ae.code();
        } else if (e instanceof AuthenticationException ae) {
            // Uses the AuthenticationException's own code when it is non-zero, and 401 otherwise.
            return ae.code() != 0 ? ae.code() : StatusCode.UNAUTHORIZED.code();
        } else if (e instanceof FabricJwtException || e instanceof InvalidJWTException) {
            return StatusCode.UNAUTHORIZED.code();
        } else if (e instanceof UnauthorizedException) {
            // UnauthorizedException is answered with 403 rather than 401.
            return StatusCode.FORBIDDEN.code();
        } else if (e instanceof LuTypeNotFoundException) {
            return StatusCode.NOT_FOUND.code();
        }
        return StatusCode.INTERNAL_SERVER_ERROR.code();
    }

    /**
     * Writes an OpenAPI 3 description of the endpoints the caller may call.
     */
    @SuppressWarnings("unchecked")
    private static void openApi(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // With the flag on, a caller without a valid JWT gets 401. With it off, user is null and
        // each bean's authorize is asked with null.
        AuthenticatedUser user = openApiRequireAuth ? authenticate(req) : null;
        Map<String, Object> paths = new LinkedHashMap<>();
        List<Route> routes = new ArrayList<>(ROUTES);
        routes.sort(Comparator.comparing(Route::name));
        for (Route r : routes) {
            // A route is left out of the description unless its authorize yields true.
            if (!Util.safeExecution((Util.WrapFunction<Boolean>) () -> r.bean().authorize(user)).orElse(false)) {
                continue;
            }
            // Routes with the same template share one path item, which holds one operation per
            // verb.
            Map<String, Object> item = (Map<String, Object>) paths.computeIfAbsent(PREFIX + "/" + r.name(), k -> new LinkedHashMap<>());
            for (String verb : r.verbs()) {
                List<Object> parameters = new ArrayList<>();
                Map<String, Object> properties = new LinkedHashMap<>();
                for (Parameter p : r.method().getParameters()) {
                    Endpoint.param ep = p.getAnnotation(Endpoint.param.class);
                    if (ep == null) {
                        continue;
                    }
                    Map<String, Object> schema = Map.of("type", schemaType(p.getType()));
                    // A parameter is a path parameter when {name} appears in the template, and
                    // path parameters are always marked required.
                    boolean inPath = r.name().contains("{" + ep.name() + "}");
                    // For GET and DELETE, the other parameters are query parameters. For other
                    // verbs they become properties of a JSON request body.
                    if (inPath || verb.equals("GET") || verb.equals("DELETE")) {
                        parameters.add(Util.map("name", ep.name(), "in", inPath ? "path" : "query", "required", inPath || ep.required(),
                                "description", ep.description(), "schema", schema));
                    } else {
                        properties.put(ep.name(), Util.map("type", schemaType(p.getType()), "description", ep.description()));
                    }
                }
                Map<String, Object> content = new LinkedHashMap<>();
                // Content types are listed without their parameters: only the part before the
                // first semicolon is kept.
                Arrays.stream(r.ws().produce()).forEach(p -> content.put(Writers.contentType(p).split(";")[0], Map.of()));
                Map<String, Object> op = Util.map("tags", List.of(r.bean().tags()), "operationId", r.method().getName(),
                        "description", r.ws().description(), "parameters", parameters,
                        "responses", Map.of("200", Map.of("description", "OK", "content", content)));
                // A request body is described only when at least one parameter went into it.
                if (!properties.isEmpty()) {
                    op.put("requestBody", Map.of("content", Map.of("application/json", Map.of("schema", Map.of("type", "object", "properties", properties)))));
                }
                item.put(verb.toLowerCase(), op);
            }
        }
        resp.setContentType(Writers.contentType(Endpoint.Produce.JSON));
        Writers.write(Util.map("openapi", "3.0.3", "info", Map.of("title", "Web API", "version", "1"), "paths", paths), Endpoint.Produce.JSON, false, resp.getOutputStream());
    }

    private static String schemaType(Class<?> c) {
        if (c == boolean.class || c == Boolean.class) {
            return "boolean";
        } else if (c == int.class || c == Integer.class || c == long.class || c == Long.class || c == short.class) {
            return "integer";
        } else if (c == double.class || c == Double.class || c == float.class || c == Float.class) {
            return "number";
        } else if (c == String.class) {
            return "string";
        } else if (c.isArray() || Collection.class.isAssignableFrom(c)) {
            return "array";
        }
        // Any other type, such as a map or a bean, is described as an object.
        return "object";
    }

    /**
     * Receives the audit entry of a web API call.
     */
    @FunctionalInterface
    public interface Auditor {
        /**
         * Arguments come in the order audit passes them: executionId is null and internal is false
         * without audit info, and exception is null on success.
         */
        void audit(String method, String userName, String executionId, boolean internal, String remoteIP,
                   String protocol, String exception, Map<String, String> params);
    }

    /**
     * The values a call can bind: path variables, query/form parameters, the JSON body object
     * and the raw body.
     */
    private record Params(Map<String, String> path, Map<String, String[]> query, JsonObject json, String body) {
        /**
         * The password of a CREATE USER or ALTER USER command (also CREATE_USER, ALTER_USER): the
         * value after PASSWORD [=] (single- or double-quoted or one word, ? when it is a parameter).
         */
        private static final Pattern PASSWORD = Pattern.compile("(?i)(\\b(?:CREATE|ALTER)(?:\\s+|_)USER\\b[^;]*?\\bPASSWORD(?:\\s*=\\s*|\\s+))('(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|\\S+)");

        /**
         * The path and query/form values, for the audit entry; passwords masked as "****", as in the
         * audit entry of a command: a value named password, the password in a command's text, and
         * the value in params of a password given as ?.
         */
        Map<String, String> audit() {
            // Path values come first, and a query key with the same name replaces the path value
            // but keeps its position.
            Map<String, String> m = new LinkedHashMap<>(path);
            // A single value stays plain, and repeated values become text such as "[a, b]".
            query.forEach((k, v) -> m.put(k, v.length == 1 ? v[0] : Arrays.toString(v)));
            List<Integer> secret = new ArrayList<>();
            // A key named password, in any case, is masked whole. Other values have each CREATE or
            // ALTER USER password masked in place.
            m.replaceAll((k, v) -> v == null ? null : k.equalsIgnoreCase("password") ? "****" : PASSWORD.matcher(v).replaceAll(r -> {
                // A literal password is replaced by ****, and the text up to and including
                // PASSWORD is kept.
                if (!r.group(2).equals("?")) {
                    return Matcher.quoteReplacement(r.group(1) + "****");
                }
                // For a ?, records that parameter's index, which is the count of ? characters
                // before it. Example: "CREATE USER ? PASSWORD ?" gives index 1.
                secret.add((int) v.substring(0, r.start(2)).chars().filter(c -> c == '?').count());
                // The ? itself is kept, so the command text stays as it was sent.
                return Matcher.quoteReplacement(r.group());
            }));
            // Only the query or form value named params is masked at the recorded positions.
            String[] values = query.get("params");
            if (!secret.isEmpty() && values != null) {
                // A single value starting with [ is read as a JSON array; otherwise the repeated
                // values form the array.
                JsonArray array = values.length == 1 && values[0].trim().startsWith("[") ? JsonParser.parseString(values[0]).getAsJsonArray()
                        : Json.get().gson().toJsonTree(values).getAsJsonArray();
                // Indexes beyond the end of the array are skipped, so having fewer params than
                // placeholders does not fail.
                secret.stream().filter(i -> i < array.size()).forEach(i -> array.set(i, new JsonPrimitive("****")));
                m.put("params", array.toString());
            }
            return m;
        }
    }

    /**
     * One endpoint with its URL template (relative to /api/) split into segments.
     */
    private record Route(BaseMB<?> bean, Method method, Endpoint.webService ws, String name, String[] template, List<String> verbs) {
        /**
         * Builds the route from the method's webService annotation, which must be present.
         */
        static Route of(BaseMB<?> bean, Method method) {
            Endpoint.webService ws = method.getAnnotation(Endpoint.webService.class);
            String path = Util.isEmpty(ws.path()) ? method.getName() : ws.path();
            // A bean with an empty name serves at /api/<path>, and any other bean at
            // /api/<bean>/<path>.
            String name = Util.isEmpty(bean.name()) ? path : bean.name() + "/" + path;
            // Empty pieces are dropped so the stored name is normalized; for example, "/a//b/"
            // becomes "a/b".
            String[] template = Arrays.stream(name.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
            // Verbs are stored as enum names, such as GET, and service compares them with the
            // request method.
            return new Route(bean, method, ws, String.join("/", template), template, Arrays.stream(ws.verb()).map(Enum::name).toList());
        }

        boolean matches(String[] segments) {
            // Segment counts must be equal, and a variable matches exactly one non-empty segment.
            if (segments.length != template.length) {
                return false;
            }
            for (int i = 0; i < segments.length; i++) {
                if (!isVariable(template[i]) && !template[i].equals(segments[i])) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Higher for literal segments, earlier ones weighing more.
         */
        long specificity() {
            long s = 0;
            for (String segment : template) {
                // Each segment adds one bit, 1 for a literal and 0 for a variable, with the first
                // segment the most significant. Example: a/{x}/c gives binary 101 = 5 and {x}/b/c
                // gives 011 = 3. Only routes of equal length are compared, since matching needs
                // equal segment counts.
                s = (s << 1) | (isVariable(segment) ? 0 : 1);
            }
            return s;
        }

        boolean produces(Endpoint.Produce p) {
            return Arrays.asList(ws.produce()).contains(p);
        }

        Map<String, String> pathParams(String[] segments) {
            Map<String, String> m = new LinkedHashMap<>();
            for (int i = 0; i < template.length; i++) {
                if (isVariable(template[i])) {
                    // Strips the braces, so {id} against the segment 42 gives id=42. It is called
                    // only after matches, so segments has the template's length.
                    m.put(template[i].substring(1, template[i].length() - 1), segments[i]);
                }
            }
            return m;
        }

        private static boolean isVariable(String segment) {
            return segment.startsWith("{") && segment.endsWith("}");
        }
    }
}
