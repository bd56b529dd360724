package com.elvaza.utils;

/**
 * Common questions that AnswerParser recognises in a message to the developers.
 */
public enum AnswerType {
	UNKNOWN,
	OFFLINE,
	NOTIFICATIONS,
	BACKGROUND_MUSIC,
	CACHE
}
