/*
 * Masks access token and receipt values in query-style strings and in JSON, returning input
 * unchanged when it is null or Api.is_dev is set.
 */
package com.elvaza.utils;

import su.normedex.sovietkate.api.Api;

public class TokenHider {
	
	public static String hideAccessToken(String string){
		if(string==null) return string;
		if(Api.is_dev) return string;
		String ret=string;
		// \w stops at the first non-word character, so access_token=abc&v=5 becomes
		// access_token=...&v=5.
		ret=ret.replaceAll("access_token=\\w*","access_token=...");
		ret=ret.replaceAll("access_token_(\\d*)=\\w*","access_token_$1=...");
		ret=ret.replaceAll("receipt=[\\w%\\-]+","receipt=...");
		return ret;
	}
	
	public static String hideAccessTokenInJson(String string){
		if(string==null) return string;
		if(Api.is_dev) return string;
		String ret=string;
		ret=ret.replaceAll("\"access_token\":\"\\w*\"","\"access_token\":\"...\"");
		return ret;
	}
}
