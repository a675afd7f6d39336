/*
 * Adapts an array of items to an Android list. Subclasses build each row from a non-null item, and
 * every row they return is passed through one StyleViewManager before it goes back to the list.
 * The array is replaced as a whole through changeContent, which tells the attached views to
 * refresh; until it is called the list counts as empty.
 */
package dk.dortenix.autoapps.UtilityGroup;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import dk.dortenix.autoapps.UtilityGroup.Style.StyleViewManager;

public abstract class BaseListAdapter<T> extends BaseAdapter
{
    private final StyleViewManager styleViewManager = new StyleViewManager();

    /**
     * Held exactly as passed in, since changeContent only assigns it. Null means there is no
     * content, so getCount reports 0.
     */
    private T[] contentList;

    public BaseListAdapter()
    {
    }

    @Override
    public int getCount()
    {
        return contentList == null ? 0 : contentList.length;
    }

    public T getContentItem(int position)
    {
        // Positions at or past the end give null. With a three-item array, position 3 returns
        // null.
        return (contentList != null && getCount() > position ? contentList[position] : null);
    }

    @Override
    public Object getItem(int position)
    {
        return getContentItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        T contentItem = getContentItem(position);
        View returnView;
        if (contentItem == null)
        {
            returnView = null;
        }
        else
        {
            returnView = getView(contentItem, view, parent);
            // Styling runs every time a row is handed out, so a reused view that the subclass
            // passes back is styled again.
            styleViewManager.styleView(returnView);
        }

        return returnView;
    }

    protected abstract View getView(@NonNull T contentItem, View view, ViewGroup parent);

    public void changeContent(T[] contentList)
    {
        this.contentList = contentList;
        // Passing the same array again still triggers a refresh.
        notifyDataSetChanged();
    }
}
