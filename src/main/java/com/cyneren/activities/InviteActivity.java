package com.cyneren.activities;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyneren.R;
import com.cyneren.adapters.InviteFriendsAdapter;
import com.cyneren.apis.BaseApi;
import com.cyneren.constants.Constants;
import com.cyneren.entities.UserEntity;
import com.cyneren.utilities.CustomPreferences;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.CustomLoadingDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the phone's contacts that have an e-mail address: members who are not friends yet can be
 * added, the others invited by e-mail. Utilities.showInviteDialog shows the same list in a dialog
 * through loadContacts.
 */
public class InviteActivity extends BaseActivity {

    @Override
    protected int addLayoutView() {
        return R.layout.activity_invite;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        ListView listView = (ListView) findViewById(R.id.invite_friends_list_view);
        loadContacts(this, listView, mImageLoader, mOptions);
    }

    /**
     * Reads name and e-mail of the phone's contacts, asks the server which of them have an account
     * and which are friends already, and fills listView with the answer.
     */
    public static void loadContacts(final Activity activity, final ListView listView,
            final ImageLoader imageLoader, final DisplayImageOptions options) {
        String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
        final Dialog dialog = CustomLoadingDialog.show(activity);
        try {
            JSONArray contacts = new JSONArray();
            Cursor cursor = activity.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    JSONObject contact = new JSONObject();
                    contact.put("Name", cursor.getString(0));
                    contact.put("Email", cursor.getString(1));
                    contact.put("UserId", userId);
                    contacts.put(contact);
                }
                cursor.close();
            }

            BaseApi.getInstance(activity).getContactList(contacts, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Utilities.dismissDialog(dialog);
                    listView.setAdapter(new InviteFriendsAdapter(activity, parseContacts(response),
                            imageLoader, options));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    failLoadContacts(activity, dialog);
                }
            });
        } catch (JSONException e) {
            failLoadContacts(activity, dialog);
        }
    }

    private static void failLoadContacts(Activity activity, Dialog dialog) {
        Utilities.dismissDialog(dialog);
        Utilities.showAlertDialog(activity, "", activity.getString(R.string.dialog_try_again),
                activity.getString(R.string.ok), "", null, null, true);
    }

    /**
     * One entity a contact. A contact with an account who is no friend yet is selected, which the
     * adapter shows as "add" (friend request); an unselected non-friend is invited by e-mail. A
     * bad answer gives the contacts parsed before it.
     */
    private static List<UserEntity> parseContacts(String response) {
        List<UserEntity> users = new ArrayList<UserEntity>();
        try {
            JSONArray jArray = new JSONArray(response);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.getJSONObject(i);
                UserEntity user = new UserEntity();
                user.setName(jObj.optString("name"));
                user.setEmail(jObj.optString("email"));
                user.setId(jObj.optString("userid"));
                user.setFriend(jObj.optString("status").equals("friends"));
                user.setSelected(!user.getId().equals("") && !user.isFriend());
                users.add(user);
            }
        } catch (JSONException e) {
            // Keep the contacts parsed so far, like JsonParser.parseUsers.
        }
        return users;
    }
}
