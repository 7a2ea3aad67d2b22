/*
 * Converts a small app record (id, package name, version) to and from JSON under the keys app_id,
 * package and version. Parsing goes string to JSONObject to parserJsonObject, and writing goes
 * toJSONObject to toJsonString.
 */
package com.j150713.data;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleInfo {

	private static final String APP_ID = "app_id";
	private static final String APP_PACKAGE = "package";
	private static final String APP_VERSION = "version";

	public int app_Id;
	public String app_package;
	public String app_version;

	/**
	 * Any exception, whether while parsing the string or while reading fields, gives null instead
	 * of being thrown.
	 */
	public static SimpleInfo getResendInfoFromJsonStr(String jsonStr) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonStr);
		} catch (JSONException e) {
			return null;
		} catch (Exception e) {
			return null;
		}

		try {
			return parserJsonObject(jsonObject);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Missing keys come back through optInt and optString as 0 and "". A null jsonObject yields an
	 * instance with app_Id 0 and null strings.
	 */
	public static SimpleInfo parserJsonObject(JSONObject jsonObject) {

		SimpleInfo resendInfo = new SimpleInfo();

		if (jsonObject != null) {
			resendInfo.app_Id = jsonObject.optInt(APP_ID);
			resendInfo.app_package = jsonObject.optString(APP_PACKAGE);
			resendInfo.app_version = jsonObject.optString(APP_VERSION);
		}

		return resendInfo;
	}

	public void setResendInfoData(int appId, String packageName,String version) {
		this.app_Id = appId;
		this.app_package = packageName;
		this.app_version=version;
	}

	public JSONObject toJSONObject() {

		JSONObject jsonObject = new JSONObject();
		// Putting a null app_package or app_version removes that key, so it is absent from the
		// output and reads back as "".
		try {
			jsonObject.put(APP_ID, app_Id);
			jsonObject.put(APP_PACKAGE, app_package);
			jsonObject.put(APP_VERSION, app_version);
		} catch (JSONException e) {
		}

		return jsonObject;
	}

	public String toJsonString() {
		return toJSONObject().toString();
	}
}
