/*
 * Converts server JSON into UserEntity and MessageEntity objects. A single user is read either
 * from flat keys (parseUser) or from a record whose id is nested under "_id" and "$oid"
 * (parseUserWithIdObject). parseUsers and parseMessages parse JSON array text and build one entity
 * per element. Optional fields fall back to empty strings, 0 or false, while a missing required
 * nested object throws JSONException. The list methods catch and log that exception and return
 * whatever was built before the failure.
 */
package com.cyneren.apis;

import com.cyneren.constants.Constants;
import com.cyneren.entities.MessageEntity;
import com.cyneren.entities.UserEntity;
import com.cyneren.utilities.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	/**
	 * Fills only id, names, email, token and the social ids. Unlike parseUserWithIdObject, it
	 * leaves region, country, bio, the favourite flag and the counts unset.
	 */
	public UserEntity parseUser(JSONObject jsonObject) {

		UserEntity user = new UserEntity();
		// USER_ID.toLowerCase() reads "userid". optString yields "" when a key is missing, so
		// absent fields become empty strings, not null.
		user.setId(jsonObject.optString(Constants.USER_ID.toLowerCase()));
		user.setFirstName(jsonObject.optString(Constants.FIRST_NAME.toLowerCase()));
		user.setLastName(jsonObject.optString(Constants.LAST_NAME.toLowerCase()));
		user.setEmail(jsonObject.optString(Constants.EMAIL.toLowerCase()));
		user.setToken(jsonObject.optString(Constants.TOKEN.toLowerCase()));
		user.setFacebookId(jsonObject.optString(Constants.FACEBOOK_ID.toLowerCase()));
		user.setTwitterId(jsonObject.optString(Constants.TWITTER_ID.toLowerCase()));
		return user;
	}

	public UserEntity parseUserWithIdObject(JSONObject jsonObject) throws JSONException {
		UserEntity user = new UserEntity();
		// "_id" must be an object holding "$oid"; if it is absent this throws JSONException.
		user.setId(jsonObject.getJSONObject("_id").getString("$oid"));
		user.setFirstName(jsonObject.optString(Constants.FIRST_NAME.toLowerCase()));
		user.setLastName(jsonObject.optString(Constants.LAST_NAME.toLowerCase()));
		user.setToken(jsonObject.optString(Constants.TOKEN.toLowerCase()));
		user.setEmail(jsonObject.optString(Constants.EMAIL.toLowerCase()));
		user.setRegion(jsonObject.optString(Constants.CITY.toLowerCase()));
		user.setCountry(jsonObject.optString(Constants.COUNTRY.toLowerCase()));
		user.setFacebookId(jsonObject.optString(Constants.FACEBOOK_ID.toLowerCase()));
		user.setTwitterId(jsonObject.optString(Constants.TWITTER_ID.toLowerCase()));
		user.setBio(jsonObject.optString(Constants.BIO.toLowerCase()));
		// optBoolean yields false when the key is absent.
		user.setIsFav(jsonObject.optBoolean(Constants.FAV.toLowerCase()));
		// Only the exact text "friends" marks the user as a friend. Any other status, including a
		// missing one, leaves the friend flag as the new entity had it.
		String status = jsonObject.optString(Constants.STATUS.toLowerCase());
		if (status.equals("friends")) {
			user.setFriend(true);
		}
		// optInt returns 0 for a missing or unparseable count.
		user.setFollowerNumber(jsonObject.optInt("followers"));
		user.setFollowingNumber(jsonObject.optInt("following"));
		user.setFriendCount(jsonObject.optInt("friends"));
		return user;
	}

	public List<UserEntity> parseUsers(String response) {
		List<UserEntity> users = new ArrayList<UserEntity>();
		try {
			JSONObject jObj = null;
			// A response that is not a JSON array throws here, and the method returns an empty
			// list.
			JSONArray jArray = new JSONArray(response);

			for (int i = 0; i < jArray.length(); i++) {
				jObj = jArray.getJSONObject(i);
				users.add(parseUserWithIdObject(jObj));
			}
		} catch (JSONException ex) {
			LogUtil.e("parseUsers", ex.getMessage());
		}
		return users;
	}

	public List<MessageEntity> parseMessages(String response) {
		List<MessageEntity> messages = new ArrayList<MessageEntity>();
		try {
			JSONArray jsonArray = new JSONArray(response);
			JSONObject jsonObject;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = jsonArray.getJSONObject(i);
				MessageEntity message = new MessageEntity();
				message.setId(jsonObject.getJSONObject("_id").getString("$oid"));
				message.setRecipientId(jsonObject.optString("recipientid"));
				message.setRecipientName(jsonObject.optString("recipientname"));
				message.setSenderId(jsonObject.optString("senderid"));
				message.setSenderName(jsonObject.optString("sendername"));
				message.setMessage(jsonObject.optString("message"));
				message.setMediaId(jsonObject.optString("mediaid"));
				message.setMediaType(jsonObject.optString("mediatype"));
				message.setRecipients(jsonObject.optInt("recipients"));
				message.setStatus(jsonObject.optString("status"));
				message.setRead(jsonObject.optBoolean("read"));
				// The favourite value is read as an int, 0 when absent.
				message.setFavorite(jsonObject.optInt(Constants.FAV.toLowerCase()));
				message.setTeaser(jsonObject.optString(Constants.COMPOSE_TEASER.toLowerCase()));
				// queuedate and submitted must be objects with a numeric "$date". If either is
				// missing, the loop stops and the messages parsed earlier are still returned.
				message.setQueueDate(jsonObject.getJSONObject("queuedate").getLong("$date"));
				message.setSubmitted(jsonObject.getJSONObject("submitted").getLong("$date"));
				messages.add(message);
			}
		} catch (JSONException ex) {
			LogUtil.e("parseMessages", ex.getMessage());
		}
		return messages;
	}
}
