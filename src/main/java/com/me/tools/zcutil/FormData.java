/*
 * Stamps outgoing form rows with installation metadata and reads or edits per-form configuration.
 * addRecord puts isvalidrecord, customerid and private_key into a row and returns the same object.
 * Properties rows are first converted to string-valued JSON. addInstallation adds only
 * private_key. The static helpers read field names from decrypted stored records or disabled
 * columns from product configuration. updateDisabledColumns rewrites metrack.xml and reports the
 * change through ApplicationData and METrack.pushMultiFormdData.
 */
package com.me.tools.zcutil;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormData
{
	private String formName = null;
	/**
	 * Written out as customerid. It is null when built through ApplicationData.addInstallation.
	 */
	private String installationID = null;
	
	protected FormData(final String formName, final String installationID)
	{
		this.installationID = installationID;
		this.formName = formName;
	}
	
	protected FormData(final String formName)
	{
		this.formName = formName;
		installationID = METrack.getCustomerID();
	}
	
	
	/**
	 * Field names come from the first stored record only. An empty store throws
	 * MEtrackInitializeException.
	 */
	protected static Set<String> getAllFields(final String formName) throws Exception
	{
		AESEncryption aes = AESEncryption.getInstance();
		JSONArray records = aes.getDecryptedValue(formName);
		if(records.length() == 0)
		{
			throw new MEtrackInitializeException("Data will be populated after initializing METrack"); //NO I18N
		}
		return records.getJSONObject(0).keySet();
	}

	/**
	 * Returns null rather than an empty array when the form has no entry.
	 */
	protected static String[] getDisabledFields(final String formName) throws Exception
	{
		ZCUtil zcu = ZCUtil.getInstance();
		String disabledColumns = zcu.getProductConf().getDisabledColumns().getProperty(formName);
		if(disabledColumns != null)
		{
			return disabledColumns.split(",");
		}
		return null;
	}

	/**
	 * Sets disable_columns on the first form element whose name attribute matches, writes the
	 * document back over the same file, then pushes the change. It returns "Incorrect Form name"
	 * without writing when nothing matches. It returns "Failed" on any exception, including one
	 * thrown after the file was already rewritten.
	 */
	public static String updateDisabledColumns(final String columns,final String formName, final Properties proxyProp){
		try{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					// Do not resolve external entities or DTDs
					dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					dbFactory.setExpandEntityReferences(false);
					DocumentBuilder builder = dbFactory.newDocumentBuilder();
					String fileLoc = METrack.getConfDir() + File.separator + "metrack.xml";
					Document xmlDoc = builder.parse(new File(fileLoc));
		
					NodeList forms = xmlDoc.getElementsByTagName("form");
					int flag =0;
					for (int i = 0; i < forms.getLength(); i++) 
					{
						Node node = forms.item(i);
						Element eElement = (Element) node;
						if(eElement.getAttribute("name").equals(formName)) //No i 18N
						{
							eElement.setAttribute("disable_columns", columns); //No i 18N 
							flag = 1;
						
							break;
						}
					}
				
					if(flag == 0){
						return "Incorrect Form name"; //No i 18N
					}
					
					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					Transformer transformer = transformerFactory.newTransformer();
					DOMSource source = new DOMSource(xmlDoc);
					StreamResult result = new StreamResult(new File(fileLoc));
					transformer.transform(source, result);
					
					JSONObject prop = new JSONObject();
					prop.put("Disabled_Colums", columns); //No i 18N
					prop.put("Form_name", formName); //No i 18N
					// The row is only queued if UserDisabledFormFields has a configured form key;
					// the push call runs either way.
					ApplicationData appData = new ApplicationData();
					appData.addRecord("UserDisabledFormFields", prop); //No i 18N
					METrack.pushMultiFormdData(appData, proxyProp);
					
					return "Success"; //No i 18N
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "Failed"; //No i 18N
	}
		
	protected JSONObject addInstallation(JSONObject row) 
	{
		row.put("private_key", METrack.getFormKey(formName)); //NO I18N
		return row;
	}
	
	protected JSONObject addRecord(JSONObject rowJson) 
	{
		// Overwrites any existing keys of these names in the caller's object.
		rowJson.put("isvalidrecord", METrack.isInternalInstallation()); //NO I18N
		rowJson.put("customerid",installationID); //NO I18N
		rowJson.put("private_key", METrack.getFormKey(formName)); //NO I18N
		return rowJson;
	}
	
	protected JSONObject addRecord(final Properties row)
	{
		return addRecord(convertToJson(row));
	}

	/**
	 * Every value is stored as its toString text. A key that is not a String makes the cast throw
	 * ClassCastException.
	 */
	protected JSONObject convertToJson(final Properties row) 
	{
		JSONObject rowJson = new JSONObject();
		Enumeration en = row.keys();
		while(en.hasMoreElements())
		{
			String propsKey = (String) en.nextElement();
			rowJson.put(propsKey, row.get(propsKey).toString());
		}
		return rowJson;
	}
}
