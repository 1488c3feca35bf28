package com.draratro.snei.np.android.sso.share.oauth.common;

import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an OAuth answer from a JSON object body.
 */
public class OAuthJsonParser extends OAuthResponseParser {

	public final JSONObject json;

	public OAuthJsonParser(String body) throws OAuthResponseParserException {
		try {
			json = new JSONObject(body);
		} catch (JSONException e) {
			throw new OAuthResponseParserException(e);
		}
	}

	@Override
	public String opt(String name, String def) {
		return json.isNull(name) ? def : json.optString(name, def);
	}
}
