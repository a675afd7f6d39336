/*
 * Module that loads the story list, shows it as its first page, and opens story details and web
 * links on request. setParameters reads an optional story_id. prepare fetches the list, fills the
 * list page and picks out the story with that id. showFirstPage then opens that story right after
 * the list, so the detail page sits on top of it. Opening a story fetches its full item and blocks
 * the interface while waiting, then pushes a detail page.
 */
package dk.dortenix.autoapps.DisplayElement.Module.Storyline;

import android.support.annotation.NonNull;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.DataManager.StorylineData.StorylineDataManager;
import dk.dortenix.autoapps.DataManager.StorylineData.StorylineInfo;
import dk.dortenix.autoapps.DisplayElement.DisplayElement;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.AnimationType;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.BaseModule;

import java.util.HashMap;
import java.util.List;

public class StorylineModule extends BaseModule implements StorylineListPage.Delegate {
    private final StorylineDataManager dataManager = new StorylineDataManager();
    private final StorylineListPage listInfoPage = new StorylineListPage();

    /**
     * Null when story_id is absent or not an integer.
     */
    private Integer defaultStoryId;
    private StorylineInfo defaultStory;

    @Override
    public void setParameters(HashMap<String, String> parameters) {
        super.setParameters(parameters);

        // A missing key makes parseInt(null) throw NumberFormatException, which, like any
        // malformed value, falls back to null.
        try {
            defaultStoryId = Integer.parseInt(parameters.get("story_id"));
        } catch (Exception e) {
            defaultStoryId = null;
        }
    }

    @Override
    public void prepare(final DisplayElement.PrepareHandler handler) {
        // Assigned before the request so taps on the list page route to this module.
        listInfoPage.delegate = this;

        dataManager.getStorylineList(new BaseDataManager.InfoRequestHandler<List<StorylineInfo>>() {
            @Override
            public void handleResponse(List<StorylineInfo> response) {
                // The list is copied into an array because the page's changeInfoList takes an
                // array.
                StorylineInfo[] stories = new StorylineInfo[response.size()];
                response.toArray(stories);
                listInfoPage.changeInfoList(stories);

                // If no story matches, defaultStory stays null; if several share the id, the last
                // one in the response wins.
                if (defaultStoryId != null) {
                    for (StorylineInfo story : response) {
                        if (story.id == defaultStoryId) {
                            defaultStory = story;
                        }
                    }
                }

                handler.prepareCompleted(DisplayElement.DisplayType.Default);
            }

            @Override
            public void handleError(Exception e) {
                handler.prepareFailed(e);
            }
        });
    }

    @Override
    protected void showFirstPage() {
        showPage(listInfoPage);

        if (defaultStory != null) {
            showInfo(defaultStory);
        }
    }

    @Override
    public void showInfo(@NonNull final StorylineInfo info) {
        delegate.blockUserInterface();
        dataManager.getStorylineItem(info.id, new BaseDataManager.InfoRequestHandler<StorylineInfo>() {
            @Override
            public void handleResponse(StorylineInfo response) {
                delegate.unblockUserInterface();

                // The module becomes the page's delegate so its link button routes to showWebLink
                // below.
                StorylineInfoPage infoPage = new StorylineInfoPage(response);
                infoPage.setDelegate(StorylineModule.this);
                showPage(infoPage, AnimationType.AppearFromRight);
            }

            @Override
            public void handleError(Exception e) {
                delegate.showError(e);
            }
        });
    }

    @Override
    public void showWebLink(String title, String link) {
        // Opens a module named "Page" with the link, passing the parameters under the keys title
        // and link.
        final HashMap<String, String> pageParameters = new HashMap<>();
        pageParameters.put("title", "");
        pageParameters.put("link", link);
        SegueInfo segueInfo = new SegueInfo("Page", pageParameters);
        delegate.showModule(segueInfo);
    }
}
