/*
 * Flattens BookDetail objects into string-keyed maps, one per item in list order, for code that
 * reads fields by key.
 */
package message;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.message.model.BookDetail;

import app.util.StringUtil;

/**
 * 将列表数据转换为Map列表
 **/

public class ArticleMapper {

    public static List<Map<String, Object>> toMapList(List<BookDetail> detailList) {
        List<Map<String, Object>> list = new ArrayList<>();
        // A null input gives an empty, modifiable list rather than null.
        if (detailList == null) {
            return list;
        }
        for (int i = 0; i < detailList.size(); i++) {
            Map<String, Object> cmap = new ArrayMap<>();
            BookDetail detail = detailList.get(i);
            cmap.put("id", detail.getId());
            cmap.put("title", detail.getTitle());
            cmap.put("content", detail.getContent());
            // contentFormat is added only for non-empty content, so readers must allow the key to
            // be absent; content itself is stored either way.
            if (!StringUtil.isEmpty(detail.getContent())) {
                cmap.put("contentFormat", ZyEditorHelper.fromHtmlOnlyHandleEmot(detail.getContent()));
            }

            cmap.put("icon", detail.getIcon());
            cmap.put("url", detail.getUrl());
            cmap.put("source", detail.getSource());
            cmap.put("is_read", detail.getReadStatus());
            cmap.put("publish_time", detail.getPublishTime());
            // The ext key carries the description and is_read the read status, so key names differ
            // from the getters.
            cmap.put("ext", detail.getDesc());
            cmap.put("banner_url", detail.getBannerUrl());
            cmap.put("type", detail.type);
            list.add(cmap);
        }
        return list;
    }


}
