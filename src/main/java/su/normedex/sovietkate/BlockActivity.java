/*
 * Implements the app's password lock screen and the screen for setting or changing that password,
 * keeping the lock flag and the password in default SharedPreferences under fixed keys. Intent
 * extras choose the mode: "block" or "change_block_password" show the two-field setting region,
 * and otherwise the unlock region is shown. An unlock succeeds when the typed text equals the
 * stored password, which is checked on each keystroke and on Enter or the button, or through
 * fingerprint authentication when that preference is on. Success clears the lock flag and starts
 * the intent passed as "first_intent", or MainActivity without one. Saving a password in block
 * mode also sets the lock flag.
 */
package su.normedex.sovietkate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.utils.FingerprintManager;

import su.normedex.sovietkate.theme.ColorTheme;

public class BlockActivity extends AppCompatActivity {
	private LinearLayout unblock_region;
	private Button unblock_btn;
	private EditText unblock_password;
	
	private LinearLayout block_region;
	private Button block_btn;
	private EditText block_password1;
	private EditText block_password2;	
	
	/**
	 * From the "block" extra; when true, saving a password also locks the app.
	 */
	private boolean block=false;
	/**
	 * From the "change_block_password" extra; in this mode an empty password is accepted and the
	 * cancel button is hidden.
	 */
	private boolean change_block_password=false;
	/**
	 * Activity to start after a successful unlock; it is read only in unlock mode, so in other
	 * modes it stays null and MainActivity would be opened.
	 */
	private Intent first_intent;
	/**
	 * The fingerprint or no-fingerprints dialog currently shown; onPause dismisses it and clears
	 * the field.
	 */
	private Dialog fingerprintDialog=null;
	
	/**
	 * Locks the app when the always-block preference, whose key comes from a string resource, is
	 * on; it never clears the flag.
	 */
	public static void checkAlwaysBlock(Context context){
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_block_always), false))
			BlockActivity.setBlockFlag(context, true);
		
		
	}
		
	
	public static boolean unblockByFingerprint(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_unblock_by_fingerprint", false);
	}
	
	public static boolean getBlockFlag(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_blocked", false);
	}
	
	public static void setBlockFlag(Context context,boolean block) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("key_blocked", block);
		// commit writes synchronously and returns only after the value is stored.
		editor.commit();
	}
	
	/**
	 * True only for a non-empty stored value; getBlockPassword returns "" when nothing is stored.
	 */
	public static boolean hasBlockPassword(Context context){
		String block_password = getBlockPassword(context);
		return (block_password!=null && block_password.length()>0);
	}
	
	public static String getBlockPassword(Context context){		
		return PreferenceManager.getDefaultSharedPreferences(context).getString("key_block_password", "");
	}
	
	public static void setBlockPassword(Context context, String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("key_block_password", value);
		editor.commit();
	} 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView so that the inflated
		// layout uses it.
		BaseActivity.GetTheme(this);
		setTheme(BaseActivity.Theme);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.block);
		if(BaseActivity.IsCustomTheme){
			View header= findViewById(R.id.header);
			if (header!=null) header.setBackgroundColor(ColorTheme.getColorTheme().getHeaderBgColor());
			
			if(BaseActivity.Theme==R.style.Theme_SovietKate_Light){
				ImageView header_bottom_line=(ImageView) findViewById(R.id.header_bottom_line);
				if(header_bottom_line!=null)header_bottom_line.setImageDrawable(ColorTheme.getColorTheme().getHeaderBottomLineDrawable());
			}
		}
		setButtonsBg();
		BaseActivity.setStatusBarBg(this);
		Helper.checkTransparentTheme(this);
		
		View dark_overlay= findViewById(R.id.dark_overlay);
		if (dark_overlay!=null) dark_overlay.setVisibility(View.GONE);
		
		block=getIntent().getBooleanExtra("block", false);
		change_block_password= getIntent().getBooleanExtra("change_block_password", false);
		
		unblock_region= (LinearLayout) findViewById(R.id.unblock_region);
		unblock_password=(EditText) findViewById(R.id.unblock_password);
		unblock_password.setOnKeyListener(on_key_listener);
		unblock_btn=(Button) findViewById(R.id.unblock_btn);
		unblock_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkUnblockPassword(true);
			}
		});
		
		block_region=(LinearLayout) findViewById(R.id.block_region);
		block_password1=(EditText) findViewById(R.id.block_password1);
		block_password2=(EditText) findViewById(R.id.block_password2);
		block_password2.setOnKeyListener(block_on_key_listener);
		block_btn=(Button) findViewById(R.id.block_btn);
		block_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkBlockPassword();
			}
		});
		block_btn.setText(change_block_password?R.string.set:R.string.block);
		
		// Exactly one region is visible: the setting region in either setting mode, the unlock
		// region otherwise.
		unblock_region.setVisibility(block||change_block_password?View.GONE:View.VISIBLE);
		block_region.setVisibility(block||change_block_password?View.VISIBLE:View.GONE);
		
		findViewById(R.id.cancel_button).setVisibility(change_block_password?View.GONE:View.VISIBLE);		
		
		checkForTextPassword();
		
		// If both extras are true, block takes precedence for the title; the unlock screen shows
		// the app name.
		int title= block?R.string.block_title:(change_block_password?R.string.change_block_password:R.string.app_name);
		
		TextView text_header_title = (TextView) findViewById(R.id.header_title);		 		
		if (text_header_title!=null) text_header_title.setText(getString(title));
		setTitle(title);
		
		if (block ||change_block_password){					
						
			block_password1.requestFocus();
			// The keyboard request is posted after a delay because in onCreate the window is not
			// yet shown, and showSoftInput needs a focused view in a visible window.
			block_password1.postDelayed(new Runnable() {
				public void run() {				
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(block_password1, 0); 
				}
			}, 200);
		} else{
			unblock_password.requestFocus();
			unblock_password.postDelayed(new Runnable() {
				public void run() {				
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(unblock_password, 0); 
				}
			}, 200);
			
			first_intent = getIntent().getParcelableExtra("first_intent");
			// The watcher unlocks as soon as the typed text matches, without Enter; it passes
			// false, so a mismatch while typing shows no toast.
			unblock_password.addTextChangedListener(unblockPasswordChangedListener);
			
			// The fingerprint dialog is offered only in unlock mode and only when its preference
			// is on.
			if (unblockByFingerprint(this)) checkForFingerprint();
		}		
	}

	private void checkForFingerprint() {
		// Without fingerprint hardware no dialog appears and only the password field is used.
		if (FingerprintManager.isHardwareDetected(this)){
			showFingerprintDialog();
		}
	}

	/**
	 * With enrolled fingerprints, authentication starts at once and errors from the callback
	 * appear in orange in the dialog; without any, an information dialog is shown instead. The
	 * authentication dialog cannot be closed by touching outside it, and any dismissal stops
	 * identification through the dismiss listener.
	 */
	private void showFingerprintDialog() {
		
		AlertDialog.Builder dialog_builder=new AlertDialog.Builder(BlockActivity.this);
		
		if (FingerprintManager.hasEnrolledFingerprints(this)){
		
			View v = LayoutInflater.from(this).inflate(R.layout.fingerprint_icon, null);
			
			final TextView fingerprint_text =(TextView) v.findViewById(R.id.fingerprint_text);
			
			FingerprintManager.Callback callback= new FingerprintManager.Callback(){

				@Override
				public void error(String error) {
					fingerprint_text.setTextColor(Color.parseColor("#F4511E"));
					fingerprint_text.setText(error);						
				}

				@Override
				public void success() {
					// A recognised fingerprint ends the lock screen the same way a correct
					// password does.
					successUnblock();					
				}			
			};
			
			final FingerprintManager fingerprintManager = new FingerprintManager(this,callback);
			// Listening starts before the dialog is built and shown.
			fingerprintManager.startAuth();
			
			dialog_builder
			.setTitle(R.string.fingerprint_authentication)
			.setMessage(R.string.fingerprint_authentication_message)
			.setView(v)			
			.setNegativeButton(R.string.decline, null);
			
			fingerprintDialog = dialog_builder.create();
			fingerprintDialog.setCanceledOnTouchOutside(false);
			
			fingerprintDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {	
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Runs on every dismissal, whether from the decline button or from onPause, so
					// the sensor stops listening when the dialog goes away.
					fingerprintManager.cancelIdentify();
				}
			});
			
		}else{
			
			dialog_builder
			.setTitle(R.string.no_enrolled_fingerprints)
			.setMessage(R.string.no_enrolled_fingerprints_message)						
			.setPositiveButton(R.string.ok, null);
			
			fingerprintDialog = dialog_builder.create();
			fingerprintDialog.setCanceledOnTouchOutside(true);
		}
		
		fingerprintDialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(fingerprintDialog!=null){
			fingerprintDialog.dismiss();
			// Cleared so that a later onPause does not dismiss the same dialog again.
			fingerprintDialog=null;
		}
	}

	/**
	 * A stored password like "1234" or "-1.5" (optional minus, digits, optional decimal part)
	 * leaves the field's input type unchanged. Anything else switches it to a text password.
	 */
	private void checkForTextPassword() {
		String giud = BlockActivity.getBlockPassword(this);
		// With no stored password, the input type set by the layout is kept.
		if(giud==null||giud.length()==0)return;

		if (giud.matches("-?\\d+(\\.\\d+)?")) {
			//numbers only
		}else unblock_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);	
	}
	
	/**
	 * Applies the custom theme's button drawable to the divider and cancel button; with the
	 * default theme nothing is changed.
	 */
	protected void setButtonsBg() {
		if(BaseActivity.IsCustomTheme==false) return;
		
		View buttons_divider=findViewById(R.id.buttons_divider);
		if(buttons_divider!=null)buttons_divider.setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());
		
		View button_cancel =findViewById(R.id.button_cancel);
		if(button_cancel!=null)button_cancel.setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());		
	}
	
	/**
	 * Enter or D-pad centre on the unlock field runs the full check; returning true consumes the
	 * key, and only key-down events are handled.
	 */
	private View.OnKeyListener on_key_listener=new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN){
				if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
					checkUnblockPassword(true);
					return true;
				}
			}
			return false;
		}
	};
	
	/**
	 * Same handling on the second password field, running checkBlockPassword.
	 */
	private View.OnKeyListener block_on_key_listener=new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN){
				if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
					checkBlockPassword();
					return true;
				}
			}
			return false;
		}
	};
	
	private TextWatcher unblockPasswordChangedListener= new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkUnblockPassword(false);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * Uses exact string equality with the stored value. With full_check false, from the watcher,
	 * it only unlocks on a match; with true it also warns on empty or wrong input and empties the
	 * field after a wrong one. Example: stored "1234", typing "12" does nothing, while pressing
	 * Enter on "12" shows the wrong-password toast and clears the field. When nothing is stored,
	 * an empty field equals "" and unlocks.
	 */
	private void checkUnblockPassword(boolean full_check){
		// Any exception is printed and reported instead of propagating out of the listener.
		try{
			String password_entered=unblock_password.getText().toString();
			
			if (password_entered.equals(BlockActivity.getBlockPassword(this))){
				successUnblock();
			}else if (full_check && password_entered.length()==0) {				
					Toast.makeText(this, getText(R.string.enter_block_password), Toast.LENGTH_SHORT).show();
			}else if(full_check){
				Toast.makeText(this, getText(R.string.wrong_block_password), Toast.LENGTH_SHORT).show();
				clearWrongPassword();
			}
		} catch (Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}		
	}
	
	/**
	 * An empty first field is rejected only outside change mode, so in change mode two empty
	 * fields store "" and hasBlockPassword then returns false. Mismatched fields are rejected
	 * before anything is stored.
	 */
	private void checkBlockPassword(){
		String password1_entered=block_password1.getText().toString();
		String password2_entered=block_password2.getText().toString();
		
		if (password1_entered.length()==0 && change_block_password==false){				
				Toast.makeText(this, getText(R.string.enter_block_password), Toast.LENGTH_SHORT).show();
				return;
		}else if(!password1_entered.equals(password2_entered)){
			Toast.makeText(this, getText(R.string.wrong_block_password2), Toast.LENGTH_SHORT).show();
			return;
		}else{
			BlockActivity.setBlockPassword(this, password1_entered);				
			
			if(block){
				BlockActivity.setBlockFlag(this,true);
				Toast.makeText(this, getText(R.string.block_success), Toast.LENGTH_SHORT).show();
				// Widgets are refreshed only on API 11 and above.
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					KateWidgetMessages.updateAll(this);
				}
			}
			// Every successful save closes the screen, whether or not the app was locked.
			finish();
		}
	}
	
	private void clearWrongPassword(){				
		unblock_password.setText("");
	}
	
	/**
	 * finish only schedules closing, so the remaining steps still run. The flag is cleared before
	 * the next activity starts, so that activity sees the app as unlocked.
	 */
	private void successUnblock(){
		try{
			finish();
			BlockActivity.setBlockFlag(this,false);
			if (first_intent!=null) startActivity(first_intent);
			else startActivity(new Intent(this,  MainActivity.class));
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				KateWidgetMessages.updateAll(this);
			}
		}catch (Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}		
	}
}
