/*
 * The constructor parses the reply once, throwing JSONException when the text is not JSON or has
 * no "id". It keeps the unparsed text so toJsonString can return it to the game unchanged.
 */
package com.qihoo.gamecenter.sdk.demosp.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 360用户信息, made from the user-info JSON; it must hold an id.
 */
public class QihooUserInfo
{
	private final String mJson;
	private final String mId;

	public QihooUserInfo(String json) throws JSONException
	{
		mId = new JSONObject(json).getString("id");
		mJson = json;
	}

	public String getId()
	{
		return mId;
	}

	public String toJsonString()
	{
		return mJson;
	}
}
