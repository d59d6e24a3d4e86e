/*
 * Wraps a JSONObject and gives typed getters that return null, 0, false or a default instead of
 * throwing, plus protected setters for subclasses. Each getter first checks that the object is
 * non-null and has the key, then swallows JSONException. asJsonString undoes the escaped slashes
 * in serialized output.
 */
package de.alrivel.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class JsonDataObject {

	private JSONObject json;
	
	public JsonDataObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getJson() {
		return json;
	}

	
	public String toJsonString() {
		return asJsonString(getJson());
	}
	
	/**
	 * Falls back to defaultval when the key is absent, JSON null, or unreadable.
	 */
	public String getStringFromJson(String key, String defaultval) {
		String ret = getStringFromJson(key);
		return (ret != null ? ret : defaultval);
	}
	
	public String getStringFromJson(String key) {
		if (json != null && json.has(key)) {
		  // A JSON null yields null rather than the text "null".
		  try { if (json.isNull(key) == false) return json.getString(key); } 
		  catch (JSONException exp) {}
		}		
		return null;
	}
	
	protected void setStringInJson(String key, String value) {
		if (json == null) return;
		try { json.put(key, value); } 
		catch (JSONException exp) { exp.printStackTrace(); }
		return;
	}
	
	
	protected void setIntegerInJson(String key, int value) {
		if (json == null) return;
		try { json.put(key, value); } 
		catch (JSONException exp) { exp.printStackTrace(); }
		return;
	}
	
	public Double getDoubleFromJson(String key) {
	  if (json != null && json.has(key))
	  {
	    // JSON null gives 0.0, while an absent key or an unconvertible value gives null.
	    try { return (json.isNull(key) ? 0: json.getDouble(key)); }
	    catch (JSONException exp) {}
	  }
	  return null;
	}
	
	
	public Integer getIntegerFromJson(String key) {
		if (json != null && json.has(key)) {
		  // JSON null gives 0, while an absent key or an unconvertible value gives null.
		  try { return (json.isNull(key) ? 0 : json.getInt(key));  } 
		  catch (JSONException exp) { }
		}
		return null;
	}
	
	
	
	/**
	 * Accepts a real array or a string holding array text, so "[1,2]" is parsed into a two-element
	 * array.
	 */
	public JSONArray getArrayFromJson(String key) {
		JSONArray val = null;
		if (json != null && json.has(key)) {	
			try {
				val = json.optJSONArray(key);
				
				if (val == null) {
					val = new JSONArray(json.getString(key));
				}
			} catch (JSONException exp) {} 
		}
		return val;
	}
	
	public JSONObject getObjectFromJson(String key) {
		JSONObject val = null;
		if (json != null && json.has(key)) {		
			try { val = json.getJSONObject(key); } 
			catch (JSONException exp) {}
		}
		return val;
	}
	
	/**
	 * Absent, JSON null or non-boolean values all give false.
	 */
	public boolean getBooleanFromJson(String key) {
		boolean val = false;
		if (json != null && json.has(key)) {		
			try { val = json.getBoolean(key); } 
			catch (JSONException exp) { }
		}
		return val;
	}
	
	public static String asJsonString(JSONObject o) {
		// The serializer writes "/" as "\/"; this turns "a\/b" back into "a/b".
		return o.toString().replaceAll("\\\\/", "/");
	}
	
	public static String asJsonString(JSONStringer o) {
		return o.toString().replaceAll("\\\\/", "/");
	}
	
	
}
