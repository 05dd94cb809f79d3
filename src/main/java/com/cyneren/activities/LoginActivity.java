/*
 * Signs a user in by e-mail and password, or through the Facebook and Twitter connect fragments,
 * which report back through the callback methods below. Each onStart*Login callback sets one of
 * isFbLogin and isTwLogin and clears the other. That flag decides which fragment gets activity
 * results and which network checkSocialLogin asks about. Every path ends in one of three places:
 * openProfile, which saves the user and replaces the task with the profile screen; a try-again
 * alert; or, for an unknown social account, the register form. mDialog is the single loading
 * dialog shared by all paths.
 */
package com.cyneren.activities;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyneren.R;
import com.cyneren.apis.BaseApi;
import com.cyneren.apis.JsonParser;
import com.cyneren.constants.Constants;
import com.cyneren.entities.UserEntity;
import com.cyneren.fragment.FacebookConnectFragment;
import com.cyneren.fragment.TwitterConnectFragment;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.CustomLoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log in with e-mail and password, or with Facebook / Twitter. A social account the server does not
 * know yet goes on to RegisterActivity with the account's details filled in.
 */
public class LoginActivity extends BaseActivity implements
        FacebookConnectFragment.FacebookConnectCallBack,
        TwitterConnectFragment.TwitterConnectCallBack {

    private EditText mEmailEdt;
    private EditText mPasswordEdt;
    /**
     * Shown before each server call and dismissed by finishLogin, failCheckSocialLogin,
     * finishCheckSocialLogin or a failure callback; each new show replaces the reference.
     */
    private Dialog mDialog;
    /**
     * True from onStartFbLogin until a Facebook failure or onStartTwLogin; it is also sent to
     * RegisterActivity and chooses Facebook in checkSocialLogin.
     */
    private boolean isFbLogin;
    private boolean isTwLogin;

    @Override
    protected int addLayoutView() {
        return R.layout.activity_login;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        mEmailEdt = (EditText) findViewById(R.id.login_email_edt);
        mPasswordEdt = (EditText) findViewById(R.id.login_password_edt);
        final TextView loginBtn = (TextView) findViewById(R.id.login_btn);
        final TextView registerTxt = (TextView) findViewById(R.id.login_register);
        final TextView forgotPasswordTxt = (TextView) findViewById(R.id.login_forgot_password);

        // All three buttons route to onClick below, which tells them apart by view id.
        loginBtn.setOnClickListener(this);
        registerTxt.setOnClickListener(this);
        forgotPasswordTxt.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Set before the base call so that call already sees both flags.
        hideMenu = true;
        hideSetting = true;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.login_btn:
                doLogin();
                break;
            case R.id.login_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.login_forgot_password:
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // As in RegisterActivity: the sign-in results go to the fragment whose flow is active.
        if (isFbLogin) {
            final Fragment fragment = getFragmentManager().findFragmentById(R.id.login_facebook_connect);
            if (null != fragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

        if (isTwLogin) {
            final Fragment fragment = getFragmentManager().findFragmentById(R.id.login_twitter_connect);
            if (null != fragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void doLogin() {
        final String emailStr = mEmailEdt.getText().toString();
        final String passwordStr = mPasswordEdt.getText().toString();

        // Checks run in order: an empty field alerts before the e-mail format is checked, and no
        // request is sent unless both checks pass.
        if (emailStr.equals("") || passwordStr.equals("")) {
            Utilities.showAlertDialog(this, "", getString(R.string.dialog_require_field_message),
                    getString(R.string.ok), "", null, null, true);
        } else if (!Utilities.isValidEmail(emailStr)) {
            Utilities.showAlertDialog(this, "", getString(R.string.dialog_email_invalid_message),
                    getString(R.string.ok), "", null, null, true);
        } else {
            // Kept in mDialog so finishLogin can dismiss it from either callback.
            mDialog = CustomLoadingDialog.show(this);
            try {
                BaseApi.getInstance(this).doLoginUser(emailStr, passwordStr,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                finishLogin(response);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // An empty object has no "result", so optString gives "" and
                                // finishLogin shows the try-again alert; the JSONException path
                                // below does the same.
                                finishLogin(new JSONObject());
                            }
                        });
            } catch (JSONException e) {
                finishLogin(new JSONObject());
            }
        }
    }

    private void finishLogin(JSONObject jsonObject) {
        Utilities.dismissDialog(mDialog);
        // Only the exact result "logged_in" counts; for example {"result":"failed"} or an empty
        // object both end in the alert.
        if (jsonObject.optString("result").equals("logged_in")) {
            openProfile(jsonObject);
        } else {
            Utilities.showAlertDialog(this, "", getString(R.string.dialog_try_again),
                    getString(R.string.ok), "", null, null, true);
        }
    }

    /**
     * Saves the logged-in user and opens the own profile as a new task, as RegisterActivity does
     * after a social login. ProfileActivity then logs in the device.
     */
    private void openProfile(JSONObject jsonObject) {
        // The same parse serves the social check's answer, which is why finishCheckSocialLogin can
        // hand its object straight here.
        UserEntity user = (new JsonParser()).parseUser(jsonObject);
        Utilities.saveUserInfo(user);
        final Intent profileIntent = new Intent(this, ProfileActivity.class);
        profileIntent.putExtra(Constants.INTENT_USER_PROFILE, true);
        // NEW_TASK with CLEAR_TASK drops this screen and everything under it, so Back from the
        // profile does not return to login.
        profileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(profileIntent);
    }

    @Override
    public void onStartFbLogin() {
        // Clearing the Twitter flag keeps the two flags exclusive, so onActivityResult forwards to
        // one fragment only.
        isFbLogin = true;
        isTwLogin = false;
    }

    @Override
    public void onFbConnectSuccess() {
        // The dialog stays up while the Facebook user is fetched and checked; onFbRequestComplete
        // does not show another one.
        mDialog = CustomLoadingDialog.show(this);
    }

    @Override
    public void onFbConnectFails() {
        // Only this flow's flag is cleared; onActivityResult then stops forwarding to the Facebook
        // fragment.
        isFbLogin = false;
        Utilities.dismissDialog(mDialog);
    }

    @Override
    public void onFbRequestComplete(UserEntity user) {
        checkSocialLogin(user);
    }

    @Override
    public void onFbRequestError() {
        isFbLogin = false;
        Utilities.dismissDialog(mDialog);
    }

    @Override
    public void onStartTwLogin() {
        isTwLogin = true;
        isFbLogin = false;
    }

    @Override
    public void onTwConnectFails() {
        isTwLogin = false;
        Utilities.dismissDialog(mDialog);
    }

    @Override
    public void onTwConnectSuccess(long userId) {
        // The check starts here with a new entity that holds only the Twitter id.
        mDialog = CustomLoadingDialog.show(this);
        final UserEntity userEntity = new UserEntity();
        userEntity.setTwitterId(String.valueOf(userId));
        checkSocialLogin(userEntity);
    }

    private void checkSocialLogin(final UserEntity userEntity) {
        try {
            // isFbLogin selects Facebook, false means Twitter.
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
        } catch (JSONException e) {
            failCheckSocialLogin();
        }
    }

    private void failCheckSocialLogin() {
        Utilities.dismissDialog(mDialog);
        Utilities.showAlertDialog(this, "", getString(R.string.dialog_try_again),
                getString(R.string.ok), "", null, null, true);
    }

    /**
     * "not_registered" opens the register form prefilled with the social account; any other answer
     * is the logged-in user, as in RegisterActivity.
     */
    private void finishCheckSocialLogin(JSONObject jsonObject, UserEntity userEntity) {
        Utilities.dismissDialog(mDialog);
        // The entity passed on is the one from the connect step: the Facebook user, or for Twitter
        // an entity holding only the id.
        if (jsonObject.optString("result").equals("not_registered")) {
            final Intent registerIntent = new Intent(this, RegisterActivity.class);
            // Both flags are passed, so the register form gets the same flow choice this screen
            // had.
            registerIntent.putExtra(Constants.INTENT_FB_LOGIN, isFbLogin);
            registerIntent.putExtra(Constants.INTENT_TW_LOGIN, isTwLogin);
            registerIntent.putExtra(Constants.INTENT_USER_ENTITY, userEntity);
            startActivity(registerIntent);
        } else {
            openProfile(jsonObject);
        }
    }
}
