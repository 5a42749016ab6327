/*
 * Single shared ConnectionConfig whose configure runs the base setup first, then sets a request
 * header to the running MfrApplication's client ID.
 */
package se.evrivik.lib.messenger;

import android.content.Context;

import java.net.HttpURLConnection;

import se.evrivik.lib.common.net.ConnectionConfig;

/* Connection settings that add the company name header to each connection. */
public class CompanyHeaderConnection extends ConnectionConfig
{
	private static CompanyHeaderConnection instance;

	private CompanyHeaderConnection(Context context)
	{
		super(context);
	}

	public static CompanyHeaderConnection getInstance(Context context)
	{
		// Created on the first call; later calls return that instance and ignore the context they
		// pass.
		if (instance == null) instance = new CompanyHeaderConnection(context);
		return instance;
	}

	@Override
	public void configure(HttpURLConnection connection)
	{
		super.configure(connection);
		connection.setRequestProperty("se-evrivik-Company-Name", MfrApplication.getInstance().getClientId());
	}
}
