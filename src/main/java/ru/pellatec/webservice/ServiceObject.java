/*
 * Holds a JSON string and converts it on demand through Gson into the generic type that a
 * TypeToken describes.
 */
package ru.pellatec.webservice;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceObject {
	private static Logger logger = LoggerFactory.getLogger(ServiceObject.class);
	private String json;
	
	public ServiceObject() {
	}
	
	public ServiceObject(String json) {
		super();
		this.json = json;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public <T> T to(TypeToken<T> typeToken) {
		if (json == null || typeToken == null)
			return null;
		try {
			Gson gson = new Gson();
			return gson.fromJson(json, typeToken.getType());
		} catch (JsonSyntaxException e) {
			// A syntax error is logged without the exception's details and returns null, which is
			// the same result as a null json or token.
			logger.error("Json syntax exception in ServiceObject");
			return null;
		}
	}
}
