package com.zenlara.android.scorepredict.tools;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

// HTTP transport of the web service (a JSON POST per method) and of the live-score pages (GET).
// The system property "scorepredict.host" (e.g. http://127.0.0.1:8089) sends every request to that
// address instead, with the original host kept as the first path segment.
public class ApiClient
{
	private String baseUrl;

	public ApiClient(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	public BaseResponse callService(Context context, String method, Map<String, String> parameters)
	{
		return request(context, method, parameters);
	}

	public ServiceResponse request(Context context, String method, Map<String, String> parameters)
	{
		return send(baseUrl + method, new JSONObject(parameters).toString(), null);
	}

	public ServiceResponse fetch(Context context, String url)
	{
		return send(url, null, null);
	}

	public ServiceResponse fetchWithHeaders(Context context, String url, ArrayList<String[]> headers)
	{
		return send(url, null, headers);
	}

	private static String address(String url)
	{
		String host = System.getProperty("scorepredict.host");
		if (host == null || host.isEmpty())
			return url;
		return host + "/" + url.substring(url.indexOf("://") + 3);
	}

	// Returns the body of any HTTP answer with NoError, and NetworkIssue when there is no answer.
	private static ServiceResponse send(String url, String json, ArrayList<String[]> headers)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(address(url)).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (headers != null)
				for (String[] header : headers)
					connection.setRequestProperty(header[0], header[1]);
			if (json != null)
			{
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(json.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; in != null && (n = in.read(buffer)) > 0; )
				body.write(buffer, 0, n);
			return new ServiceResponse(body.toString("UTF-8"), ErrorCode.NoError, connection.getResponseMessage());
		}
		catch (Exception ex)
		{
			return new ServiceResponse(null, ErrorCode.NetworkIssue, ex.toString());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
