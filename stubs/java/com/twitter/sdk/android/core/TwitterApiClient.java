// Stand-in for the Twitter kit's TwitterApiClient (the Twitter sign-in SDK is not served by any registry here).
// It makes no network call: the services it hands out answer users/show for the session it is built from,
// with the session's user name as "name" and an empty "profile_image_url" (no picture).
package com.twitter.sdk.android.core;

import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class TwitterApiClient {

    private final TwitterSession session;

    public TwitterApiClient(TwitterSession session) {
        this.session = session;
    }

    /**
     * A service of the given interface; its show(userId, callback) answers the callback with the
     * session's user.
     */
    @SuppressWarnings("unchecked")
    protected <T> T getService(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("show")) {
                    LinkedTreeMap<String, String> user = new LinkedTreeMap<String, String>();
                    user.put("name", session.getUserName());
                    user.put("profile_image_url", "");
                    ((Callback<LinkedTreeMap<String, String>>) args[args.length - 1])
                            .success(new Result<LinkedTreeMap<String, String>>(user));
                }
                return null;
            }
        });
    }
}
