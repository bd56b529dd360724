/*
 * Converts a string character by character between the Latin and Cyrillic keyboard layouts, in
 * both directions, e.g. 'q' to 'й' and 'й' back to 'q'. A lookup table is built on each call. Each
 * character is looked up directly, then through its lowercase form. Characters with no entry are
 * copied unchanged.
 */
package com.elvaza.utils;

import java.util.HashMap;
import java.util.Map;

import su.normedex.sovietkate.Helper;

public class PasswordTransformer {
    /**
     * Any failure is reported and the input is returned as it came. For example, a null pass makes
     * length() throw, so null comes back.
     */
    public static String transform(String pass) {
        try {
            // Both directions share one map, so where a character is a key twice the later put
            // wins: '.' maps to '/' rather than 'ю', ';' to '$' rather than 'ж', and '/' to '|'
            // rather than '.'.
            Map<Character, Character> en_ru=new HashMap<Character, Character>();

            en_ru.put('q', 'й');
            en_ru.put('w', 'ц');
            en_ru.put('e', 'у');
            en_ru.put('r', 'к');
            en_ru.put('t', 'е');
            en_ru.put('y', 'н');
            en_ru.put('u', 'г');
            en_ru.put('i', 'ш');
            en_ru.put('o', 'щ');
            en_ru.put('p', 'з');
            en_ru.put('[', 'х');
            en_ru.put(']', 'ъ');
            en_ru.put('a', 'ф');
            en_ru.put('s', 'ы');
            en_ru.put('d', 'в');
            en_ru.put('f', 'а');
            en_ru.put('g', 'п');
            en_ru.put('h', 'р');
            en_ru.put('j', 'о');
            en_ru.put('k', 'л');
            en_ru.put('l', 'д');
            en_ru.put(';', 'ж');
            en_ru.put('\'', 'э');
            en_ru.put('z', 'я');
            en_ru.put('x', 'ч');
            en_ru.put('c', 'с');
            en_ru.put('v', 'м');
            en_ru.put('b', 'и');
            en_ru.put('n', 'т');
            en_ru.put('m', 'ь');
            en_ru.put(',', 'б');
            en_ru.put('.', 'ю');
            en_ru.put('/', '.');
            en_ru.put('@', '\"');
            en_ru.put('#', '№');
            en_ru.put('$', ';');
            en_ru.put('^', ':');
            en_ru.put('&', '?');
            en_ru.put('|', '/');

            // Reverse direction: Cyrillic letters go back to the Latin characters on the same
            // keys, and shifted punctuation such as '№' goes back to '#'.
            en_ru.put('й', 'q');
            en_ru.put('ц', 'w');
            en_ru.put('у', 'e');
            en_ru.put('к', 'r');
            en_ru.put('е', 't');
            en_ru.put('н', 'y');
            en_ru.put('г', 'u');
            en_ru.put('ш', 'i');
            en_ru.put('щ', 'o');
            en_ru.put('з', 'p');
            en_ru.put('х', '[');
            en_ru.put('ъ', ']');
            en_ru.put('ф', 'a');
            en_ru.put('ы', 's');
            en_ru.put('в', 'd');
            en_ru.put('а', 'f');
            en_ru.put('п', 'g');
            en_ru.put('р', 'h');
            en_ru.put('о', 'j');
            en_ru.put('л', 'k');
            en_ru.put('д', 'l');
            en_ru.put('ж', ';');
            en_ru.put('э', '\'');
            en_ru.put('я', 'z');
            en_ru.put('ч', 'x');
            en_ru.put('с', 'c');
            en_ru.put('м', 'v');
            en_ru.put('и', 'b');
            en_ru.put('т', 'n');
            en_ru.put('ь', 'm');
            en_ru.put('б', ',');
            en_ru.put('ю', '.');
            en_ru.put('.', '/');
            en_ru.put('\"', '@');
            en_ru.put('№', '#');
            en_ru.put(';', '$');
            en_ru.put(':', '^');
            en_ru.put('?', '&');
            en_ru.put('/', '|');


            StringBuilder s=new StringBuilder();
            for (int i=0;i<pass.length();++i) {
                char c=pass.charAt(i);
                // Uppercase letters have no entries of their own. 'Q' misses, its lowercase 'q'
                // gives 'й', and that is uppercased to 'Й'; likewise 'Й' becomes 'Q'.
                Character tr=en_ru.get(c);
                if (tr==null) {
                    tr = en_ru.get(Character.toLowerCase(c));

                    if (tr != null)
                        tr = Character.toUpperCase(tr);
                }
                // Digits and other unmapped characters, e.g. '7', keep tr null and are appended
                // unchanged.
                if (tr!=null) {
                    c=tr;
                }
                s.append(c);
            }
            return s.toString();
        } catch (Throwable ex){
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return pass;
    }
}
