/*
 * Holds the fixed strings and numbers shared across the app: result words that a server reply is
 * compared against, field names for request and reply JSON, keys for intent extras and
 * preferences, activity request codes and media file names. Every member is a static final value,
 * so there is no state and no order of use. Because String and int constants like these are
 * compile-time constants, Java copies their values into each class that uses them, so a changed
 * value reaches those classes only when they are recompiled too.
 */
package com.cyneren.constants;

public class Constants 
{
	
	/**
	 * These are plain lowercase words, and String equals is case-sensitive, so "Registered" would
	 * not match REGISTERED; keep case and underscores exactly as they are.
	 */
	public static final String	REGISTERED = "registered";
	public static final String	EMAIL_EXISTS = "email_exists";
	public static final String	NOT_REGISTERED = "not_registered";
	public static final String	SUBMITTED = "submitted";
	public static final String	EMAIL_NOT_FOUND = "email_not_found";
	public static final String	EMAIL_SENT = "email_sent";
	public static final String	USER_UPDATED = "user_updated";
	public static final String	UPLOADED = "uploaded";
	
	public static final String	PENDING = "pending";
	public static final String	FRIENDS = "friends";
	public static final String	REJECTED = "rejected";
	
	public static final String	TOKEN = "Token";
	
	/**
	 * ACCEPT and REJECT are the two words named for the action segment of the friend request
	 * response endpoint in ApiConstants.
	 */
	public static final String	ACCEPT = "accept";
	public static final String	REJECT = "reject";
	public static final String	FIRST_NAME = "Firstname";
	public static final String	LAST_NAME = "Lastname";
	public static final String	FRIEND_ID = "FriendId";
	public static final String	FRIEND_NAME = "FriendName";
	public static final String	FRIEND_EMAIL = "FriendEmail";
	
	// Compose Constants
	
	public static final String	COMPOSE_MESSAGE = "Message";
	/**
	 * Request field names here start with a capital letter, unlike reply fields further down such
	 * as SENDER_ID ("senderid") against COMPOSE_SENDER_ID ("SenderId"), so the two sets cannot
	 * stand in for each other.
	 */
	public static final String	COMPOSE_TEASER = "Teaser";
	public static final String	COMPOSE_QUEUE_DATE = "QueueDate";
	public static final String	COMPOSE_SENDER_ID = "SenderId";
	public static final String	COMPOSE_RECIPIENT_ID = "RecipientId";
	/**
	 * COMPOSE_TOKEN and TOKEN both hold "Token", as EMAIL and UPDATE_EMAIL share "Email" and
	 * COUNTRY and UPDATE_COUNTRY share "Country"; editing one of a pair leaves the other
	 * unchanged.
	 */
	public static final String	COMPOSE_TOKEN  = "Token";
	
	/**
	 * The five media type words match, apart from "all", the set listed for the mediatype segment
	 * of the user messages endpoint in ApiConstants.
	 */
	public static final String	COMPOSE_IMOJI = "imoji";
	public static final String	COMPOSE_IMAGE = "image";
	public static final String	COMPOSE_TEXT = "text";
	public static final String	COMPOSE_VIDEO = "video";
	public static final String	COMPOSE_AUDIO = "audio";
	
	public static final String	DEFAULT_COUNTRY = "United States";

	// Intent

	public static final String	INTENT_COMPOSE_MESSAGE = "com.cyneren.compose_message";
	/**
	 * Intent extra keys all share the com.cyneren. prefix; sender and receiver must use the same
	 * constant, since reading with a key that differs by one character finds no value.
	 */
	public static final String	INTENT_COMPOSE_TEASER = "com.cyneren.compose_teaser";
	public static final String	INTENT_COMPOSE_QUEUE_DATE = "com.cyneren.compose_queue_date";
	public static final String	INTENT_COMPOSE_ATTACH = "com.cyneren.compose_attach";
	public static final String	INTENT_COMPOSE_MEDIA = "com.cyneren.compose_media";
	public static final String	INTENT_IS_REVIEW_MEDIA = "com.cyneren.is_review_media";
	public static final String	INTENT_REVIEW_MEDIA_MESSAGE = "com.cyneren.review_media_message";
	public static final String	INTENT_REPLY_ID = "com.cyneren.reply_id";
	public static final String	INTENT_FRIEND_USER_ID = "com.cyneren.friend_user_id";
	public static final String	INTENT_TW_LOGIN = "com.cyneren.tw_login";
	public static final String	INTENT_FB_LOGIN = "com.cyneren.fb_login";
	public static final String	INTENT_CATCH_BACK_PRESS = "com.cyneren.open_profile_after_compose";
	public static final String	INTENT_IS_OPEN_FUTURE_MESSAGE = "com.cyneren.open_future_message";
	public static final String	INTENT_FRIEND_PROFILE_ID = "com.cyneren.friend_profile_id";
	public static final String	INTENT_FRIEND_PROFILE_IS_FOLLOWERS = "com.cyneren.friend_profile_is_followers";
	public static final String	INTENT_FRIEND_PROFILE_IS_FOLLOWINGS = "com.cyneren.friend_profile_is_followings";
	public static final String	INTENT_CONVERSATION_FRIEND_ID = "com.cyneren.conversation_friend_id";
	public static final String	INTENT_USER_PROFILE = "com.cyneren.user_profile";
	public static final String	INTENT_USER_ENTITY = "com.cyneren.user_entity";
	public static final String	INTENT_PROFILE_IMG = "com.cyneren.profile_img";
	public static final String	INTENT_ATTACHED_MEDIA_PATH = "com.cyneren.attached_media_path";
	
	// Request Code
	public static final int REQUEST_CODE_CHOOSE_IMG_FROM_GALLERY   = 1001;
	/**
	 * The three request codes are distinct, so a returned result can be matched to the request
	 * that started it; a new code must not reuse 1001, 1002 or 2001.
	 */
	public static final int REQUEST_CODE_CHOOSE_IMG_FROM_CAMERA	   = 1002;
	public static final int REQUEST_CODE_RECORD_MEDIA			   = 2001;
		
	// Preference
	public static final String	PREF_USER_FACEBOOK_ID	= "com.getinfinityapp.user_facebook_id";
	/**
	 * Preference keys use the com.getinfinityapp. prefix rather than the com.cyneren. prefix of
	 * the intent keys; a value saved under one of them can be read back only with the identical
	 * string, so renaming a key leaves earlier saved values unreached.
	 */
	public static final String	PREF_USER_TWITTER_ID	= "com.getinfinityapp.user_twitter_id";
	public static final String	PREF_USER_ID = "com.getinfinityapp.user_id";
	public static final String	PREF_USER_TOKEN = "com.getinfinityapp.user_token";
	public static final String	PREF_USER_FIRST_NAME = "com.getinfinityapp.user_first_name";
	public static final String	PREF_USER_LAST_NAME = "com.getinfinityapp.user_last_name";
	public static final String	PREF_USER_EMAIL = "com.getinfinityapp.user_email";
	public static final String	PREF_USER_COUNTRY = "com.getinfinityapp.user_country";
	public static final String	PREF_USER_REGION = "com.getinfinityapp.user_region";
	public static final String	PREF_CAMERA_FLASH_SETTING	= "com.getinfinityapp.flash_setting";
	
	// API Parameters 
	public static final String	USER_ID = "UserId";
	public static final String	FACEBOOK_ID = "FacebookId";
	public static final String	TWITTER_ID = "TwitterId";
	
	public static final String	NAME = "Name";
	public static final String	EMAIL = "Email";
	public static final String	PASSWORD = "Password";
	public static final String	COUNTRY = "Country";
	
	public static final String	MEDIA = "Media";
	
	public static final String	BIO = "Bio";
	public static final String	URL= "url";
	
	// Update
	public static final String	UPDATE_CITY = "City";
	public static final String	UPDATE_COUNTRY = "Country";
	public static final String	UPDATE_EMAIL = "Email";

	// Result
	public static final String	RESULT = "result";
	/**
	 * ACTION is capitalised while RESULT is not; each has to match its counterpart in the request
	 * or reply exactly.
	 */
	public static final String	ACTION = "Action";
	
	// User Object
	public static final String	OBJECT_USER = "user";
	/**
	 * OBJECT_MESSAGE and MESSAGE both hold "message", and OBJECT_FOLLOW and FOLLOW both hold
	 * "follow", so either name of a pair gives the same key.
	 */
	public static final String	OBJECT_MESSAGE = "message";
	
	public static final String	OBJECT_NEW_USER = "newUser";
	public static final String	OBJECT_FACEBOOK_USER = "facebookUser";
	public static final String	OBJECT_TWITTER_USER = "twitterUser";
	public static final String	OBJECT_UPDATE_USER = "updateUser";

	public static final String	OBJECT_FOLLOW	= "follow";
	public static final String	OBJECT_FAV = "fav";
	public static final String	OBJECT_REFER = "refer";
	
	public static final String	STATUS = "status";
	
	// Result
	public static final String	LOGGED_IN = "logged_in";
	public static final String	NOT_FRIENDS = "not_friends";
	public static final String	NEED_CONFIRMATION = "need_confirmation";
	public static final String	NOW_FOLLOWING = "now_following";
	
	public static final String	COUNT = "count";
	
	public static final String	MEDIA_ID = "mediaid";
	public static final String	FOLLOWING_ID = "FollowingId";
	
	public static final String	RECIPIENTS = "recipients";
	public static final String	FOLLOWING = "following";
	public static final String	FOLLOWERS = "followers";
	
	// JSON Objects 
	public static final String	OBJECT_CONTACT = "listUsers";
	/**
	 * DATE and OID begin with a dollar sign, which is part of the key itself and must stay when
	 * matching a field name.
	 */
	public static final String	DATE = "$date";
	public static final String	OID = "$oid";
	public static final String	CONFIRMED = "confirmed";
	public static final String	MEDIA_TYPE = "mediatype";
	
	public static final String	RECIPIENT_ID = "recipientid";
	public static final String	RECIPIENT_NAME = "recipientname";
	public static final String	QUEUE_DATE = "queuedate";
	
	public static final String	SENDER_ID = "senderid";
	public static final String	SENDER_NAME = "sendername";

	public static final String	CITY = "city";
	public static final String	MESSAGE = "message";
	
	public static final String	FUTURE = "future";
	public static final String	NOW = "now";
	/**
	 * FAV is "Fav" with a capital F while OBJECT_FAV is "fav", so under a case-sensitive
	 * comparison they are two different keys.
	 */
	public static final String	FAV = "Fav";
	public static final String	SENT = "sent";
	public static final String	RECEIVED = "received";
	public static final String	ID = "_id";
	public static final String	FOLLOW = "follow";
	public static final String	UN_FOLLOW = "unfollow";
	/**
	 * READ is one of the two actions, read or unread, that the mark-as-read endpoint in
	 * ApiConstants takes.
	 */
	public static final String	READ = "read";
	public static final String	DELETE = "delete";
	
	// File Path
	public static final String APP_FOLDER = "/futrapp/";
	/**
	 * APP_FOLDER has a slash at each end, so if joined by plain concatenation a base directory,
	 * the folder and a file name form one path: "/sdcard" + "/futrapp/" + "video.mp4" gives
	 * "/sdcard/futrapp/video.mp4".
	 */
	public static final String VIDEO_NAME = "video.mp4";
	public static final String AUDIO_NAME = "audio.mp3";
	public static final String IMAGE_NAME = "image.jpg";
	
	// API Objects
	public static final String	FRIEND = "Friend";
	
	public static final String	FUTR = "Futr";
	public static final String	RECENT = "recent";
}
