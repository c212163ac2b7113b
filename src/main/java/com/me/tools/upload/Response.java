/*
 * Collects Creator API responses keyed by form link name, each held as a JSONArray whose first
 * element carries that form's result. The default constructor seeds "customerid" with the creator
 * ID from ZCUtil. The two setResponse overloads merge in either a bulk-write "data" map or one
 * form's "result" array. isRecordAdded and getRowID read element 0 and treat a missing code as
 * 3000, which counts as success.
 */
package com.me.tools.upload;

import com.me.tools.zcutil.ZCUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Response {
	
	private HashMap<String, JSONArray> response = null;

	public Response() {
		
		response = new HashMap<>();
		JSONArray customerID = new JSONArray();
		ZCUtil zcu = ZCUtil.getInstance();
		customerID.put(zcu.getCreatorId());
		response.put("customerid", customerID);
		
	}
	
	public Response(HashMap<String, JSONArray> newResponse) {
		
		response = newResponse;
		
	}
	
	/**
	 * Each form under "data" replaces any earlier entry of the same name; on a parse failure the
	 * error is printed and the map is left as it was.
	 */
	public void setResponse(String respStr) {
		
		try {
			
			JSONObject resJson = new JSONObject(respStr);
			JSONObject data = resJson.getJSONObject("data");
			
			Iterator<String> iterator = data.keySet().iterator();

            while (iterator.hasNext()) {
                String formName = iterator.next();
                response.put(formName, data.getJSONArray(formName));
            }
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void setResponse(String respStr, String formName) {
		
		try {

			JSONObject resJson = new JSONObject(respStr);
			JSONArray data = resJson.getJSONArray("result");
			// Copies data.ID up to the first result so getRowID can read it directly; the array is
			// changed in place before it is stored.
			JSONObject zeroth = data.getJSONObject(0);
			if(zeroth.has("data")) {
				zeroth.put("ID", zeroth.getJSONObject("data").getString("ID"));	
			}			
			data.put(0, zeroth);
			response.put(formName, data);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public boolean isRecordAdded(String formName) {
		
		if(response.get(formName) != null) {
			
			JSONObject respObj = response.get(formName).getJSONObject(0);     //No i18N
			// A first element without "code" counts as added, since the default is 3000.
			int code = respObj.has("code")? respObj.getInt("code"): 3000;     //No i18N
			if(code == 3000) {
				
				return true; 
				
			}

		}
		
		return false;
		
	}
	
	public String getRowID(String formName) {
		
		try {

			if(response.get(formName) == null) {
				
				return null; 
				
			}
			
			JSONObject respObj = response.get(formName).getJSONObject(0);     //No i18N
			int code = respObj.has("code")? respObj.getInt("code"): 3000;     //No i18N
			if(code != 3000) {
				
				return null; 
				
			}
			
			return respObj.getString("ID");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	public JSONArray getResponse(String formName) {
		
		return response.getOrDefault(formName, null);
		
	}
	
	public HashMap<String, JSONArray> getResponse() {
		
		// Returns the live map, so changes made by callers, such as the "Error" entry Upload adds,
		// show up in this object.
		return response;
		
	}
	
	public String getResponseString() {
		
		return response.toString();
		
	}


}
