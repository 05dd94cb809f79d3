/*
 * Drives account sign-up, either as a plain form or as the last step of a Facebook or Twitter
 * sign-in. On start it loads the country list in the background. When launched with extras, it
 * picks the plain or social layout and prefills names and email from a passed user entity. The
 * social fragments report through callbacks that set isFbLogin or isTwLogin, show loading and ask
 * the server whether that social id is already registered. Known users go straight to their
 * profile; new ones complete the form, which is sent with the social id kept in the register
 * button's tag.
 */
package com.cyneren.activities;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyneren.R;
import com.cyneren.adapters.CountryAdapter;
import com.cyneren.apis.BaseApi;
import com.cyneren.apis.JsonParser;
import com.cyneren.constants.Constants;
import com.cyneren.entities.UserEntity;
import com.cyneren.fragment.FacebookConnectFragment;
import com.cyneren.fragment.TwitterConnectFragment;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.CustomLoadingDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements
		FacebookConnectFragment.FacebookConnectCallBack,
		TwitterConnectFragment.TwitterConnectCallBack {

	private ImageView mLogoImage;
	private EditText mFirstNameEdt;
	private EditText mLastNameEdt;
	private EditText mEmailEdt;
	private EditText mPasswordEdt;
	private Spinner mCountrySpinner;
	private TextView mRegisterBtn;
	private TextView mBottomText;
	private RelativeLayout mBottomLy;
	private TextView mConfirmMessage;
	/**
	 * Single handle for whichever loading dialog is showing. The country task, the social check
	 * and registration each overwrite it and dismiss it when they finish.
	 */
	private Dialog mDialog;
	/**
	 * Set when the screen is opened for a Facebook sign-in or the user starts one. It decides
	 * which fragment receives activity results and which id label registration sends.
	 */
	private boolean isFbLogin;
	/**
	 * Twitter counterpart of isFbLogin, checked only after isFbLogin in every branch that tests
	 * both.
	 */
	private boolean isTwLogin;

	@Override
	protected int addLayoutView() {
		return R.layout.activity_register;
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		mLogoImage = (ImageView) findViewById(R.id.login_logo);
		mRegisterBtn = (TextView) findViewById(R.id.register_btn);
		mEmailEdt = (EditText) findViewById(R.id.register_email_edt);
		mBottomText = (TextView) findViewById(R.id.register_bottom_text);
		mBottomLy = (RelativeLayout) findViewById(R.id.register_bottom_ly);
		mPasswordEdt = (EditText) findViewById(R.id.register_password_edt);
		mCountrySpinner = (Spinner) findViewById(R.id.register_country_spn);
		mLastNameEdt = (EditText) findViewById(R.id.register_last_name_edt);
		mFirstNameEdt = (EditText) findViewById(R.id.register_first_name_edt);
		mConfirmMessage = (TextView) findViewById(R.id.register_confirm_message);
		final TextView loginBtn = (TextView) findViewById(R.id.register_already_registered);

		// The empty tag keeps the (String) cast in doRegister valid for plain sign-up;
		// preFillUserInfo replaces it with the social id.
		mRegisterBtn.setTag("");
		loginBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);

		// Init country spinner contents
		new SetUserDefaultCountryAsyncTask().execute();

		// Check users login
		if (getIntent().getExtras() != null) {
			// Social users
			isFbLogin = getIntent().getBooleanExtra(
					Constants.INTENT_FB_LOGIN, false);
			// Both flags default to false, so extras that carry neither still leave setupUI on the
			// plain layout.
			isTwLogin = getIntent().getBooleanExtra(
					Constants.INTENT_TW_LOGIN, false);

			// Set up UI for social users
			setupUI();

			UserEntity userEntity = (UserEntity) getIntent()
					.getSerializableExtra(Constants.INTENT_USER_ENTITY);
			// Prefill happens only when the caller passed an entity, so the form can start empty
			// even in social mode.
			if (userEntity != null) {
				// Fill user info automatically
				preFillUserInfo(userEntity);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.register_btn:
			doRegister();
			break;
		// Opens the login screen without finishing this one.
		case R.id.register_already_registered:
			final Intent loginIntent = new Intent(this,
					LoginActivity.class);
			startActivity(loginIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Sign-in results arrive at the activity, so they are forwarded to the connect fragment
	 * matching the active flag, when that fragment exists.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If login using FB, propagate the result to Fragment
		if (isFbLogin) {
			final Fragment fragment = getFragmentManager().findFragmentById(
					R.id.register_facebook_connect);
			if (null != fragment) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}

		// If login using TW, propagate the result to Fragment
		if (isTwLogin) {
			final Fragment fragment = getFragmentManager().findFragmentById(
					R.id.register_twitter_connect);
			if (null != fragment) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both inherited flags are set before the base implementation runs.
		hideMenu = true;
		hideSetting = true;
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Social mode shows the note naming the network and the confirm message, hides the logo and
	 * removes the bottom layout with GONE. Plain mode hides all three with INVISIBLE, keeping
	 * their space, and shows the logo.
	 */
	private void setupUI() {
		// If neither social login is used, this is Normal Register screen
		if (!isFbLogin && !isTwLogin) {
			mBottomLy.setVisibility(View.INVISIBLE);
			mLogoImage.setVisibility(View.VISIBLE);
			mBottomText.setVisibility(View.INVISIBLE);
			mConfirmMessage.setVisibility(View.INVISIBLE);
		} else {
			String bottomText;
			// Facebook wins if both flags are set.
			if (isFbLogin) {
				bottomText = String.format(
						getString(R.string.register_social_login_note),
						"Facebook");
			} else {
				bottomText = String.format(
						getString(R.string.register_social_login_note),
						"Twitter");
			}
			mBottomText.setText(bottomText);
			mBottomText.setVisibility(View.VISIBLE);
			mBottomLy.setVisibility(View.GONE);
			mLogoImage.setVisibility(View.INVISIBLE);
			mConfirmMessage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks run in order: any empty name, email or password gives the required-field alert, then
	 * a bad email format gives the invalid alert. The spinner's country is never checked. On
	 * success it sends 5 values, or 7 with a label and the social id for Facebook or Twitter.
	 */
	private void doRegister() {
		final String lastNameStr = mLastNameEdt.getText().toString();
		final String firstNameStr = mFirstNameEdt.getText().toString();
		final String emailStr = mEmailEdt.getText().toString();
		final String passwordStr = mPasswordEdt.getText().toString();
		final String countryStr = mCountrySpinner.getSelectedItem().toString();

		if (lastNameStr.equals("") || firstNameStr.equals("")
				|| emailStr.equals("") || passwordStr.equals("")) {
			Utilities.showAlertDialog(this, "",
					getString(R.string.dialog_require_field_message),
					getString(R.string.ok), "", null, null, true);
		} else {
			if (!Utilities.isValidEmail(emailStr)) {
				Utilities
						.showAlertDialog(
								this,
								"",
								getString(R.string.dialog_email_invalid_message),
								getString(R.string.ok), "", null, null, true);
			} else {
				// Holds the social id stored by preFillUserInfo, or the initial empty string.
				final String userId = (String) mRegisterBtn.getTag();
				if (isFbLogin) {
					doRegister(firstNameStr, lastNameStr, emailStr,
							passwordStr, countryStr,
							"FacebookId", userId);
				} else if (isTwLogin) {
					doRegister(firstNameStr, lastNameStr, emailStr,
							passwordStr, countryStr,
							"TwitterId", userId);
				} else {
					doRegister(firstNameStr, lastNameStr, emailStr,
							passwordStr, countryStr);
				}
			}
		}
	}

	/**
	 * Null names or email leave those fields untouched. The tag is always overwritten, with the
	 * Twitter id whenever isFbLogin is false.
	 */
	private void preFillUserInfo(UserEntity userEntity) {
		if (null != userEntity.getLastName()) {
			mLastNameEdt.setText(userEntity.getLastName());
		}

		if (null != userEntity.getFirstName()) {
			mFirstNameEdt.setText(userEntity.getFirstName());
		}

		if (null != userEntity.getEmail()) {
			mEmailEdt.setText(userEntity.getEmail());
		}

		if (isFbLogin) {
			mRegisterBtn.setTag(userEntity.getFacebookId());
		} else {
			mRegisterBtn.setTag(userEntity.getTwitterId());
		}
	}

	@Override
	public void onFbConnectSuccess() {
		// Shows loading only; the user data arrives later in onFbRequestComplete, whose check path
		// dismisses this dialog.
		mDialog = CustomLoadingDialog.show(this);
	}

	@Override
	public void onFbConnectFails() {
		// Clearing the flag stops forwarding results to the Facebook fragment and sends doRegister
		// back to plain or Twitter mode.
		isFbLogin = false;
		Utilities.dismissDialog(mDialog);
	}

	@Override
	public void onStartFbLogin() {
		isFbLogin = true;
	}

	@Override
	public void onFbRequestComplete(UserEntity userEntity) {
		checkSocialLogin(userEntity);
	}

	@Override
	public void onFbRequestError() {
		isFbLogin = false;
		Utilities.dismissDialog(mDialog);
	}

	@Override
	public void onTwConnectSuccess(long userId) {
		mDialog = CustomLoadingDialog.show(this);
		final UserEntity userEntity = new UserEntity();
		userEntity.setTwitterId(String.valueOf(userId));
		checkSocialLogin(userEntity);
	}

	@Override
	public void onTwConnectFails() {
		isTwLogin = false;
		Utilities.dismissDialog(mDialog);
	}

	@Override
	public void onStartTwLogin() {
		isTwLogin = true;
	}

	/**
	 * Asks the server whether this social account exists, passing isFbLogin with the entity. A
	 * request error and a JSONException from the call both end in failCheckSocialLogin.
	 */
	private void checkSocialLogin(final UserEntity userEntity) {
		try {
			BaseApi.getInstance(this).checkSocialLogin(isFbLogin, userEntity,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							finishCheckSocialLogin(response, userEntity);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							failCheckSocialLogin();
						}
					});
		} catch (final JSONException e) {
			failCheckSocialLogin();
		}
	}

	/**
	 * Dismisses loading and shows a retry message; the social flags are left as they were.
	 */
	private void failCheckSocialLogin() {
		Utilities.dismissDialog(mDialog);
		Utilities.showAlertDialog(this, "",
				getString(R.string.dialog_try_again),
				getString(R.string.ok), "", null, null, true);
	}

	/**
	 * "not_registered" keeps the user here with the social layout and a prefilled form. Any other
	 * value is parsed as an existing user, saved, and opens their own profile as the root of a
	 * fresh task, since NEW_TASK with CLEAR_TASK removes this screen from the back stack.
	 */
	private void finishCheckSocialLogin(final JSONObject jsonObject,
			UserEntity userEntity) {
		Utilities.dismissDialog(mDialog);
		final String result = jsonObject
				.optString("result");
		if (result
				.equals("not_registered")) {
			// Set visible views for layout
			setupUI();
			// Prefill user info for social login
			preFillUserInfo(userEntity);
		} else {
			UserEntity user = (new JsonParser()).parseUser(jsonObject);
			// Save user login info
			Utilities.saveUserInfo(user);
			// Go to own profile screen
			final Intent profileIntent = new Intent(RegisterActivity.this,
					ProfileActivity.class);
			profileIntent.putExtra(
					Constants.INTENT_USER_PROFILE, true);
			profileIntent
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(profileIntent);
		}
	}

	/**
	 * The params go to the API and are also kept for finishRegister, which reads indices 5 and 6.
	 * A network error, or any exception from the call, goes to finishRegister with an empty
	 * object; its missing result falls to the generic failure alert.
	 */
	private void doRegister(final String... userParams) {
		// Show loading
		mDialog = CustomLoadingDialog.show(this);

		try {
			BaseApi.getInstance(this).doRegisterUser(
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							finishRegister(response, userParams);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							finishRegister(new JSONObject(), "");
						}
					}, userParams);
		} catch (final Exception e) {
			finishRegister(new JSONObject(), "");
		}
	}

	/**
	 * Branches on the server's result value: "registered" saves the user and moves on,
	 * "email_exists" gets its own alert, and anything else, including an empty result, gets the
	 * failure alert.
	 */
	private void finishRegister(JSONObject jsonObject, String... userParams) {
		Utilities.dismissDialog(mDialog);
		final String result = jsonObject
				.optString("result");
		switch (result) {
		case "registered":
			// User has registered successfully. Parse user entity
			UserEntity userEntity = (new JsonParser()).parseUser(jsonObject);
			// Both social ids are blanked first, so the saved user carries only the id from this
			// registration. Example: (first, last, email, pass, country, "TwitterId", "42") has
			// length 7 and index 5 is not "FacebookId", so the Twitter id becomes "42".
			userEntity.setTwitterId("");
			userEntity.setFacebookId("");
			// Get users social id
			if (userParams.length > 6) {
				if (userParams[5].equals("FacebookId")) {
					userEntity.setFacebookId(userParams[6]);
				} else {
					userEntity.setTwitterId(userParams[6]);
				}
			}
			// The device login is skipped when the parsed entity has no id, but the user is still
			// saved.
			if (null != userEntity.getId()) {
				loginDevice(userEntity.getId());
			}
			// Save user login info
			Utilities.saveUserInfo(userEntity);
			// Show dialog inviting friends
			Utilities.showInviteDialog(this, true, mImageLoader, mOptions,
					new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							// Go to message screen
							final Intent messagesIntent = new Intent(
									RegisterActivity.this,
									ReceivedMessagesActivity.class);
							// Extra passed to the messages screen so it can treat the back press
							// itself.
							messagesIntent
									.putExtra(
											Constants.INTENT_CATCH_BACK_PRESS,
											true);
							startActivity(messagesIntent);
						}
					});
			break;
		case "email_exists":
			// User has entered an email that exists in the system
			Utilities.showAlertDialog(this, "",
					getString(R.string.dialog_email_exists_message),
					getString(R.string.ok), "", null, null, true);
			break;
		default:
			// Any other errors
			Utilities.showAlertDialog(this, "",
					getString(R.string.dialog_register_fails_message),
					getString(R.string.ok), "", null, null, true);
			break;
		}
	}

	/**
	 * Loads the country list off the main thread and picks the index of the device's current
	 * country name. selection stays 0, the first entry, when nothing matches or the list is null.
	 */
	private class SetUserDefaultCountryAsyncTask extends
			AsyncTask<Void, Void, List<String>> {

		int selection = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the main thread before the work starts; onPostExecute dismisses it through
			// the shared mDialog field.
			mDialog = CustomLoadingDialog.show(RegisterActivity.this);
		}

		@Override
		protected List<String> doInBackground(Void... params) {
			final List<String> countries = Utilities.getCountryList();
			if (countries != null) {
				final String userCountry = Utilities
						.getCurrentCountryName(RegisterActivity.this);
				for (int i = 0; i < countries.size(); i++) {
					if (countries.get(i).equals(userCountry)) {
						selection = i;
						// Stops at the first exact match, so a repeated name selects its earliest
						// index.
						return countries;
					}
				}
			}
			return countries;
		}

		@Override
		protected void onPostExecute(List<String> countries) {
			super.onPostExecute(countries);
			// Set spinner contents
			final CountryAdapter countryAdapter = new CountryAdapter(
					RegisterActivity.this, countries, true);
			// Runs on the main thread after doInBackground, so the spinner can be updated here.
			mCountrySpinner.setAdapter(countryAdapter);
			mCountrySpinner.setSelection(selection);
			Utilities.dismissDialog(mDialog);
		}
	}
}
