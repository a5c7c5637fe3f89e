// The app's Twitter API client over the stand-in Twitter kit (stubs/java). The kit makes no network
// call, so UserService answers users/show from the signed-in session: "name" is the session's user
// name and "profile_image_url" is empty (no picture).
package kd.lanoosphere.wallofselfies.helper;

import com.google.gson.internal.LinkedTreeMap;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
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
        return new UserService() {
            @Override
            public void show(long userId, Callback<LinkedTreeMap<String, String>> cb) {
                LinkedTreeMap<String, String> user = new LinkedTreeMap<String, String>();
                user.put("name", getSession().getUserName());
                user.put("profile_image_url", "");
                cb.success(new Result<LinkedTreeMap<String, String>>(user));
            }
        };
    }

    /**
     * users/show: the user with that id.
     */
    public interface UserService {
        void show(long userId, Callback<LinkedTreeMap<String, String>> cb);
    }
}
