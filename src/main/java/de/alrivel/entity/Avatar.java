/*
 * Reads an avatar upload and crop response held as JSON. The upload URL, size, path and crop
 * signature come from top-level keys, while the upload signature, action and crop data are read
 * from the nested upload_params object.
 */
package de.alrivel.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class Avatar extends JsonDataObject {
	/**
	 * The same object that was passed to the superclass; the upload_params readers use it
	 * directly.
	 */
	private JSONObject json;
	
	public Avatar(JSONObject json) {
		super(json);
		this.json = json;
	}
	
	public String getUploadUrl() {
		return getStringFromJson("upload_url");
	}

	/**
	 * Returns null when upload_params is missing. The signature, action and crop data getters
	 * return an empty value in that case.
	 */
	public JSONObject getUploadParams() {
		JSONObject uploadParams = null;
		try {
			uploadParams = json.getJSONObject("upload_params");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return uploadParams;
	}

	/**
	 * A missing upload_params becomes an empty object, so optString in the callers returns an
	 * empty string instead of failing.
	 */
	private JSONObject uploadParamsOrEmpty() {
		JSONObject uploadParams = json.optJSONObject("upload_params");
		return uploadParams != null ? uploadParams : new JSONObject();
	}
	
	public String getSignature() {
		return uploadParamsOrEmpty().optString("signature");
	}
	
	public String getAction() {
		return uploadParamsOrEmpty().optString("action");
	}

	/**
	 * Reads signature from the top level, unlike getSignature, which reads it from inside
	 * upload_params.
	 */
	public String getCropSignature() {
		return getStringFromJson("signature");
	}
	
	public int getWidth() {
		return getIntegerFromJson("width");
	}
	
	public int getHeight() {
		return getIntegerFromJson("height");
	}
	
	public String getCropData() {
		return uploadParamsOrEmpty().optString("cropdata");
	}
	
	public String getPathsig() {
		return getStringFromJson("pathsig");
	}
	
	public String getPath() {
		return getStringFromJson("path");
	}
	
	public String getSuccess() {
		return getStringFromJson("success");
	}
}
