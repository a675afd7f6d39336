/*
 * Page that lists stories and shows a placeholder text when there are none. Tapping a row goes
 * through showInfo to the delegate's showInfo. Tapping a link button goes through the adapter's
 * delegate to this page's delegate's showWebLink. Both are dropped while delegate is null. The
 * constructor starts with an empty list, so the placeholder shows until changeInfoList supplies
 * stories.
 */
package dk.dortenix.autoapps.DisplayElement.Module.Storyline;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.DataManager.StorylineData.StorylineInfo;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.ModulePage;
import dk.dortenix.uacba.R;

public class StorylineListPage extends ModulePage {
    /**
     * Extends the view delegate so one object can receive both story opens and link clicks.
     */
    public interface Delegate extends StorylineInfoView.Delegate {
        void showInfo(@NonNull StorylineInfo info);
    }
    public Delegate delegate;

    private final StorylineListAdapter adapter = new StorylineListAdapter();
    private final TextView placeholder;

    public StorylineListPage() {
        super(R.layout.storyline_list_layout);

        placeholder = (TextView) findViewById(R.id.placeholder);
        placeholder.setText(LocaleKey.StorylineInfo.getLocaleValue());

        // The bridge reads this page's delegate at click time instead of copying it, because
        // delegate is assigned after construction.
        adapter.delegate = new StorylineInfoView.Delegate() {
            @Override
            public void showWebLink(String title, String link) {
                if (delegate != null) {
                    delegate.showWebLink(title, link);
                }
            }
        };
        ListView listView = (ListView)findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // showInfo ignores a null item, so a position without content does nothing.
                StorylineInfo info = adapter.getContentItem(position);
                showInfo(info);
            }
        });

        // Passing null empties the adapter and makes the placeholder visible.
        changeInfoList(null);
    }

    @Override
    public String getName() {
        return "Storyline";
    }

    @Override
    public String getTitle() {
        return LocaleKey.StorylineNewsModuleTitle.getLocaleValue();
    }

    public void changeInfoList(StorylineInfo[] newInfoList) {
        adapter.changeContent(newInfoList);
        // The placeholder shows for a null or zero-length array, e.g. an empty response shows it
        // and three stories hide it.
        placeholder.setVisibility(newInfoList == null || newInfoList.length == 0
                ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Reverses in place by swapping pairs from both ends toward the middle; for length 5 it swaps
     * indexes 0 and 4, then 1 and 3, and leaves index 2; null is ignored.
     */
    private void reverseInfoList(StorylineInfo[] infoList) {
        if (infoList != null) {
            for(int i = 0; i < infoList.length / 2; i++)
            {
                int j = infoList.length - i - 1;
                StorylineInfo temp = infoList[i];
                infoList[i] = infoList[j];
                infoList[j] = temp;
            }
        }
    }

    private void showInfo(StorylineInfo info) {
        if (info != null && delegate != null) {
            delegate.showInfo(info);
        }
    }
}
