/*
 * Gives the same stored user name and password for every authentication request the JDK sends to
 * it, whatever host or scheme asks.
 */
package com.me.tools.zcutil;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers authentication challenges with the proxy's user name and password.
 */
public class ProxyAuthenticator extends Authenticator
{
	private final String userName;
	private final String password;

	public ProxyAuthenticator(final String userName, final String password)
	{
		this.userName = userName;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		// A null password is passed as an empty char array, since PasswordAuthentication copies
		// the array it is given.
		return new PasswordAuthentication(userName, password == null ? new char[0] : password.toCharArray());
	}
}
