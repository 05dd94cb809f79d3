/*
 * Turns app actions into HTTP calls on a Volley request queue. Each public method first writes the
 * target address into the shared mUrl field and may build a nested JSONObject body. It then calls
 * one of the make* helpers, which read mUrl at that moment, log only its scheme and host, and add
 * the request to mQueue. Replies and failures go to the caller's listeners, and the methods return
 * nothing. getInstance hands out one lazily built instance whose queue comes from
 * CustomVolleyRequestQueue.
 */
package com.cyneren.apis;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyneren.customvolleylib.CustomStringRequest;
import com.cyneren.customvolleylib.CustomVolleyJsonObjectRequest;
import com.cyneren.customvolleylib.CustomVolleyRequestQueue;
import com.cyneren.entities.UserEntity;
import com.cyneren.utilities.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseApi {

	/**
	 * Held in a static field, so after the first getInstance call every later call returns this
	 * same object.
	 */
	private static BaseApi mInstance = null;
	protected Context mCtx;
	/**
	 * Must be non-null before any make* helper runs, because each one adds to it without a check.
	 */
	protected RequestQueue mQueue;
	/**
	 * Written by each public request method just before it calls a make* helper. The helper passes
	 * the current value into the new request at once, so a later overwrite by another call does
	 * not change a request already queued.
	 */
	protected String mUrl;
	protected final int CONNECTION_TIMEOUT = 30000;

	/**
	 * Leaves mCtx and mQueue null, so code using this constructor has to supply a queue before
	 * anything is sent.
	 */
	public BaseApi() {

	}

	/**
	 * Stores the context and takes the queue from CustomVolleyRequestQueue's instance for that
	 * context.
	 */
	public BaseApi(Context ctx) {
		mCtx = ctx;
		if (mQueue == null) {
			mQueue = CustomVolleyRequestQueue.getInstance(ctx).getRequestQueue();
		}

	}

	/**
	 * Synchronized so two threads cannot both see null and build two instances. The context from
	 * the first call is the one kept, and contexts passed later are ignored.
	 */
	public synchronized static BaseApi getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new BaseApi(context);
		}
		return mInstance;
	}

	/**
	 * Sends jsonObj as the body of a POST to mUrl inside a CustomVolleyJsonObjectRequest. Once the
	 * queue runs it, the listener receives a JSONObject or the error listener receives a
	 * VolleyError.
	 */
	protected void makeJsonRequest(JSONObject jsonObj, Listener<JSONObject> response, ErrorListener error) {

		CustomVolleyJsonObjectRequest jsObjRequest = new CustomVolleyJsonObjectRequest(Method.POST, mUrl, jsonObj, response, error);
		// Goes through describeUrl so only scheme and host are logged, and the path segments,
		// which in the callers carry user ids and tokens, stay out of the log.
		LogUtil.e("makeJsonRequest", describeUrl(mUrl));
		mQueue.add(jsObjRequest);
	}

	protected void makeStringRequest(Listener<String> listener, ErrorListener error) {
		// Volley's three-argument StringRequest constructor issues a GET, so this overload serves
		// calls whose data all sits in the URL path or query.
		StringRequest stringRequest = new StringRequest(mUrl, listener, error);
		LogUtil.e("makeStringRequest", describeUrl(mUrl));
		mQueue.add(stringRequest);
	}

	protected void makeStringRequest(String jsonStr, Listener<String> listener, ErrorListener error) {
		// Hands pre-serialized JSON text to CustomStringRequest together with mUrl, for calls
		// whose payload is a string rather than a JSONObject.
		CustomStringRequest stringRequest = new CustomStringRequest(mUrl, jsonStr, listener, error);
		LogUtil.e("makeStringRequest", describeUrl(mUrl));
		mQueue.add(stringRequest);
	}

	private static String describeUrl(String url) {
		if (url == null) {
			return null;
		}
		android.net.Uri uri = android.net.Uri.parse(url);
		// If the text has no scheme or host, string concatenation writes the missing part as the
		// word "null".
		return uri.getScheme() + "://" + uri.getHost();
	}

	public void doLoginDevice(String userId, String installationId) {
		// Both ids are inserted into the path as given, without encoding.
		mUrl = String.format("https://service.msgvault.example/Service.svc/parse/%s/%s/android", userId, installationId);
		// Both listeners are empty, so the reply and any error are dropped and the caller learns
		// nothing about the outcome.
		makeStringRequest(new Listener<String>() {

			@Override
			public void onResponse(String response) {

			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
	}

	// User methods
	public void doRegisterUser(Listener<JSONObject> listener, ErrorListener error, String... params) throws JSONException {
		// params must hold first name, last name, email, password and country in that order. Fewer
		// than five values throws ArrayIndexOutOfBoundsException before any request is made.
		mUrl = "https://service.msgvault.example/Service.svc/users/add";
		JSONObject jUserObject = new JSONObject();
		jUserObject.put("Firstname", params[0]);
		jUserObject.put("Lastname", params[1]);
		jUserObject.put("Email", params[2]);
		jUserObject.put("Password", params[3]);
		jUserObject.put("Country", params[4]);
		// The extra key/value pair is added only when at least seven values are passed, so a sixth
		// value on its own is ignored. With seven values, params[6] is stored under the key
		// params[5].
		if (params.length > 6) {
			jUserObject.put(params[5], params[6]);
		}
		JSONObject jDataObject = new JSONObject();
		jDataObject.put("newUser", jUserObject);

		makeJsonRequest(jDataObject, listener, error);
	}

	/**
	 * The flag picks both endpoint and wrapper key. true sends FacebookId under "facebookUser",
	 * and false sends TwitterId under "twitterUser". "Device" is always "Android", and userEntity
	 * must not be null.
	 */
	public void checkSocialLogin(boolean isFbLogin, UserEntity userEntity, Listener<JSONObject> listener, ErrorListener error) throws JSONException {
		JSONObject jUserObject = new JSONObject();
		JSONObject jDataObject = new JSONObject();
		jUserObject.put("Device", "Android");
		if (isFbLogin) {
			mUrl = "https://service.msgvault.example/Service.svc/users/facebooklogin";
			jUserObject.put("FacebookId", userEntity.getFacebookId());
			jDataObject.put("facebookUser", jUserObject);
		} else {
			mUrl = "https://service.msgvault.example/Service.svc/users/twitterlogin";
			jUserObject.put("TwitterId", userEntity.getTwitterId());
			jDataObject.put("twitterUser", jUserObject);
		}
		makeJsonRequest(jDataObject, listener, error);

	}

	public void doLoginUser(String email, String password, Listener<JSONObject> listener, ErrorListener error) throws JSONException {
		mUrl = "https://service.msgvault.example/Service.svc/users/login";
		JSONObject jUserObject = new JSONObject();
		jUserObject.put("Email", email);
		jUserObject.put("Password", password);

		JSONObject jDataObject = new JSONObject();
		jDataObject.put("user", jUserObject);

		makeJsonRequest(jDataObject, listener, error);

	}

	public void getUserInformation(String userId, String profileId, Listener<String> listener, ErrorListener error) {
		// An empty userId becomes "-" so the path never has an empty segment, and a null userId
		// throws. profileId comes before userId in the path, the opposite of the parameter order.
		mUrl = String.format("https://service.msgvault.example/Service.svc/users/getpublicdetails/%s/%s", profileId, userId.equals("") ? "-" : userId);
		makeStringRequest(listener, error);
	}

	public void getFriendsByStatus(String id, String token, String status, Listener<String> listener, ErrorListener error) {
		mUrl = String.format("https://service.msgvault.example/Service.svc/users/friend/get/%s/%s/%s", id, token, status);
		makeStringRequest(listener, error);
	}

	public void getRecentFav(String id, String token, Listener<String> listener, ErrorListener error) {
		mUrl = String.format("https://service.msgvault.example/Service.svc/users/getrecentandfav/%s/%s", id, token);
		makeStringRequest(listener, error);
	}

	public void getAllFriends(String id, String token, Listener<String> listener, ErrorListener error) {
		mUrl = String.format("https://service.msgvault.example/Service.svc/users/friend/getall/%s/%s", id, token);
		makeStringRequest(listener, error);
	}

	public void getPeopleMayYouKnow(String userId, String country, int pageIndex, int Offset, Listener<String> listener, ErrorListener error) {
		// Only spaces in country are encoded, e.g. "New Zealand" becomes "New%20Zealand", and
		// other reserved characters pass through unchanged. The two ints are written as plain
		// decimal numbers.
		mUrl = String.format("https://service.msgvault.example/Service.svc/users/mayknow/%s/%s/%s/%s", userId, country.replace(" ", "%20"), pageIndex, Offset);
		makeStringRequest(listener, error);
	}

	public void searchFriends(String text, String userId, Listener<String> listener, ErrorListener error) {
		// Spaces and plus signs in the search text both become %20, so "a b+c" is sent as
		// "a%20b%20c". An empty userId becomes "-".
		mUrl = String.format("https://service.msgvault.example/Service.svc/users/friend/search/%s/%s", text.replace(" ", "%20").replace("+", "%20"), userId.equals("") ? "-" : userId);
		makeStringRequest(listener, error);
	}

	public void getUserFollowersById(String userId, int pageIndex, int Offset, Listener<String> listener, ErrorListener error) {
		mUrl = String.format("https://service.msgvault.example/Service.svc/follow/getfollowers/%s/%s/%s", userId, pageIndex, Offset);
		makeStringRequest(listener, error);
	}

	public void getUserFollowings(String userId, int pageIndex, int Offset, Listener<String> listener, ErrorListener error) {
		mUrl = String.format("https://service.msgvault.example/Service.svc/follow/getfollowing/%s/%s/%s", userId, pageIndex, Offset);
		makeStringRequest(listener, error);
	}

	public void getUserFriendsById(String userId, Listener<String> listener, ErrorListener error) {
		mUrl = String.format("https://service.msgvault.example/Service.svc/users/usersfriend/get/%s", userId);
		makeStringRequest(listener, error);
	}

	public void checkFriendStatus(String userId, String token, String friendId, Listener<String> listener, ErrorListener error) {
		mUrl = String.format("https://service.msgvault.example/Service.svc/users/friend/status/%s/%s/%s", userId, token, friendId);
		makeStringRequest(listener, error);
	}

	public void isFollowingUser(String userId, String token, String profileId, Listener<String> listener, ErrorListener error) {
		mUrl = String.format("https://service.msgvault.example/Service.svc/follow/status/%s/%s/%s", userId, token, profileId);
		makeStringRequest(listener, error);
	}

	public void sendFriendRequest(String userId, String token, String fId, Listener<String> listener, ErrorListener error) {
		mUrl = String.format("https://service.msgvault.example/Service.svc/users/friend/request/%s/%s/%s", userId, token, fId);
		makeStringRequest(listener, error);
	}

	public void responseFriendRequest(String userId, String token, String fId, String action, Listener<String> listener, ErrorListener error) {
		mUrl = String.format("https://service.msgvault.example/Service.svc/users/friend/action/%s/%s/%s/%s", userId, token, fId, action);
		makeStringRequest(listener, error);
	}

	/**
	 * Unlike the GET calls built from the path, follow data goes in a POST body under "follow", so
	 * the token travels in the body rather than in the URL.
	 */
	public void followUser(String userId, String token, String action, String fId, Listener<JSONObject> listener, ErrorListener error) throws JSONException {
		mUrl = "https://service.msgvault.example/Service.svc/follow";
		JSONObject jObject = new JSONObject();
		jObject.put("Token", token);
		jObject.put("Action", action);
		jObject.put("UserId", userId);
		jObject.put("FollowingId", fId);

		JSONObject jDataObject = new JSONObject();
		jDataObject.put("follow", jObject);
		makeJsonRequest(jDataObject, listener, error);
	}

	/**
	 * isFav is sent as the string it is given under "Fav" and is not converted to a boolean.
	 */
	public void favoriteUser(String userId, String token, String fId, String isFav, Listener<JSONObject> listener, ErrorListener error) throws JSONException {
		mUrl = "https://service.msgvault.example/Service.svc/users/makefav";
		JSONObject jObject = new JSONObject();
		jObject.put("Fav", isFav);
		jObject.put("Token", token);
		jObject.put("UserId", userId);
		jObject.put("FriendId", fId);

		JSONObject jDataObject = new JSONObject();
		jDataObject.put("fav", jObject);

		makeJsonRequest(jDataObject, listener, error);
	}

	public void getUserDetails(String userId, String token, Listener<String> listener, ErrorListener error) {
		mUrl = String.format("https://service.msgvault.example/Service.svc/users/getdetails/%s/%s", userId, token);
		makeStringRequest(listener, error);
	}

	/**
	 * fieldName is used as a JSON key, so one field is updated per call. If it equals "UserId" or
	 * "Token", JSONObject.put overwrites the value set just before.
	 */
	public void updateUser(String userId, String token, String fieldName, String fieldValue, Listener<JSONObject> listener, ErrorListener error) throws JSONException {
		mUrl = "https://service.msgvault.example/Service.svc/users/update";
		JSONObject jUserObject = new JSONObject();
		jUserObject.put("UserId", userId);
		jUserObject.put("Token", token);
		jUserObject.put(fieldName, fieldValue);
		JSONObject jDataObject = new JSONObject();
		jDataObject.put("updateUser", jUserObject);
		makeJsonRequest(jDataObject, listener, error);
	}

	public void resetPasswordWithEmail(String email, Listener<String> listener, ErrorListener error) {
		// The email goes into the path unencoded.
		mUrl = String.format("https://service.msgvault.example/Service.svc/users/resetpassword/%s", email);
		makeStringRequest(listener, error);
	}

	public void inviteFriendViaEmail(String userId, String email, String userName, Listener<JSONObject> listener, ErrorListener error) throws JSONException {

		mUrl = "https://service.msgvault.example/Service.svc/users/refer";
		JSONObject jUserObject = new JSONObject();
		jUserObject.put("UserId", userId);
		jUserObject.put("FriendName", userName);
		jUserObject.put("FriendEmail", email);

		JSONObject jDataObject = new JSONObject();
		jDataObject.put("refer", jUserObject);

		makeJsonRequest(jDataObject, listener, error);
	}

	public void deleteFriend(String userId, String token, String fId, Listener<String> listener, ErrorListener error) {
		mUrl = String.format("https://service.msgvault.example/Service.svc/users/friend/remove/%s/%s/%s", userId, token, fId);
		makeStringRequest(listener, error);
	}

	/**
	 * Wraps the array under "listUsers" and serializes it to text here, then sends it through the
	 * string-body helper rather than makeJsonRequest, so the listener receives the reply as a
	 * String.
	 */
	public void getContactList(JSONArray list, Listener<String> listener, ErrorListener error) throws JSONException {
		mUrl = "https://service.msgvault.example/Service.svc/users/checkcontacts";
		JSONObject jObject = new JSONObject();
		jObject.put("listUsers", list);
		makeStringRequest(jObject.toString(), listener, error);
	}

	// Message methods

	public void getUnreadMessageCount(String userId, String token, Listener<String> listener, ErrorListener error) {
		mUrl = String.format("https://service.msgvault.example/Service.svc/messages/unread/count/%s/%s", userId, token);
		makeStringRequest(listener, error);
	}

	public void getOutGoingMessages(String userId, String token, String status, int pageIndex, int Offset, Listener<String> listener, ErrorListener error) {
		mUrl = String.format("https://service.msgvault.example/Service.svc/messages/get/%s/%s/%s/%s/%s", userId, token, status, pageIndex, Offset);
		makeStringRequest(listener, error);
	}

	public void getInComingMessages(String userId, String token, String status, int pageIndex, int Offset, Listener<String> listener, ErrorListener error) {
		// Offset is placed before pageIndex here, the reverse of getOutGoingMessages, so the two
		// ints land in different path positions in the two calls.
		mUrl = String.format("https://service.msgvault.example/Service.svc/messages/get/received/%s/%s/%s/%s/%s", userId, token, status, Offset, pageIndex);
		makeStringRequest(listener, error);
	}

	public void getDiscoverMessages(String type, String userId, int pageIndex, int Offset, Listener<String> listener, ErrorListener error) {
		// A null or empty userId selects the discover path with no user segment. Otherwise the
		// followers path is used with userId first. Both branches put Offset before pageIndex.
		if (userId == null || userId.equals("")) {
			mUrl = String.format("https://service.msgvault.example/Service.svc/messages/discover/%s/%s/%s", type, Offset, pageIndex);
		} else {
			mUrl = String.format("https://service.msgvault.example/Service.svc/messages/forfollowers/%s/%s/%s/%s", userId, type, Offset, pageIndex);
		}
		makeStringRequest(listener, error);
	}

	public void getConversation(String userId, String token, String friendId, int pageIndex, int Offset, Listener<String> listener, ErrorListener error) {
		// Offset precedes pageIndex in this path as well.
		mUrl = String.format("https://service.msgvault.example/Service.svc/messages/get/conversation/%s/%s/%s/%s/%s", userId, token, friendId, Offset, pageIndex);
		makeStringRequest(listener, error);
	}

	public void deleteMessage(String userId, String token, String mId, String status, Listener<String> listener, ErrorListener error) {
		// Targets the messages read path with status as the last segment, not the delete path used
		// by deleteFutureMessage.
		mUrl = String.format("https://service.msgvault.example/Service.svc/messages/read/%s/%s/%s/%s", userId, token, mId, status);
		makeStringRequest(listener, error);
	}

	public void deleteFutureMessage(String userId, String token, String mId, Listener<String> listener, ErrorListener error) {
		mUrl = String.format("https://service.msgvault.example/Service.svc/messages/delete/%s/%s/%s", userId, token, mId);
		makeStringRequest(listener, error);
	}

	public void markAllMessageRead(String uid, String tkn, Listener<String> listener, ErrorListener error) {
		mUrl = String.format("https://service.msgvault.example/Service.svc/messages/readall/%s/%s", uid, tkn);
		makeStringRequest(listener, error);
	}

	public void composeMessage(String userId, String token, String recipientIds, String mess, String teaser, String url, String dateStr, Listener<JSONObject> listener,
			ErrorListener error) throws JSONException {
		// All message fields are nested under "message". Android's JSONObject.put removes a key
		// when its value is null, so a null url, teaser or dateStr leaves that field out of the
		// body.
		mUrl = "https://service.msgvault.example/Service.svc/messages/add";
		JSONObject jMsgObject = new JSONObject();
		jMsgObject.put("Media", url);
		jMsgObject.put("Token", token);
		jMsgObject.put("Teaser", teaser);
		jMsgObject.put("Message", mess);
		jMsgObject.put("SenderId", userId);
		jMsgObject.put("QueueDate", dateStr);
		jMsgObject.put("RecipientId", recipientIds);
		JSONObject jDataObject = new JSONObject();
		jDataObject.put("message", jMsgObject);
		makeJsonRequest(jDataObject, listener, error);
	}

	public void getMediaPath(String userId, String token, String url, Listener<String> listener, ErrorListener error) {
		// The media reference, user id and token go into the query string unencoded, and the file
		// type is always "video".
		mUrl = String.format("https://service.msgvault.example/get-file.aspx?m=%s&f=%s&uid=%s&tkn=%s", url, "video", userId, token);
		makeStringRequest(listener, error);
	}

	public void doFavMessage(String uid, String tkn, String messId, String name, Listener<String> listener, ErrorListener error) {
		// As in searchFriends, spaces and plus signs in name both become %20. name must not be
		// null.
		mUrl = String.format("https://service.msgvault.example/Service.svc/messages/fav/%s/%s/%s/%s", uid, tkn, messId, name.replace(" ", "%20").replace("+", "%20"));
		makeStringRequest(listener, error);
	}
}
