/*
 * Hosts the app's main screen after startup. It loads the stored department, builds a layout with
 * a top bar, a side menu and a module container, and then picks the first module: a department
 * list when no department is chosen, otherwise a dashboard. After that it opens any segue or error
 * passed in the launching intent. Navigation requests from modules and the side menu arrive
 * through the delegate callbacks and become pushes, root replacements or pops on a
 * NavigationElementManager, which in turn asks this activity to add or remove fragments. A message
 * flag and a blocking flag together decide whether the block view, the message view and the
 * progress bar are visible.
 */
package dk.dortenix.autoapps;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentDataManager;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentInfo;
import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.DisplayElement.DisplayElement;
import dk.dortenix.autoapps.DisplayElement.DisplayElementFabric;
import dk.dortenix.autoapps.DisplayElement.NavigationDelegate;
import dk.dortenix.autoapps.Menu.SideMenu;
import dk.dortenix.autoapps.TopBar.TopBarPanel;
import dk.dortenix.autoapps.UtilityGroup.AnimatorEndListener;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.List;

/**
 * Центральная активити, где происходит вся работа
 */
public class AppNavigationActivity extends Activity implements NavigationDelegate, NavigationElementManager.Delegate {

    private final DepartmentDataManager departmentDataManager = new DepartmentDataManager();
    private final DisplayElementFabric moduleFabric = new DisplayElementFabric();
    private final NavigationElementManager navigationElementManager = new NavigationElementManager();
    /**
     * Set on the first onResume, so the style check, top bar refresh and keyboard hiding run only
     * when the user returns to the screen, not right after onCreate.
     */
    private boolean isAppStarted = false;
    /**
     * Both flags feed updateSystemViewState; while a message is showing, it takes precedence over
     * the progress bar.
     */
    private boolean isShowMessage = false;
    private boolean isBlockScreen = false;
    /**
     * Content view that slides right to reveal the side menu; its x position also serves as the
     * test for whether the menu is open.
     */
    private View moveModuleView;
    private View moduleBlockView;
    private TopBarPanel topBar;
    private SideMenu sideMenu;
    /**
     * At most one pending handler of each kind is held; each is run once and cleared when the
     * matching button closes the message.
     */
    private NavigationDelegate.OkMessageHandler okMessageHandler;
    private TextView messageLabel;
    private YesNoMessageHandler yesNoMessageHandler;
    /**
     * Read from the launching intent and used once by checkLaunchInfo, which sets each field to
     * null after handling it.
     */
    private SegueInfo launchInfo;
    private String launchError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before any manager is used, so code reading Utility.context sees this activity;
        // onResume sets it again when the screen comes back.
        Utility.context = this;

        // The returned department is discarded.
        departmentDataManager.getCurrentDepartment(); // load

        // Passing null instead of savedInstanceState keeps the framework from restoring saved
        // fragments into this instance.
        super.onCreate(null);

        // A non-null saved state means the process was recreated by the system; the start flow is
        // restarted through InitActivity rather than restoring this screen, so none of the content
        // below is set up in that case and this empty instance is finished.
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, InitActivity.class);
            startActivity(intent);
            finish();
        } else {
            // lock portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // parseIntent must run before loadDepartmentList, whose callbacks end in
            // checkLaunchInfo reading launchInfo and launchError. initContent must also come
            // first, because those callbacks touch sideMenu and topBar.
            parseIntent();
            initContent();
            loadDepartmentList();
            updateTobBarStyle();
        }
    }

    /**
     * A launch option without a start segue leaves launchInfo null; "Launch error" is the extra
     * InitActivity sets when a launch link could not be resolved.
     */
    protected void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            LaunchOption launchOption = LaunchOption.parseIntent(intent);
            if (launchOption != null) {
                launchInfo = launchOption.startSegue;
            }

            launchError = intent.getStringExtra("Launch error");
        }
    }

    @Override
    protected void onResume() {
        Utility.context = this;

        super.onResume();
        if (!isAppStarted) {
            isAppStarted = true;
        } else {
            // On return the department is re-fetched, and the style and stack may be rebuilt
            // before the keyboard is hidden.
            checkStyle();
            updateTobBarStyle();
            hideKeyboard(); // check clear input focus
        }
    }

    /**
     * Проверяем, необходимо ли обновить текущий стиль
     */
    private void checkStyle() {
        // Runs only when a department is stored, and the UI stays blocked until the update
        // answers. No unblock call is made on error because showError itself clears the block
        // flag.
        if (departmentDataManager.getCurrentDepartment() != null) {
            blockUserInterface();
            departmentDataManager.updateCurrentDepartment(new BaseDataManager.BoolRequestHandler() {
                @Override
                public void handleResponse(boolean needUpdateStyle) {
                    unblockUserInterface();

                    if (needUpdateStyle) {
                        // Reset together with the navigation stack, which is rebuilt below from a
                        // fresh dashboard root.
                        sideMenu.currentInfoId = null;

                        hideSideMenu();
                        updateTobBarStyle();

                        DisplayElement dashboard = moduleFabric.createDashboard();
                        navigationElementManager.setRootDisplayElement(dashboard);
                    }
                }

                @Override
                public void handleError(Exception error) {
                    showError(error);
                }
            });
        }
    }

    /**
     * Does nothing when no view has focus; otherwise it hides the soft keyboard for that view's
     * window.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Обновляет текущий стиль
     */
    private void updateTobBarStyle() {
        // topBar is null until initContent runs, so the status bar colour can still be set before
        // the layout exists.
        if (topBar != null) {
            topBar.updateStyle();
        }

        // Window.setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * При нажатии аппаратной кнопки назад
     */
    @Override
    public void onBackPressed() {
        // Precedence is: an open side menu closes first, then the top bar may consume the action,
        // then the top module is popped. Only when nothing can be popped does the app go to the
        // home screen.
        if (isSideMenuVisible()) {
            hideSideMenu();
        } else if (topBar == null || !topBar.tryHandleBackAction()) {
            if (!navigationElementManager.popDisplayElement()) {
                // если не удалось снять элемент со стека, то закрываем приложение,
                // но не полностью, а отправляем приложение в фон
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * При получении разрешений
     *
     * @param requestCode  code
     * @param permissions  permissions
     * @param grantResults results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded only to the topmost display element, and only on API 23 or later,
        // where runtime permissions exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && navigationElementManager.lastDisplayElement != null) {
            navigationElementManager.lastDisplayElement.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Вычисляет ширину бокового меню
     *
     * @return вернет ширину
     */
    private int getSideMenuWidth() {
        // Example: a device width of 1080 and a back-button place of 150 give a 930-wide menu, so
        // a 150-wide strip of the shifted content stays visible.
        return Utility.deviceWidth - topBar.getBackButtonPlaceWidth();
    }


    // region initialization

    private void initContent() {
        setContentView(R.layout.activity_navigation);

        moveModuleView = findViewById(R.id.movable_element);
        moduleBlockView = findViewById(R.id.module_block);

        topBar = (TopBarPanel) findViewById(R.id.top_panel);
        // The top bar is initialized before the side menu width is computed, because
        // getSideMenuWidth reads its back-button place.
        topBar.initContent();

        View sideMenuContainer = findViewById(R.id.side_menu_container);
        sideMenuContainer.getLayoutParams().width = getSideMenuWidth();

        // The side menu fragment comes from the layout and reports navigation requests back to
        // this activity through its delegate.
        sideMenu = (SideMenu) getFragmentManager().findFragmentById(R.id.side_menu);
        sideMenu.delegate = this;

        // The manager calls back into this activity to add and remove fragments, and it updates
        // the shared top bar.
        navigationElementManager.delegate = this;
        navigationElementManager.topBar = topBar;

        messageLabel = (TextView) findViewById(R.id.message_label);
    }

    /**
     * Загружаем список подразделений
     */
    private void loadDepartmentList() {
        departmentDataManager.requestDepartmentList(new DepartmentDataManager.DepartmentListHandler() {
            @Override
            public void handleDepartmentList(List<DepartmentInfo> departmentList) {
                checkDepartment(departmentList);
            }

            @Override
            public void handleError(Exception error) {
                // A failed request still goes on with a null list, so the app starts with the
                // stored department or the department list once the error is shown.
                checkDepartment(null);

                showError(error);
            }
        });
    }

    /**
     * Проверяем подразделение
     *
     * @param departmentList список подразделений, который уже загружен ранее
     */
    private void checkDepartment(final List<DepartmentInfo> departmentList) {
        // There are three cases: a current department is refreshed; no current department and a
        // list of exactly one entry chooses that entry automatically; anything else, such as a
        // null list or three entries, goes straight to launchFirstModule for the user to choose.
        DepartmentInfo currentDepartment = departmentDataManager.getCurrentDepartment(departmentList);
        if (currentDepartment != null) {
            departmentDataManager.updateCurrentDepartment(new BaseDataManager.BoolRequestHandler() {
                @Override
                public void handleResponse(boolean needUpdateStyle) {
                    if (needUpdateStyle) {
                        sideMenu.currentInfoId = null;
                        updateTobBarStyle();
                    }

                    launchFirstModule();
                }

                @Override
                public void handleError(Exception error) {
                    // A failed refresh does not stop startup; the first module opens under the
                    // error message.
                    launchFirstModule();
                    showError(error);
                }
            });

        } else if (departmentList != null && departmentList.size() == 1) {
            departmentDataManager.chooseDepartment(departmentList.get(0), new BaseDataManager.EmptyRequestHandler() {
                @Override
                public void handleResponse() {
                    launchFirstModule();
                }

                @Override
                public void handleError(Exception error) {
                    // On failure the check is repeated with the same list once the user closes the
                    // error, so the automatic choice is retried at the user's pace.
                    showMessage(error.toString(), new OkMessageHandler() {
                        @Override
                        public void action() {
                            checkDepartment(departmentList);
                        }
                    });
                }
            });
        } else {
            launchFirstModule();
        }
    }

    /**
     * Запускаем первый модуль
     */
    private void launchFirstModule() {
        // With no current department, the department list becomes the first element; otherwise a
        // dashboard is installed as the root.
        if (departmentDataManager.getCurrentDepartment() == null) {
            DisplayElement startModule = moduleFabric.createDepartmentList();
            navigationElementManager.setInitialDisplayElement(startModule);
        } else {
            DisplayElement dashboard = moduleFabric.createDashboard();
            navigationElementManager.setRootDisplayElement(dashboard);
        }

        checkLaunchInfo();
    }

    /**
     * Polls every 100 ms while the manager is busy. A pending segue is then opened in preference
     * to a pending error, and only one of them is handled per call.
     */
    private void checkLaunchInfo() {
        if (navigationElementManager.isBusy) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkLaunchInfo();
                                    }
                                },
                    100
            );
        } else if (launchInfo != null) {
            showModule(launchInfo);
            launchInfo = null;
        } else if (launchError != null) {
            showMessage(launchError);
            launchError = null;
        }
    }

    // endregion


    // region message

    /**
     * Показать экран ошибки
     *
     * @param error ошибка
     */
    @Override
    public void showError(Exception error) {
        // Clearing the block flag first means the progress bar is not shown under the message and
        // the block view disappears when the message closes.
        isBlockScreen = false;

        String errorMessage = error.toString();
        showMessage(errorMessage);
    }

    /**
     * Метод вывода сообщения
     *
     * @param message текст сообщения
     */
    @Override
    public void showMessage(String message) {
        // Shows the single OK panel and hides the yes/no panel; both share messageLabel.
        findViewById(R.id.base_message_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.yesno_message_panel).setVisibility(View.GONE);

        showMessageView(message);
    }

    /**
     * Метод вывода сообщения
     *
     * @param message текст сообщения
     * @param handler обработчик при закрытии сообщения
     */
    @Override
    public void showMessage(String message, OkMessageHandler handler) {
        // Replaces any previous OK handler; it runs when hideMessage is called.
        okMessageHandler = handler;

        findViewById(R.id.base_message_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.yesno_message_panel).setVisibility(View.GONE);

        showMessageView(message);
    }

    /**
     * Метод вывода сообщения
     *
     * @param message текст сообщения
     * @param handler обработчик
     */
    @Override
    public void showMessage(String message, YesNoMessageHandler handler) {
        // Stored until acceptMessage or declineMessage runs and clears it.
        yesNoMessageHandler = handler;

        findViewById(R.id.base_message_panel).setVisibility(View.GONE);
        findViewById(R.id.yesno_message_panel).setVisibility(View.VISIBLE);

        showMessageView(message);
    }

    /**
     * Показать вьюшку сообщения
     *
     * @param message текст сообщения
     */
    private void showMessageView(String message) {
        // Raises the message flag and refreshes the overlays before the text is set.
        isShowMessage = true;
        updateSystemViewState();

        messageLabel.setText(message);
    }

    /**
     * Public with a View argument, which is the signature Android uses for onClick handlers
     * declared in layouts. hideMessage runs first, so any OK handler also fires before the yes/no
     * answer.
     */
    public void acceptMessage(View view) {
        hideMessage(view);

        if (yesNoMessageHandler != null) {
            yesNoMessageHandler.acceptRequest();
            yesNoMessageHandler = null;
        }
    }

    public void declineMessage(View view) {
        hideMessage(view);

        if (yesNoMessageHandler != null) {
            yesNoMessageHandler.declineRequest();
            yesNoMessageHandler = null;
        }
    }

    /**
     * Lowers the flag and refreshes the overlays, then runs the OK handler once and drops it.
     */
    public void hideMessage(View view) {
        isShowMessage = false;
        updateSystemViewState();

        if (okMessageHandler != null) {
            okMessageHandler.action();
            okMessageHandler = null;
        }
    }

    // endregion

    // region Show/Hide side menu

    /**
     * Проверяем, виден ли сайд бар
     *
     * @return вернет истину, если меню видно
     */
    private boolean isSideMenuVisible() {
        // getX includes the translation, so any positive offset counts as open, including partway
        // through an animation.
        return moveModuleView.getX() > 0;
    }

    /**
     * Изменяем видимость бара
     */
    @Override
    public void changeSideMenuVisibility() {
        if (isSideMenuVisible()) {
            hideSideMenu();
        } else {
            showSideMenu();
        }
    }

    /**
     * Показать сайд бар
     */
    @Override
    public void showSideMenu() {
        // The menu content is refreshed before the slide. The content moves right by the menu
        // width over the duration from resources, while the block view is shown at once rather
        // than after the animation.
        sideMenu.updateContent();

        int sideBarWidth = getSideMenuWidth();
        int duration = getResources().getInteger(R.integer.side_menu_show_animation_duration);

        moveModuleView.animate()
                .translationX(sideBarWidth)
                .setDuration(duration);
        moduleBlockView.setVisibility(View.VISIBLE);
    }

    /**
     * Скрыть сайд бар
     */
    @Override
    public void hideSideMenu() {
        // Slides the content back to zero and hides the block view immediately.
        int duration = getResources().getInteger(R.integer.side_menu_show_animation_duration);

        moveModuleView.animate()
                .translationX(0)
                .setDuration(duration);
        moduleBlockView.setVisibility(View.INVISIBLE);
    }

    // endregion


    // region Blocking UI

    @Override
    public void blockUserInterface() {
        // Blocking only changes overlays; the progress bar appears unless a message is showing.
        isBlockScreen = true;
        updateSystemViewState();
    }

    @Override
    public void unblockUserInterface() {
        isBlockScreen = false;
        updateSystemViewState();
    }

    /**
     * Truth table: a message shows the block and message views; blocking alone shows the block
     * view and progress bar; blocking plus a message shows the block and message views without the
     * progress bar; neither hides all three.
     */
    private void updateSystemViewState() {
        if (isShowMessage || isBlockScreen) {
            showSystemView(R.id.block_view);
        } else {
            hideSystemView(R.id.block_view);
        }

        if (isShowMessage) {
            showSystemView(R.id.message_view);
        } else {
            hideSystemView(R.id.message_view);
        }

        if (isBlockScreen && !isShowMessage) {
            showSystemView(R.id.progress_bar);
        } else {
            hideSystemView(R.id.progress_bar);
        }
    }

    private void showSystemView(int viewId) {
        final View systemView = findViewById(viewId);
        if (systemView != null) {
            systemView.setVisibility(View.VISIBLE);
            // Clearing the listener stops an earlier fade-out's end callback from making the view
            // invisible after this fade-in.
            systemView.animate().setListener(null).alpha(1).setDuration(200);
        }
    }

    private void hideSystemView(int viewId) {
        final View systemView = findViewById(viewId);
        if (systemView != null) {
            // Fades over 200 ms, then sets the view to INVISIBLE so it keeps its layout space but
            // no longer shows.
            systemView.animate().alpha(0).setDuration(200).setListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    systemView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    // endregion

    // region Navigation segue

    /**
     * Перезапускает приложение с начального экрана
     */
    @Override
    public void restartApplication() {
        // Starts the startup flow again without finishing this activity.
        Intent intent = new Intent(this, InitActivity.class);
        startActivity(intent);
    }

    @Override
    public void showRootModule(SegueInfo segueInfo) {
        // When the requested segue is already the current element's source, only the side menu
        // closes. Otherwise a new root replaces the stack, and a null element from the factory
        // leaves everything unchanged.
        Object currentInfo = navigationElementManager.getCurrentElementSource();
        if (currentInfo != null && currentInfo.equals(segueInfo)) {
            hideSideMenu();
        } else {
            updateTobBarStyle();

            DisplayElement displayElement = moduleFabric.createDisplayElement(segueInfo);
            if (displayElement != null) {
                displayElement.delegate = this;
                navigationElementManager.setRootDisplayElement(displayElement);
            }
        }
    }

    /**
     * Перейти на указанный сегвей
     *
     * @param segueInfo сегвей
     */
    @Override
    public void showModule(SegueInfo segueInfo) {
        // Same check as showRootModule, but the new element is pushed on top of the stack instead
        // of replacing it.
        Object currentInfo = navigationElementManager.getCurrentElementSource();
        if (currentInfo != null && currentInfo.equals(segueInfo)) {
            hideSideMenu();
        } else {
            updateTobBarStyle();

            DisplayElement displayElement = moduleFabric.createDisplayElement(segueInfo);
            if (displayElement != null) {
                displayElement.delegate = this;
                navigationElementManager.pushDisplayElement(displayElement);
            }
        }
    }

    @Override
    public void closeModule() {
        // The pop result is ignored, so at the bottom of the stack nothing happens, unlike a back
        // press.
        navigationElementManager.popDisplayElement();
    }

    @Override
    public void hideElementInContainer(DisplayElement element) {
        getFragmentManager()
                .beginTransaction()
                .remove(element)
                .commit();
    }

    @Override
    public void showElementInContainer(final DisplayElement element) {
        try {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.module_container, element)
                    .commit();

            // The delegate is set only after the commit call returns without throwing.
            element.delegate = this;
        } catch (Exception e) {
            // A failed commit (for example, after state is saved while in the background) is
            // retried every 300 ms until it succeeds, unless the activity is destroyed.
            if (!isDestroyed()) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showElementInContainer(element);
                    }
                }, 300);
            }
        }
    }

    @Override
    public void showElementGlobal(DisplayElement element) {
        // Adds the element over the whole root view rather than the module container, without the
        // retry used there.
        getFragmentManager()
                .beginTransaction()
                .add(R.id.root_view, element)
                .commit();
    }

    //endregion

}
