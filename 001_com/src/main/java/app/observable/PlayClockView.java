/*
 * Builds the sleep-timer picker: a fixed list of timer choices shown through a small adapter, with
 * the selected position stored in TtsUtils rather than in the view. Tapping a row stores that
 * position, redraws so the check mark moves, and reports the index and minute value to the
 * listener.
 */
package app.observable;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;

import java.util.ArrayList;
import java.util.List;

public class PlayClockView {

    public interface ClockSelectListener {
        void onClockSelected(int clockIndex, long minutes);
    }

    public static final int FLAG_DISABLED = 0;
    public static final int FLAG_ENABLED = 1;

    /**
     * Returns a position in the list built by buildClockItems, not a number of minutes.
     */
    public static int getSelectedIndex() {
        return TtsUtils.getSelectedType();
    }

    /**
     * Position 0 is the entry labelled as switched off.
     */
    public static void resetSelection() {
        TtsUtils.setSelectedType(0);
    }

    public ListView createListView(Context context, ClockSelectListener listener) {
        ListView listView = new ListView(context);
        listView.setDividerHeight(0);
        listView.setDivider(null);

        PlayClockAdapter adapter = new PlayClockAdapter(context, this.buildClockItems());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Taps outside the item range are ignored; with a null listener, a tap neither stores a
        // selection nor redraws.
        listView.setOnItemClickListener((views, view, index, id) -> {
            if (listener != null) {
                List<PlayClockItem> items = adapter.getItems();
                if (items != null && index >= 0 && items.size() > index) {
                    PlayClockItem item = items.get(index);
                    // Stored before the redraw so that bind sees the new index.
                    TtsUtils.setSelectedType(index);
                    adapter.notifyDataSetChanged();
                    // Tapping the 30-minute row, for example, reports index 3 and 30.
                    listener.onClockSelected(index, item.minutes);
                }
            }
        });

        return listView;
    }

    private List<PlayClockItem> buildClockItems() {
        // 0 and -1 are sentinel values for off and for stopping after the current chapter, and the
        // rest are durations in minutes. The order matters, because the stored selection is a
        // position in this list.
        List<PlayClockItem> items = new ArrayList<>();
        items.add(new PlayClockItem(0, "不开启"));
        items.add(new PlayClockItem(-1, "播完当前章"));
        items.add(new PlayClockItem(15, "15分钟"));
        items.add(new PlayClockItem(30, "30分钟"));
        items.add(new PlayClockItem(60, "60分钟"));
        items.add(new PlayClockItem(90, "90分钟"));
        return items;
    }


    public static class PlayClockItem {
        public String label;
        public long minutes;

        /**
         * The int argument is widened to the long field.
         */
        public PlayClockItem(int minutes, String label) {
            this.minutes = minutes;
            this.label = label;
        }
    }

    public static class PlayClockAdapter extends BaseAdapter {

        public Context context;
        public List<PlayClockItem> items;

        public PlayClockAdapter(Context context, List<PlayClockItem> items) {
            this.context = context;

            // Keeps its own copy, so later changes to the caller's list do not affect the adapter;
            // null or empty input gives an empty adapter.
            this.items = new ArrayList<>();
            if (items != null && items.size() > 0) {
                this.items.addAll(items);
            }
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int index) {
            return this.items.get(index);
        }

        @Override
        public long getItemId(int index) {
            // The row position doubles as the item id.
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses the holder saved in its tag, so inflation and view lookups
            // happen once per row view.
            if (convertView == null) {
                convertView = View.inflate(this.context, R.layout.tts_play_clock_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PlayClockItem item = this.items.get(index);
            holder.bind(item, index);
            return convertView;
        }

        public List<PlayClockItem> getItems() {
            return this.items;
        }


        public class ViewHolder {

            public TextView tvName;
            public ImageView ivSelect;

            public ViewHolder(View view) {
                tvName = view.findViewById(R.id.play_clock_item_text);
                ivSelect = view.findViewById(R.id.iv_selected);
            }

            public void bind(PlayClockItem item, int index) {
                this.tvName.setText(item.label);
                // The selected row shows the check mark and gold text; other rows get grey text
                // and an INVISIBLE icon, which still keeps its space.
                if (index == TtsUtils.getSelectedType()) {
                    this.ivSelect.setVisibility(View.VISIBLE);
                    this.tvName.setTextColor(0xFFDEC190);
                } else {
                    this.tvName.setTextColor(0xFF444444);
                    this.ivSelect.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

}
