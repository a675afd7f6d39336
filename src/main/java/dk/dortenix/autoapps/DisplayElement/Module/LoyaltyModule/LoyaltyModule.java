/*
 * Drives the loyalty feature. prepare fetches the cards and hands them to the stamps page before
 * reporting ready. showFirstPage wires both page delegates and shows the stamps page, and the
 * option button slides in the QR scanner. A scanned code returns to the stamps page and is sent as
 * a stamp request; the card that comes back replaces or is added to the list. Both pages are
 * created once and reused for the module's life.
 */
package dk.dortenix.autoapps.DisplayElement.Module.LoyaltyModule;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.DataManager.LoyaltyData.LoyaltyDataManager;
import dk.dortenix.autoapps.DataManager.LoyaltyData.LoyaltyInfo;
import dk.dortenix.autoapps.DataManager.RequestData.RequestException;
import dk.dortenix.autoapps.DisplayElement.DisplayElement;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.AnimationType;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.BaseModule;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;

import java.net.HttpURLConnection;

public class LoyaltyModule extends BaseModule {
    private final LoyaltyDataManager dataManager = new LoyaltyDataManager();
    private LoyaltyStampsPage stampsPage = new LoyaltyStampsPage();
    private ScanQRCodePage scanPage = new ScanQRCodePage();

    @Override
    public void prepare(final DisplayElement.PrepareHandler handler) {
        // On failure the error goes straight to the handler, and the stamps page keeps whatever
        // list it had.
        dataManager.getCards(new BaseDataManager.InfoListRequestHandler<LoyaltyInfo>() {
            @Override
            public void handleResponse(LoyaltyInfo[] response) {
                stampsPage.setInfoList(response);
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
        // Both page delegates are set before the stamps page is shown, so condition taps and
        // scanner callbacks have a target.
        stampsPage.delegate = new LoyaltyStampsPage.Delegate() {
            @Override
            public void showCondition(String conditions) {
                LoyaltyModule.this.delegate.showMessage(conditions);
            }
        };
        scanPage.delegate = new ScanQRCodePage.Delegate() {
            @Override
            public void findQRCode(String code) {
                // Leaving the scan page before the request starts means the updated card appears
                // on the stamps page.
                returnToPreviousPage();
                stampCard(code);
            }

            @Override
            public void cameraError(Exception error) {
                if (delegate != null) {
                    delegate.showError(error);
                }
                returnToPreviousPage();
            }
        };
        showPage(stampsPage);
    }

    private void stampCard(String value) {
        // The interface is blocked while the stamp request runs and is unblocked once the new card
        // arrives.
        delegate.blockUserInterface();
        dataManager.stampCard(value, new BaseDataManager.InfoRequestHandler<LoyaltyInfo>() {
            @Override
            public void handleResponse(LoyaltyInfo newInfo) {
                delegate.unblockUserInterface();
                stampsPage.updateInfo(newInfo);
            }

            @Override
            public void handleError(Exception error) {
                if (error instanceof RequestException) {
                    RequestException requestException = (RequestException)error;
                    // HTTP 400 is treated as an unrecognized QR code and shown as a localized
                    // message instead of the raw error.
                    if (requestException.code == HttpURLConnection.HTTP_BAD_REQUEST) {
                        delegate.showError(new ApplicationException(LocaleKey.LoyaltyQRError.getLocaleValue()));
                        return;
                    }
                }
                delegate.showError(error);
            }
        });
    }

    @Override
    public void optionButtonAction() {
        showPage(scanPage, AnimationType.AppearFromRight);
    }
}
