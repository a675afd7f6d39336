/*
 * List adapter that returns one StorylineInfoView row per story, reusing compatible recycled rows.
 * Link clicks from every row are relayed to the adapter's own delegate.
 */
package dk.dortenix.autoapps.DisplayElement.Module.Storyline;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.dortenix.autoapps.DataManager.StorylineData.StorylineInfo;
import dk.dortenix.autoapps.UtilityGroup.BaseListAdapter;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

public class StorylineListAdapter extends BaseListAdapter<StorylineInfo> {
    public StorylineInfoView.Delegate delegate;

    @Override
    protected View getView(@NonNull StorylineInfo info, View convertView, ViewGroup parent) {
        StorylineInfoView infoView;

        // Only a view this adapter produced earlier is reused; anything else leads to a fresh
        // inflation.
        if (convertView != null && convertView instanceof StorylineInfoView) {
            infoView = (StorylineInfoView) convertView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(Utility.context);
            infoView = (StorylineInfoView) inflater.inflate(R.layout.storyline_list_element, parent, false);
            // The row delegate is attached once, at inflation, and reads the adapter's delegate
            // when clicked, so a later change to adapter.delegate still reaches recycled rows.
            infoView.delegate = new StorylineInfoView.Delegate() {
                @Override
                public void showWebLink(String title, String link) {
                    if (StorylineListAdapter.this.delegate != null) {
                        StorylineListAdapter.this.delegate.showWebLink(title, link);
                    }
                }
            };
        }

        infoView.setInfo(info);
        // Rows always show the arrow, while the detail page hides it on the same layout.
        infoView.showArrowImage();

        return infoView;
    }
}
