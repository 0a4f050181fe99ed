/*
 * A message tab for the remind category at tab position 1, with a ReminderMessageAdapter that uses
 * list_item_reminder rows over the presenter's list.
 */
package com.torbedor.iReader.ui.fragment;

import java.util.function.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.message.adapter.MessageAdapter;
import com.torbedor.iReader.message.adapter.ReminderMessageAdapter;
import com.vellelor.iReaderFree.R;

public class MessageRemindFragment extends MessageBaseFragment {

    private MessageAdapter remindAdapter;

    public MessageRemindFragment() {
        // 永不执行的分支
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public MessageAdapter createAdapter() {
        // Created once; it shares the presenter's messageList, so base-class edits appear after
        // notifyDataSetChanged.
        if (remindAdapter == null) {
            remindAdapter = new ReminderMessageAdapter(getActivity(), mPresenter.messageList,
                    R.layout.list_item_reminder);
        }
        return remindAdapter;
    }

    @Override
    public String getType() {
        return REMIND_TYPE;
    }

    @Override
    public int getTabPosition() {
        return 1;
    }


    @Override
    public String getTitle() {
        return APP.getString(R.string.tab_reminder);
    }
}
