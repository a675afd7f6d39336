/*
 * Manages the signed-in user's profile on the /user endpoint and keeps a copy in the cache under
 * R.string.current_profile. getUserProfile and updateUserProfile both write that copy after
 * success, so getCacheUserProfile can return the last known profile without a network call.
 * Deleting the profile clears every cached value, not only the profile entry.
 */
package dk.dortenix.autoapps.DataManager.ProfileData;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.CacheManager;
import dk.dortenix.autoapps.DataManager.RequestData.RequestInfo;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;
import dk.dortenix.uacba.R;

public class ProfileDataManager extends BaseDataManager {

    public ProfileDataManager() {
        super();
    }

    /**
     * Returns null when nothing is cached or the cached JSON cannot be parsed, because any
     * exception is swallowed here.
     */
    public UserProfileInfo getCacheUserProfile() {
        UserProfileInfo info = null;
        try {
            JSONDictionary profileInfo = cacheManager.getValueByKey(R.string.current_profile);
            info = new UserProfileInfo(profileInfo);
        } catch (Exception e) {}
        return info;
    }

    public void getUserProfile(final InfoRequestHandler<UserProfileInfo> handler) {
        RequestInfo info = new RequestInfo("/user", RequestInfo.RequestType.Get, null);
        requestData(info, new ObjectRequestHandler() {

            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }

            @Override
            public void handleResponse(JSONDictionary response) {
                UserProfileInfo profileInfo;
                try {
                    // A null or incomplete response makes the constructor throw, and that is
                    // reported as an error before anything is cached.
                    profileInfo = new UserProfileInfo(response);
                } catch (Exception error) {
                    handler.handleError(error);
                    return;
                }
                // The raw response is cached only after it parses, so the cache never holds a
                // profile that getCacheUserProfile cannot read; the cached profile never expires.
                cacheManager.setValueByKey(R.string.current_profile, response, CacheManager.DataInfiniteLifeTime);
                handler.handleResponse(profileInfo);
            }

        });
    }

    public void updateUserProfile(final UserProfileInfo profileInfo, final EmptyRequestHandler handler) {
        RequestInfo info = new RequestInfo("/user", RequestInfo.RequestType.Post, profileInfo.getJSON());
        requestData(info, new EmptyRequestHandler() {

            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }

            @Override
            public void handleResponse() {
                // The cache stores the locally sent profile rather than a server echo, since this
                // handler receives no body.
                cacheManager.setValueByKey(R.string.current_profile, profileInfo.getJSON(), CacheManager.DataInfiniteLifeTime);
                handler.handleResponse();
            }

        });
    }

    public void deleteUserProfile(final EmptyRequestHandler handler) {
        RequestInfo info = new RequestInfo("/user", RequestInfo.RequestType.Delete, null);
        requestData(info, new BoolRequestHandler() {

            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }

            @Override
            public void handleResponse(boolean response) {
                if (response) {
                    // Clears every cached value rather than only the profile key, so entries
                    // stored by other requests are removed too.
                    cacheManager.clearAllValues();
                    handler.handleResponse();
                } else {
                    // A false reply becomes a plain Exception, unlike the ApplicationException the
                    // parking manager uses for the same case.
                    handler.handleError(new Exception("Unknown error"));
                }
            }

        });
    }

}
