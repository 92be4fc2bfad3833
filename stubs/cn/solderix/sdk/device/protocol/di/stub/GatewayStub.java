/*
 * Stand-in for the Bluetooth gateway and its access controller (AC) that DIClient calls over HTTP; the real
 * gateway commands other machines and can't be had here. LOCAL paths (no prefix) act on the first gateway of the data
 * file; AC paths sit under /api, name the gateway with mac= and carry an access_token issued by /api/oauth2/token.
 * It serves only the paths DIClient requests and answers from state kept in memory, loaded from a JSON data file
 * (stubs/gateway.json). Successes answer OK (or JSON); failures answer plain text (an OAuth2 JSON error for the
 * token) with a 4xx or 5xx status.
 * Run: GatewayStub <port> <data file>; it binds 127.0.0.1 only.
 */
package cn.solderix.sdk.device.protocol.di.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayStub {

    private final JSONObject ac;
    private final Map<String, JSONObject> gateways = new LinkedHashMap<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, Set<String>> connected = new HashMap<>();
    private final Set<String> paired = new HashSet<>();
    private final Set<String> scanning = new HashSet<>();
    private final Set<String> tokens = new HashSet<>();
    /**
     * Every accepted write in order, as "device-mac handle HEX" (MAC and hex upper case).
     */
    public final List<String> writes = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        GatewayStub stub = new GatewayStub(Integer.parseInt(args[0]), args[1]);
        System.out.println("Gateway stand-in listening on http://127.0.0.1:" + stub.port() + " (Ctrl-C stops it)");
    }

    public GatewayStub(int port, String dataFile) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        ac = data.getJSONObject("ac");
        data.getJSONArray("gateways").forEach(g -> gateways.put(norm(((JSONObject) g).getString("mac")), (JSONObject) g));
        data.getJSONArray("devices").forEach(d -> devices.put(norm(((JSONObject) d).getString("mac")), (JSONObject) d));
        // answer without the 40 ms delayed-ACK wait on every request
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            answer = answer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    query(exchange.getRequestURI().getRawQuery()), body, exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (RuntimeException e) {
            code = e instanceof Failure ? ((Failure) e).code : 400;
            answer = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String request, Map<String, String> query, String body, String authorization) {
        boolean viaAc = request.matches("\\w+ /api/.*");
        String route = viaAc ? request.replaceFirst(" /api/", " /") : request;
        Matcher m;
        if (viaAc && route.equals("POST /oauth2/token")) {
            return token(authorization);
        }
        if (viaAc && !tokens.contains(query.get("access_token"))) {
            throw new Failure(401, "invalid access_token");
        }
        if (viaAc && route.equals("GET /cassia/hubs")) {
            JSONArray online = new JSONArray();
            gateways.values().stream().filter(g -> "online".equals(g.getString("status"))).forEach(online::add);
            return online.toJSONString();
        }
        if (viaAc && (m = match("GET /cassia/hubs/([^/]+)", route)) != null) {
            return gateway(m.group(1)).toJSONString();
        }
        if (viaAc && route.equals("POST /cassia/reboot")) {
            // a reboot drops the gateway's connections and stops its scan
            String mac = norm(gateway(query.get("mac")).getString("mac"));
            connected.remove(mac);
            scanning.remove(mac);
            return "OK";
        }
        if (viaAc && (m = match("POST /aps/scan/(open|close)", route)) != null) {
            List<String> aps = new ArrayList<>();
            JSON.parseObject(body).getJSONArray("aps").forEach(ap -> aps.add(norm(gateway((String) ap).getString("mac"))));
            if ("open".equals(m.group(1))) {
                scanning.addAll(aps);
            } else {
                scanning.removeAll(aps);
            }
            return "OK";
        }
        String gatewayMac = norm(viaAc ? gateway(query.get("mac")).getString("mac") : gateways.keySet().iterator().next());
        Set<String> links = connected.computeIfAbsent(gatewayMac, k -> new LinkedHashSet<>());
        if (route.equals("GET /gap/nodes") && "connected".equals(query.get("connection_state"))) {
            JSONArray nodes = new JSONArray();
            for (String mac : links) {
                JSONObject device = devices.get(mac);
                nodes.add(new JSONObject(true).fluentPut("type", device.getString("type"))
                        .fluentPut("bdaddrs", new JSONObject(true).fluentPut("bdaddr", device.getString("mac")).fluentPut("bdaddType", device.getString("type")))
                        .fluentPut("name", device.getString("name")).fluentPut("connectionState", "connected")
                        .fluentPut("id", device.getString("mac")).fluentPut("pairStatus", paired.contains(mac) ? "paired" : "unpaired"));
            }
            return new JSONObject().fluentPut("nodes", nodes).toJSONString();
        }
        if (route.equals("POST /gap/batch-connect")) {
            List<String> macs = new ArrayList<>();
            JSON.parseObject(body).getJSONArray("list").forEach(o -> macs.add(connectable(((JSONObject) o).getString("addr"), ((JSONObject) o).getString("type"))));
            links.addAll(macs);
            return "OK";
        }
        if ((m = match("POST /gap/nodes/([^/]+)/connection", route)) != null) {
            links.add(connectable(m.group(1), JSON.parseObject(body).getString("type")));
            return "OK";
        }
        if ((m = match("DELETE /gap/nodes/([^/]+)/connection", route)) != null) {
            if (!links.remove(norm(device(m.group(1)).getString("mac")))) {
                throw new Failure(409, "device not connected");
            }
            return "OK";
        }
        if ((m = match("GET /gatt/nodes/([^/]+)/characteristics", route)) != null) {
            JSONArray found = new JSONArray();
            device(m.group(1)).getJSONArray("characteristics").stream()
                    .filter(c -> ((JSONObject) c).getString("uuid").equalsIgnoreCase(query.get("uuid")))
                    .forEach(c -> found.add(new JSONObject(true).fluentPut("uuid", ((JSONObject) c).getString("uuid")).fluentPut("handle", ((JSONObject) c).getInteger("handle"))));
            return found.toJSONString();
        }
        if ((m = match("GET /gatt/nodes/([^/]+)/handle/(\\d+)/value(?:/([0-9A-Fa-f]+))?", route)) != null) {
            JSONObject device = device(m.group(1));
            String handle = m.group(2);
            JSONObject characteristic = device.getJSONArray("characteristics").stream().map(c -> (JSONObject) c)
                    .filter(c -> c.getString("handle").equals(handle)).findFirst()
                    .orElseThrow(() -> new Failure(404, "unknown handle " + handle));
            if (m.group(3) == null) {
                return new JSONObject(true).fluentPut("handle", characteristic.getInteger("handle")).fluentPut("value", characteristic.getString("value")).toJSONString();
            }
            characteristic.put("value", m.group(3).toUpperCase());
            writes.add(device.getString("mac") + " " + handle + " " + m.group(3).toUpperCase());
            return "OK";
        }
        if ((m = match("POST /management/nodes/([^/]+)/pair", route)) != null) {
            paired.add(norm(device(m.group(1)).getString("mac")));
            return "OK";
        }
        if ((m = match("DELETE /management/nodes/([^/]+)/bond", route)) != null) {
            paired.remove(norm(device(m.group(1)).getString("mac")));
            return "OK";
        }
        throw new Failure(404, "no such path: " + request);
    }

    private String token(String authorization) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((ac.getString("key") + ":" + ac.getString("secret")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(authorization)) {
            throw new Failure(401, "{\"error\":\"invalid_client\"}");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        // The answer gives expires_in 3600, yet this stub keeps every issued token valid until the
        // process stops; under OAuth2 a client must expect a token to stop working once that many
        // seconds pass.
        return new JSONObject(true).fluentPut("token_type", "bearer").fluentPut("access_token", token).fluentPut("expires_in", 3600).toJSONString();
    }

    private String connectable(String mac, String type) {
        JSONObject device = device(mac);
        if (!device.getString("type").equals(type)) {
            throw new Failure(500, "connect failed: " + mac + " has a " + device.getString("type") + " address");
        }
        return norm(device.getString("mac"));
    }

    private JSONObject gateway(String mac) {
        JSONObject gateway = mac == null ? null : gateways.get(norm(mac));
        if (gateway == null) {
            throw new Failure(404, "unknown gateway " + mac);
        }
        return gateway;
    }

    private JSONObject device(String mac) {
        JSONObject device = devices.get(norm(mac));
        if (device == null) {
            throw new Failure(404, "unknown device " + mac);
        }
        return device;
    }

    private static String norm(String mac) {
        return mac.replace(":", "").toUpperCase();
    }

    private static Matcher match(String regex, String route) {
        Matcher m = Pattern.compile(regex).matcher(route);
        return m.matches() ? m : null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                try {
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return query;
    }
}
