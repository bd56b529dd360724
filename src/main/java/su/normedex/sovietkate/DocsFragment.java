/*
 * Lists one owner's documents from the local database, refreshes them from the server session and
 * uploads new files. A background fetch hands its list to the callback, which stores it in the
 * database and requeries the shared cursor on the UI thread. The list adapter reads that cursor,
 * and the filter box swaps it for a filtered query. Uploads start from the menu, pick a file
 * through either the app's own file manager or a system picker, resolve its name and size in
 * uploadConfirm and pass it to DocUploader, whose callback stores the new document and requeries.
 * In select mode a tap returns the chosen document to the caller instead of opening it.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import su.normedex.sovietkate.api.Document;
import su.normedex.sovietkate.photoupload.DocUploadCallback;
import su.normedex.sovietkate.photoupload.DocUploader;
import su.normedex.sovietkate.photoupload.PhotoChooser;
import su.normedex.sovietkate.session.Callback;

public class DocsFragment extends BaseFragment
{
	/**
	 * Owner whose documents are shown, read from the fragment arguments in onCreate; a value below
	 * -1 is treated as a group, whose id is its negation, in the long-click edit check.
	 */
	Long owner_id = 0L;
	/**
	 * When true, tapping a document returns it as the activity result and finishes instead of
	 * opening it.
	 */
	boolean select_mode;
	/**
	 * Set when a fetch error message contains "is disabled"; fillMenuItems then hides the upload
	 * item.
	 */
	private boolean docsIsDisabled = false;
	
	/**
	 * Receives the result of getDocs. It is built before the fragment is attached, so onAttach
	 * supplies the activity later through setActivity.
	 */
	private Callback callback = new Callback(getActivity())
	{
		@Override
		public void error(Throwable ex)
		{
			
			// The message is checked for null first because a throwable need not carry one.
			if(ex.getMessage()!=null && ex.getMessage().contains("is disabled"))
			{
				docsIsDisabled = true;
			}
			
			super.error(ex);
			showProgressBar(false);
		}

		@Override
		public void ready(Object object)
		{
			@SuppressWarnings("unchecked")
			ArrayList<Document> docsArray = (ArrayList<Document>)object;
			Log.i("Kate.DocsFragment", "Prsed docs "+docsArray.size());
			// Stores the fetched list for this owner in the database; the displayed cursor only
			// sees it after the requery below.
			KApplication.db.createUserDocs(docsArray, owner_id);
			showProgressBar(false);
			requeryOnUiThread();
		}
	};

    /**
     * Binds the list to a database cursor of this owner's documents with an empty filter. The
     * filter provider replaces the field cursor with each new query, so requeryOnUiThread
     * refreshes the cursor the adapter currently shows.
     */
    private void displayData()
    {
    	try
		{
	        cursor = KApplication.db.fetchDocs(owner_id, "");
	        startManagingCursor(cursor);
	        DocsAdapter docsAdapter = new DocsAdapter(getActivity(), cursor);
	        docsAdapter.setFilterQueryProvider(new FilterQueryProvider(){

				@Override
				public Cursor runQuery(CharSequence constraint)
				{
					// Remembered so the text watcher can skip a change that equals the filter
					// already applied.
					current_filter = constraint;
					// The old cursor is released from activity management before the field is
					// overwritten with the filtered one.
					stopManagingCursor(cursor);
					cursor = KApplication.db.fetchDocs(owner_id, constraint.toString());
			        startManagingCursor(cursor);
					return cursor;
				}});
	        list.setAdapter(docsAdapter);
		} 
    	catch (Exception e)
		{
    		Helper.reportError(e);
    		Toast.makeText(KApplication.current, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
    }  
    
    private static boolean internalFileManagerEnabled() //Returns whether the internal file manager is enabled, depending on the api level
    {
		//The internal file manager is never used on Android 7.0 and above
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
    		return false;
		}
    	
    	SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		return shared_preferences.getBoolean("key_internal_filemanager", true);
    }
    
    /**
     * Fetches the documents off the main thread; the result arrives through callback, which hides
     * the progress bar on both success and error.
     */
    private void refreshInThread()
    {
        new Thread() 
        {
        	public void run()
        	{
        		showProgressBar(true);
        		KApplication.session.getDocs(owner_id, null, null, callback, getActivity());
        	}
        }.start();
    }
    
    private void requeryOnUiThread()
    {
    	// Skips the requery when the fragment is detached or its activity is closing, since there
    	// is then no activity to post to.
    	if(getActivity()==null || getActivity().isFinishing())
		{
			return;
		}
    	getActivity().runOnUiThread(new Runnable()
		{	
			@Override
			public void run()
			{
				if(cursor!=null) cursor.requery();
			}
		});
    }
    
    private void uploadDoc()
    {
		if(internalFileManagerEnabled())
		{
			// The request code tells onActivityResult to read the chosen file from the "path"
			// extra.
			PhotoChooser.startActivity(getActivity(), this, new Intent(getActivity(), FileManager.class), REQUEST_FROM_INTERNAL_FILEMANAGER);
		}
		else
		{
			try
			{
             	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
             	// Any MIME type is accepted; the picked item comes back as the result data Uri.
             	intent.setType("*/*"); //mime type
             	startActivityForResult(intent, REQUEST_FROM_EXTERNAL_FILEMANAGER);
			}
			catch (ActivityNotFoundException e)
			{
				e.printStackTrace();
				Helper.reportError(e);
			}
		}
    }
    
    @Override
	protected boolean fillMenuItems(Menu menu)
    {
        getActivity().getMenuInflater().inflate(R.menu.docs, menu);
        // The upload item stays hidden once an earlier getDocs error reported "is disabled".
        if(docsIsDisabled)
        {
        	MenuItem itemUpload = menu.findItem(R.id.menu_upload);
        	itemUpload.setVisible(false);
        }
        return true;
   	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	int id = item.getItemId();
        // Items other than upload fall through to the base class handling.
        if(id!=R.id.menu_upload)
        {
        	return super.onOptionsItemSelected(item);
        }
        uploadDoc();
		return true;
	}

	/**
	 * Request codes passed to the file pickers and matched in onActivityResult: 0 for the app's
	 * own file manager, 1 for the system content picker.
	 */
	int REQUEST_FROM_INTERNAL_FILEMANAGER = 0;
	int REQUEST_FROM_EXTERNAL_FILEMANAGER = 1;
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled pick does nothing.
		if(resultCode != Activity.RESULT_OK)
		{
			return;
		}
		
		Uri uri = null;
		if(requestCode == REQUEST_FROM_INTERNAL_FILEMANAGER)
		{
			File file = new File(data.getStringExtra("path")); //path of the chosen file
			uri = Uri.fromFile(file); //Converting to Uri
		}
		else if(requestCode == REQUEST_FROM_EXTERNAL_FILEMANAGER)
		{
			uri = data.getData();
		}
		
		// Other request codes leave uri null and are ignored.
		if(uri == null)
		{
			return;
		}
			
		uploadConfirm(uri); //confirmation for initial file uploading
	}

    protected DocUploadCallback uploadCallback = new DocUploadCallback() //creating an instance of the DocuploadCallback class
    {
    	@Override
		public void success(Document document)
    	{			
			// The uploaded document is stored locally before the requery so it appears in the list
			// without a server refresh.
			KApplication.db.createDoc(document);
			displayToast(getString(R.string.doc_uploaded));
			requeryOnUiThread();
		}
	};
	
	void uploadConfirm(Uri uri) //Reads name and size of the file and uploads it, asking for confirmation when both are known
	{
		String file_name = null;
		long file_size = 0;
		File fileFromFS = null;
		boolean uriIsWrong = false;
		Cursor managed_cursor = null;
		
		try
		{
			if("file".equals(uri.getScheme())) //for a file in the file system
			{
				uriIsWrong = true;
			}
			else //for any other files
			{
				managed_cursor = getActivity().getContentResolver().query(uri, null, null, null, null); //using Content Resolver
				uriIsWrong = false;
			}
			
			
			if(managed_cursor!=null)
			{
				int nameIndex = managed_cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME); //name column
				int sizeIndex = managed_cursor.getColumnIndex(OpenableColumns.SIZE); //size column
				// Name and size come from the first row, and only when both OpenableColumns are
				// present; otherwise the Uri path is used as a file.
				managed_cursor.moveToFirst();
				if (sizeIndex > -1 && nameIndex > -1) //if both the name and the size columns exist
				{
					file_size = managed_cursor.getLong(sizeIndex); //getting file size
					file_name = managed_cursor.getString(nameIndex); //getting file name
				}
				else
				{
					uriIsWrong = true;
				}
			}
			else
			{
				uriIsWrong = true;
			}
			
			
			// Fallback for file Uris, missing columns or a null cursor: the Uri path is treated as
			// a local file, whose length is 0 if it does not exist.
			if(uriIsWrong)
			{
				fileFromFS = new File(uri.getPath());
				file_size = fileFromFS.length();
				file_name = fileFromFS.getName();
			}
		}
		catch (Throwable ex)
		{
			Helper.reportError(ex);
			ex.printStackTrace();
		}
		finally
		{
			// The cursor is closed even if reading it threw.
			if(managed_cursor!=null)
			{
				managed_cursor.close();
			}
		}
		

		// A File is passed to DocUploader only when name and size came from the filesystem;
		// otherwise the uploader gets the Uri alone.
		File file = uriIsWrong ? fileFromFS : null;
		String filename = file_name != null ? file_name : "file1.bin"; //arbitrary file name if getting the file name was unsuccessful
		
		// Example: a content Uri whose provider reports SIZE 0 skips the dialog, is reported as an
		// error and still uploads under its display name; with no name it uploads as file1.bin.
		if(file_name == null || file_size <= 0) //if the file name and size were not being gotten correctly
		{
			Helper.reportError(new RuntimeException("can't get name and size file"), uri.toString());
			
			DocUploader docUploader = new DocUploader(getActivity(), file, uri, filename, owner_id, uploadCallback, null);
			docUploader.upload(); //uploading the file without confirmation
			displayToast(2131625332);
		} 
		else //normal file upload
		{	
			// Example: a provider reporting a name and a positive size shows a dialog with that
			// name and the formatted size; the upload starts only on the positive button.
			String sizeString = Helper.getDocumentDisplaySize(file_size);
			String question = getString(R.string.doc_wanna_upload, file_name, sizeString);
			
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity()) //create dialog
			.setTitle(R.string.photo_upload) //title
			.setMessage(question) //dialog message
			.setPositiveButton(R.string.doc_upload, new DialogInterface.OnClickListener() //positive button
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					DocUploader docUploader = new DocUploader(getActivity(), file, uri, filename, owner_id, uploadCallback, null);
					docUploader.upload(); //uploading the file
					displayToast(2131625332);
				}
			})
			.setNegativeButton(2131624827, null);
			AlertDialog dialog = dialogBuilder.create();
			dialog.show(); //showing dialog
		}
	}

	private Cursor cursor = null;
	private EditText filterText;
	private CharSequence current_filter = "";
	private ImageButton btn_clear;
	private ListView list;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// owner_id defaults to 0 and select to false when the arguments lack them.
		owner_id = getArguments().getLong("owner_id", 0);
		select_mode = getArguments().getBoolean("select", false);
		// Fetching only on a fresh creation avoids refetching after a restore; the list still
		// shows the documents already stored.
		if(savedInstanceState==null) refreshInThread();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.docs, container, false);

		filterText = (EditText) v.findViewById(R.id.txt_filter);
		filterText.addTextChangedListener(filterTextWatcher);
		btn_clear = (ImageButton)v.findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				filterText.setText("");	
			}});
		
		list = (ListView)v.findViewById(R.id.list);

		list.setOnItemClickListener(onItemClickListener);
		list.setOnItemLongClickListener(onItemLongClickListener);

		// displayData needs list, so it runs after the views are found.
		displayData();

		return v;
	}

	private OnItemClickListener onItemClickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
		{
			// Document fields are read from the tags stored on each row view, not from the cursor.
			Long doc_id = (Long)view.getTag(R.id.doc_id);
			String doc_url = (String)view.getTag(R.id.doc_url);
			String doc_ext = (String)view.getTag(R.id.doc_ext);
			String doc_title = (String)view.getTag(R.id.doc_title);
			String doc_access_key = (String)view.getTag(R.id.docs_access_key);
			
			if(select_mode)
			{
				// Only doc_id and owner_id are returned to the caller.
				Intent data = new Intent();
				data.putExtra("doc_id", doc_id);
				data.putExtra("owner_id", owner_id);
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
			else
			{
				DocClickHelper docClickHelper = new DocClickHelper((BaseActivity) getActivity(), null);
				docClickHelper.click(doc_url, doc_title, doc_ext, doc_id, owner_id, doc_access_key, null);
			}
		}
	};
	
	private TextWatcher filterTextWatcher = new TextWatcher() {
		
		public void afterTextChanged(Editable s) {}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Skips a change equal to the last applied filter.
			if(s == null || s.toString().equals(current_filter)) return;
			CursorAdapter docsAdapter = (CursorAdapter)list.getAdapter();
			docsAdapter.getFilter().filter(s);
			// The clear button is shown only while there is text to clear.
			if(btn_clear!=null) btn_clear.setVisibility(s!=null && s.length()>0? View.VISIBLE : View.GONE);
		}
	}; 

	private OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			Long doc_id = (Long)view.getTag(R.id.doc_id);
			String doc_url = (String)view.getTag(R.id.doc_url);
			String doc_ext = (String)view.getTag(R.id.doc_ext);
			String doc_title = (String)view.getTag(R.id.doc_title);
			String doc_access_key = (String)view.getTag(R.id.docs_access_key);
			
	    	// The current user's id from the session, parsed to compare with owner_id.
	    	long mid = Long.parseLong(KApplication.session.getMid());
			// Editable when viewing one's own documents, or when owner_id is below -1 and the user
			// is admin or editor of group -owner_id; example: owner_id -42 checks group 42.
			boolean can_edit = owner_id == mid || 
					(owner_id < -1 && KApplication.db.isAdminOrEditorInGroup(mid, owner_id * (-1)));
			
			DocClickHelper docClickHelper = new DocClickHelper((BaseActivity) getActivity(), docClickHelperCallback);
			return docClickHelper.createContextMenu(doc_id, owner_id, doc_url, doc_title, doc_ext, can_edit, doc_access_key, null);
		}
	};
	
	private DocClickHelper.DocClickHelperCallback docClickHelperCallback = new DocClickHelper.DocClickHelperCallback()
	{
		@Override
		public void docDeleted()
		{
			// Deleting or editing through the context menu changes the database, so the shown
			// cursor is requeried.
			requeryOnUiThread();
		}
		
		@Override
		public void docEdited()
		{
			requeryOnUiThread();
		}
	};

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Gives the fetch callback the activity that was not available when the field was
		// initialised.
		callback.setActivity(activity);
	}

	@Override
	protected void onRefreshButton()
	{
		refreshInThread();
	}

	@Override
	public void onDestroy()
	{
		// Detaches the adapter and the watcher so they no longer hold the destroyed views.
		if(list!=null) list.setAdapter(null);
		if(filterText!=null)  filterText.removeTextChangedListener(filterTextWatcher);
		super.onDestroy();
	}
}
