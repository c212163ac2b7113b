package com.me.tools.zcutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads metrack.properties and metrack.xml from METrack.getConfDir() each time they are asked for,
 * so a rewritten file applies to the next call.
 */
public class ZCUtil
{
	private static final ZCUtil INSTANCE = new ZCUtil();

	private ZCUtil()
	{
	}

	public static ZCUtil getInstance()
	{
		return INSTANCE;
	}

	public Properties getConfValue()
	{
		Properties conf = new Properties();
		try(InputStream in = new FileInputStream(new File(METrack.getConfDir(), "metrack.properties"))) //NO I18N
		{
			conf.load(in);
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return conf;
	}

	public String getCreatorId()
	{
		return getConfValue().getProperty("customerid"); //NO I18N
	}

	public String getLocation()
	{
		return getConfValue().getProperty("location"); //NO I18N
	}

	public ProductConf getProductConf()
	{
		return new ProductConf(new File(METrack.getConfDir(), "metrack.xml")); //NO I18N
	}
}
