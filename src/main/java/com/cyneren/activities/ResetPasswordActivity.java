/*
 * Lets a user request a password-reset email. The button checks the trimmed address, then sends
 * the request behind a loading dialog. The server's text reply is read as JSON and its result
 * value picks the alert; a successful send closes the screen once the user confirms.
 */
package com.cyneren.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyneren.R;
import com.cyneren.apis.BaseApi;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.CustomLoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity {

	private EditText mEmailEdt;
	/**
	 * Loading dialog for the pending reset request, dismissed in finishResetPassword.
	 */
	private Dialog mDialog;
	
	@Override
	protected int addLayoutView() {
		return R.layout.activity_reset_password;
	}
	
	@Override
	protected void initComponents() {
		super.initComponents();
		mEmailEdt = (EditText) findViewById(R.id.reset_email_edt);
		final TextView resetBtn = (TextView) findViewById(R.id.reset_btn);
		resetBtn.setOnClickListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both inherited flags are set before the base implementation runs.
		hideMenu = true;
		hideSetting = true;
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.reset_btn:
			// Trimming makes an all-space entry count as empty, so it gets the required-field
			// alert.
			final String emailStr = mEmailEdt.getText().toString().trim();
			if (emailStr.equals("")) {
				Utilities.showAlertDialog(this, "",
						getString(R.string.dialog_require_field_message),
						getString(R.string.ok), "", null, null, true);
			} else if (!Utilities.isValidEmail(emailStr)) {
				Utilities
						.showAlertDialog(
								this,
								"",
								getString(R.string.dialog_email_invalid_message),
								getString(R.string.ok), "", null, null, true);
			} else {
				resetPassword(emailStr);
			}
			break;
		default:
			break;
		}
	}
	
	private void resetPassword(final String email) {
		// Showing loading
		mDialog = CustomLoadingDialog.show(this);
		BaseApi.getInstance(this).resetPasswordWithEmail(email,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// Starts empty, so unparseable JSON or a missing result falls to the retry
						// alert.
						String result = "";
						try {
							final JSONObject jsonObject = new JSONObject(
									response);
							result = jsonObject
									.optString("result");
						} catch (final JSONException e) {
						}
						finishResetPassword(result);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed request maps to the empty result and the retry alert.
						finishResetPassword("");
					}
				});
	}
	
	private void finishResetPassword(String result) {
		switch (result) {
		case "email_not_found":
			Utilities.showAlertDialog(this, "",
					getString(R.string.dialog_reset_email_not_found),
					getString(R.string.ok), "", null, null, true);
			break;
		case "email_sent":
			// Only this outcome closes the activity, and only after OK is tapped.
			Utilities.showAlertDialog(
					this,
					"",
					getString(R.string.dialog_reset_email_sent),
					getString(R.string.ok),
					"",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ResetPasswordActivity.this.finish();
						}
					}, null, true);
			break;
		default:
			Utilities.showAlertDialog(this, "",
					getString(R.string.dialog_try_again),
					getString(R.string.ok), "", null, null, true);
			break;
		}
		// Runs after whichever alert was shown, on every path.
		Utilities.dismissDialog(mDialog);
	}
}
