/*
 * Callbacks a DisplayElement uses to ask its host for navigation, interface blocking, a restart
 * and messages. The showMessage overloads differ by handler: a yes/no question, an OK
 * acknowledgement, or no reply. The nested interfaces carry those replies back.
 */
package dk.dortenix.autoapps.DisplayElement;

import dk.dortenix.autoapps.DataManager.SegueInfo;

public interface NavigationDelegate
{
    void showModule(SegueInfo segue);

    void showRootModule(SegueInfo segue);

    void closeModule();

    void blockUserInterface();

    void unblockUserInterface();

    void changeSideMenuVisibility();

    void restartApplication();

    void showError(Exception error);

    void showMessage(String message, YesNoMessageHandler handler);

    void showMessage(String message, OkMessageHandler handler);

    void showMessage(String message);

    interface OkMessageHandler
    {
        void action();
    }

    interface YesNoMessageHandler
    {
        void acceptRequest();

        void declineRequest();
    }
}
