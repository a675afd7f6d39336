/*
 * Manages the user's current department and the department lists, talking to the server through
 * BaseDataManager.requestData. Choosing a department posts it and then refetches its
 * configuration. That fetch first clears the current_department cache entry and passes the same
 * key to requestData. It then compares the reply's timestamp with the stored style timestamp to
 * decide whether cached images are stale. getCurrentDepartment rebuilds the department from the
 * data entry stored under that key. Failures along the choose and update path clear the entry, so
 * a broken entry reads as no current department.
 */
package dk.dortenix.autoapps.DataManager.DepartmentData;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.CacheManager;
import dk.dortenix.autoapps.DataManager.RequestData.RequestInfo;
import dk.dortenix.autoapps.DisplayElement.Module.DepartmentList.DepartmentFilter;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.ImageManager;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;
import dk.dortenix.uacba.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentDataManager extends BaseDataManager {

    public interface DepartmentListHandler extends BaseDataManager.BaseRequestHandler {
        void handleDepartmentList(List<DepartmentInfo> departmentList);
    }

    // public

    public DepartmentFullInfo getCurrentDepartment() {
        // Any failure, such as nothing cached or a stored reply missing a required key, is
        // swallowed and yields null. Building a DepartmentFullInfo also updates the shared
        // VisualStyle, so each call reapplies the cached styles.
        DepartmentFullInfo info = null;
        try {
            JSONDictionary departmentInfo = cacheManager.getValueByKey(R.string.current_department).getDictionary("data");
            info = new DepartmentFullInfo(departmentInfo);
        } catch (Exception ignored) {}
        return info;
    }

    /**
     * Returns the cached department only if the list holds one with the same id, since
     * DepartmentInfo.equals compares ids; otherwise the stale cache entry is dropped and null is
     * returned.
     */
    public DepartmentFullInfo getCurrentDepartment(@NonNull List<DepartmentInfo> departmentList) {
        DepartmentFullInfo department = getCurrentDepartment();
        if (department == null)
            return null;

        if (!departmentList.contains(department)) {
            cacheManager.clearValueByKey(R.string.current_department);
            department = null;
        }

        return department;
    }

    /**
     * Posts the department id. On success the configuration is refetched before the caller hears
     * back. On any failure the cached department is cleared.
     */
    public void chooseDepartment(DepartmentInfo department, final EmptyRequestHandler responseHandler) {
        BoolRequestHandler handler = new BoolRequestHandler() {

            @Override
            public void handleError(Exception error) {
                cacheManager.clearValueByKey(R.string.current_department);
                responseHandler.handleError(error);
            }

            @Override
            public void handleResponse(boolean response) {
                if (response)
                    updateCurrentDepartment(responseHandler);
                else {
                    cacheManager.clearValueByKey(R.string.current_department);
                    responseHandler.handleError(new ApplicationException("Unknown error by choosing department"));
                }
            }
        };

        JSONDictionary parameterList = new JSONDictionary();
        // A failed put is only printed, so the request is still sent, possibly without
        // department_id.
        try {
            parameterList.put("department_id", department.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestInfo info = new RequestInfo("/user/department", RequestInfo.RequestType.Post, parameterList);
        requestData(info, handler);
    }

    /**
     * Adapts the update to an empty handler: whether the style timestamp changed is dropped, and
     * an error also clears the cached department.
     */
    private void updateCurrentDepartment(final EmptyRequestHandler responseHandler) {
        updateCurrentDepartment(new BoolRequestHandler() {
            @Override
            public void handleError(Exception error) {
                cacheManager.clearValueByKey(R.string.current_department);
                responseHandler.handleError(error);
            }

            @Override
            public void handleResponse(boolean isNeedUpdate) {
                responseHandler.handleResponse();
            }
        });
    }

    public void updateCurrentDepartment(final BoolRequestHandler handler) {
        // The last style timestamp is kept as a string and defaults to "0", so the first
        // configuration counts as newer whenever its timestamp is positive.
        final long storeTimestamp = Long.parseLong(cacheManager.getStringByKey(R.string.style_timestamp, "0"));

        // The old cached department is removed before the request, so getCurrentDepartment returns
        // null from here on unless something is stored under the key again.
        cacheManager.clearValueByKey(R.string.current_department);

        long timestamp = Calendar.getInstance().getTime().getTime() / 1000;

        RequestInfo info = new RequestInfo("/department/config/" + timestamp, RequestInfo.RequestType.Get, null);
        requestData(info, R.string.current_department, CacheManager.DataInfiniteLifeTime, new ObjectRequestHandler() {

            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }

            @Override
            public void handleResponse(@Nullable JSONDictionary response) {
                DepartmentFullInfo info;
                try {
                    // A reply that cannot be parsed, a null one included, clears the cache entry
                    // and is reported as an error.
                    info = new DepartmentFullInfo(response);
                } catch (Exception error) {
                    cacheManager.clearValueByKey(R.string.current_department);
                    handler.handleError(error);
                    return;
                }

                // A newer timestamp clears cached images and stores the new value. For example, a
                // stored 100 with a reply of 150 gives true, while a reply of 100 or less gives
                // false.
                if (info.timestamp > storeTimestamp) {
                    ImageManager.instance.clearCache();
                    cacheManager.setStringByKey(R.string.style_timestamp, String.valueOf(info.timestamp));
                    handler.handleResponse(true);
                } else
                    handler.handleResponse(false);
            }
        });
    }

    public void requestDepartmentList(DepartmentListHandler departmentHandler) {
        requestDepartmentList(null, null, departmentHandler);
    }

    /**
     * Builds the query from the optional filters; for example, brand 3 at latitude 55.5 and
     * longitude 12.5 gives /departments?version=2&lat=55.5&lng=12.5&brand_id=3.
     */
    public void requestDepartmentList(Integer brandId, LatLng coordinate, final DepartmentListHandler departmentHandler) {
        BaseDataManager.ListRequestHandler handler = new ListRequestHandler() {

            @Override
            public void handleError(Exception error) {
                departmentHandler.handleError(error);
            }

            @Override
            public void handleResponse(JSONArray response) {
                // Any bad entry reports the error and discards the departments parsed so far.
                ArrayList<DepartmentInfo> departmentList = new ArrayList<>(response.length());
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject info = response.getJSONObject(i);
                        DepartmentInfo department = new DepartmentInfo(info);
                        departmentList.add(department);
                    }
                } catch (Exception error) {
                    departmentHandler.handleError(error);
                    return;
                }
                departmentHandler.handleDepartmentList(departmentList);
            }
        };

        String address = "/departments?version=2";
        if (coordinate != null)
            address += "&lat=" + coordinate.latitude + "&lng=" + coordinate.longitude;
        if (brandId != null)
            address += "&brand_id=" + brandId;

        RequestInfo info = new RequestInfo(address, RequestInfo.RequestType.Get, null);

        // Only the unfiltered list is requested with the department_list cache key and short
        // lifetime; filtered lists are requested without a key.
        if ((brandId != null) || (coordinate != null))
            requestData(info, handler);
        else
            requestData(info, R.string.department_list, CacheManager.DataShortLifeTime, handler);
    }

    public void loadDepartmentFilters(final InfoRequestHandler<List<DepartmentFilter>> filterHandler) {
        ObjectRequestHandler handler = new ObjectRequestHandler() {

            @Override
            public void handleError(Exception error) {
                filterHandler.handleError(error);
            }

            @Override
            public void handleResponse(JSONDictionary response) {
                // A null reply, or one without a brands array, goes to handleError instead of
                // giving an empty list.
                ArrayList<DepartmentFilter> filterList = new ArrayList<>(0);
                try {
                    JSONArray infoList = response.getJSONArray("brands");
                    for (int index = 0; index < infoList.length(); index++) {
                        JSONObject info = infoList.getJSONObject(index);
                        DepartmentFilter filter = new DepartmentFilter(info);
                        filterList.add(filter);
                    }
                } catch (Exception error) {
                    filterHandler.handleError(error);
                    return;
                }
                filterHandler.handleResponse(filterList);
            }
        };

        RequestInfo info = new RequestInfo("/department/options", RequestInfo.RequestType.Get, null);
        requestData(info, handler);
    }

    /**
     * Only the current department is forgotten; the style timestamp stays stored.
     */
    public void logout() {
        cacheManager.clearValueByKey(R.string.current_department);
    }

    private void checkImageCacheTimeOut(DepartmentFullInfo info) {
        ImageManager.instance.updateTimestamp(info.timestamp);
    }

}
