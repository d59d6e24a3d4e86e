package de.alrivel.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its own reference to the same JSON to read the nested upload_params object.
 */
public class Avatar extends JsonDataObject {
	private JSONObject json;
	
	public Avatar(JSONObject json) {
		super(json);
		this.json = json;
	}
	
	public String getUploadUrl() {
		String uploadUrl = getStringFromJson("upload_url");
		return uploadUrl;
	}

	/**
	 * Returns null when upload_params is missing. The signature, action and crop data getters call
	 * methods on this result, so they need it present.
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
	
	public String getSignature() {
		return getUploadParams().optString("signature");
	}
	
	public String getAction() {
		return getUploadParams().optString("action");
	}

	/**
	 * Reads the top-level "signature", unlike getSignature, which reads it from upload_params.
	 */
	public String getCropSignature() {
		String cropSignature = getStringFromJson("signature");
		return cropSignature;
	}
	
	public int getWidth() {
		int width = getIntegerFromJson("width");
		return width;
	}
	
	public int getHeight() {
		int height = getIntegerFromJson("height");
		return height;
	}
	
	public String getCropData() {
		return getUploadParams().optString("cropdata");
	}
	
	public String getPathsig() {
		String pathsig = getStringFromJson("pathsig");
		return pathsig;
	}
	
	public String getPath() {
		String path = getStringFromJson("path");
		return path;
	}
	
	public String getSuccess() {
		String success = getStringFromJson("success");
		return success;
	}
}
