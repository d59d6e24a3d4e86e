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
		return uploadParamsOrEmpty().optString("cropdata");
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
