/*
 * Holds one dashboard shortcut: its type code, numeric id, display title and image address.
 */
package su.normedex.sovietkate;

class DashboardItem {

	int type;
	int id;
	String title;
	String img;
	
	public DashboardItem(){
		
	}
	
	public DashboardItem(int type, int id, String title, String img){
		this.type = type;
		this.id = id;
		this.title = title;
		this.img = img;
	}
}
