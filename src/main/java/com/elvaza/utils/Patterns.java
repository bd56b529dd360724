package com.elvaza.utils;

import java.util.regex.Pattern;

public class Patterns {
	/**
	 * A web address, with or without its scheme: a host name whose last label is at least two
	 * letters (or an IP address after a scheme), an optional port and an optional path, query or
	 * fragment. Punctuation that ends a sentence is left out of the match, and a host inside a
	 * word or an e-mail address is not matched.
	 */
	public static final Pattern WEB_URL = Pattern.compile(
			"(?<![@\\p{L}\\p{N}.\\-])"
			+ "(?:(?:(?:https?|ftp)://)(?:\\d{1,3}(?:\\.\\d{1,3}){3})|(?:(?:https?|ftp)://)?(?:[\\p{L}\\p{N}](?:[\\p{L}\\p{N}\\-]*[\\p{L}\\p{N}])?\\.)+\\p{L}{2,})"
			+ "(?::\\d{1,5})?"
			+ "(?:[/?#](?:[^\\s]*[^\\s.,;:!?)\\]}'\"»])?)?");
}
