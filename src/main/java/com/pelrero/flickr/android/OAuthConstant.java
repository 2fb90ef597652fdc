package com.pelrero.flickr.android;

import com.aetrion.flickr.Flickr;
import com.aetrion.flickr.REST;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Builds the Flickr client; setToken keeps the last auth token. The system property sns.standin
 * (host:port) points the client at the social stand-in instead of www.flickr.com.
 */
public class OAuthConstant {
	/**
	 * Created lazily under the class lock by getInstance.
	 */
	private static OAuthConstant instance;
	private String token;

	public static synchronized OAuthConstant getInstance() {
		if (instance == null) {
			instance = new OAuthConstant();
		}
		return instance;
	}

	public Flickr getFlickr(String key, String secret) throws ParserConfigurationException {
		REST rest = new REST();
		String standIn = System.getProperty("sns.standin");
		if (standIn != null) {
			String host = standIn.substring(0, standIn.lastIndexOf(':'));
			int port = Integer.parseInt(standIn.substring(standIn.lastIndexOf(':') + 1));
			rest.setHost(host);
			rest.setPort(port);
			// the uploader makes its own transport to www.flickr.com: it goes through this proxy
			rest.setProxy(host, port);
		}
		return new Flickr(key, secret, rest);
	}

	public void setToken(String token) {
		this.token = token;
	}
}
