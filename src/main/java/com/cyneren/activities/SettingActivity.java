/*
 * Edits the signed-in user's profile details. On start a background task loads the country list
 * and fills the spinner, and only then requests the user's details, so the user's country can be
 * found in the list. The loading dialog shown by the task stays until those details are displayed.
 * Save compares each field with mUser, sends one update request per changed field, and counts the
 * answers in mPendingUpdates. Each success updates mUser and the saved user. When the count
 * reaches zero the dialog closes, with one alert if any request failed.
 */
package com.cyneren.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyneren.R;
import com.cyneren.adapters.CountryAdapter;
import com.cyneren.apis.BaseApi;
import com.cyneren.apis.JsonParser;
import com.cyneren.constants.ApiConstants;
import com.cyneren.constants.Constants;
import com.cyneren.entities.UserEntity;
import com.cyneren.utilities.CustomPreferences;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.CustomLoadingDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's details. Save sends each changed field with its own update request; the
 * help entries open the app's web pages.
 */
public class SettingActivity extends BaseActivity {

    private EditText mFirstNameEdt;
    private EditText mLastNameEdt;
    private EditText mEmailEdt;
    private EditText mBioEdt;
    private EditText mCityEdt;
    private Spinner mCountrySpinner;
    /**
     * Null until LoadCountriesAsyncTask finishes; displayUserInfo checks for that before selecting
     * a country.
     */
    private List<String> mCountries;
    private Dialog mDialog;

    /**
     * The details as the server last confirmed them; null until they have loaded.
     */
    private UserEntity mUser;
    /**
     * Answers still outstanding from the last save: set to the number of changed fields and
     * decremented once per answer in finishUpdate.
     */
    private int mPendingUpdates;
    /**
     * Set by any failed answer of the current save and read when the last answer arrives, so
     * several failures still give one alert.
     */
    private boolean isUpdateFailed;

    @Override
    protected int addLayoutView() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        mFirstNameEdt = (EditText) findViewById(R.id.setting_first_name_edt);
        mLastNameEdt = (EditText) findViewById(R.id.setting_last_name_edt);
        mEmailEdt = (EditText) findViewById(R.id.setting_email_edt);
        mBioEdt = (EditText) findViewById(R.id.setting_bio_edt);
        mCityEdt = (EditText) findViewById(R.id.setting_city_edt);
        mCountrySpinner = (Spinner) findViewById(R.id.setting_country_spn);

        // Save and the five help entries all go to onClick, which tells them apart by view id.
        findViewById(R.id.setting_save_btn).setOnClickListener(this);
        findViewById(R.id.setting_faq).setOnClickListener(this);
        findViewById(R.id.setting_feedback).setOnClickListener(this);
        findViewById(R.id.setting_terms_of_service).setOnClickListener(this);
        findViewById(R.id.setting_privacy_policy).setOnClickListener(this);
        findViewById(R.id.setting_take_the_tour).setOnClickListener(this);

        // The country list comes first, then the user's details, so that the user's country can
        // be selected in it.
        new LoadCountriesAsyncTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Set before the base call so that call already sees the flag.
        hideSetting = true;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.setting_save_btn:
                saveChanges();
                break;
            case R.id.setting_faq:
                openUrl(ApiConstants.URL_FAQ);
                break;
            case R.id.setting_feedback:
                openUrl(ApiConstants.URL_FEEDBACK);
                break;
            case R.id.setting_terms_of_service:
                openUrl(ApiConstants.URL_TERM_OF_SERVICE);
                break;
            case R.id.setting_privacy_policy:
                openUrl(ApiConstants.URL_PRIVACY_POLICY);
                break;
            case R.id.setting_take_the_tour:
                openUrl(ApiConstants.URL_TAKE_THE_TOUR);
                break;
            default:
                break;
        }
    }

    private void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void getUserDetails() {
        // "" is the default when nothing is stored under the key.
        String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
        String token = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");
        BaseApi.getInstance(this).getUserDetails(userId, token, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Read like the public details: a JSON array whose first object is the user.
                    displayUserInfo(new JsonParser().parseUserWithIdObject(new JSONArray(response).getJSONObject(0)));
                } catch (JSONException e) {
                    // A parse failure, such as an empty array "[]" whose element 0 does not exist,
                    // shows the alert through the null path.
                    displayUserInfo(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayUserInfo(null);
            }
        });
    }

    private void displayUserInfo(UserEntity user) {
        Utilities.dismissDialog(mDialog);
        // On failure mUser keeps its old value, which is null on the first load, so Save stays a
        // no-op until the details load.
        if (user == null) {
            Utilities.showAlertDialog(this, "", getString(R.string.dialog_try_again),
                    getString(R.string.ok), "", null, null, true);
            return;
        }
        mUser = user;
        mFirstNameEdt.setText(user.getFirstName());
        mLastNameEdt.setText(user.getLastName());
        mEmailEdt.setText(user.getEmail());
        mBioEdt.setText(user.getBio());
        mCityEdt.setText(user.getRegion());
        // The index in mCountries is used as the spinner position because the same list was given
        // to the adapter; a country not in the list leaves the selection unchanged.
        if (mCountries != null && mCountries.contains(user.getCountry())) {
            mCountrySpinner.setSelection(mCountries.indexOf(user.getCountry()));
        }
    }

    /**
     * Sends each field that differs from the loaded details. The loading dialog stays until every
     * answer is in.
     */
    private void saveChanges() {
        // There is nothing to compare against before the details load, so Save does nothing.
        if (mUser == null) {
            return;
        }
        final String firstNameStr = mFirstNameEdt.getText().toString();
        final String lastNameStr = mLastNameEdt.getText().toString();
        final String emailStr = mEmailEdt.getText().toString();

        // Only first name, last name and e-mail are required; bio, city and country may be empty.
        if (firstNameStr.equals("") || lastNameStr.equals("") || emailStr.equals("")) {
            Utilities.showAlertDialog(this, "", getString(R.string.dialog_require_field_message),
                    getString(R.string.ok), "", null, null, true);
            return;
        }
        if (!Utilities.isValidEmail(emailStr)) {
            Utilities.showAlertDialog(this, "", getString(R.string.dialog_email_invalid_message),
                    getString(R.string.ok), "", null, null, true);
            return;
        }

        // LinkedHashMap keeps the order the fields are added in, so requests are sent in form
        // order.
        Map<String, String> changes = new LinkedHashMap<String, String>();
        putIfChanged(changes, Constants.FIRST_NAME, mUser.getFirstName(), firstNameStr);
        putIfChanged(changes, Constants.LAST_NAME, mUser.getLastName(), lastNameStr);
        putIfChanged(changes, Constants.UPDATE_EMAIL, mUser.getEmail(), emailStr);
        // A null old value never equals the text, so a field the server left null is sent even
        // when its box is left empty.
        putIfChanged(changes, Constants.BIO, mUser.getBio(), mBioEdt.getText().toString());
        putIfChanged(changes, Constants.UPDATE_CITY, mUser.getRegion(), mCityEdt.getText().toString());
        // getSelectedItem is null when the spinner has no items, and then the country is left out.
        if (mCountrySpinner.getSelectedItem() != null) {
            putIfChanged(changes, Constants.UPDATE_COUNTRY, mUser.getCountry(),
                    mCountrySpinner.getSelectedItem().toString());
        }
        // No changes means no requests and no dialog.
        if (changes.isEmpty()) {
            return;
        }

        String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
        String token = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");
        mDialog = CustomLoadingDialog.show(this);
        // Set before the loop because the JSONException path calls finishUpdate synchronously and
        // must find the full count. For example, if first name and bio changed the count is 2; a
        // success and then an error bring it to 0 with isUpdateFailed true, so the dialog closes
        // and one alert shows.
        mPendingUpdates = changes.size();
        isUpdateFailed = false;
        // Each listener captures its own final entry, so every answer is matched to its own field
        // and value.
        for (final Map.Entry<String, String> change : changes.entrySet()) {
            try {
                BaseApi.getInstance(this).updateUser(userId, token, change.getKey(), change.getValue(),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                finishUpdate(response.optString("result").equals("user_updated"),
                                        change.getKey(), change.getValue());
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                finishUpdate(false, change.getKey(), change.getValue());
                            }
                        });
            } catch (JSONException e) {
                finishUpdate(false, change.getKey(), change.getValue());
            }
        }
    }

    private void putIfChanged(Map<String, String> changes, String fieldName, String oldValue, String newValue) {
        // Called on newValue because the text values are never null, while loaded values may be.
        if (!newValue.equals(oldValue)) {
            changes.put(fieldName, newValue);
        }
    }

    /**
     * A saved field goes into the loaded details and into the saved user.
     */
    private void finishUpdate(boolean isSaved, String fieldName, String value) {
        if (isSaved) {
            // The stored user is read on each answer and written back at once, so each saved field
            // lands on top of those saved before it.
            UserEntity savedUser = Utilities.getSavedUserInfo();
            // The cases match the keys saveChanges used; any other key is only counted.
            switch (fieldName) {
                case Constants.FIRST_NAME:
                    mUser.setFirstName(value);
                    savedUser.setFirstName(value);
                    break;
                case Constants.LAST_NAME:
                    mUser.setLastName(value);
                    savedUser.setLastName(value);
                    break;
                case Constants.UPDATE_EMAIL:
                    mUser.setEmail(value);
                    savedUser.setEmail(value);
                    break;
                case Constants.BIO:
                    mUser.setBio(value);
                    savedUser.setBio(value);
                    break;
                case Constants.UPDATE_CITY:
                    mUser.setRegion(value);
                    savedUser.setRegion(value);
                    break;
                case Constants.UPDATE_COUNTRY:
                    mUser.setCountry(value);
                    savedUser.setCountry(value);
                    break;
                default:
                    break;
            }
            Utilities.saveUserInfo(savedUser);
        } else {
            isUpdateFailed = true;
        }

        // Both branches count the answer, so the dialog closes even when every request fails.
        mPendingUpdates--;
        if (mPendingUpdates == 0) {
            Utilities.dismissDialog(mDialog);
            if (isUpdateFailed) {
                Utilities.showAlertDialog(this, "", getString(R.string.dialog_try_again),
                        getString(R.string.ok), "", null, null, true);
            }
        }
    }

    /**
     * Loads the country list off the UI thread, then asks for the user's details.
     */
    private class LoadCountriesAsyncTask extends AsyncTask<Void, Void, List<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Dismissed once the user's details have arrived.
            mDialog = CustomLoadingDialog.show(SettingActivity.this);
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            return Utilities.getCountryList();
        }

        @Override
        protected void onPostExecute(List<String> countries) {
            super.onPostExecute(countries);
            // onPostExecute runs on the UI thread, so mCountries is set and the spinner filled
            // before getUserDetails asks for the details that select a country.
            mCountries = countries;
            mCountrySpinner.setAdapter(new CountryAdapter(SettingActivity.this, countries, false));
            getUserDetails();
        }
    }
}
