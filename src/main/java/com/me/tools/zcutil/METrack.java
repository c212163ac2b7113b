package com.me.tools.zcutil;

import com.me.tools.upload.Response;
import com.me.tools.upload.Upload;

import java.util.Properties;

/**
 * Entry point of the library: the conf folder, the per-form settings and the push of queued records.
 */
public class METrack
{
	public static ZCUtil getZCUtil()
	{
		return ZCUtil.getInstance();
	}

	/**
	 * System property metrack.conf.dir, else conf in the working folder.
	 */
	public static String getConfDir()
	{
		return System.getProperty("metrack.conf.dir", "conf"); //NO I18N
	}

	public static String getCustomerID()
	{
		return getZCUtil().getCreatorId();
	}

	public static String getFormType(final String formName)
	{
		return getZCUtil().getProductConf().getFormType(formName);
	}

	public static String getFormKey(final String formName)
	{
		return getZCUtil().getProductConf().getFormKey(formName);
	}

	public static boolean isInternalInstallation()
	{
		return Boolean.parseBoolean(getZCUtil().getConfValue().getProperty("internal")); //NO I18N
	}

	public static Response pushMultiFormdData(final ApplicationData appData, final Properties proxy)
	{
		return new Upload().pushDataToMEtrack(appData, getZCUtil().getConfValue(), proxy);
	}
}
