package com.zoho.apt.api;

import com.zoho.apt.connect.Connector;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Calls of the remote record service, each a POST through Connector.secureConnect.
 */
public class CreatorAPI {

	private static final CreatorAPI INSTANCE = new CreatorAPI();

	private CreatorAPI() {
	}

	public static CreatorAPI getInstance() {
		return INSTANCE;
	}

	/**
	 * Posts body to apiUrl + owner/appName/form/formLinkName, with params as the query.
	 */
	public String addRecords(String apiUrl, String owner, String appName, String formLinkName, JSONObject params, JSONObject body, Properties proxy) throws IOException {
		String url = apiUrl + owner + "/" + appName + "/form/" + formLinkName + query(params); //No i18N
		return Connector.secureConnect(url, null, "POST", body, proxy); //No i18N
	}

	/**
	 * Posts payload to apiUrl + owner/appName/bulkwrite; params, when not null, make the query.
	 */
	public String bulkWrite(String apiUrl, String owner, String appName, Properties headers, JSONObject params, JSONObject payload, Properties proxy) throws IOException {
		String url = apiUrl + owner + "/" + appName + "/bulkwrite" + query(params); //No i18N
		return Connector.secureConnect(url, headers, "POST", payload, proxy); //No i18N
	}

	private static String query(JSONObject params) throws UnsupportedEncodingException {
		if (params == null || params.isEmpty()) {
			return "";
		}
		StringBuilder query = new StringBuilder();
		for (String key : params.keySet()) {
			query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(params.get(key).toString(), "UTF-8")); //No i18N
		}
		return query.toString();
	}
}
