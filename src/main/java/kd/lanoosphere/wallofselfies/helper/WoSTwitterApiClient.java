package kd.lanoosphere.wallofselfies.helper;

import com.google.gson.internal.LinkedTreeMap;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Twitter API client for the signed-in session, giving the user service LoginChoice asks.
 */
public class WoSTwitterApiClient extends TwitterApiClient {

    public WoSTwitterApiClient(TwitterSession session) {
        super(session);
    }

    public UserService getUserService() {
        return getService(UserService.class);
    }

    /**
     * users/show: the user with that id.
     */
    public interface UserService {
        void show(long userId, Callback<LinkedTreeMap<String, String>> cb);
    }
}
