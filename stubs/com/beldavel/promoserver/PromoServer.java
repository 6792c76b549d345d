// Stands in for the game maker's promo server (the URL the game passes to LLPromoFetcherLinksRequest
// and LLPromoFetcherVisitActiveUnit): a small HTTP server on this machine's loopback address and an
// ephemeral port. GET ?placement=&version= answers {"version", "promoUnit"} with the units of that
// placement; a POST is a visit {"promoId"} and needs the authorization header (else 401).
package com.beldavel.promoserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PromoServer
{
    /** Each config request, as {placement, version}. */
    public final List<String[]> configRequests = new CopyOnWriteArrayList<String[]>();
    /** Each visit accepted, as {promoId, authorization}. */
    public final List<String[]> visits = new CopyOnWriteArrayList<String[]>();

    private final List<Map<String, Object>> units = new CopyOnWriteArrayList<Map<String, Object>>();
    private final int version;
    private final HttpServer server;

    public PromoServer(int version) throws IOException
    {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url()
    {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/promo";
    }

    public void addUnit(String placement, String promoType, String urlBrowser, String urlApp, int priority, String promoId)
    {
        Map<String, Object> unit = new LinkedHashMap<String, Object>();
        unit.put("promoType", promoType);
        unit.put("placement", placement);
        unit.put("urlBrowser", urlBrowser);
        unit.put("urlApp", urlApp);
        unit.put("priority", priority);
        unit.put("promoId", promoId);
        units.add(unit);
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        int code = 200;
        String body = "";
        if ("POST".equals(exchange.getRequestMethod()))
        {
            String authorization = exchange.getRequestHeaders().getFirst("authorization");
            JsonObject visit = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            if (authorization == null)
            {
                code = 401;
            }
            else
            {
                visits.add(new String[] {visit.get("promoId").getAsString(), authorization});
            }
        }
        else
        {
            Map<String, String> query = new HashMap<String, String>();
            if (exchange.getRequestURI().getRawQuery() != null)
            {
                for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
                {
                    String[] parts = pair.split("=", 2);
                    query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
                }
            }
            configRequests.add(new String[] {query.get("placement"), query.get("version")});
            List<Map<String, Object>> placementUnits = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> unit : units)
            {
                if (unit.get("placement").equals(query.get("placement")))
                {
                    placementUnits.add(unit);
                }
            }
            Map<String, Object> config = new LinkedHashMap<String, Object>();
            config.put("version", version);
            config.put("promoUnit", placementUnits);
            body = new Gson().toJson(config);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody())
        {
            output.write(bytes);
        }
    }
}
