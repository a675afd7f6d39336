/*
 * Exercises the loyalty stamp cards under Robolectric. Cards come from the fake backend's loyalty
 * array and are shown as a row that pages sideways, with slide buttons, and they are stamped by
 * scanning QR codes. scan() draws a real QR image with ZXing, packs it into a YUV 4:2:0 sized
 * camera frame and keeps feeding it through the shadow camera's preview callback until the scan
 * page removes itself, then waits for the stamp request. Assertions read the card views, the stamp
 * colours, the scroll position after drawing frames so smooth scrolls advance, and the server's
 * loyalty array. The scan page's camera and the stamps page's list are reached by reflection.
 */
package dk.dortenix.autoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.DataManager.LoyaltyData.LoyaltyInfo;
import dk.dortenix.autoapps.DisplayElement.Module.LoyaltyModule.LoyaltyModule;
import dk.dortenix.autoapps.DisplayElement.Module.LoyaltyModule.LoyaltyStampsPage;
import dk.dortenix.autoapps.DisplayElement.Module.LoyaltyModule.ScanQRCodePage;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyTest
{
    /**
     * Assigned by open() or by the test's own start call; every helper reads views through it.
     */
    private AppNavigationActivity activity;

    @Before
    public void setUp()
    {
        AppHost.reset();
    }

    /**
     * The server's cards show in order with their texts, expiry lines and stamps; the cover is
     * hidden on the second card and shown on the third, and swipes and slide buttons move the row
     * by one device width per card.
     */
    @Test
    public void cardsFromServerAreShown() throws Exception
    {
        open();
        List<String> texts = AppHost.texts(cards());
        // The first six texts are the three cards' titles and descriptions in order, followed by
        // each card's date line.
        assertEquals(List.of("Bilvask", "Hver 6. vask er gratis", "Service", "Gratis olieskift ved 4. service",
                "Sommertjek", "Gratis sommertjek"), texts.subList(0, 6));
        assertTrue(texts.get(6).startsWith("Expires: "));
        assertEquals("Expired", texts.get(7));
        for (int i = 0; i < 3; i++)
        {
            assertEquals(loyalty().getJSONObject(i).getString("title"), title(i));
        }
        // Built from stamp colours: the first card has six empty slots, the second two of four
        // stamped, the third both of two stamped.
        assertEquals(List.of("------", "++--", "++"), List.of(stamps(0), stamps(1), stamps(2)));
        assertEquals(View.INVISIBLE, card(1).findViewById(R.id.cover_view).getVisibility());
        assertEquals(View.VISIBLE, card(2).findViewById(R.id.cover_view).getVisibility());
        swipe(-200);
        // A 200-pixel swipe to the left snaps to the next card, exactly one device width along.
        assertEquals(Utility.deviceWidth, scrollX());
        ((ViewGroup) activity.findViewById(R.id.slide_buttons_container)).getChildAt(2).findViewById(R.id.button).performClick();
        // The third slide button jumps straight to the third card, at twice the device width.
        assertEquals(2 * Utility.deviceWidth, scrollX());
        swipe(200);
        assertEquals(Utility.deviceWidth, scrollX());
        // The condition button shows the card's condition text in the message view.
        card(1).findViewById(R.id.condition_button).performClick();
        assertEquals("Et stempel pr. service.", message());
    }

    @Test
    public void scannedCodeStampsTheCard() throws Exception
    {
        open();
        scan("LOYALTY-WASH");
        // The stamp request finishes asynchronously, so the test polls until the first card shows
        // one stamp.
        AppHost.runUntil("the stamp", () -> stamps(0).equals("+-----"));
        JSONObject wash = loyalty().getJSONObject(0);
        assertEquals(2, wash.getInt("status"));
        assertTrue(wash.getJSONArray("stamps").getJSONObject(0).getBoolean("stamped"));
        assertFalse(wash.getJSONArray("stamps").getJSONObject(1).getBoolean("stamped"));
    }

    @Test
    public void finishedCardIsUsedOnTheNextScanAndIsSelected() throws Exception
    {
        // Stamps the second card to completion, then scans it once more. The server status goes
        // from 3 to 4 as the label changes from "Complete" to "Used", and the row stays on that
        // card throughout.
        open();
        scan("LOYALTY-SERVICE");
        AppHost.runUntil("the third stamp", () -> stamps(1).equals("+++-"));
        // The scanned card is scrolled into view: index 1 is one device width along.
        assertEquals(Utility.deviceWidth, scrollX());
        scan("LOYALTY-SERVICE");
        AppHost.runUntil("the finished card", () -> stamps(1).equals("++++"));
        assertEquals(3, loyalty().getJSONObject(1).getInt("status"));
        assertEquals("Complete", text(1, R.id.strip_label));
        assertTrue(text(1, R.id.date_label).startsWith("Scan the code at the dealer to redeem\n(Expires: In "));
        scan("LOYALTY-SERVICE");
        AppHost.runUntil("the used card", () -> card(1).findViewById(R.id.cover_view).getVisibility() == View.VISIBLE);
        assertEquals(4, loyalty().getJSONObject(1).getInt("status"));
        assertEquals("Used", text(1, R.id.strip_label));
        assertTrue(text(1, R.id.date_label).startsWith("Used on "));
        assertEquals(Utility.deviceWidth, scrollX());
    }

    @Test
    public void unknownOrUsedCodeShowsTheQrError() throws Exception
    {
        open();
        // An unknown code and a code for the third, already covered card both give the same error
        // and leave the server data unchanged.
        scan("NO-SUCH-CARD");
        AppHost.runUntil("the error", () -> message() != null);
        assertEquals("The QR code is not valid.", message());
        // This message() leaves the message open, so it must be hidden before the next error can
        // be told apart from this one.
        activity.hideMessage(null);
        AppHost.runUntil("the message hidden", () -> message() == null);
        // The array is kept as text to prove the rejected scan changed nothing.
        String before = loyalty().toString();
        scan("LOYALTY-SUMMER");
        AppHost.runUntil("the error", () -> message() != null);
        assertEquals("The QR code is not valid.", message());
        assertEquals(before, loyalty().toString());
        assertEquals("++", stamps(2));
    }

    @Test
    public void inactiveCardsAreHiddenAndNewCardsAdded() throws Exception
    {
        activity = AppHost.startInDepartment("AutoApps Aarhus");
        // A card with status 0 on the server is left out of the row, so the service card becomes
        // index 0.
        loyalty().getJSONObject(0).put("status", 0);
        openCards();
        assertEquals(List.of("Service", "Sommertjek"), List.of(title(0), title(1)));
        // A copy of the service card made through a string round trip, so editing it leaves the
        // original alone, with a new id, code and title.
        JSONObject card = new JSONObject(loyalty().getJSONObject(1).toString()).put("id", 4).put("code", "LOYALTY-NEW").put("title", "Ny");
        loyalty().put(card);
        scan("LOYALTY-NEW");
        AppHost.runUntil("the new card", () -> cards().getChildCount() == 3);
        assertEquals(List.of("Service", "Sommertjek", "Ny"), List.of(title(0), title(1), title(2)));
        assertEquals("+++-", stamps(2));
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.slide_buttons_container)).getChildCount());
        // The new card sits at index 2 and is scrolled to, twice the device width along.
        assertEquals(2 * Utility.deviceWidth, scrollX());
    }

    @Test
    public void aShorterCardListDropsTheStaleCards() throws Exception
    {
        open();
        // Both fields are private, so they are read by name through reflection.
        LoyaltyStampsPage page = ReflectionHelpers.getField(AppHost.currentModule(activity), "stampsPage");
        List<LoyaltyInfo> shown = ReflectionHelpers.getField(page, "infoList");
        // The list comes again without the first card, as when it has become inactive.
        page.setInfoList(new LoyaltyInfo[] {shown.get(1)});
        // Setting a list with one card removes the views of the cards it no longer holds, along
        // with their slide buttons.
        assertEquals(1, cards().getChildCount());
        assertEquals("Service", title(0));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.slide_buttons_container)).getChildCount());
    }

    /** A device without a back-facing camera, where Camera.open() answers null. */
    @Implements(Camera.class)
    public static class ShadowNoBackCamera extends ShadowCamera
    {
        /**
         * Active only in a test whose Config lists this shadow.
         */
        @Implementation
        protected static Camera open()
        {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowNoBackCamera.class)
    public void withoutABackCameraTheScanShowsTheCameraError()
    {
        open();
        activity.findViewById(R.id.option_image_button).performClick();
        SurfaceView surface = activity.findViewById(R.id.surface_view);
        ScanQRCodePage page = (ScanQRCodePage) surface.getParent().getParent();
        // The test drives the surface callback itself; this call is where the page gets its
        // camera, here null.
        page.surfaceCreated(surface.getHolder());
        AppHost.runUntil("the camera error", () -> message() != null);
        assertEquals(LocaleKey.LoyaltyCameraError.getLocaleValue(), message());
        // After the error the scan page removes itself and the cards are shown again.
        AppHost.runUntil("the cards again", () -> page.getParent() == null);
    }

    /** Taps the dashboard's loyalty button and waits for the cards. */
    private void openCards()
    {
        ((View) AppHost.find(activity.getWindow().getDecorView(), "Loyalty cards").getParent().getParent()).findViewById(R.id.segue_button).performClick();
        // Waits until the loyalty module is the current one.
        AppHost.awaitModule(activity, LoyaltyModule.class);
    }

    private void open()
    {
        activity = AppHost.startInDepartment("AutoApps Aarhus");
        openCards();
    }

    private JSONArray loyalty()
    {
        // optJSONArray gives null if the state has no loyalty key.
        return BackendServer.state(BackendServer.lastToken()).optJSONArray("loyalty");
    }

    private String title(int index)
    {
        return text(index, R.id.name_label);
    }

    private String text(int index, int id)
    {
        // The index is the child position in the container, which follows the shown order; cards
        // the app hides are skipped, so it can differ from the server's index.
        return ((TextView) card(index).findViewById(id)).getText().toString();
    }

    /** Opens the scan page from the top bar and feeds the camera frames showing the code until the page goes back. */
    private void scan(String code) throws Exception
    {
        // The top-bar option button opens the scan page in this module.
        activity.findViewById(R.id.option_image_button).performClick();
        SurfaceHolder holder = ((SurfaceView) activity.findViewById(R.id.surface_view)).getHolder();
        ScanQRCodePage page = (ScanQRCodePage) activity.findViewById(R.id.surface_view).getParent().getParent();
        // Calling surfaceCreated opens the camera; only then can the private camera field be read.
        page.surfaceCreated(holder);
        Field field = ScanQRCodePage.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(page);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR matrix is square, with the preview height as its side, so it fits within the
        // frame's rows.
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.height, size.height);
        // Width × height luminance bytes plus half as many again for chroma; for example, 640×480
        // gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < size.width * size.height; i++)
        {
            int x = i % size.width;
            // Only the luminance plane is written: 0 where the matrix has a dark module, 255
            // elsewhere, including columns past the matrix; the chroma bytes stay 0.
            frame[i] = (byte) (x < size.height && matrix.get(x, i / size.width) ? 0 : 255);
        }
        // Each poll delivers the same frame again until the page detaches itself, which is how a
        // finished scan shows.
        AppHost.runUntil("the scan result", () ->
        {
            shadowOf(camera).invokePreviewCallback(frame);
            return page.getParent() == null;
        });
        // Closes the surface callback pair that surfaceCreated opened.
        page.surfaceDestroyed(holder);
        // The progress bar shows while the stamp request runs, so waiting for it to hide means the
        // server's answer has been applied.
        AppHost.runUntil("the stamp request", () -> !activity.findViewById(R.id.progress_bar).isShown());
    }

    private ViewGroup cards()
    {
        return activity.findViewById(R.id.stamp_elements_container);
    }

    private View card(int index)
    {
        return cards().getChildAt(index);
    }

    /** The card's stamps: '+' stamped, '-' not. */
    private String stamps(int index)
    {
        ViewGroup container = card(index).findViewById(R.id.stamp_container);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++)
        {
            int color = ((ColorDrawable) container.getChildAt(i).getBackground()).getColor();
            // Each stamp view's background colour decides its character; only 0xFF00529B counts as
            // stamped.
            result.append(color == 0xFF00529B ? '+' : '-');
        }
        return result.toString();
    }

    private int scrollX()
    {
        // Smooth scrolls only advance as views draw, so the window is drawn first.
        frames();
        return activity.findViewById(R.id.stamp_scroll_view).getScrollX();
    }

    private void swipe(float dx)
    {
        frames();
        View view = activity.findViewById(R.id.stamp_scroll_view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, a move halfway, then up 100 ms later; the move gives the scroll view a drag to
        // follow before the release.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** Draws the window a few times, as the renderer would, so that smooth scrolls go on. */
    private void frames()
    {
        View decor = activity.getWindow().getDecorView();
        // A bitmap the size of the decor view gives draw() a target; 40 draws with 50 ms each give
        // about 2 s of looper time.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++)
        {
            decor.draw(canvas);
            AppHost.runFor(50);
        }
    }

    private String message()
    {
        // Unlike the garage tests' helper, this one leaves the message open and returns null while
        // it is hidden, so runUntil can poll it.
        return activity.findViewById(R.id.message_view).getVisibility() == View.VISIBLE
                ? ((TextView) activity.findViewById(R.id.message_view).findViewById(R.id.message_label)).getText().toString() : null;
    }
}
