/*
 * Collects outgoing form records into two JSON arrays: rows of forms whose type is INSERT go to
 * one array and rows of every other form go to the other. addRecord and addRecords first skip
 * forms with no configured form key. Each remaining row is stamped through FormData, stripped of
 * disabled columns and tagged with form_link_name. getDiff then drops rows equal to a decrypted
 * stored copy. Callers read the live arrays back through getAddRecords and getUpdateRecords.
 */
package com.me.tools.zcutil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationData
{
	/**
	 * Receives rows of forms whose METrack form type equals INSERT, ignoring case; updateArr
	 * receives rows of all other forms.
	 */
	private JSONArray addArr = null;
	private JSONArray updateArr = null;
	private String userID = null;
	private static final String INSERT = "INSERT";
	private Set<String> duplicateColumnForms = new HashSet<String>(); 
	/**
	 * Keys that getDiff ignores when comparing a new record with a stored one.
	 */
	private static final List<String> REMOVED_KEYS = Arrays.asList("form_link_name","private_key");
	public ApplicationData(String userID)
	{
		this.userID = userID;
		init();
	}
	
	public ApplicationData()
	{
		userID = METrack.getCustomerID();
		init();
	}

	/**
	 * The FormData here has a null installation ID and only adds private_key, so rows added this
	 * way skip disabled-column removal and diffing.
	 */
	protected void addInstallation(final String formName,final JSONObject record)
	{
		FormData fdata = new FormData(formName, null);
		addIntoRecordArr(fdata.addInstallation(record),formName);
	}
	
	private void init()
	{
		addArr = new JSONArray();
		updateArr = new JSONArray();
	}
	
	protected boolean isEmpty()
	{
		return ( addArr.length() == 0 && updateArr.length() == 0);
	}
	
	/**
	 * Comparison only runs when both <location>/<formName>.json exists and doDiff is true;
	 * otherwise every record is queued. With two new records where only the first equals some
	 * stored record, just the second is queued. An exception stops the loop, so records after the
	 * failing one are not queued.
	 */
	private void getDiff(final JSONArray addRecords,final String formName,boolean doDiff)
	{
		try
		{
			ZCUtil zcu = ZCUtil.getInstance();
			File f = new File(zcu.getLocation() + File.separator + formName+ ".json" );
			if(f.exists() && doDiff)
			{
				AESEncryption aes = AESEncryption.getInstance();
				JSONArray old_records = aes.getDecryptedValue(formName);
				for(int i=0; i< addRecords.length(); i++)
				{
					boolean isEqual = false;
					for(int j=0; j< old_records.length(); j++)
					{
						isEqual = compareJSONObject(addRecords.getJSONObject(i), old_records.getJSONObject(j));
						if(isEqual)
						{
							break;
						}
					}
					if(!isEqual)
					{
						addIntoRecordArr(addRecords.getJSONObject(i),formName);
					}
				}
			}
			else
			{
				for(int i=0; i< addRecords.length(); i++)
				{
					addIntoRecordArr(addRecords.getJSONObject(i),formName);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	// The new record carries form_link_name and private_key, which the stored records lack
	private static boolean compareJSONObject(JSONObject newRecord,
			JSONObject oldRecord) {
		// For example, a new record with 5 keys can only match a stored record with 3 keys.
		if((newRecord.length() - 2) != oldRecord.length())
		{
			return false;
		}
		Iterator<String> keys = newRecord.keys();
		while( keys.hasNext() )
		{
			String key = keys.next();
			if(!REMOVED_KEYS.contains(key))
			{
				// Values are compared with equals, so an Integer and a Long holding the same
				// number count as different.
				if(!oldRecord.has(key) || !newRecord.get(key).equals(oldRecord.get(key)))
				{
					return false;
				}
			}
			
		}
		return true;
	}
	
	/**
	 * The property is a comma-separated list of column names. Names are not trimmed, so "a, b"
	 * removes "a" and " b". The record is changed in place and returned unchanged on any
	 * exception.
	 */
	private JSONObject disableColumns(JSONObject record_json,String formName,ZCUtil zcu)
	{
		try
		{
			String disabledColumns = zcu.getProductConf().getDisabledColumns().getProperty(formName);
			if(disabledColumns != null)
			{
				String[] disabledColumns_arr = disabledColumns.split(",");
				
				
				for (String disabledColumn : disabledColumns_arr) 
				{
					if (record_json.has(disabledColumn)) {
						record_json.remove(disabledColumn);
					}
				}
				

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	
		return record_json;
	}
	/**
	 * The caller's JSONObject is modified and queued itself, not a copy.
	 */
	public void addRecord(final String formName, final JSONObject record) {
		ZCUtil zcu = ZCUtil.getInstance(); 
		if(zcu.getProductConf().getFormKey(formName) == null) {
			return;
		}
		FormData fdata = new FormData(formName, userID);
		JSONArray array = new JSONArray();
		JSONObject record_json = fdata.addRecord(record);
		record_json = disableColumns(record_json, formName, zcu);
		record_json.put("form_link_name", formName);
		array.put(record_json);	
		 boolean doDiff = zcu.getProductConf().getDoDiff(formName);
		getDiff(array,formName,doDiff);
	}
	
	/**
	 * All records of the array share one FormData and go through a single getDiff call.
	 */
	public void addRecords(final String formName,final JSONArray records)
	{
		FormData fdata = new FormData(formName, userID);
		ZCUtil zcu = ZCUtil.getInstance();
		if(zcu.getProductConf().getFormKey(formName) == null){
			return;
		}
		JSONArray array = new JSONArray();
		for (int i = 0; i < records.length(); i++) {
			JSONObject record = records.getJSONObject(i);
			JSONObject record_json = fdata.addRecord(record);
			record_json.put("form_link_name", formName);
			record_json = disableColumns(record_json, formName, zcu);
			array.put(record_json);
		}
		 boolean doDiff = zcu.getProductConf().getDoDiff(formName);
		getDiff(array,formName,doDiff);
	}
	
	private void addIntoRecordArr(JSONObject record,final String formName)
	{
		if(METrack.getFormType(formName).equalsIgnoreCase(INSERT))
		{
			addArr.put(record);
		}
		else
		{
			updateArr.put(record);
		}
	}
	
	/**
	 * Each map key is used as the form name for its record.
	 */
	public void addRecords(final HashMap<String,JSONObject> recordsMap) {
		for (String key : recordsMap.keySet()) {
			addRecord(key, recordsMap.get(key));
		}
	}	
	
	/**
	 * Returns the live array, so changes by the caller affect this object.
	 */
	public JSONArray getAddRecords()
	{
		return addArr;
	}
	
	public JSONArray getUpdateRecords()
	{
		return updateArr;
	}
	
	
	
}
