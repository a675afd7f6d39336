/*
 * Detail page for a single story that reuses the list row layout. It fills the view with one
 * StorylineInfo and hides the arrow that list rows show.
 */
package dk.dortenix.autoapps.DisplayElement.Module.Storyline;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.DataManager.StorylineData.StorylineInfo;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.ModulePage;
import dk.dortenix.uacba.R;

public class StorylineInfoPage extends ModulePage {
    private final StorylineInfoView infoView;
    private final StorylineInfo.Type infoType;

    public StorylineInfoPage(StorylineInfo info) {
        super(R.layout.storyline_list_element);

        infoType = info.type;

        // The cast assumes the inflated storyline_list_element root is a StorylineInfoView, which
        // the list adapter relies on too.
        infoView = (StorylineInfoView)content;
        infoView.setInfo(info);
        infoView.hideArrowImage();
    }

    @Override
    public String getTitle() {
        // Any type other than News or Offer falls through and gives a null title.
        switch (infoType) {
            case News:
                return LocaleKey.StorylineNewsTitle.getLocaleValue();
            case Offer:
                return LocaleKey.StorylineOfferTitle.getLocaleValue();
        }
        return null;
    }

    /**
     * Without a delegate, the view's link button does nothing, because the view checks for null at
     * click time.
     */
    public void setDelegate(StorylineInfoView.Delegate delegate) {
        infoView.delegate = delegate;
    }
}
