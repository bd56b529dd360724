/*
 * Replaces lowercase Cyrillic letters listed in a lookup table with Latin letters, character by
 * character. Every other character, including uppercase Cyrillic, is left unchanged.
 */
package com.elvaza.utils;

import java.util.HashMap;

import su.normedex.sovietkate.Helper;

public class TranslitTransformer {
	
	public static String transform(String input) {
		try {
			HashMap<Character, Character> qwerty = new HashMap<>(25);
			qwerty.put('е','e');
			qwerty.put('р','r');
			qwerty.put('т','t');
			qwerty.put('и','y');
			qwerty.put('у','u');
			qwerty.put('и','i');
			qwerty.put('о','o');
			qwerty.put('п','p');
			qwerty.put('а','a');
			qwerty.put('с','s');
			qwerty.put('д','d');
			qwerty.put('ф','f');
			qwerty.put('г','g');
			qwerty.put('х','h');
			qwerty.put('к','k');
			qwerty.put('л','l');
			qwerty.put('з','z');
			qwerty.put('х','x');
			qwerty.put('с','c');
			qwerty.put('в','v');
			qwerty.put('б','b');
			qwerty.put('н','n');
			qwerty.put('м','m');

			StringBuilder text = new StringBuilder(input.length());

			for (int i=0; i<input.length(); i++)
			{
				char key = input.charAt(i);
				Character value = qwerty.get(key);

				// Characters absent from the table come back null from get and are copied as they
				// are, so an empty input yields an empty string.
				if (value != null)
					text.append(value);
				else
					text.append(key);
			}
			return text.toString();
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
			return input;
		}
	}
}
