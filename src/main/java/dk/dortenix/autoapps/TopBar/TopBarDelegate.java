/*
 * Navigation callbacks that the top bar panel invokes from its buttons.
 */
package dk.dortenix.autoapps.TopBar;

public interface TopBarDelegate {

    boolean hasStackPages();
    void returnToPreviousPage();

    void showSideMenu();
    void closeDisplayElement();

    void optionButtonAction();
}
