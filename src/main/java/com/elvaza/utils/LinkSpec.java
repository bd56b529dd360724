package com.elvaza.utils;

/**
 * One link that Linkify found: its target and where it stands in the text.
 */
class LinkSpec {
	String url;
	int start;
	int end;
}
