package com.me.tools.zcutil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The forms of metrack.xml: one form element each, with name, key, type, diff and disable_columns.
 */
public class ProductConf
{
	private final Map<String, Element> forms = new HashMap<String, Element>();
	private final Properties disabledColumns = new Properties();

	protected ProductConf(final File xmlFile)
	{
		try
		{
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile).getElementsByTagName("form"); //NO I18N
			for(int i = 0; i < nodes.getLength(); i++)
			{
				Element form = (Element) nodes.item(i);
				forms.putIfAbsent(form.getAttribute("name"), form); //NO I18N
				if(form.hasAttribute("disable_columns")) //NO I18N
				{
					disabledColumns.putIfAbsent(form.getAttribute("name"), form.getAttribute("disable_columns")); //NO I18N
				}
			}
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Cannot read " + xmlFile, e); //NO I18N
		}
	}

	/**
	 * Form name to its comma list of disabled columns.
	 */
	public Properties getDisabledColumns()
	{
		return disabledColumns;
	}

	private String attribute(final String formName, final String name)
	{
		Element form = forms.get(formName);
		return (form == null || !form.hasAttribute(name)) ? null : form.getAttribute(name);
	}

	/**
	 * Null for a form that is not listed.
	 */
	public String getFormKey(final String formName)
	{
		return attribute(formName, "key"); //NO I18N
	}

	public String getFormType(final String formName)
	{
		return attribute(formName, "type"); //NO I18N
	}

	public boolean getDoDiff(final String formName)
	{
		return Boolean.parseBoolean(attribute(formName, "diff")); //NO I18N
	}
}
