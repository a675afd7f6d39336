/*
 * Prepares the contact screen in two chained asynchronous steps. First it loads the current
 * department's contact background and stores it. Then it fetches the contact menu and fills the
 * page's buttons. Preparation reports success only once a non-empty menu arrives; a null or empty
 * menu, or a request error, reports failure. showFirstPage later shows the page and applies the
 * stored bitmap, so it depends on prepare having finished. Button taps pass the chosen SegueInfo
 * to the delegate to open another module.
 */
package dk.dortenix.autoapps.DisplayElement.Module.MenuModule.ContactModule;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import dk.dortenix.autoapps.DataManager.ContactData.ContactDataManager;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentDataManager;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentFullInfo;
import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.DisplayElement.DisplayElement;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.BaseModule;
import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.MenuPage;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.ImageManager;
import dk.dortenix.autoapps.UtilityGroup.Style.VisualStyle;

import java.util.List;

public class ContactModule extends BaseModule{
    private Bitmap backgroundBitmap;
    private ContactDataManager dataManager = new ContactDataManager();

    private final ContactPage page = new ContactPage();

    public void prepare(DisplayElement.PrepareHandler handler) {
        // The menu request starts only inside this callback, so it always follows the background
        // load, whether or not a bitmap came back.
        loadBackground(new ImageManager.LoadImageHandler() {
            public void loadComplete(final @Nullable Bitmap bitmap)
            {
                backgroundBitmap = bitmap;
                loadMenu(handler);
            }
        });
    }

    protected void showFirstPage()
    {
        showPage(page);
        background.setImageBitmap(backgroundBitmap);
    }

    protected Integer scaleStandardWidth(){
        return 320;
    }

    private void loadBackground(ImageManager.LoadImageHandler handler)
    {
        DepartmentDataManager dataManager = new DepartmentDataManager();
        DepartmentFullInfo department = dataManager.getCurrentDepartment();
        ImageManager.instance.reloadImage(department.contactBackground, handler);
    }

    private void loadMenu(final DisplayElement.PrepareHandler handler)
    {
        dataManager.getContactMenu(new ContactDataManager.MenuRequestHandler() {
            @Override
            public void handleResponse(List<SegueInfo> response) {
                // Null and empty lists are treated alike and fail preparation, so the page is
                // never shown without buttons.
                if (response == null || response.size() == 0) {
                    handler.prepareFailed(new ApplicationException("Contact menu is empty"));
                    return;
                }
                page.updateButtons(response, VisualStyle.instance.contact, new MenuPage.MenuButtonHandler() {
                    @Override
                    public void action(SegueInfo info) {
                        // When no delegate is set, taps are ignored rather than failing.
                        if(delegate != null) {
                            delegate.showModule(info);
                        }
                    }
                });

                handler.prepareCompleted(DisplayElement.DisplayType.Default);
            }

            @Override
            public void handleError(Exception error) {
                handler.prepareFailed(error);
            }
        });
    }
}
