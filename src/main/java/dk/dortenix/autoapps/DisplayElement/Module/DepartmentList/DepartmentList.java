/*
 * Drives the department picker. Preparation first loads the filter choices, puts the no-filter
 * entry in front and hands them to the page, then loads the department list and reports to the
 * prepare handler. Each list load first tries for a location fix, falling back after a timeout,
 * and then requests departments for the current filter. The filter field is shared by the popup
 * callback, the reload on resume and the request itself. Choosing a department logs out, selects
 * it and opens the dashboard.
 */
package dk.dortenix.autoapps.DisplayElement.Module.DepartmentList;

import android.location.Location;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentDataManager;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentInfo;
import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.DisplayElement.DisplayElement;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.BaseModule;
import dk.dortenix.autoapps.UtilityGroup.ImageManager;
import dk.dortenix.autoapps.UtilityGroup.Popup.ListPopup;
import dk.dortenix.autoapps.UtilityGroup.SingleAction;
import dk.dortenix.autoapps.UtilityGroup.Utility;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.util.ArrayList;
import java.util.List;

public class DepartmentList extends BaseModule {

    private final DepartmentDataManager departmentDataManager = new DepartmentDataManager();
    private final DepartmentListPage page;
    /**
     * Compared by reference in changeFilter and against noneFilter, and its id is sent with each
     * department request.
     */
    private DepartmentFilter filter;

    public DepartmentList() {
        this.page = new DepartmentListPage(
                new ListPopup.OnChooseListener() {
                    @Override
                    public void onChoose(ListPopup.Content content) {
                        // The popup's content comes only from DepartmentFilter objects, which
                        // setFilterList builds it from, so this cast holds.
                        changeFilter((DepartmentFilter)content);
                    }
                });

        this.filter = DepartmentFilter.noneFilter;
    }

    @Override
    public void prepare(final DisplayElement.PrepareHandler handler) {
        loadDepartmentFilters(handler);
    }

    private void loadDepartmentFilters(final DisplayElement.PrepareHandler handler) {
        departmentDataManager.loadDepartmentFilters(new BaseDataManager.InfoRequestHandler<List<DepartmentFilter>>() {

            @Override
            public void handleResponse(@Nullable List<DepartmentFilter> response) {
                // A null response still yields a list holding only the no-filter entry, which is
                // inserted at index 0 so it heads the popup.
                ArrayList<DepartmentFilter> filterList;
                if (response == null) {
                    filterList = new ArrayList<>();
                } else {
                    filterList = new ArrayList<>(response);
                }
                filterList.add(0, DepartmentFilter.noneFilter);

                page.setFilterList(filterList);
                page.setFilter(DepartmentFilter.noneFilter);
                // Departments load only after the filters succeed. A filter error ends preparation
                // through prepareFailed without loading them.
                loadDepartments(handler);
            }

            @Override
            public void handleError(Exception error) {
                handler.prepareFailed(error);
            }
        });
    }

    private void loadDepartments(final DisplayElement.PrepareHandler handler) {
        loadDepartmentList(new BaseDataManager.EmptyRequestHandler() {

            @Override
            public void handleResponse() {
                // The field already starts as noneFilter, so this reloads only if another filter
                // was picked while loading. Otherwise changeFilter does nothing.
                changeFilter(DepartmentFilter.noneFilter);
                handler.prepareCompleted(DisplayElement.DisplayType.Default);
            }

            @Override
            public void handleError(Exception error) {
                handler.prepareFailed(error);
            }

        });
    }

    @Override
    protected void showFirstPage() {
        showPage(this.page);
    }

    private void changeFilter(DepartmentFilter filter) {
        // Identity check, so picking the current filter again does not reload.
        if (this.filter != filter) {
            this.filter = filter;
            updateDepartmentList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume fetches a new location fix and reloads the list for the current filter.
        updateDepartmentList();
    }

    private void updateDepartmentList() {
        // The delegate may be absent, so every call on it is guarded. The UI stays blocked until
        // the load answers.
        if (this.delegate != null) {
            this.delegate.blockUserInterface();
        }

        loadDepartmentList(new BaseDataManager.EmptyRequestHandler() {

            @Override
            public void handleResponse() {
                if (delegate != null) {
                    delegate.unblockUserInterface();
                }
            }

            @Override
            public void handleError(Exception error) {
                if (delegate != null) {
                    delegate.showError(error);
                }
                // After a failure the popup selection is set to the stored filter, which
                // changeFilter has already updated.
                page.setFilter(filter);
            }
        });
    }

    private void loadDepartmentList(final BaseDataManager.EmptyRequestHandler handler) {
        // Both the location callback and the timer below call run on this one action. A fix passes
        // a LatLng, while the timer passes nothing, which leaves location null.
        final SingleAction action = new SingleAction() {
            @Override
            public void action(Object... params) {
                LatLng location = null;
                if (params != null && params.length > 0 && params[0] instanceof LatLng) {
                    location = (LatLng)params[0];
                }
                loadDepartmentList(location, handler);
            }
        };
        SmartLocation.with(Utility.context).location().oneFix().start(new OnLocationUpdatedListener() {

            @Override
            public void onLocationUpdated(Location location) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                action.run(new LatLng(latitude, longitude));
            }

        });

        // Fall back to loading without a location if no fix arrives in time
        Handler delayHandler = new Handler();
        // 5 * 1000 is five seconds in milliseconds. This Handler posts to the Looper of the thread
        // that created it.
        delayHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                action.run();
            }

        }, 5 * 1000);
    }

    private void loadDepartmentList(final LatLng location, final BaseDataManager.EmptyRequestHandler handler) {
        // filter.id is null for the no-filter entry, so that request carries no filter id. The
        // location may be null as well.
        departmentDataManager.requestDepartmentList(this.filter.id, location, new DepartmentDataManager.DepartmentListHandler() {

            @Override
            public void handleDepartmentList(final List<DepartmentInfo> departmentList) {
                // The count is taken only from unfiltered results, so it is the total number of
                // departments. The page uses it to decide whether the filter panel shows.
                if (filter == DepartmentFilter.noneFilter) {
                    page.setDepartmentCount(departmentList.size());
                }

                page.setDepartmentList(departmentList, new DepartmentListPage.OnChooseListener() {

                    @Override
                    public void onChooseDepartment(DepartmentInfo department) {
                        chooseDepartment(department);
                    }

                });

                // Called after the page holds the new list, so the prepare step completes with the
                // list already in place.
                handler.handleResponse();
            }

            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }

        });
    }

    private void chooseDepartment(DepartmentInfo department) {
        if (this.delegate != null) {
            // Image cache and session are cleared before the new department is chosen. Nothing
            // happens at all when there is no delegate.
            ImageManager.instance.clearCache();
            this.delegate.blockUserInterface();

            this.departmentDataManager.logout();
            this.departmentDataManager.chooseDepartment(department, new BaseDataManager.EmptyRequestHandler() {

                @Override
                public void handleResponse() {
                    // On success the dashboard becomes the root module. On failure the error is
                    // shown.
                    delegate.showRootModule(SegueInfo.dashboardSegue());
                }

                @Override
                public void handleError(Exception error) {
                    delegate.showError(error);
                }

            });
        }
    }

}
