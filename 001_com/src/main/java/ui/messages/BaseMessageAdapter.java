/*
 * Adapts a list of string-keyed maps to a ListView and leaves row filling to subclasses. getView
 * inflates the item layout only when no recycled view is offered, then calls setupHolder followed
 * by bindView on that view. That order lets bindView rely on whatever setupHolder prepared. A null
 * list behaves as empty, and hideIfBlank is a helper that collapses text views holding only
 * spaces.
 */
package ui.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * ListView adapter
 */
public abstract class BaseMessageAdapter extends BaseAdapter
{

    public interface ItemListener {
        void onItemClick(int index);
    }

    /**
     * May be null; getCount then returns 0 and getItem returns null.
     */
    private List<? extends Map<String, ?>> data;

    private int                        itemLayout;
    private LayoutInflater             inflater;
    private ItemListener itemListener;
    private boolean flag;

    public BaseMessageAdapter(Context context, List<? extends Map<String, ?>> data, int itemLayout)
    {
        this.data = data;
        this.itemLayout = itemLayout;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Position must be in range, otherwise List.get throws IndexOutOfBoundsException.
        return data == null ? null : data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position itself, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return obtainView(position, convertView, parent, itemLayout);
    }

    private View obtainView(int position, View v, ViewGroup p, int itemLayout)
    {
        if (v == null)
        {
            // Inflating without a parent means the root layout parameters from the XML are not
            // applied against the ListView.
            v = inflater.inflate(itemLayout, null);
        }
        // The holder must be prepared before bindView uses it.
        setupHolder(v);
        bindView(position, v);

        return v;
    }

    public List<? extends Map<String, ?>> getData()
    {
        return data;
    }

    /**
     * Counts plain spaces only. If every character is a space the view is set GONE and true is
     * returned, so "  " hides while " a" does not. Empty text also hides, and a null view returns
     * true. Nothing here makes a view visible again, so callers must reset visibility on each
     * bind.
     */
    public boolean hideIfBlank(TextView view)
    {
        if (view == null)
        {
            return true;
        }
        String str = view.getText().toString();
        int length = str.length(), t = 0;
        for (int i = 0; i < length; i++)
        {
            if (str.charAt(i) == ' ')
            {
                t++;
            }
        }
        if (t == length)
        {
            view.setVisibility(View.GONE);
            return true;
        }
        return false;
    }
    public boolean isFlag()
    {
        return flag;
    }

    public void setFlag(boolean flag)
    {
        this.flag = flag;
    }

    /**
     * Only swaps the reference; the caller must still call notifyDataSetChanged.
     */
    public void setData(List<? extends Map<String, ?>> data)
    {
        this.data = data;
    }

    /**
     * 填充view数据
     */
    public abstract void bindView(int position, View view);

    /**
     * 实现holder
     */
    public abstract void setupHolder(View view);

    public void setItemListener(ItemListener itemListener)
    {
        this.itemListener = itemListener;
    }
}
