/*
 * Drives an animated expandable chapter catalog in which groups are EpubChapterCopy entries and
 * their children are subChapters, while the flat chapters list is used only to resolve clicks.
 * Group and child rows both tag their title with the chapter id and send clicks to onClick, which
 * looks the id up in chapters and passes the result to the OnChapterClickListener. currentChapter
 * and playing are read during binding to bold and tint the current row and to start or stop its
 * PlayTrendsView, so changes made through the setters show when rows are next bound. The inner
 * holders read the adapter's colors and dataSource directly.
 */
package reader.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.reader.notes.BookSession;
import app.reader.notes.ZyEpubBook;
import app.chapter.EpubChapterCopy;
import listener.OnChapterClickListener;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.View.box.NightImageView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.chap.widget.AnimatedExpandableListView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import java.util.List;

public class ChapterListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter implements
        View.OnClickListener {
    /**
     * Left padding added for each chapter level below the first.
     */
    public int indentPx;
    public List<ChapterItem> chapters;
    /**
     * Matched by id, not by reference, when highlighting rows and tinting group arrows.
     */
    public ChapterItem currentChapter;
    public final List<EpubChapterCopy> groups;
    public BookSession dataSource;
    public LayoutInflater inflater;
    public OnChapterClickListener clickListener;
    /**
     * missingColor and accentColor are chosen once in the constructor from night mode and the
     * transparent flag.
     */
    public int missingColor;
    public final int defaultColor;
    public int accentColor;
    public boolean transparentBg;
    public boolean playing;
    public final boolean groupedView;

    public ChapterListAdapter(List<ChapterItem> items, ChapterItem chapter, int textColor,
                              BookSession source, List<EpubChapterCopy> parts, boolean transparent) {
        this.indentPx = CONSTANT.DP_12;
        this.inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.defaultColor = textColor;
        this.chapters = items;
        this.groups = parts;
        this.currentChapter = chapter;
        this.dataSource = source;
        // Grouping is on only when there are fewer groups than chapters: 10 chapters in 3 groups
        // gives true, and 10 chapters in 10 groups gives false. A null items list counts as 0
        // chapters, so grouping is then off.
        this.groupedView = parts.size() < (items == null ? 0 : items.size());
        this.transparentBg = transparent;

        // Night colors apply only when transparent is set and night reading mode is on; every
        // other case takes the light disabled color and passes the accent through
        // Util.getNightColor.
        if (transparent && ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            this.missingColor = APP.getResources().getColor(R.color.nightReadMenuTextDisable);
            this.accentColor = APP.getResources().getColor(R.color.nightColorTextAccent);
        } else {
            this.missingColor = APP.getResources().getColor(R.color.colorTextLightMinorDisable);
            this.accentColor = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_accent));
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children come from the group's subChapters, the same list getRealChildrenCount measures,
        // so the count and the lookups agree.
        return this.groups.get(groupPosition).subChapters.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getRealChildType(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                   View convertView, ViewGroup parent) {

        final ChildHolder childHolder;
        // getRealChildType always returns 0, so this branch always runs.
        if (getRealChildType(groupPosition, childPosition) == 0) {
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.pop_read_chap_child_item, null);
                childHolder = new ChildHolder();
                childHolder.titleView = (TextView) convertView.findViewById(R.id.item_content_id);
                childHolder.trendsView = (PlayTrendsView) convertView.findViewById(R.id.id_playlist_trends);
                // The trends indicator is tinted once at inflation, and recycled rows keep that
                // tint.
                childHolder.trendsView.setColorFilter(convertView.getResources().getColor(R.color.book_store_major_yellow));
                childHolder.titleView.setOnClickListener(this);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }
            final ChapterItem chapterItem = (ChapterItem) getChild(groupPosition, childPosition);
            childHolder.chapterItem = chapterItem;
            childHolder.position = childPosition;

            if (chapterItem != null) {
                String name = chapterItem.mName;
                if (ConfigMgr.getInstance().getReadConfig().mLanguage)
                    name = core.convertStrFanJian(name, 1);

                // Indentation grows by one indentPx step per level below 1: level 1 gets 0 and
                // level 3 gets 2 * CONSTANT.DP_12.
                childHolder.titleView.setPadding(indentPx * (chapterItem.mLevel - 1), 0, 0, 0);
                childHolder.titleView.setText(TextUtils.isEmpty(name) ? APP.getString(R.string.read_chapter_no_name) : name);
                // onClick reads this id tag back to find the clicked chapter.
                childHolder.titleView.setTag(Integer.valueOf(chapterItem.getId()));

                // styleText sets color and bold first; the branch below then adjusts bold and the
                // trends indicator for the current chapter, but only when transparentBg is false.
                childHolder.styleText(childHolder.titleView, chapterItem);
                if (this.currentChapter != null && this.currentChapter.getId() == chapterItem.getId()) {
                    if (!transparentBg) {
                        childHolder.titleView.getPaint().setFakeBoldText(true);
                        childHolder.trendsView.setVisibility(View.VISIBLE);
                        // The indicator is shown for the current chapter in both cases and
                        // animates only while playing.
                        if (playing)
                            childHolder.trendsView.startAnim();
                        else
                            childHolder.trendsView.endAnim();
                    }
                } else {
                    if (!transparentBg) {
                        childHolder.titleView.getPaint().setFakeBoldText(false);
                        childHolder.trendsView.setVisibility(View.INVISIBLE);
                        childHolder.trendsView.endAnim();
                    }
                }
            }
            convertView.setTag(childHolder);
        }
        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        return this.groups.get(groupPosition).subChapters.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        final GroupHolder groupHolder;
        if (convertView == null) {
            // Background and arrow layout are fixed at inflation only, so recycled group rows keep
            // them even if night mode or transparentBg changes later.
            convertView = this.inflater.inflate(R.layout.pop_read_chap_item, null);
            View chapter_parent = convertView.findViewById(R.id.chapter_parent);
            // transparentBg true gives an opaque night or white background, and false leaves the
            // background transparent.
            if (transparentBg) {
                if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
                    chapter_parent.setBackgroundColor(convertView.getResources().getColor(R.color.nightReadLayout));
                } else {
                    chapter_parent.setBackgroundColor(convertView.getResources().getColor(com.vellelor.iReaderFree.R.color.white));
                }
            } else
                chapter_parent.setBackgroundColor(convertView.getResources().getColor(R.color.transparent));

            groupHolder = new GroupHolder();
            groupHolder.titleView = (TextView) convertView.findViewById(R.id.item_content_id);
            groupHolder.arrowView = (NightImageView) convertView.findViewById(R.id.item_open_view);
            groupHolder.trendsView = (PlayTrendsView) convertView.findViewById(R.id.id_playlist_trends);
            groupHolder.trendsView.setColorFilter(convertView.getResources().getColor(R.color.book_store_major_yellow));

            groupHolder.titleView.setOnClickListener(this);
            // Without grouping, hide the expand arrow and shift the title left
            if (!groupedView) {
                groupHolder.arrowView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) groupHolder.titleView.getLayoutParams();
                lp.leftMargin = PluginRely.getDimen(R.dimen.dp_20);
                groupHolder.titleView.setLayoutParams(lp);
            }
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
        }

        // chapterItem is stored before styling because updateArrow reads the chapter back from the
        // holder.
        final EpubChapterCopy chapter = (EpubChapterCopy) getGroup(groupPosition);
        groupHolder.chapterItem = chapter;
        groupHolder.position = groupPosition;

        if (chapter != null) {
            String name = chapter.mName;
            if (ConfigMgr.getInstance().getReadConfig().mLanguage)
                name = core.convertStrFanJian(name, 1);

            groupHolder.titleView.setText(TextUtils.isEmpty(name) ? APP.getString(R.string.read_chapter_no_name) : name);
            // Uses the same id tagging as child rows, so a click on a group title also resolves
            // through findChapterById.
            groupHolder.titleView.setTag(Integer.valueOf(chapter.getId()));
            groupHolder.styleGroupText(groupHolder.titleView, chapter);
            // The arrow state follows chapter.enabled, not the isExpanded argument of this
            // method.
            groupHolder.updateArrow(groupHolder, chapter.enabled);
            if (this.currentChapter != null && this.currentChapter.getId() == chapter.getId()) {
                if (!transparentBg) {
                    groupHolder.titleView.getPaint().setFakeBoldText(true);
                    groupHolder.trendsView.setVisibility(View.VISIBLE);
                    if (playing)
                        groupHolder.trendsView.startAnim();
                    else
                        groupHolder.trendsView.endAnim();
                }
            } else {
                if (!transparentBg) {
                    groupHolder.titleView.getPaint().setFakeBoldText(false);
                    groupHolder.trendsView.setVisibility(View.INVISIBLE);
                    groupHolder.trendsView.endAnim();
                }
            }
        }
        convertView.setTag(groupHolder);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onClick(View v) {
        // A missing listener or an untagged view ends the click here; title views get an Integer
        // id whenever their chapter is bound.
        if (this.clickListener == null || v.getTag() == null) {
            return;
        }
        int chapterId = (Integer) v.getTag();
        // The listener receives null when the id is not in chapters.
        clickListener.onChapterClick(findChapterById(chapterId), v);
    }

    /**
     * Linear scan of the flat chapters list, not the groups; the first chapter with a matching id
     * wins, and a null or empty list yields null.
     */
    private ChapterItem findChapterById(int id) {
        if (chapters == null || chapters.isEmpty())
            return null;
        for (ChapterItem chapter : chapters)
            if (chapter.getId() == id)
                return chapter;
        return null;
    }

    public void setClickListener(OnChapterClickListener listener) {
        this.clickListener = listener;
    }

    public void setPlaying(boolean isPlaying) {
        playing = isPlaying;
    }

    public void setCurrentChapter(ChapterItem chapterItem) {
        currentChapter = chapterItem;
    }

    @Override
    public int getRealChildTypeCount() {
        return 1;
    }

    public class ChildHolder extends ChapterItemHolder {
        public PlayTrendsView trendsView;

        /**
         * Color priority: a missing chapter gets missingColor, then the current chapter gets
         * accentColor and bold, then a chapter the ZyEpubBook source reports as missing from its
         * catalog gets missingColor, then defaultColor if it is nonzero; otherwise the TextView
         * keeps its existing color.
         */
        public void styleText(TextView textView, ChapterItem chapter) {
            textView.getPaint().setFakeBoldText(false);
            if (chapter.mMissing) {
                textView.setTextColor(missingColor);
            } else if (currentChapter != null && currentChapter.getId() == chapter.getId()) {
                textView.getPaint().setFakeBoldText(true);
                textView.setTextColor(accentColor);
            } else if (dataSource instanceof ZyEpubBook && ((ZyEpubBook) dataSource).isCatalogMissing(chapter.getId())) {
                textView.setTextColor(missingColor);
            } else if (defaultColor != 0) {
                textView.setTextColor(defaultColor);
            }
        }
    }

    public class GroupHolder extends ChapterItemHolder {
        public NightImageView arrowView;
        public PlayTrendsView trendsView;

        /**
         * A collapsed group gets the accent tint when the current chapter's id is above the
         * group's own id and no higher than its last sub-chapter's id. Example: a group with id 5
         * whose last sub-chapter is 9 is tinted for current ids 6 to 9 but not for 5, when the
         * group title itself is highlighted instead. An expanded group rotates the arrow 90
         * degrees and drops any tint, and a null or empty subChapters hides the arrow.
         */
        public void updateArrow(GroupHolder holder, boolean isExpanded) {
            final EpubChapterCopy chapterCopy = (EpubChapterCopy) holder.chapterItem;
            final List<SerialEpubChapterItem> sub = chapterCopy.subChapters;
            if (sub == null || sub.isEmpty())
                holder.arrowView.setVisibility(View.GONE);
            else {
                holder.arrowView.setVisibility(View.VISIBLE);
                if (isExpanded) {
                    holder.arrowView.setRotation(90);
                    holder.arrowView.setColorFilter(null);
                } else {
                    int start = chapterCopy.getId();
                    int end = sub.get(sub.size() - 1).getId();
                    if (currentChapter != null && start < currentChapter.getId() && currentChapter.getId() <= end)
                        holder.arrowView.setColorFilter(accentColor);
                    else
                        holder.arrowView.setColorFilter(null);
                    holder.arrowView.setRotation(0);
                }
            }
        }

        /**
         * Follows the same priority as ChildHolder.styleText, plus tagging arrowView when this
         * group is current. getGroupView passes the chapter it has just stored in chapterItem, so
         * the tag written from there is 0.
         */
        public void styleGroupText(TextView textView, ChapterItem chapter) {
            textView.getPaint().setFakeBoldText(false);
            if (chapter.mMissing) {
                textView.setTextColor(missingColor);
            } else if (currentChapter != null && currentChapter.getId() == chapter.getId()) {
                // 0 when the styled chapter is this holder's own group, 1 otherwise
                arrowView.setTag(Integer.valueOf(chapter != chapterItem ? 1 : 0));
                textView.setTextColor(accentColor);
                textView.getPaint().setFakeBoldText(true);
            } else if (dataSource instanceof ZyEpubBook && ((ZyEpubBook) dataSource).isCatalogMissing(chapter.getId())) {
                textView.setTextColor(missingColor);
            } else if (defaultColor != 0) {
                textView.setTextColor(defaultColor);
            }
        }
    }
}
