/*
 * Tests the storyline module, which shows news and offers. The flow tests reach its list from the
 * dashboard's News button, open a story, follow the story's button to a web page, and open a story
 * by deep link. They poll through AppHost.runUntil, using waitForModule, which checks both the
 * current module's type and the last page in its page container. The view tests inflate a single
 * story view or list page after loading a locale through LocaleDataManager, then check the expiry
 * text, the empty-list placeholder and the localized button text. The text helper turns any label
 * that is not visible into null, so a null expectation asserts that a label is hidden.
 */
package dk.dortenix.autoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.LocaleData.LocaleDataManager;
import dk.dortenix.autoapps.DataManager.StorylineData.StorylineInfo;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.ModulePage;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.ModulePageContainer;
import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.DashboardModule.Dashboard;
import dk.dortenix.autoapps.DisplayElement.Module.Storyline.StorylineInfoPage;
import dk.dortenix.autoapps.DisplayElement.Module.Storyline.StorylineInfoView;
import dk.dortenix.autoapps.DisplayElement.Module.Storyline.StorylineListPage;
import dk.dortenix.autoapps.DisplayElement.Module.Storyline.StorylineModule;
import dk.dortenix.autoapps.DisplayElement.Module.WebModule.WebPageModule;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StorylineTest
{
    @Before
    public void setUp()
    {
        AppHost.reset();
    }

    private static ModulePage lastPage(AppNavigationActivity activity)
    {
        View view = AppHost.currentModule(activity).getView();
        // Returns null while the current module has no view yet, which lets waitForModule poll
        // before the view exists.
        return view == null ? null : ((ModulePageContainer) view.findViewById(R.id.page_container)).getLastPage();
    }

    private static void waitForModule(AppNavigationActivity activity, Class<? extends Fragment> type, Class<? extends ModulePage> page)
    {
        // Both checks are needed, because the module can already be a StorylineModule while its
        // last page is still the list.
        AppHost.runUntil(type.getSimpleName(), () -> type.isInstance(AppHost.currentModule(activity)) && page.isInstance(lastPage(activity)));
    }

    private static List<String> topBar(AppNavigationActivity activity)
    {
        return AppHost.texts(activity.findViewById(R.id.top_panel));
    }

    @Test
    public void theListOpensAStoryAndItsButtonOpensThePage() throws Exception
    {
        AppNavigationActivity activity = AppHost.start();
        // The department list fills asynchronously, so the click waits for at least one row.
        AppHost.runUntil("the departments", () -> ((ListView) activity.findViewById(R.id.list_view)).getChildCount() > 0);
        ListView departments = (ListView) activity.findViewById(R.id.list_view);
        departments.performItemClick(departments.getChildAt(0), 0, 0);
        AppHost.runUntil("the dashboard", () -> AppHost.currentModule(activity) instanceof Dashboard && AppHost.currentModule(activity).getView() != null);
        View news = AppHost.find(AppHost.currentModule(activity).getView(), "News");
        ((View) news.getParent().getParent()).findViewById(R.id.segue_button).performClick();

        waitForModule(activity, StorylineModule.class, StorylineListPage.class);
        ListView list = (ListView) lastPage(activity).findViewById(R.id.list_view);
        assertEquals(3, list.getCount());
        assertEquals(View.GONE, lastPage(activity).findViewById(R.id.placeholder).getVisibility());
        List<String> row = AppHost.texts(list.getChildAt(0));
        assertEquals("Nyt værksted i Aarhus", row.get(0));
        // subList(2, 4) takes the third and fourth texts of the row; the second text is not
        // checked.
        assertEquals(Arrays.asList("Vores nye værksted har plads til flere biler.", "Read more"), row.subList(2, 4));
        ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.image_view);
        // The row image arrives asynchronously, so the test waits until the ImageView has a
        // drawable.
        AppHost.runUntil("the item's image", () -> image.getDrawable() != null);
        assertTrue(topBar(activity).contains("News and offers"));

        // Clicking the second row opens that story as an info page in the same module, and the top
        // bar switches from the list title to "Offer".
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitForModule(activity, StorylineModule.class, StorylineInfoPage.class);
        List<String> story = AppHost.texts(lastPage(activity));
        assertEquals("Vinterdæk til halv pris", story.get(0));
        assertEquals("Få monteret vinterdæk til halv pris.", story.get(2));
        // Only the prefix is checked, because the day count depends on the current time.
        assertTrue(story.get(3), story.get(3).startsWith("Offer expires: In "));
        assertEquals("Book now", story.get(4));
        assertTrue(topBar(activity).contains("Offer"));

        AppHost.tap(lastPage(activity), "Book now");
        AppHost.runUntil("the page", () -> AppHost.currentModule(activity) instanceof WebPageModule && activity.findViewById(R.id.web_view) != null);
        assertEquals(BackendServer.BASE + "/web/about", shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
        // After the button's page opens, the server's state for the token holds department 4.
        assertEquals(4, BackendServer.state(BackendServer.lastToken()).getInt("department_id"));
    }

    @Test
    public void theDeepLinkOpensThatStory() throws Exception
    {
        // The test expects this deep link to end in department 1 with the first story shown and
        // "News" in the top bar.
        AppNavigationActivity activity = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("uacba://1/storyline/story/1")));
        waitForModule(activity, StorylineModule.class, StorylineInfoPage.class);
        List<String> story = AppHost.texts(lastPage(activity));
        assertEquals("Nyt værksted i Aarhus", story.get(0));
        assertEquals("Read more", story.get(story.size() - 1));
        assertTrue(topBar(activity).contains("News"));
        assertEquals(1, BackendServer.state(BackendServer.lastToken()).getInt("department_id"));
    }

    private static void loadLocale(String locale)
    {
        LocaleDataManager locales = new LocaleDataManager();
        // The handler ignores both outcomes, and changeLocale runs right after loadInfo without
        // waiting for either callback.
        locales.loadInfo(RuntimeEnvironment.getApplication(), new BaseDataManager.EmptyRequestHandler()
        {
            @Override
            public void handleResponse()
            {
            }

            @Override
            public void handleError(Exception error)
            {
            }
        });
        locales.changeLocale(locale);
    }

    /** A story view showing the item given as JSON. */
    private static StorylineInfoView show(String json) throws Exception
    {
        // The layout is inflated without a parent and filled from JSON whose id and title are
        // fixed. The argument adds the rest; for example, "'type': 'news'" gives {'id': 9,
        // 'title': 'T', 'type': 'news'}.
        StorylineInfoView view = (StorylineInfoView) LayoutInflater.from(Utility.context).inflate(R.layout.storyline_list_element, null);
        view.setInfo(new StorylineInfo(new JSONDictionary("{'id': 9, 'title': 'T', " + json + "}")));
        return view;
    }

    private static String text(View view, int id)
    {
        View label = view.findViewById(id);
        // A label that is GONE or INVISIBLE yields null instead of its text.
        return label.getVisibility() == View.VISIBLE ? ((TextView) label).getText().toString() : null;
    }

    @Test
    public void theOfferExpiryTextCountsDaysAndShowsPassedOffers() throws Exception
    {
        loadLocale("en");
        // The expiry is now in seconds plus three days (3 × 86400) plus one second. For example,
        // now = 1000 gives 1000 + 259200 + 1 = 260201. The extra second keeps the gap above three
        // full days when the view computes it a moment later.
        long inThreeDays = Calendar.getInstance().getTimeInMillis() / 1000 + 3 * 86400 + 1;
        assertEquals("Offer expires: In 3 days", text(show("'type': 'offer', 'expiry_date': " + inThreeDays), R.id.expiration_date_label));
        // A timestamp the test expects to lie in the past must read "Passed".
        assertEquals("Offer expires: Passed", text(show("'type': 'offer', 'expiry_date': 1725148800"), R.id.expiration_date_label));
        // A news item shows its tagline in the description label and hides the expiry label. With
        // no url in its JSON, the link button is hidden too.
        StorylineInfoView news = show("'type': 'news', 'tagline': 'Tag'");
        assertEquals(null, text(news, R.id.expiration_date_label));
        assertEquals("Tag", text(news, R.id.description_label));
        assertEquals(null, text(news, R.id.link_button));
    }

    @Test
    public void anEmptyListShowsThePlaceholder() throws Exception
    {
        loadLocale("da");
        StorylineListPage page = new StorylineListPage();
        // An empty array shows the Danish placeholder, and a one-item array hides it again, so the
        // placeholder follows each change of the list.
        page.changeInfoList(new StorylineInfo[0]);
        assertEquals("Der er ingen nyheder eller tilbud lige nu. Kig forbi igen snart.", text(page, R.id.placeholder));
        page.changeInfoList(new StorylineInfo[] {new StorylineInfo(new JSONDictionary("{'id': 1, 'type': 'news', 'title': 'T'}"))});
        assertEquals(null, text(page, R.id.placeholder));
    }

    @Test
    public void theButtonTextFollowsTheLocale() throws Exception
    {
        // The url makes the link button show. button_text is given either as a JSON object string
        // keyed by locale or as a plain string.
        String item = "'type': 'news', 'url': 'http://127.0.0.1/x', 'button_text': ";
        loadLocale("da");
        // A keyed text gives the entry for the current locale, both here and after switching to
        // English.
        assertEquals("Book nu", text(show(item + "\"{'en':'Book now','da':'Book nu'}\""), R.id.link_button));
        assertEquals("Læs mere her", text(show(item + "'Læs mere her'"), R.id.link_button));
        loadLocale("en");
        assertEquals("Book now", text(show(item + "\"{'en':'Book now','da':'Book nu'}\""), R.id.link_button));
        // With a plain button_text, Danish shows it as given, while English and Icelandic show
        // their own wording instead.
        assertEquals("Read more", text(show(item + "'Læs mere her'"), R.id.link_button));
        loadLocale("is");
        assertEquals("Lesa meira hér", text(show(item + "'Læs mere her'"), R.id.link_button));
    }
}
