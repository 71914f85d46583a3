/*
 * Returns true for every host name in both verify overloads; eGRESTAPIRoute.doTheSsl installs it
 * on the client.
 */
package com.galtevex;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class MyHostnameVerifier implements HostnameVerifier{

	public boolean verify(String urlHostname, String certHostname) {
		return true;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}

}
