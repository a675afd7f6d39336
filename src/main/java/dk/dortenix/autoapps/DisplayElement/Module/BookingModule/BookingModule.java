/*
 * Drives a booking screen: it loads departments, the user's cars, and the services and free times
 * of the chosen department, lets the user pick among them on a BookingPage, and submits the
 * collected BookingInfo. The calls run in a chain. setParameters stores an optional default car
 * and service type, and prepare fetches departments and applies the current one. onShow checks the
 * car list and then the profile, and refreshes the services, and the save button sends the
 * booking. Each popup choice writes into the shared info object and updates its page label, so
 * info holds the latest selections when the user saves.
 */
package dk.dortenix.autoapps.DisplayElement.Module.BookingModule;

import android.view.View;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.BookingData.BookingDataManager;
import dk.dortenix.autoapps.DataManager.BookingData.BookingInfo;
import dk.dortenix.autoapps.DataManager.BookingData.ServiceInfo;
import dk.dortenix.autoapps.DataManager.BookingData.ServiceInfoCollection;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentDataManager;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentInfo;
import dk.dortenix.autoapps.DataManager.GarageData.CarInfo;
import dk.dortenix.autoapps.DataManager.GarageData.GarageDataManager;
import dk.dortenix.autoapps.DataManager.ProfileData.ProfileDataManager;
import dk.dortenix.autoapps.DataManager.ProfileData.UserProfileInfo;
import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.DisplayElement.DisplayElement;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.BaseModule;
import dk.dortenix.autoapps.DisplayElement.NavigationDelegate;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.DateFormat;
import dk.dortenix.autoapps.UtilityGroup.Popup.BasePopup;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BookingModule extends BaseModule {

    private final BookingPage page;
    private final DepartmentDataManager departmentDataManager;
    private final GarageDataManager carDataManager;
    private final ProfileDataManager profileDataManager;
    /**
     * dataManager serves both the per-department service and time lists and the final booking
     * submission.
     */
    private final BookingDataManager dataManager;
    /**
     * Booking under construction: popup choices set its departmentId, carId, services and date,
     * while its replacementCar, currentKM and comment are read from the page only when saving.
     */
    private final BookingInfo info;

    /**
     * Optional defaults from the launch parameters, where null means no preselection; they are
     * applied each time the car list or the service list arrives, not only once.
     */
    private Integer defaultCarId;
    private String defaultServiceType;

    public BookingModule() {
        page = new BookingPage();
        departmentDataManager = new DepartmentDataManager();
        carDataManager = new GarageDataManager();
        profileDataManager = new ProfileDataManager();
        dataManager = new BookingDataManager();
        info = new BookingInfo();
    }

    @Override
    public void setParameters(HashMap<String, String> parameters) {
        super.setParameters(parameters);

        // With no parameters both defaults are cleared, so a reused module does not keep an
        // earlier preselection.
        if (parameters == null) {
            defaultCarId = null;
            defaultServiceType = null;

        } else {
            // A missing key hands Integer.parseInt a null, which throws just as a non-numeric
            // value does; both cases end with no default car.
            try {
                defaultCarId = Integer.parseInt(parameters.get("car_id"));
            } catch (Exception exception) {
                defaultCarId = null;
            }

            defaultServiceType = parameters.get("type");
        }
    }

    @Override
    public void prepare(final DisplayElement.PrepareHandler handler) {
        // Only departments are needed before display; cars, profile and services are fetched in
        // onShow.
        prepareDepartmentList(handler);
    }

    private void prepareDepartmentList(final DisplayElement.PrepareHandler handler) {
        departmentDataManager.requestDepartmentList(new DepartmentDataManager.DepartmentListHandler() {
            @Override
            public void handleDepartmentList(List<DepartmentInfo> departmentList) {
                // Position of the current department, so the popup opens with it selected; it
                // stays null when the list does not contain that department, leaving the popup
                // without a preselection.
                Integer index = null;
                if (departmentList.contains(departmentDataManager.getCurrentDepartment())) {
                    index = departmentList.indexOf(departmentDataManager.getCurrentDepartment());
                }
                page.prepareDepartmentPopup(departmentList, new BasePopup.OnChooseListener<List<DepartmentInfo>>() {
                    @Override
                    public void onChoose(List<DepartmentInfo> content) {
                        // The department popup is single-choice, so only the first entry matters;
                        // an empty choice leaves the department unchanged.
                        if (content.size() > 0) {
                            changeDepartment(content.get(0));
                        }
                    }
                }, index);
                
                // Applies the current department at once, which sets its title and requests its
                // services; updateServiceList skips that request while no delegate is attached.
                changeDepartment(departmentDataManager.getCurrentDepartment());

                // Completion is reported without waiting for the service request started above.
                handler.prepareCompleted(DisplayElement.DisplayType.Default);
            }

            @Override
            public void handleError(Exception error) {
                handler.prepareFailed(error);
            }
        });
    }

    /**
     * Fetches services and free times for info.departmentId with the interface blocked, rebuilds
     * the service and date popups, then reapplies the default service type. Preparing those popups
     * already reports a first choice, so the chosen services and the date are reset on every
     * department change.
     */
    private void updateServiceList() {
        if (delegate != null) {
            delegate.blockUserInterface();

            dataManager.getServiceList(info.departmentId, new BaseDataManager.InfoRequestHandler<ServiceInfoCollection>() {
                @Override
                public void handleResponse(final ServiceInfoCollection response) {
                    page.prepareServicePopup(response.serviceList, new BasePopup.OnChooseListener<List<ServiceInfo>>() {
                        @Override
                        public void onChoose(List<ServiceInfo> content) {
                            changeServiceList(content);
                        }
                    });

                    // This listener also receives the initial null sent by prepareDatePopup, which
                    // clears info.date and the date label.
                    page.prepareDatePopup(response.timeList, new BasePopup.OnChooseListener<Date>() {
                        @Override
                        public void onChoose(Date content) {
                            info.date = content;

                            if (content == null) {
                                page.changeDateTitle(null);

                            } else {
                                page.changeDateTitle(DateFormat.create("dd MMM HH:mm").format(content));
                            }
                        }
                    });

                    // Preselects every service whose type equals the default type. For example, if
                    // entries 0 and 2 match, both indices are marked in the popup and both
                    // services go into info. With no match the list is empty, which clears the
                    // selection that prepareServicePopup just reported.
                    if (defaultServiceType!=null) {
                        ArrayList<Integer> serviceSelection = new ArrayList<>();
                        ArrayList<ServiceInfo> serviceList = new ArrayList<>();

                        for (int index=0; index<response.serviceList.length; index++) {
                            ServiceInfo service = response.serviceList[index];
                            if (service.type.equals(defaultServiceType)) {
                                serviceSelection.add(index);
                                serviceList.add(service);
                            }
                        }

                        page.changeServiceSelection(serviceSelection);
                        changeServiceList(serviceList);
                    }

                    delegate.unblockUserInterface();
                }

                @Override
                public void handleError(Exception error) {
                    delegate.showError(error);
                }
            });
        }
    }

    @Override
    public void onShow() {
        super.onShow();

        // Both requests start together; each blocks the interface and unblocks it on its own
        // success path.
        checkCarList();
        updateServiceList();
    }

    /**
     * Loads the user's cars. With none, the user is offered to create one; otherwise the car popup
     * is built and the profile is checked next, and that check is where the interface is
     * unblocked.
     */
    private void checkCarList() {
        delegate.blockUserInterface();
        carDataManager.getCarList(new BaseDataManager.InfoRequestHandler<ArrayList<CarInfo>>() {
            @Override
            public void handleResponse(ArrayList<CarInfo> response) {
                if (response.isEmpty()) {
                    showCarErrorMessage();

                } else {
                    // With at most one car, prepareCarPopup calls this listener immediately, so a
                    // single car is applied without user input.
                    page.prepareCarPopup(response, new BasePopup.OnChooseListener<List<CarInfo>>() {
                        @Override
                        public void onChoose(List<CarInfo> content) {
                            if (content.size()>0) {
                                changeCar(content.get(0));
                            }
                        }
                    });

                    // The default car, when it is in the list, overrides the automatic choice and
                    // is marked in the popup.
                    if (defaultCarId!=null) {
                        for (int index=0; index<response.size(); index++) {
                            CarInfo car = response.get(index);
                            if (car.id == defaultCarId) {
                                page.changeCarSelection(index);
                                changeCar(car);
                            }
                        }
                    }

                    checkProfile();
                }
            }

            @Override
            public void handleError(Exception error) {
                delegate.showError(error);
            }
        });
    }

    private void checkProfile() {
        profileDataManager.getUserProfile(new BaseDataManager.InfoRequestHandler<UserProfileInfo>() {
            @Override
            public void handleResponse(UserProfileInfo response) {
                delegate.unblockUserInterface();
                // An invalid profile brings up the profile prompt; accepting opens the Profile
                // module and declining closes this screen.
                if (!response.isValid()) {
                    showProfileErrorMessage();
                }
            }

            @Override
            public void handleError(Exception error) {
                delegate.showError(error);
            }
        });

    }

    @Override
    protected void showFirstPage() {
        showPage(page);

        // The save action is wired each time the first page is shown, replacing any earlier
        // listener on the button.
        page.setSaveButtonAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAction();
            }
        });
    }

    private void showProfileErrorMessage() {
        String message = Utility.context.getString(R.string.booking_missing_profile_message);
        delegate.showMessage(message, new NavigationDelegate.YesNoMessageHandler() {
            @Override
            public void acceptRequest() {
                SegueInfo info = new SegueInfo("Profile");
                delegate.showModule(info);
            }

            @Override
            public void declineRequest() {
                closeDisplayElement();
            }
        });
    }

    private void showCarErrorMessage() {
        String message = Utility.context.getString(R.string.booking_missing_car_message);
        delegate.showMessage(message, new NavigationDelegate.YesNoMessageHandler() {
            @Override
            public void acceptRequest() {
                // Accepting passes type=create_car to the Garage module; declining closes this
                // booking screen.
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("type", "create_car");
                SegueInfo info = new SegueInfo("Garage", parameters);
                delegate.showModule(info);
            }

            @Override
            public void declineRequest() {
                closeDisplayElement();
            }
        });
    }

    /**
     * Stores the department id and reloads that department's services and times, which resets the
     * chosen services and the date.
     */
    private void changeDepartment(DepartmentInfo department) {
        info.departmentId = department.id;
        page.changeDepartmentTitle(department.title);

        updateServiceList();
    }

    /**
     * Also fills the kilometre field from the car's stored reading, overwriting anything typed
     * there before.
     */
    private void changeCar(CarInfo car) {
        info.carId = car.id;
        page.changeCarTitle(car.plateNumber);
        page.setCurrentKM(car.currentKM);
    }

    /**
     * Replaces info.services with the chosen list copied into an array, then sets the service
     * label and the replacement option from it.
     */
    private void changeServiceList(List<ServiceInfo> serviceList) {
        info.services = new ServiceInfo[serviceList.size()];
        serviceList.toArray(info.services);

        String serviceTitle;
        // The label depends on the count: none clears it, one shows that service's title, and more
        // show the count, e.g. three services give "3 Ydelser".
        switch (serviceList.size()) {
            case 0:
                serviceTitle = null;
                break;

            case 1:
                serviceTitle = serviceList.get(0).title;
                break;

            default:
                serviceTitle = serviceList.size() + " Ydelser";
                break;
        }
        page.changeServiceTitle(serviceTitle);

        // The need-replacement-car option is enabled when at least one chosen service allows a
        // replacement car. For example, service A without the flag plus service B with it enables
        // the option, while A alone disables and unchecks it.
        boolean serviceReplacement = false;
        for (ServiceInfo info : serviceList) {
            if (info.replacementCar) {
                serviceReplacement = true;
                break;
            }
        }

        page.changeServiceReplacement(serviceReplacement);
    }

    private void addAction() {
        hideKeyboard();

        // Typed fields are read only now, at save time, so edits made after choosing a car are
        // kept.
        this.info.replacementCar = page.getCarReplacement();
        this.info.currentKM = page.getCurrentKM();
        this.info.comment = page.getComment();

        // checkAccuracy gives a non-null error code to show instead of sending, or null when the
        // booking may go out; the code is wrapped in an ApplicationException for display.
        Integer error = info.checkAccuracy();
        if (error != null) {
            delegate.showError(new ApplicationException(error));

        } else {
            delegate.blockUserInterface();
            // On success the interface is unblocked and a confirmation is shown, and its OK closes
            // the screen; on failure only the error is shown.
            dataManager.addServiceInfo(info, new BaseDataManager.EmptyRequestHandler() {
                @Override
                public void handleResponse() {
                    delegate.unblockUserInterface();
                    delegate.showMessage(Utility.context.getString(R.string.booking_complete_message), new NavigationDelegate.OkMessageHandler() {
                        @Override
                        public void action() {
                            closeDisplayElement();
                        }
                    });
                }

                @Override
                public void handleError(Exception error) {
                    delegate.showError(error);
                }
            });
        }
    }

}
