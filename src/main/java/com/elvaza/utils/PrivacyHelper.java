/*
 * Interprets privacy setting strings. A string is either one of the named standard types, or an id
 * or id list that may be prefixed with '-'. The predicates are independent checks on the raw
 * string, and getId extracts its numeric part.
 */
package com.elvaza.utils;

import android.text.TextUtils;

import su.normedex.sovietkate.Helper;

public class PrivacyHelper {
	/**
	 * Получает идентификатор, если он есть
	 */
	public static Long getId(String sType) {
		if (!TextUtils.isEmpty(sType)) {
			// Every "list" and "-" is removed before parsing, so "-list42" gives 42. A standard
			// type such as "friends" fails to parse, is reported, and yields null.
			sType = sType.replace("list", "").replace("-", "");
			try {
				return Long.parseLong(sType);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
				Helper.reportError(ex);
			}
		}
		return null;
	}
	
	/**
	 * Получает идентификатор
	 */
	public static long getId0(String sType) {
		Long l = getId(sType);
		return l != null ? l.longValue() : 0L;
	}
	
	public static boolean isExcept(String sType) {
		return !TextUtils.isEmpty(sType) && sType.startsWith("-");
	}
	
	/**
	 * Задан ли список вручную
	 */
	public static boolean isList(String sType) {
		return !TextUtils.isEmpty(sType) && sType.contains("list");
	}
	
	/**
	 * Является ли значение одним из стандартных типов
	 */
	public static boolean isType(String sType) {
		if (TextUtils.isEmpty(sType)) {
			return false;
		}
		return "all".equals(sType) || "friends".equals(sType)
				|| "friends_of_friends".equals(sType) || "only_me".equals(sType)
				|| "nobody".equals(sType) || "some".equals(sType)
				|| "friends_of_friends_only".equals(sType);
	}
	
	/**
	 * Показывать ли разрешённых друзей
	 */
	public static boolean showAllowedFriends(String sType) {
		// Null or empty also counts as non-standard here, giving true.
		return !isType(sType);
	}
	
	/**
	 * Показывать ли исключенных пользователей
	 */
	public static boolean showDeniedFriends(String sType) {
		// This works out to true for every value except "only_me" and "nobody", including null or
		// empty.
		return !isType(sType)
				|| (isType(sType) && !"only_me".equals(sType) && !"nobody"
						.equals(sType));
	}

}
