/*
 * Exposes a list of Group objects as a read-only Android cursor with eight fixed columns, so code
 * that reads cursors can read groups held in memory. Each getter takes the row at the position
 * kept by AbstractCursor and maps the column index to a Group field. A column that has no mapping
 * for that getter type returns 0 or an empty string.
 */
package su.normedex.sovietkate;

import android.database.AbstractCursor;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Group;


public class GroupCursor extends AbstractCursor
{
	private ArrayList<Group> mRows;
	
	String[] mColumnNames =
	{
		"_id", 
		"name",
		"photo",
		"photo_medium",
		"photo_big",
		"is_closed",
		"type",
		"members_count"
	};
	
	
	/**
	 * The list is held as given, and its size is the cursor's count.
	 */
	public GroupCursor(ArrayList<Group> new_rows)
    {
           mRows = new_rows;
    }
	
	
	@Override
	public int getColumnIndex(String column)
    {
           // column must be non-null; unknown names give -1.
           for(int i = 0; i < mColumnNames.length; i++)
           {
                  if(column.equals(mColumnNames[i]))
                  {
                         return i;
                  }
           }
           return -1;
    }

    @Override
	public String[] getColumnNames()
    {
           return mColumnNames;
    }

    @Override
	public int getCount()
    {
           return mRows.size();
    }

    @Override
	public double getDouble(int column)
    {
           return 0;
    }

    @Override
	public float getFloat(int column)
    {
           return 0;
    }

    @Override
	public int getInt(int column)
    {
    	Group profile = mRows.get(mPos);
           switch (column)
           {
                  // _id read as an int is always 0; the real id comes from getLong or getString.
                  case 0:	return 0;
                  case 5: 	return profile.is_closed;
                  case 6: 	return profile.type;
                  // A group whose members_count is null reads as -1 rather than 0.
                  case 7: 	return (profile.members_count != null) ? profile.members_count.intValue() : -1;
           }

           return 0;
    }

    @Override
	public long getLong(int column)
    {
           Group profile = mRows.get(mPos);
           
           switch (column)
           {
    			case 0:	return profile.gid;
           }
           
           return 0;
    }

    @Override
	public short getShort(int column)
    {
           return 0;
    }

    @Override
	public String getString(int column)
    {
           Group profile = mRows.get(mPos);

           switch (column)
           {
    			case 0:	return String.valueOf(profile.gid);
                  	
    			case 1:	return profile.name;
                  	
    			case 2:	return profile.photo;
                  	
    			case 3:	return profile.photo_medium;
                  	
    			case 4:	return profile.photo_big;
    			
    			case 5:	return String.valueOf(profile.is_closed);
    	    			
    			case 6:	return String.valueOf(profile.type);
    			
           }
           
           // members_count (column 7) has no string mapping and reads as "".
           return "";
    }

    @Override
	public boolean isNull(int column)
    {
           // Tests whether the whole row is null, whichever column is asked for.
           return mRows.get(mPos) == null;
    }
}
