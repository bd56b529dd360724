/*
 * Keeps the dashboard shortcuts in one static list shared by the config and dashboard screens. The
 * list is loaded from the app's private file dash.bin when the class is first used, and save
 * rewrites the file whole.
 */
package su.normedex.sovietkate;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class DashboardItems {

	static ArrayList<DashboardItem> items = new ArrayList<>();

	static {
		load();
	}

	public static void load() {
		try {
			File file = new File(KApplication.current.getFilesDir(), "dash.bin");
			// With no file yet, the list is left as it is, which is empty on first use.
			if (!file.exists()) return;
			items.clear();
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
			// The leading byte written by save is read past without being checked.
			in.readByte();
			// The count is one unsigned byte. Each item follows as two ints and two modified-UTF
			// strings, in the same order save writes them.
			int nItems = in.readUnsignedByte();
			for (int i = 0; i < nItems; i++) {
				DashboardItem item = new DashboardItem();
				item.type = in.readInt();
				item.id = in.readInt();
				item.title = in.readUTF();
				item.img = in.readUTF();
				items.add(item);
			}
			} finally {
				in.close();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	public static void save() {
		try {
			// The whole file is built in memory first, then written in one go to the file opened
			// in private mode, replacing its old contents.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			d.writeByte(1);
			int n = items.size();
			// writeByte keeps only the low 8 bits of the count, which load reads back as a value
			// from 0 to 255.
			d.writeByte(n);
			for (DashboardItem item : items) {
				d.writeInt(item.type);
				d.writeInt(item.id);
				d.writeUTF(item.title);
				d.writeUTF(item.img);
			}
			FileOutputStream stream = KApplication.current.openFileOutput("dash.bin", Context.MODE_PRIVATE);
			try {
				out.writeTo(stream);
			} finally {
				stream.close();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}

	}

}
