/*
 * Keeps the sticker sets for each signed-in user, keyed by the numeric user id from the session,
 * in a static map backed by a per-user serialized file in app-private storage. getStickers first
 * serves from the map, then tries to read the file, and last builds the built-in smile and food
 * sets; whichever it gets is kept in the map. setStickers replaces a user's list in memory and
 * writes it to the file. stickersDownloaded checks only whether that file exists, so the built-in
 * defaults, which are never written, do not count as downloaded.
 */
package su.normedex.sovietkate.smile;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.api.Product;

public class StickerConfig 
{
	/**
	 * Maps a user id to that user's sets. getStickers returns the stored list itself, so changes
	 * made to it show up in later calls.
	 */
	private static HashMap<Integer, ArrayList<Product>> products = new HashMap<Integer, ArrayList<Product>>();
	
	public static void clear()
	{
		// Empties only the memory map and leaves the files in place, so the next getStickers
		// reloads from disk.
		products.clear();
	}

    public static String getFileName(Integer mid)
    {
    	// For example, user 42 maps to the file stickers-42.bin.
    	return "stickers-"+mid+".bin";
    }

	public static ArrayList<Product> getStickers() 
	{
		// The session id is a string, and Integer.parseInt throws NumberFormatException if it is
		// not numeric.
		Integer mid = Integer.parseInt(KApplication.session.getMid());
		if (products.containsKey(mid))
			return products.get(mid);
		ArrayList<Product> prods = readCache(mid);
		if (prods == null)
			prods = makeDefaults();
		products.put(mid, prods);
		return prods;
	}

	private static ArrayList<Product> makeDefaults()
	{
		ArrayList<Product> prods = new ArrayList<Product>();
		
		prods.add(makeSmileStickers());
		prods.add(makeFruitStickers());

		return prods;
	}
	
	public static Product makeFruitStickers() 
	{
		Product p = new Product();
		p.id = SmileKeyboard.STICKERS_SET_FRUITABLES;
		p.title = KApplication.current.getString(R.string.food);
		p.sticker_ids = SmileKeyboard.STICKERS_FRUITABLES;
		return p;
	}

	public static Product makeSmileStickers() 
	{
		Product p = new Product();
		p.id = SmileKeyboard.STICKERS_SET_SMILES;
		p.title = KApplication.current.getString(R.string.smile);
		p.sticker_ids = SmileKeyboard.STICKERS_SMILES;
		return p;
	}
	
	public static void moveSmilesToTop(ArrayList<Product> products2) 
	{
		for (Product p : products2)
		{
			if (p.id == SmileKeyboard.STICKERS_SET_SMILES)
			{
				// The break right after changing the list is required, because continuing a
				// for-each over a modified ArrayList throws ConcurrentModificationException. A
				// list without the smile set is left unchanged.
				products2.remove(p);
				products2.add(0,p);
				break;
			}
		}
	}

	public static ArrayList<Product> readCache(Integer mid) 
	{
        ObjectInputStream inputStream = null;
        FileInputStream fileStream = null;
        try 
        {
            fileStream = KApplication.current.openFileInput(getFileName(mid));
            inputStream = new ObjectInputStream(new BufferedInputStream(fileStream));
            return (ArrayList<Product>) inputStream.readObject();
        } 
        catch (Throwable e) 
        {
        	// a missing cache file is expected before the first download
        	if (!(e instanceof FileNotFoundException))
        	{
        		e.printStackTrace();
        		Helper.reportError(e);
        	}
            // Any other read failure, such as a corrupt or incompatible file, also yields null,
            // and getStickers then falls back to the defaults.
            return null;
        } 
        finally 
        {
            Helper.closeStream(inputStream);
            // The file stream is closed separately because it stays open if building the
            // ObjectInputStream fails.
            Helper.closeStream(fileStream);
        }
	}

	public static void saveCache(ArrayList<Product> products2, Integer mid) 
	{
        ObjectOutputStream outputStream = null;
        try 
        {
            outputStream = new ObjectOutputStream(new BufferedOutputStream(KApplication.current.openFileOutput(getFileName(mid), Context.MODE_PRIVATE)));
            outputStream.writeObject(products2);
        } 
        catch (Throwable e) 
        {
            e.printStackTrace();
            // A write failure is reported but not rethrown, and the memory map filled by
            // setStickers still holds the new list.
            Helper.reportError(e);
        } 
        finally 
        {
            Helper.closeStream(outputStream);
        }
	}

	public static void setStickers(ArrayList<Product> prods) 
	{
		setStickers(prods, Integer.parseInt(KApplication.session.getMid()));
	}

	public static void setStickers(ArrayList<Product> prods, Integer mid) 
	{
		products.put(mid, prods);
		// Memory is updated before the file, so the new list is in use even if saving fails.
		saveCache(prods, mid);
	}
	
	public static boolean stickersDownloaded()
	{
		String fileName = getFileName(Integer.parseInt(KApplication.session.getMid()));
		File f = new File(KApplication.current.getFilesDir(), fileName);
		return f.exists();
	}
}
