package com.cyneren.constants;

/**
 * Endpoint templates for the backend. Each %s is filled in order by String.format, and the values
 * go into the path as given, so a value holding "/" or "?" changes the path instead of staying one
 * segment.
 */
public class ApiConstants 
{
	/**
	 * The trailing slash lets every endpoint below be appended without its own leading slash;
	 * without it "Service.svc" would run into the first path word.
	 */
	private static final String ALIAS = "Service.svc/";
	/**
	 * Also ends in a slash so that ALIAS can follow it directly.
	 */
	private static final String BASE_URL = "https://service.app-backend.example/";
	private static final String API_URL = BASE_URL + ALIAS;

	/**
	 * Two placeholders, then the fixed platform segment. For example,
	 * String.format(API_LOGIN_DEVICE, "a", "b") gives ".../Service.svc/parse/a/b/android".
	 */
	public static final String API_LOGIN_DEVICE = API_URL + "parse/%s/%s/android";
	
	/**
	 * Has no placeholders, so passing it through String.format with arguments leaves it unchanged;
	 * any user data for this endpoint has to go outside the URL.
	 */
	public static final String API_REGISTER_USER = API_URL + "users/add";
	
	public static final String API_LOGIN_USER = API_URL + "users/login";
	
	public static final String API_UPDATE_USER = API_URL + "users/update";
	
	// Used when user add/ change profile picture
	public static final String API_UPLOAD_USER_IMG = API_URL + "users/upload/%s/%s";
	
	// GET follow/status/UserId/Token/FollowingId
	public static final String API_CHECK_IS_FOLLOWING_USER = API_URL + "follow/status/%s/%s/%s";
	
	// GET users/resetpassword/email
	public static final String API_RESET_PASSWORD = API_URL + "users/resetpassword/%s";
	
	// GET users/checkcontacts
	public static final String API_CHECK_CONTACTS = API_URL + "users/checkcontacts";

	// Used to check if a Facebook user has an account
	// POST facebooklogin
	public static final String API_CHECK_FB_REGISTER = API_URL + "users/facebooklogin";
	
	// Used to check if a Twitter user has an account
	// POST twitterlogin
	public static final String API_CHECK_TW_REGISTER = API_URL + "users/twitterlogin";
	
	// Return user details
	// GET users/getdetails/UserId/Token
	public static final String API_GET_USER_DETAILS = API_URL + "users/getdetails/%s/%s";
	
	// Return a list of messages written by the user.
	// GET messages/get/UserId/Token/UserId/mediatype[all,imoji,text,image,video,audio]/sort[new,old]
	public static final String API_GET_USER_MESSAGES = API_URL + "messages/get/%s/%s/%s/%s/%s";
	
	// Return a list of messages for User Public Profile follows and unfollows
	public static final String API_GET_USER_PUBLIC_MESSAGE = API_URL + "messages/forfollowers/%s/%s/%s/%s";
	
	// Return a list of all message sent to user or sent by user
	// GET messages/get/conversation/UserId/Token/SenderId/RecipientId/lastmessageid
	public static final String API_GET_CONVERSATION = API_URL + "messages/get/conversation/%s/%s/%s/%s/%s";
	
	// Return a list of messages sent to user
	public static final String API_GET_RECEIVED_MESSAGE = API_URL + "messages/get/received/%s/%s/%s/%s/%s";
	
	// Get count of all unread message
	// GET messages/unread/count/UserId/Token
	public static final String API_GET_UNREAD_MESSAGE_COUNT	= API_URL + "messages/unread/count/%s/%s";
	
	// Upload media file as multipart form data
	/*
	 * POST messages/upload/UserId/Token
	 * POST /messages/upload/UserId/Token as multipart/form-data; boundary='AaB03x' 
	 * --AaB03x
	 * content-disposition: form-data; name="filename"; filename="filename.ext"
	 * content-type: /ContentType/
	 * binary data
	 * --AaB03x--
	 */
	public static final String API_UPLOAD_MEDIA_FILE = API_URL + "messages/upload/%s/%s";
	
	// Compose message
	// POST messages/add
	public static final String API_COMPOSE_MESSAGE	= API_URL + "messages/add";
	
	// Delete a message
	// GET messages/delete/MessageId/UserId/Token
	public static final String API_DELETE_FUTURE_MESSAGE	= API_URL + "messages/delete/%s/%s/%s";
	
	// Set Message As Read Or Unread
	// GET messages/read/MessageId/Action[read,unread]/UserId/Token
	public static final String API_DELETE_MESSAGE	= API_URL + "messages/read/%s/%s/%s/%s";
	
	// Mark All Message As Read
	// GET messages/readall/UserId/Token
	public static final String API_MARK_ALL_MESSAGE_READ  = API_URL + "messages/readall/%s/%s";

	// Add or Remove A Message to Fav
	// GET messages/fav/MessageId/ACTION[fav,unfav]/UserId/Token
	public static final String API_FAVORITE_MESSAGE	= API_URL + "messages/fav/%s/%s/%s/%s";

	// Return USers Friends.
	// GET users/friend/getall/UserId/Token
	public static final String API_GET_ALL_USER_FRIENDS	= API_URL + "users/friend/getall/%s/%s";

	// Used to get friend profile
	// GET users/getpublicdetails/UserId/FriendId
	public static final String API_GET_PUBLIC_DETAILS = API_URL + "users/getpublicdetails/%s/%s";

	// Return list of friends by status.
	// GET users/friend/get/UserId/Status/Token
	public static final String API_GET_USER_FRIENDS_BY_STATUS = API_URL + "users/friend/get/%s/%s/%s";
	
	// Return list of friends by userId
	// GET users/usersfriend/get/UserId
	public static final String API_GET_USER_FRIENDS_BY_ID = API_URL + "users/usersfriend/get/%s";
	
	// Return recent and fav friends.
	// GET users/getrecentandfav/UserId/Token
	public static final String API_GET_RECENT_FAV	= API_URL + "users/getrecentandfav/%s/%s";

	// Adds a friend to the recipients list.
	public static final String API_FAV_USER	= API_URL + "users/makefav";
	
	// Accept or Reject a friend request.
	//  GET users/friend/action/ACTION[accept,reject]/UserId/FriendId/Token	
	public static final String API_RESPONSE_FRIEND_REQUEST = API_URL + "users/friend/action/%s/%s/%s/%s";

	// Delete a friend.
	//  GET users/friend/remove/FriendId/UserId/Token	
	public static final String API_DELETE_FRIEND = API_URL + "users/friend/remove/%s/%s/%s";
	
	// Check friends status.
	//  GET users/friend/status/UserId/FriendId/Token	
	public static final String API_CHECK_FRIEND_STATUS = API_URL + "users/friend/status/%s/%s/%s";
	
	// Search for users.
	//  GET users/friend/search/UserId/Q	
	public static final String API_SEARCH_FRIENDS = API_URL + "users/friend/search/%s/%s";
	
	// Follow a user
	// POST follow
	public static final String API_FOLLOW_USER	= API_URL + "follow";
	
	// Get user followings
	// GET follow/getfollowing/UserId/Token/FollowingId
	public static final String API_GET_USER_FOLLOWINGS	= API_URL + "follow/getfollowing/%s/%s/%s";
	
	// Get user followers
	// GET follow/getfollowers/UserId/Token/FollowingId
	public static final String API_GET_USER_FOLLOWERS_BY_ID	= API_URL + "follow/getfollowers/%s/%s/%s";
	
	// People you may know
	public static final String API_PEOPLE_MAY_KNOW	= API_URL + "users/mayknow/%s/%s/%s/%s";
	
	// Invite a friend via email
	public static final String API_INVITE_FRIEND_VIA_EMAIL	= API_URL + "users/refer";
	
	// Send friend request
	// GET users/friend/request/FriendId/UserId/Token
	public static final String API_SEND_FRIEND_REQUEST	= API_URL + "users/friend/request/%s/%s/%s";
	
	// Return discover messages.
	// GET messages/discover/UserId/count/Token
	public static final String API_GET_DISCOVER_MESSAGE	= API_URL + "messages/discover/%s/%s/%s";
	
	// FAQ URL
	public static final String URL_FAQ	= "http://www.app-site.example/faq.html";
	
	// Feedback URL
	public static final String URL_FEEDBACK	= "http://www.app-site.example/#support";
	
	// Term of service URL
	public static final String URL_TERM_OF_SERVICE = "http://www.app-site.example/terms.html";
	
	// Privacy Policy URL
	public static final String URL_PRIVACY_POLICY = "http://www.app-site.example/privacy.html";
	
	// Take the tour URL
	public static final String URL_TAKE_THE_TOUR = "http://www.app-site.example/android-tour.html";
	
	// Youtube Thumbnail URL
	public static final String URL_YOUTUBE_THUMBNAIL_LARGE = "http://img.youtube.com/vi/%s/0.jpg";
	
	// Media URL
	public static final String URL_MEDIA_PATH = "https://service.app-backend.example/get-file.aspx?m=%s&f=%s&uid=%s&tkn=%s";
	
	// Vine URL
	public static final String URL_VINE_VIDEO = "http://www.app-site.example/vine.html?vine=%s";
	
	// User image URL
	public static final String URL_USER_IMAGE = "http://storage.googleapis.com/bkt-appusers/%s.jpg";
}
