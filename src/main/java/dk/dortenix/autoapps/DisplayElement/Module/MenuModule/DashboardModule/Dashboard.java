/*
 * Drives the dashboard screen. prepare fails at once without a current department; otherwise it
 * preloads the department's background and every button icon through BaseModule.prepareResources
 * and reports the outcome to the handler. showFirstPage wires the reminder popup's listeners, adds
 * the popup to the page, shows the page and loads the background and buttons. Each onShow
 * refreshes the reminder count, which drives the top-bar badge, and the message for the current
 * time. The option button loads the reminder list into the popup. Choosing a reminder deletes it
 * and then opens its segue; removing one deletes it and drops it from the popup.
 */
package dk.dortenix.autoapps.DisplayElement.Module.MenuModule.DashboardModule;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentDataManager;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentFullInfo;
import dk.dortenix.autoapps.DataManager.MessageData.MessageDataManager;
import dk.dortenix.autoapps.DataManager.MessageData.ReminderInfo;
import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.DisplayElement.DisplayElement;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.BaseModule;
import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.MenuPage;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.ImageManager;
import dk.dortenix.autoapps.UtilityGroup.LogManager;
import dk.dortenix.autoapps.UtilityGroup.Popup.BasePopup;
import dk.dortenix.autoapps.UtilityGroup.Popup.ReminderListPopup;
import dk.dortenix.autoapps.UtilityGroup.Style.VisualStyle;
import dk.dortenix.autoapps.UtilityGroup.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Dashboard extends BaseModule {

    private final DashboardPage page = new DashboardPage();
    private final MessageDataManager dataManager = new MessageDataManager();
    /**
     * Created once and added to the page in showFirstPage; every option-button press refills and
     * reuses this same instance.
     */
    private final ReminderListPopup popup = new ReminderListPopup();

    public Dashboard() {
    }

    public void prepare(final DisplayElement.PrepareHandler handler) {
        LogManager.sharedManager().log("Loading dashboard resources");
        DepartmentDataManager departmentDataManager = new DepartmentDataManager();
        DepartmentFullInfo department = departmentDataManager.getCurrentDepartment();
        // With no department, preparation fails before any resource load starts.
        if(department == null) {
            LogManager.sharedManager().log("No selected department");
            handler.prepareFailed(new ApplicationException("No department"));
            return;
        }

        // The background path comes first, then one icon per segue; for example, three dashboard
        // segues give four paths to preload.
        ArrayList<String> loadTask = new ArrayList<>();
        loadTask.add(department.dashboardBackground);
        for (SegueInfo segue : department.dashboardSegueList) {
            loadTask.add(segue.icon);
        }
        BaseModule.prepareResources(loadTask, new BaseDataManager.EmptyRequestHandler() {
            @Override
            public void handleResponse() {
                handler.prepareCompleted(DisplayElement.DisplayType.Default);
            }

            @Override
            public void handleError(Exception error) {
                handler.prepareFailed(error);
            }
        });
    }

    @Override
    public boolean isRootElement() {
        return true;
    }

    @Override
    public void optionButtonAction() {
        // The UI is unblocked on success; on failure showError clears the block as it shows the
        // error.
        delegate.blockUserInterface();
        dataManager.getReminderList(new BaseDataManager.InfoListRequestHandler<ReminderInfo>() {
            @Override
            public void handleResponse(@Nullable ReminderInfo[] response) {
                delegate.unblockUserInterface();
                // A null or empty list only unblocks the UI, and no popup appears.
                if(response == null || response.length == 0) {
                    return;
                }
                popup.setReminderList(response);
                popup.show();
            }

            @Override
            public void handleError(Exception error) {
                delegate.showError(error);
            }
        });
    }

    protected void showFirstPage() {
        // Both listeners are set before the popup joins the page, so any choose or remove action
        // reaches this module.
        popup.setOnRemoveListener(new ReminderListPopup.OnRemoveListener() {
            @Override
            public void removeReminder(ReminderInfo reminder) {
                dismissReminder(reminder);
            }
        });
        popup.setOnChooseListener(new BasePopup.OnChooseListener<ReminderInfo>() {
            @Override
            public void onChoose(ReminderInfo content) {
                // Null choices are ignored.
                if(content != null) {
                    activeReminder(content);
                }
            }
        });
        page.addView(popup);
        showPage(page);
        loadDepartmentInfo();
    }

    /**
     * Deletes the reminder with the UI blocked and opens its segue only after the delete succeeds;
     * on error the segue is not opened. Without a delegate nothing happens, not even the delete.
     */
    private void activeReminder(final ReminderInfo reminder)
    {
        if(delegate != null)
        {
            delegate.blockUserInterface();
            dataManager.deleteReminder(reminder, new BaseDataManager.EmptyRequestHandler() {
                @Override
                public void handleResponse() {
                    delegate.unblockUserInterface();
                    delegate.showModule(reminder.segueInfo);
                }

                @Override
                public void handleError(Exception error) {
                    delegate.showError(error);
                }
            });
        }
    }

    /**
     * The reminder leaves the popup only after deleteReminder succeeds, so a failed delete keeps
     * it listed and shows the error.
     */
    private void dismissReminder(final ReminderInfo reminder) {
        dataManager.deleteReminder(reminder, new BaseDataManager.EmptyRequestHandler() {
            @Override
            public void handleResponse() {
                delegate.unblockUserInterface();
                popup.removeReminder(reminder);
            }

            @Override
            public void handleError(Exception error) {
                delegate.showError(error);
            }
        });
    }

    public void onShow() {
        super.onShow();
        // The count and message requests both run asynchronously. hideMessage(false) hides the
        // previous text at once, so stale text does not show while the new message loads.
        checkReminders();

        page.hideMessage(false);
        checkMessage();
    }

    protected Integer scaleStandardWidth(){
        return 320;
    }

    private void loadDepartmentInfo() {
        DepartmentDataManager departmentDataManager = new DepartmentDataManager();
        DepartmentFullInfo department = departmentDataManager.getCurrentDepartment();

        ImageManager.instance.loadImage(department.dashboardBackground, new ImageManager.LoadImageHandler() {
            public void loadComplete(final @Nullable Bitmap bitmap) {
                // The loaded bitmap is cropped by Utility.cropBitmapForBackground before it is set
                // as the background.
                Bitmap cropBitmap = Utility.cropBitmapForBackground(bitmap);
                background.setImageBitmap(cropBitmap);
            }
        });

        // The buttons are built right away from the department's segue list, without waiting for
        // the image load.
        updateButtons(department.dashboardSegueList);
    }

    private void updateButtons(List<SegueInfo> segueList) {
        page.updateButtons(segueList, VisualStyle.instance.dashboard, new MenuPage.MenuButtonHandler() {
            @Override
            public void action(SegueInfo info) {
                if( delegate != null ) {
                    delegate.showModule(info);
                }
            }
        });
    }

    private void checkReminders() {
        dataManager.getReminderAmount(new BaseDataManager.InfoRequestHandler<Integer>() {
            @Override
            public void handleResponse(Integer response) {
                // reminderAmount must be set before updateTopBar, because the page's option icon,
                // badge and count text are all derived from it.
                page.reminderAmount = response;
                updateTopBar();
            }

            @Override
            public void handleError(Exception error) {
                delegate.showError(error);
            }
        });
    }

    private void checkMessage()
    {
        // The current time in milliseconds is passed so the lookup returns the message for now.
        dataManager.getMessage(Calendar.getInstance().getTimeInMillis(), new BaseDataManager.InfoRequestHandler<String>() {
            @Override
            public void handleResponse(String response) {
                // An empty or null reply fades the banner out; any text fades it in.
                if(response == null || response.length() == 0) {
                    page.hideMessage(true);
                } else {
                    page.showMessage(response);
                }
            }

            @Override
            public void handleError(Exception error) {

            }
        });
    }
}
