/*
 * Builds service calls by joining the base URL and method name with a slash, and wraps the
 * Gson-serialized argument array under jsonParams.
 */
package ru.pellatec.webservice.services;

import com.google.gson.Gson;

public class JSONQueryBilder {

	private Gson gson;

	public JSONQueryBilder() {
		gson = new Gson();
	}

	public String buildQuery(String serviceUrl, String methodName) {
		return serviceUrl + "/" + methodName;
	}
	
	public String bulidParamsJson(Object... params) {
		return "{jsonParams: " + gson.toJson(params) + "}";
	}
}
