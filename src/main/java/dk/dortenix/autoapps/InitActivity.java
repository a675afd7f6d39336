/*
 * Runs the startup sequence shown before the main screen: initialization, locale loading, a
 * one-time push-notification prompt, device registration, an optional department switch from a
 * launch link, and a splash image. A failed locale load retries from the locale step after 500 ms,
 * and later failures restart from registration. AppNavigationActivity starts only once both the
 * department step has finished and the splash has been shown. Each path that completes either
 * condition calls showNavigationActivity, which acts only when both flags are set. A start segue
 * or a resolution error from the launch link is passed on as intent extras.
 */
package dk.dortenix.autoapps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentDataManager;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentInfo;
import dk.dortenix.autoapps.DataManager.InitialData.InitialDataManager;
import dk.dortenix.autoapps.DataManager.LocaleData.LocaleDataManager;
import dk.dortenix.autoapps.Notification.NotificationMessageService;
import dk.dortenix.autoapps.UtilityGroup.ImageManager;
import dk.dortenix.autoapps.UtilityGroup.LogManager;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import io.fabric.sdk.android.Fabric;

import java.util.List;

/**
 * Контроллер первого загрузочного экрана приложения
 */
public class InitActivity extends Activity {

    private final InitialDataManager initialDataManager = new InitialDataManager();
    private final DepartmentDataManager departmentDataManager = new DepartmentDataManager();
    /**
     * splashWasLoaded turns true once registration returns, so a null splash link after that point
     * means there is no splash, not that it is still pending.
     */
    private boolean splashWasLoaded = false;
    private boolean splashWasShown = false;
    private boolean departmentWasLoaded = false;
    private TextView errorMessageView;
    /**
     * Created by the first startSplashTimer call only, so a single splash timeout is scheduled.
     */
    private Handler splashDelayHandler;
    private View notificationConfirmView;
    private Handler reconnectDelayHandler;
    private LaunchOption launchOption;

    /**
     * При запуске приложения
     *
     * @param savedInstanceState если приложение было убито, то в сейв инстанс спрятаны данные, при которых оно было принудительно закрыто
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialization errors are caught before super.onCreate and reported only after it, when
        // the activity can show a layout.
        Exception error = null;
        try {
            Utility.context = this;
            Utility.initialize();
        } catch (Exception e) {
            error = e;
        }
        super.onCreate(savedInstanceState);

        if (error != null) {
            // init() has not run; showError sets the layout and errorMessageView itself.
            showError(error);
        } else try {
            init();
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Непосредственно инициализирует стартовый экран
     */
    private void init() {
        // Crashlytics and the image manager are set up before updateSplash uses ImageManager, and
        // the layout is set before its views are looked up.
        Fabric.with(this, new Crashlytics());

        ImageManager.instance.init(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_init);

        errorMessageView = (TextView) findViewById(R.id.error_message);
        notificationConfirmView = findViewById(R.id.notification_message);
        // With splashWasLoaded still false, this takes the else branch: it starts the 5000 ms
        // splash timer and asks the image manager for a null link.
        updateSplash(null);
        loadLocale();
    }

    @Override
    protected void onResume() {
        Utility.context = this;

        super.onResume();
    }

    /**
     * Загружаем локализацию
     */
    private void loadLocale() {
        LocaleDataManager dataManager = new LocaleDataManager();
        dataManager.loadInfo(this, new BaseDataManager.EmptyRequestHandler() {
            @Override
            public void handleResponse() {
                // When push options are not yet decided, registration waits until the user answers
                // the prompt.
                if (checkNotificationConfirm())
                    registerDevice();
            }

            @Override
            public void handleError(Exception error) {
                // A failed load is retried from the locale step after 500 ms, so the push prompt
                // is still checked before registration.
                showError(error);
                reconnectDelayHandler = new Handler();
                reconnectDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadLocale();
                    }
                }, 500);
            }
        });
    }

    /**
     * Проверяем, что подтверждение отображения push уведомлений пользователем
     *
     * @return вернет истину, если подтверждение уже получено
     */
    private boolean checkNotificationConfirm() {
        if (NotificationMessageService.isPushDisplayOptionsDefined(this)) {
            hideNotificationConfirm();
            return true;
        } else {
            showNotificationConfirm();
            return false;
        }
    }

    private void showNotificationConfirm() {
        notificationConfirmView.setVisibility(View.VISIBLE);
    }

    private void hideNotificationConfirm() {
        notificationConfirmView.setVisibility(View.GONE);
    }

    /**
     * Button handler for the push prompt; registration also hides the prompt.
     */
    public void allowPushNotification(View view) {
        registerDevice(); // should be first
        NotificationMessageService.setPushDisplayOptions(true, this);
    }

    public void disallowPushNotification(View view) {
        registerDevice(); // should be first
        NotificationMessageService.setPushDisplayOptions(false, this);
    }

    /**
     * Получаем информацию от сервера
     */
    private void registerDevice() {
        // Hiding the prompt here also covers retries. Any exception inside the success callback is
        // routed to the same retry path as a network error.
        hideNotificationConfirm();

        initialDataManager.registerDevice(new InitialDataManager.RegisterHandler() {
            @Override
            public void registerComplete(String splashLink, String trackId) {

                try {
                    // The flag is set before updateSplash, so a missing link there completes the
                    // splash condition at once.
                    splashWasLoaded = true;
                    updateSplash(splashLink);
                    LogManager.sharedManager().setTrackId(trackId);

                    parseLaunchLink();
                } catch (Exception e) {
                    relaunchConnectByError(e);
                }
            }

            @Override
            public void handleError(Exception error) {
                relaunchConnectByError(error);
            }
        });
    }

    private void parseLaunchLink() {
        // Without a launch option, no department switch happens and startup goes straight on.
        launchOption = LaunchOption.parseIntent(getIntent());
        if (launchOption == null) {
            loadDepartments(null);
        } else {
            loadDepartments(launchOption.departmentId);
        }
    }

    /**
     * Загружаем список подразделений и выбираем указанное подразделение
     */
    private void loadDepartments(final Integer departmentId) {
        if (departmentId == null) {
            changeDepartment(null);

        } else {
            departmentDataManager.requestDepartmentList(new DepartmentDataManager.DepartmentListHandler() {
                @Override
                public void handleDepartmentList(List<DepartmentInfo> departmentList) {
                    try {
                        DepartmentInfo department = null;
                        // The last matching entry wins. If nothing matches, the department stays
                        // null, so changeDepartment skips the switch; for example, an id of 7 not
                        // found in the list continues with the stored department.
                        for (DepartmentInfo info : departmentList) {
                            if (departmentId.equals(info.id)) {
                                department = info;
                            }
                        }

                        changeDepartment(department);
                    } catch (Exception e) {
                        relaunchConnectByError(e);
                    }
                }

                @Override
                public void handleError(Exception error) {
                    relaunchConnectByError(error);
                }
            });
        }
    }

    private void changeDepartment(DepartmentInfo department) {
        if (department != null) {
            // The session is logged out before the linked department is chosen.
            departmentDataManager.logout();
            departmentDataManager.chooseDepartment(department, new BaseDataManager.EmptyRequestHandler() {
                @Override
                public void handleResponse() {
                    departmentWasLoaded = true;
                    showNavigationActivity();
                }

                @Override
                public void handleError(Exception error) {
                    relaunchConnectByError(error);
                }
            });
        } else {
            departmentWasLoaded = true;
            showNavigationActivity();
        }
    }

    private void showNavigationActivity() {
        // Example: if the department step finishes while the splash timer is pending, nothing
        // happens, and the timer's later call starts the main screen.
        if (departmentWasLoaded && splashWasShown) {
            Intent intent = new Intent(this, AppNavigationActivity.class);

            if (launchOption != null) {
                if (launchOption.startSegue != null) {
                    // The segue travels as a JSON string; an option without a segue produces the
                    // error that AppNavigationActivity shows after startup.
                    intent.putExtra("Launch segue", launchOption.startSegue.toJSON().toString());
                } else {
                    intent.putExtra("Launch error", "Could not resolve path");
                }
            }

            startActivity(intent);
        }
    }

    /**
     * Shows the error and retries from registration after 500 ms, not from the locale step.
     */
    private void relaunchConnectByError(Exception error) {
        showError(error);

        reconnectDelayHandler = new Handler();
        reconnectDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                registerDevice();
            }
        }, 500);
    }

    /**
     * Показать экран ошибки
     *
     * @param error ошибка
     */
    private void showError(@NonNull Exception error) {
        String errorMessage = error.toString();
        Log.e("autoapp_log", errorMessage);

        // Before init() has set the layout, as when initialization throws, it is set here.
        if (errorMessageView == null) {
            setContentView(R.layout.activity_init);
            errorMessageView = (TextView) findViewById(R.id.error_message);
        }
        errorMessageView.setText(errorMessage);
        errorMessageView.animate().alpha(1).setDuration(300);
    }

    private void updateSplash(String link) {
        // A literal "null" string in any letter case is treated as no link.
        if ("null".equalsIgnoreCase(link)) {
            link = null;
        }

        // After registration, a missing link ends the splash right away. Any other call, including
        // the first call from init, goes through the timer and loads the image.
        if (link == null && splashWasLoaded) {
            splashWasShown = true;
            showNavigationActivity();
        } else {
            startSplashTimer(5000);

            final ImageView splashView = (ImageView) findViewById(R.id.splash_view);
            ImageManager.instance.reloadImage(link, new ImageManager.LoadImageHandler() {
                @Override
                public void loadComplete(@Nullable Bitmap bitmap) {
                    // The bitmap may be null, as the annotation allows, and it is cropped before
                    // being displayed.
                    Bitmap cropBitmap = Utility.cropBitmapForBackground(bitmap);
                    splashView.setImageBitmap(cropBitmap);

                    startSplashTimer(1000);
                }
            });
        }
    }

    /**
     * Only the first call schedules anything; later calls, whatever their time, do nothing because
     * the handler already exists.
     */
    private void startSplashTimer(long time) {
        if (splashDelayHandler == null) {
            splashDelayHandler = new Handler();
            splashDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The guard keeps the timer from reporting the splash as shown a second time
                    // after another path already set the flag.
                    if (!splashWasShown) {
                        splashWasShown = true;
                        showNavigationActivity();
                    }
                }
            }, time);
        }
    }

}
