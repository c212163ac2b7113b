/*
 * Pushes an ApplicationData's add and update records to the "metrack" Creator application and
 * caches what was accepted. splitUpload sends add records as bulk writes of at most 30 forms and
 * 200 records per form. addRecord sends update records one form at a time, up to 200 per call.
 * Every API response goes into the shared Response, and successful batches go into allRecords,
 * which updateJSON writes encrypted, one file per form. Any exception is stored under "Error" in
 * the returned Response.
 */
package com.me.tools.upload;

import com.me.tools.zcutil.AESEncryption;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.ZCUtil;
import com.zoho.apt.api.CreatorAPI;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Upload {
	
	private static final Logger LOGGER = Logger.getLogger(Upload.class.getName());
	private Response resObj = null;
	/**
	 * Per form link name, this holds only the records of the last successful call for that form,
	 * because a later batch replaces an earlier one.
	 */
	private JSONObject allRecords = new JSONObject();
	
	public Upload() {
		resObj = new Response();
	}
	
	/**
	 * Overwrites <location>/<form>.json for each form in allRecords; a failure for one form is
	 * printed and the other forms are still written.
	 */
	private void updateJSON() {
		
		Iterator<String> keys = allRecords.keys();
	    while(keys.hasNext()) {
	    	String key = keys.next();
	    	try {
		    	ZCUtil zcu = ZCUtil.getInstance();
		    	File f = new File(zcu.getLocation());
		    	f.mkdirs();
		        if(f.exists()) {
		        	Path path = Paths.get(f.getAbsolutePath() + File.separator + key+ ".json");
		        	if(!path.toFile().exists()) {
		        		try {
							Files.createFile(path);
						} catch (Exception e) {
							e.printStackTrace();
						}
		        	}
		        }
				f = new File(f.getAbsolutePath() + File.separator + key+ ".json");
				FileWriter file = new FileWriter(f);
				AESEncryption aes = AESEncryption.getInstance();
				// The file holds encrypted text rather than plain JSON, so anything reading it
				// must decrypt with the same key.
				file.write(aes.encryptData(allRecords.getJSONArray(key).toString(), aes.getSecretkey(1)));
				file.close();
	    	} catch (Exception e) {
				e.printStackTrace();
			}
        }
		
	}
	
	/**
	 * method to push store data to MEtrack
	 * 
	 * @param appData data object model class
	 * @param confProp tool system conf file as Properties object 
	 * @param proxy proxy server property information as Properties object 
	 * 
	 * @return Response object 
	 */ 
	
	public Response pushDataToMEtrack(ApplicationData appData, Properties confProp, Properties proxy) {
		
		try {
			// Adds run before updates, and both steps remove the entries they send from appData's
			// arrays.
			if(appData.getAddRecords().length() > 0 ) {
				splitUpload(appData.getAddRecords(), confProp, proxy);
			}
			if(appData.getUpdateRecords().length() > 0) {
				addRecord(appData.getUpdateRecords(), confProp, proxy);
			}
			// Local files are written only if neither upload step threw.
			updateJSON();
		} catch (Exception e) {
			// The error goes into the same map, so responses gathered before the failure are kept.
			HashMap<String, JSONArray> newResponse = resObj.getResponse();
			JSONArray jsonArr = new JSONArray();
			jsonArr.put(e.toString());
			newResponse.put("Error", jsonArr);
			resObj = new Response(newResponse);
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return resObj;		
		
	}
	
	/**
	 * method to get data stored in MEtrack; not implemented, always returns null
	 */ 

	public String getDataFromMEtrack() {
		
		return null;
		
	}

	/**
	 * Repeats passes until addArr is empty. Each pass packs records into one payload, sends it,
	 * then removes the packed records. For example, 450 records for one form go out as 200, 200
	 * and 50, and 40 single-record forms go out as 30 and then 10. Records are removed even when
	 * bulkWrite logs an error, so a failed batch is not resent.
	 */
	private void splitUpload(JSONArray addArr, Properties confProp, Properties proxy) throws JSONException, IOException {
		
		do {

			int splitLimit = 30;
			int recordLimit = 200;
			JSONObject payload = new JSONObject();
			ArrayList<Integer> delIndex = new ArrayList<>();
			for (int i=0; i<addArr.length(); i++) {
				JSONObject addRecord = addArr.getJSONObject(i);
				String formLinkName = addRecord.getString("form_link_name");

				// A skipped record stays in addArr because its index is not added to delIndex, so
				// a later pass picks it up.
				if(payload.has(formLinkName)) {
					if(payload.getJSONObject(formLinkName).getJSONArray("data").length() == recordLimit) {
						continue;
					}
					// The routing keys are stripped from the record object itself. Only the first
					// record's private_key is kept for its form's whole batch.
					addRecord.remove("form_link_name");
					addRecord.remove("private_key");
					payload.getJSONObject(formLinkName).getJSONArray("data").put(addRecord);
				}
				else {
					if (payload.length() == splitLimit) {
						continue;
					}
					String privateKey = addRecord.getString("private_key");
					JSONObject data = new JSONObject();
					addRecord.remove("form_link_name");
					addRecord.remove("private_key");
					data.put("data",new JSONArray().put(addRecord));
					data.put("private_key", privateKey);
					payload.put(formLinkName, data);
				}
				delIndex.add(i);
			}

			if(payload.length() > 0) {
				bulkWrite(payload, confProp, proxy);
			}

			// Removing from the highest index down keeps the remaining indices valid; going upward
			// would shift the later entries.
			Collections.sort(delIndex, Collections.reverseOrder());
			for (int index: delIndex) {
				addArr.remove(index);
			}
		}
		while(addArr.length() > 0);
		
	}

	/**
	 * The whole response is stored in resObj either way. If its text contains "error" anywhere,
	 * the payload is not added to allRecords.
	 */
	private void bulkWrite(JSONObject payload, Properties confProp, Properties proxy) throws JSONException, IOException {

		String apiUrl = confProp.getProperty("url") + "publishapi/v2/";     //No i18N
		Properties header = new Properties();
		String response = CreatorAPI.getInstance().bulkWrite(apiUrl, "metrack", confProp.getProperty("appname"), header, null, payload, proxy); //No i18N
		resObj.setResponse(response);
		if(response.contains("error")) {
			LOGGER.log(Level.SEVERE, "Error in Creator bulkwritre upload response is null : " + payload + " \nresponse :" + response);
			return;
		}
		Iterator<String> keys = payload.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			JSONArray data = payload.getJSONObject(key).getJSONArray("data");
			allRecords.put(key, data);
		}

	}

	/**
	 * Each pass takes the first remaining record's form and gathers later records of the same
	 * form, up to 200. That first record's private key is sent as privatelink for the whole batch.
	 */
	private void addRecord(JSONArray updateArr, Properties confProp, Properties proxy) throws JSONException, IOException {

		do {

			int recordLimit = 200;
			JSONObject updateRecord = updateArr.getJSONObject(0);
			String formLinkName = updateRecord.getString("form_link_name");
			String privateKey = updateRecord.getString("private_key");
			updateRecord.remove("form_link_name");
			updateRecord.remove("private_key");
			JSONArray data = new JSONArray();
			data.put(updateRecord);
			ArrayList<Integer> delIndex = new ArrayList<>();
			delIndex.add(0);
			for (int j=1; j<updateArr.length(); j++) {
				JSONObject updateRecordSub = updateArr.getJSONObject(j);
				if(updateRecordSub.getString("form_link_name").equals(formLinkName)) {
					updateRecordSub.remove("form_link_name");
					updateRecordSub.remove("private_key");
					data.put(updateRecordSub);
					delIndex.add(j);
				}
				// The limit is checked after each record, so 250 records of one form go out as 200
				// and then 50.
				if(data.length() == recordLimit) {
					break;
				}
			}

			String apiUrl = confProp.getProperty("url") + "publishapi/v2/"; //No i18N
			JSONObject param = new JSONObject();
			param.put("privatelink",privateKey);
			String response = CreatorAPI.getInstance().addRecords(apiUrl, "metrack", confProp.getProperty("appname"), formLinkName, param, new JSONObject().put("data", data), proxy); //No i18N

			// The response is stored before the success check, so failed calls are also visible to
			// callers.
			resObj.setResponse(response, formLinkName);
			boolean updatedSuccess = false;
			if(response != null) {
				JSONObject res = new JSONObject(response);
				// Success here means a non-null response with a code of 3000 at the top and for each record.
				if(res.getInt("code") == 3000) {
					JSONArray result = res.getJSONArray("result");
					updatedSuccess = true;
					for(int i = 0; i < result.length(); i++) {
						if(result.getJSONObject(i).getInt("code") != 3000) {
							updatedSuccess = false;
							break;
						}
					}
					if(updatedSuccess) {
						allRecords.put(formLinkName, data);
					}
				}
			}
			// A failed batch stops the loop, leaving it and every later update record in updateArr
			// unsent.
			if(!updatedSuccess) {
				LOGGER.log(Level.SEVERE, "Error in creator addRecord upload response : " + data);
				return;
			}
			Collections.sort(delIndex, Collections.reverseOrder());
			for (int i: delIndex) {
				updateArr.remove(i);
			}
		}
		while(updateArr.length() > 0);

	}

	
}
