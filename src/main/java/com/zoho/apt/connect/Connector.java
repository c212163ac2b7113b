/*
 * Sends one HTTPS request and returns the response body as text. secureConnect opens the
 * connection, going through an HTTP proxy with Basic credentials when isValidProxy accepts the
 * proxy settings. It then applies the method, headers and payload, and reads the rate-limit
 * headers, sleeping a minute when limited. Finally it reads the body with readFromStream. Success
 * and error bodies are both returned as plain strings, so the return value alone does not tell
 * them apart.
 */
package com.zoho.apt.connect;

import com.me.tools.zcutil.ProxyAuthenticator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class Connector {

	private static final Logger LOGGER = Logger.getLogger(Connector.class.getName());

	public static String secureConnect(String reqUrl, Properties headers, String method,Object payLoad, Properties proxyDetails) throws IOException {
		URL url = new URL(reqUrl);
		HttpsURLConnection urlConn = null;
		if(isValidProxy(proxyDetails)){
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyDetails.getProperty("host"), Integer.parseInt(proxyDetails.getProperty("port"))));       
			String encodedUserPwd = Base64.getEncoder().encodeToString((proxyDetails.getProperty("username")+":"+proxyDetails.getProperty("password")).getBytes());
			urlConn =(HttpsURLConnection)url.openConnection(proxy);
			urlConn.setRequestProperty("Proxy-Authorization", "Basic "+encodedUserPwd);

			// Authenticator.setDefault is JVM-wide, so these credentials stay in effect for later
			// connections too, not only this one.
			Authenticator.setDefault(new ProxyAuthenticator(proxyDetails.getProperty("username"), 
					proxyDetails.getProperty("password")));
		}
		else{
			urlConn = (HttpsURLConnection) url.openConnection();
		}
		urlConn.setRequestMethod(method);
		urlConn.setAllowUserInteraction(false);
		urlConn.setDoOutput(true);
		urlConn.setRequestProperty("agent-type", "metrack");

		if(headers != null){
			for(String headerName : headers.stringPropertyNames()){
				urlConn.setRequestProperty(headerName, headers.getProperty(headerName));}
		}
		
		if(payLoad != null){
			OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
			try{
				wr.write(payLoad.toString());
			}catch(Exception e){
				e.printStackTrace();
			}finally {
				wr.flush();
			}			
		}		

		// getHeaderFields sends the request and waits for the response, so every header and the
		// payload must be set before this line.
		Map<String, List<String>> resHeader = urlConn.getHeaderFields();	
		
		// 100 is the value used when neither header is present, well above the threshold of 5.
		// Example: a header value of "3" makes remainingCalls 3, so the call sleeps 60 seconds
		// even on a 200 response.
		int remainingCalls = 100;
		// The first spelling wins if both are present; a non-numeric value makes parseInt throw
		// out of this method.
		if(resHeader != null && (resHeader.get("X-Rate-Limit-Remaining") != null || resHeader.get("X-RATELIMIT-REMAINING") != null)){
			if(resHeader.get("X-Rate-Limit-Remaining") != null){
				remainingCalls = Integer.parseInt(resHeader.get("X-Rate-Limit-Remaining").get(0));
			}else if(resHeader.get("X-RATELIMIT-REMAINING") != null){
				remainingCalls = Integer.parseInt(resHeader.get("X-RATELIMIT-REMAINING").get(0));
			}
		}
		// Back off for a minute when rate limited or close to the limit
		if((urlConn.getResponseCode() == 429) || (urlConn.getResponseCode() == 403) || (remainingCalls <= 5)){
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
		// Any code below 300 counts as success, and its body is read from the input stream.
		if(urlConn.getResponseCode() < 300){
			return readFromStream(urlConn.getInputStream()).toString();
		}else{
			// An error answer with no body gives null.
			StringBuffer errorBody = readFromStream(urlConn.getErrorStream());
			String errorMsg = errorBody == null ? null : errorBody.toString();
			LOGGER.severe(errorMsg);
			return errorMsg;
		}
	}
	/**
	 * Accepts a proxy only when host is non-null and not "" or " ", and port parses to a
	 * non-negative integer. Any exception, such as a missing or non-numeric port, gives false.
	 * Example: port "8080" gives true, "-1" gives false.
	 */
	private static boolean isValidProxy(Properties proxyProp){
		try{
			if(proxyProp == null){
				return false;
			}
			if((proxyProp.getProperty("host") == null) || (proxyProp.get("host").equals("")) || (proxyProp.get("host").equals(" "))){
				return false;
			}
			if(Integer.parseInt(proxyProp.getProperty("port")) >= 0){
				return true;
			}
			return false;
		}catch(Exception e){			
			return false;
		}			
	}

	/**
	 * Each line is followed by "\n", so "a\r\nb" becomes "a\nb\n". A null stream gives null, and a
	 * read error is logged and leaves whatever was read so far.
	 */
	public static StringBuffer readFromStream(InputStream ins) {
		BufferedReader in = null;
		StringBuffer sb = null;	
		try {
			if (ins != null) {
				sb = new StringBuffer();
				in = new BufferedReader(new InputStreamReader(ins));
				String line = null;
				while ((line = in.readLine()) != null) {
					sb.append(line).append("\n");
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception fe) {
				LOGGER.log(Level.SEVERE, fe.getMessage(), fe);
			}
		}
		return sb;
	}

}
