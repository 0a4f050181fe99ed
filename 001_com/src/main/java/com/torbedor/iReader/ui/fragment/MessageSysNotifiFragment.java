/*
 * A message tab for the common category at tab position 2, with a CommonMessageAdapter that uses
 * list_item_common rows over the presenter's list.
 */
package com.torbedor.iReader.ui.fragment;

import java.util.function.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.message.adapter.CommonMessageAdapter;
import com.torbedor.iReader.message.adapter.MessageAdapter;
import com.vellelor.iReaderFree.R;

public class MessageSysNotifiFragment extends MessageBaseFragment {

    private MessageAdapter sysNotifiAdapter;

    public MessageSysNotifiFragment() {
        // 永不执行的分支
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public MessageAdapter createAdapter() {
        // Created once and reused; it wraps the presenter's own list, so rows change whenever that
        // list does and the adapter is notified.
        if (sysNotifiAdapter == null) {
            sysNotifiAdapter = new CommonMessageAdapter(getActivity(), mPresenter.messageList,
                    R.layout.list_item_common);
        }
        return sysNotifiAdapter;
    }

    @Override
    public String getType() {
        return COMMON_TYPE;
    }

    @Override
    public int getTabPosition() {
        return 2;
    }

    @Override
    public String getTitle() {
        return APP.getString(R.string.tab_sys_notifi);
    }
}
