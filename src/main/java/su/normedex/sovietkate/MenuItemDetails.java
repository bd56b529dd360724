/*
 * A menu option held as a literal string or a string resource id, plus a code; toArray flattens a
 * list of them into the CharSequence array a dialog item list takes.
 */
package su.normedex.sovietkate;

import java.util.ArrayList;

public class MenuItemDetails {
	public String text;
	public int textId;
	
	public int code;
	
	public MenuItemDetails(String text, int code) {
		this.text = text;
		this.code = code;
	}
	
	public MenuItemDetails(int textId, int code) {
		this.textId = textId;
		this.code = code;
	}

	/**
	 * Literal text wins over textId; a textId of 0 means unset, and an item with neither becomes
	 * "" so each input item keeps its slot.
	 */
	public static CharSequence[] toArray(ArrayList<MenuItemDetails> menuItems) {
		CharSequence[] options = new CharSequence[menuItems.size()];
		for (int i = 0; i < menuItems.size(); i++) {
			MenuItemDetails mi = menuItems.get(i); 
			if (mi.text != null) {
				options[i] = mi.text;
			} else if (mi.textId != 0) {
				options[i] = KApplication.current.getText(mi.textId);
			} else {
				options[i] = "";
			}

		}
		return options;
	}
}
