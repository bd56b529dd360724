/*
 * Screen that lets the signed-in user change the account password. The save button validates the
 * three fields, locks them, and sends the session's password-change request from a new thread with
 * the shared callback. On error, the callback unlocks the fields on the UI thread and may move
 * focus back to the old-password field. On success, a non-empty token becomes the session's access
 * token, the accounts are saved, and the screen closes. new_password and old_password are filled
 * during validation and read afterwards by the worker thread.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import su.normedex.sovietkate.api.KException;
import su.normedex.sovietkate.session.Callback;

public class ChangePasswordActivity extends BaseActivity{
	private EditText et_new_password;
	private EditText et_repeat_password;
	private EditText et_old_password;
	private Button btn_save;
	private Button btn_cancel;
	
	/**
	 * Set by checkInputPasswords and read later by the worker thread in saveInThread, so
	 * validation has to run before each save.
	 */
	private String new_password;
	private String old_password;
	
	/**
	 * Toggles all three password fields together: a null transformation shows plain text, and a
	 * fresh PasswordTransformationMethod masks it again.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if( isChecked ){
				et_old_password.setTransformationMethod(null);
				et_new_password.setTransformationMethod(null);
				et_repeat_password.setTransformationMethod(null);
			}else{
				et_old_password.setTransformationMethod(new PasswordTransformationMethod());
				et_new_password.setTransformationMethod(new PasswordTransformationMethod());
				et_repeat_password.setTransformationMethod(new PasswordTransformationMethod());
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.change_password);
        setHeaderTitle(R.string.change_password);
        
        et_old_password = (EditText)findViewById(R.id.old_password);
        et_new_password = (EditText)findViewById(R.id.new_password);
        et_repeat_password = (EditText)findViewById(R.id.repeat_password);
        
        btn_save = (Button)findViewById(R.id.save);
        btn_save.setOnClickListener(save_OnClickListerer);
        btn_cancel = (Button)findViewById(R.id.cancel);
        btn_cancel.setOnClickListener(cancel_OnClickListerer);
        
        CheckBox show_password = (CheckBox)findViewById(R.id.show_password);
        show_password.setOnCheckedChangeListener(checkedChangeListener);
	}
	
	/**
	 * The request starts only when validation passes, and the inputs are disabled first so they
	 * cannot be edited while the request uses the captured values.
	 */
	private View.OnClickListener save_OnClickListerer = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if( checkInputPasswords() ){
				disableFields(true);
				saveInThread();
			}
		}   
	};
	
	private View.OnClickListener cancel_OnClickListerer = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Checks run in order and stop at the first failure. An empty old password only moves focus
	 * and shows no toast. A new password shorter than six characters shows a toast. Finally the
	 * repeat must match exactly. Example: old "abc", new "qwerty", repeat "qwertY" passes the
	 * first two checks and fails the match with a toast.
	 */
	private boolean checkInputPasswords(){
		new_password = et_new_password.getText().toString();
		old_password = et_old_password.getText().toString();
		String repeat_password = et_repeat_password.getText().toString();
		
		if( old_password.length() == 0 ){
			forceFocusToOldPassword();
			return false;
		}
		
		if( new_password.length() < 6 ){
			displayToast(R.string.password_too_short);
			return false;
		}
		boolean passwordsMatch = new_password.equals(repeat_password);
		if( !passwordsMatch ){
			displayToast(R.string.passwords_do_not_match);
		}
		return passwordsMatch;
	}
	
	/**
	 * The flag is inverted: disableFields(true) disables the three inputs and disableFields(false)
	 * enables them again. The buttons are not touched.
	 */
	private void disableFields(boolean isDisabled){
		et_old_password.setEnabled(!isDisabled);
		et_new_password.setEnabled(!isDisabled);
		et_repeat_password.setEnabled(!isDisabled);
	}
	
	/**
	 * Called from the callback, which may run off the UI thread, so the view changes are posted
	 * with runOnUiThread. Nothing happens once the activity is finishing.
	 */
	private void errorOnUiThread(boolean focus_to_old){
		if (isFinishing())
			return;
		
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				disableFields(false);
				if( focus_to_old ){
					forceFocusToOldPassword();
				}
			}
		});	
	}
	
	private void forceFocusToOldPassword(){
		et_old_password.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et_old_password, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * The session call runs on a plain background thread, and its results come back through
	 * callback.
	 */
	private void saveInThread() {
		Thread thread = new Thread(){
			@Override
			public void run() {
				showProgressBar(true);
				KApplication.session.changePassword(new_password, old_password, null, null, callback, ChangePasswordActivity.this);
			}
		};
		thread.start();
	}
	
	private void successOnUiThread(){
		if (isFinishing())
			return;
		
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				finish();
			}
		});
	}
	
	/**
	 * The reply carries a fresh access token. It replaces the session's token, and all accounts
	 * are saved so the stored account keeps that new token.
	 */
	private void updateToken( String new_token ){
		KApplication.session.setAccessToken(new_token);
		KApplication.accountManager.saveAccounts();
	}
	
	private Callback callback = new Callback(this){
		
		@Override
		public void error(Throwable ex) {
			// Only the wrong-old-password case moves focus back to the old field. Other API errors
			// are shown and reported, and non-API failures only re-enable the fields.
			boolean focus_to_old = false;
			showProgressBar(false);
			if( ex instanceof KException ){
				KException ka_ex = (KException)ex;
				// 15: the old password was rejected
				if( ka_ex.error_code == 15 ){
					displayToast(R.string.wrong_old_password);
					focus_to_old = true;
				}else{
					displayToast(ex.getMessage());
					Helper.reportError(ex);
				}
			}
			errorOnUiThread(focus_to_old);
		}
		
		@Override
		public void ready(Object los_data) {
			// An empty or null token shows no message and does not close the screen, and the
			// fields are not re-enabled on this path.
			showProgressBar(false);
			String token = (String)los_data;
			if( !TextUtils.isEmpty(token) ){
				updateToken(token);
				displayToast(R.string.password_changed);
				successOnUiThread();
			}
		}
		
	};
}
