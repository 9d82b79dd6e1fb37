// Stand-in for the outside servers, for tests and the start: a plain local HTTP server (the JDK's) on a free
// loopback port, playing the prediction game's web service (GameService), its error log, and the live-score
// sites (LiveSites). start() points the app's ApiClient at it through the system property scorepredict.host;
// it then routes on the first path segment, the original host.
package com.zenlara.android.scorepredict.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StubServer
{
	// Function and Error of every LogError call
	public final List<String[]> loggedErrors = Collections.synchronizedList(new ArrayList<String[]>());
	private final HttpServer server;
	private final GameService game;
	private final LiveSites sites;

	private StubServer() throws Exception
	{
		StubData data = new StubData();
		game = new GameService(data);
		sites = new LiveSites(data);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static StubServer start() throws Exception
	{
		StubServer stub = new StubServer();
		System.setProperty("scorepredict.host", stub.address());
		return stub;
	}

	public void stop()
	{
		server.stop(0);
		if (address().equals(System.getProperty("scorepredict.host")))
			System.clearProperty("scorepredict.host");
	}

	public String address()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange)
	{
		int status = 404;
		String answer = "Not found", type = "text/plain";
		try
		{
			String[] parts = exchange.getRequestURI().getRawPath().split("/", 3);
			String host = parts.length > 1 ? parts[1] : "", path = "/" + (parts.length > 2 ? parts[2] : "");
			String query = exchange.getRequestURI().getRawQuery();
			if (path.contains("/webservice.asmx/"))
			{
				String method = path.substring(path.lastIndexOf('/') + 1);
				Map<String, String> params = params(exchange, query);
				Object inner = null;
				if (host.equals("service.example") && method.equals("LogError"))
				{
					loggedErrors.add(new String[] { params.get("Function"), params.get("Error") });
					inner = "OK";
				} else if (host.equals("www.predictions.example"))
					inner = game.call(method, params);
				if (inner != null)
				{
					status = 200;
					answer = new JSONObject().put("d", inner.toString()).toString();
					type = "application/json; charset=utf-8";
				}
			} else
			{
				String page = sites.page(host, URLDecoder.decode(path, "UTF-8"), query);
				if (page != null)
				{
					status = 200;
					answer = page;
					type = page.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
				}
			}
		} catch (Exception ex)
		{
			status = 500;
			answer = ex.toString();
		}
		try
		{
			byte[] body = answer.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(status, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception ex)
		{
			exchange.close();
		}
	}

	// The parameters of a JSON body (values as strings or numbers), a form-urlencoded body and the query string
	private static Map<String, String> params(HttpExchange exchange, String query) throws Exception
	{
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		String body = bytes.toString("UTF-8").trim();
		Map<String, String> params = new HashMap<>();
		for (String text : new String[] { query, body.startsWith("{") ? null : body })
			for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&"))
				if (!pair.isEmpty())
				{
					String[] kv = pair.split("=", 2);
					params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
		if (body.startsWith("{"))
		{
			JSONObject json = new JSONObject(body);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				params.put(key, json.isNull(key) ? null : String.valueOf(json.get(key)));
			}
		}
		return params;
	}

	// Runs the stand-in alone until stopped, e.g. for a try with curl
	public static void main(String[] args) throws Exception
	{
		System.out.println(start().address());
	}
}
