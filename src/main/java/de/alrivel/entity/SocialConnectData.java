/*
 * Wraps a JSON object and reads the image URI stored under used_image_uri.
 */
package de.alrivel.entity;

import org.json.JSONObject;

public class SocialConnectData extends JsonDataObject {

	private JSONObject json;

	public SocialConnectData(JSONObject json) {
		super(json);
		this.json = json;
	}

	public String getUsedImageUri() {
		return getStringFromJson("used_image_uri");
	}

}
