/*
 * Guards JSON.parseObject: null, empty or whitespace text gives null without parsing, while other
 * text goes to the parser, which throws on malformed input.
 */
package kd.sdk.kingscript.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class JsonUtil {

	/**
	 * Parses a JSON object; null for blank input.
	 */
	public static JSONObject parseObject(String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		return JSON.parseObject(text);
	}
}
