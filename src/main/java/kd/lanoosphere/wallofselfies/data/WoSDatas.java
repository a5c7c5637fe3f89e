/*
 * Holds the constants the app shares: API endpoint URLs, JSON field names used to read responses,
 * shared-preference file and key names, intent extra keys and request codes, account-creation
 * keys, and a page size. urlBase comes from the system property wos.urlBase when that is set, and
 * from the built-in default otherwise. Every api URL is built from it in a static initializer, so
 * the property must be set before this class first loads. Several JSON keys share one string, such
 * as "id" or "created_at", and are told apart only by the object they are read from.
 */
package kd.lanoosphere.wallofselfies.data;

public class WoSDatas {

    //URLs
    public static final String urlBase = System.getProperty("wos.urlBase", "https://api.picboard.example");
    /**
     * These two do not derive from urlBase, so overriding the property leaves them unchanged.
     */
    public static final String urlWebsite = "http://www.picboard.example";
    public static final String urlLegals = "http://www.picboard.example/legals.html";
    /**
     * Each endpoint is urlBase plus a path under /api, fixed once during class initialization.
     * Changing the property after that has no effect on these values.
     */
    public static final String urlRegister = urlBase+"/api/register";
	public static final String urlLogin = urlBase+"/api/login";
	public static final String urlSelfies = urlBase+"/api/selfies";
    public static final String urlUsers = urlBase+"/api/users";
    public static final String urlReset = urlBase+"/api/reset";
    public static final String urlSearch = urlBase+"/api/search";
    public static final String urlLike = urlBase+"/api/like";
    public static final String urlUnlike = urlBase+"/api/unlike";
    public static final String urlFollow = urlBase+"/api/follow";
    public static final String urlUnfollow = urlBase+"/api/unfollow";
    public static final String urlCategories = urlBase+"/api/categories";
    public static final String urlComment = urlBase+"/api/comment";
    public static final String urlNews = urlBase+"/api/news";
    public static final String urlUnread = urlBase+"/api/unread";
    /**
     * The path here is "/following", while urlFollowing uses "/following_users". Go by the path,
     * not the field name.
     */
    public static final String urlNewsSelfie = urlBase+"/api/following";
    public static final String urlFollowing = urlBase+"/api/following_users";
    public static final String urlReport = urlBase+"/api/report";

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Preference file name and keys for the GCM registration state.
     */
    public static final String GCM_SHARED_PREF = "gcm";
    public static final String GCM_REGISTERED = "registered";
    public static final String GCM_LAST_VERSION = "lastversion";

    //Json Responses String
    //Main Json Object
    public static final String selfies = "selfies";
    //News List Json Object
    public static final String selfieFeed = "feed";
    //Users Stats Json Object
    public static final String user = "user";
    //Users Data Json Objects
    public static final String userId = "id";
    public static final String userUsername = "username";
    public static final String userDisplayname = "displayname";
    public static final String userEmail = "email";
    public static final String userToken = "token";
    public static final String userAvatar = "avatar";
    public static final String userCountry = "country";
    public static final String userSelfies = "selfies";
    public static final String userCreatedAt = "created_at";
    public static final String userfollowings = "followings";
    public static final String userFollowers = "followers";
    public static final String userSelfiesCount = "selfies_count";
    public static final String userLocation = "location";
    //Selfie Data Json Objects
    public static final String selfieId = "id";
    public static final String selfieImage = "image";
    public static final String selfieLikes = "likes";
    public static final String selfieViews = "views";
    public static final String selfieRealViews = "real_views";
    public static final String selfieLikers = "likers";
    public static final String selfieViewers = "viewers";
    public static final String selfieComments = "comments";
    public static final String selfieCommentsCount = "comments_count";
    public static final String selfieCreatedAt = "created_at";
    public static final String selfieCurrentUserLike = "current_user_likes";
    public static final String selfieUser = "user";
    //Image Json Objects
    public static final String selfieOriginal = "original";
    public static final String selfieThumb = "thumb";
    //Comment Json Object
    public static final String comment = "comment";
    public static final String commentId = "id";
    public static final String commentText = "text";
    public static final String commentUser = "user";
    public static final String commentCreatedAt = "created_at";
    //Category Json Object
    public static final String categories = "categories";
    public static final String catId = "id";
    public static final String catName = "name";
    public static final String catImgs = "images";
    public static final String catImg = "image";
    public static final String catUrl = "url";
    public static final String catCover = "cover";
    public static final String catFile = "file";
    public static final String catSort = "sort";
    public static final String catThumb = "thumb";
    public static final String catCreatedAt = "created_at";
    //Tag Json Object
    public static final String tag = "tag";
    public static final String tagId = "id";
    public static final String tagText = "text";

    //Storage Variables
    public static final String userPrefFile = "userPrefs";
    public static final String userPrefEmail = "prefEmail";
    public static final String userPrefPassword = "prefPassword";
    public static final String userPrefSocialId = "socialId";

    //Social Network Attributes
    public static final String fbAppId = "YOUR_FACEBOOK_APP_ID";

    //Intent Keys
    public static final String cameraIntentKey = "picturePath";
    /**
     * The request codes 2, 22 and 3 differ, so an activity result can be matched to the screen
     * that produced it.
     */
    public static final int cameraRequestCode = 2;
    public static final String cameraStateIntentKey = "CameraState";
    public static final String cameraStateSelfie = "CameraSelfie";
    public static final String cameraStateAccount = "CameraAccount";
    public static final String cameraResultFileName = "cameraResultFile";
    public static final String cameraResultIntentKey = "cameraResult";
    /**
     * The file name CropperActivity writes inside the cache dir, replaced on each crop.
     */
    public static final String cropperFile = "croppedImage";
    /**
     * The extra that carries the source image Uri into CropperActivity.
     */
    public static final String cropperUriIntentKey = "cropperURI";
    public static final String submitSelfieIntentKey = "submitSelfie";
    public static final String categoryDetailIntentKey = "categoryDetail";
    /**
     * The three sort filters passed to the category detail screen.
     */
    public static final String categoryDetailFiltreViews = "top_views";
    public static final String categoryDetailFiltreLikes = "top_likers";
    public static final String categoryDetailFiltreNewest = "date_newest";
    public static final String categoryDetailTypeIntentKey = "categoryDetailType";
    /**
     * Values for categoryDetailTypeIntentKey that say whether the detail shows a category or a
     * tag.
     */
    public static final String typeCategory = "Category";
    public static final String typeTag = "Tag";
    public static final String usersListIntentKey = "usersList";
    public static final String usersListTitleIntentKey = "usersListTitle";
    public static final String selfieDetailIntentKey = "selfieDetail";
    public static final String selfieDetailCommentIntentKey = "selfieDetailComment";
    public static final String selfieDetailViewsIntentKey = "selfieDetailViews";
    public static final String selfieDetailLikesIntentKey = "selfieDetailLikes";
    public static final String selfieDetailPosIntentKey = "selfieDetailPos";
    public static final String selfieDetailGoIntentKey = "Go";
    public static final String selfieDetailGoCommentIntentKey = "GoComments";
    public static final String selfieDetailGoLikesIntentKey = "GoLikes";
    public static final String searchActivityIntentKey = "searchActivity";
    public static final String animIntentKey = "ActivityAnimation";
    public static final int closeAllRequestCode = 22;
    /**
     * Values for animIntentKey.
     */
    public static final String animTopBottom = "TopBottom";
    public static final String animLeftRight = "LeftRight";
    public static final String userDetailIntentKey = "userDetail";
    public static final String countryListIntentKey = "countryPicked";
    public static final int countryListRequestCode = 3;

    //Create Account Json Keys
    public static final String createAccountKeyUserName = "username";
    public static final String createAccountKeyDisplayName = "displayName";
    public static final String createAccountKeyEmail = "email";
    public static final String createAccountKeyCountry = "country";
    public static final String createAccountKeyTown = "town";
    public static final String createAccountKeyPicture = "picture";
    public static final String createAccountSocialId = "userId";

    //Variables
    public static final int pageSize = 20;
}
