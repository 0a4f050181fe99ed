/*
 * Requests a download catalogue over HTTP, parses the JSON "Result" array into DownloadTask
 * objects, registers every task with the FileDownloadManager, and reports to a LoadFinishListener.
 * Code 5 with a task list means success; code 0 with null is reported for a failed request and for
 * any parse error. The file system is checked so that entries already present on disk are marked
 * with status 4, and font entries are recorded with FontFileChecker. In silent mode the tasks are
 * still all registered, but only forced ones are returned to the listener.
 */
package download.list;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.FILE;

import http.HttpListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import app.util.FontFileChecker;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadListLoader {

    /**
     * Called with 5 and the parsed list on success, or 0 and null on network or parse failure.
     */
    public static interface LoadFinishListener {
        public void onLoadFinish(int ret, ArrayList<DownloadTask> taskList);
    }

    public LoadFinishListener listener;
    /**
     * Holds the latest request; each call to requestUrl replaces it, so cancel reaches only the
     * most recent one.
     */
    public HttpRequest2 request;

    public DownloadListLoader(LoadFinishListener l) {
        listener = l;
    }

    public void loadDownloadList(int requestType){
        loadDownloadList(requestType, false);
    }

    public void loadDownloadList(int requestType,boolean silent) {
        requestUrl(URL.URL_FILE_DOWNLOAD_LIST, requestType,silent);
    }

    public void loadUrl(String url, int requestType) {
        requestUrl(url, requestType,false);
    }


    /**
     * A requestType of 0 issues no request and never calls the listener. Otherwise the type is
     * appended directly to the URL, so the URL must end in a parameter awaiting that value.
     */
    public void requestUrl(String url, int requestType,final boolean silent) {

        if (requestType == 0) {
            return;
        }
        if(silent){
            url = URL.appendURLParam(url + requestType+"&mode=slient");
        }else {
            url = URL.appendURLParam(url + requestType);
        }
        request = new HttpRequest2();
        request.setEventListener(new HttpListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event_id, Object param) {
                // Event 5 carries the response body and event 0 signals failure; all other events
                // are ignored.
                switch (event_id) {
                    // response body received
                    case 5: {
                        String rspstring = (String) param;
                        parseDownloadList(rspstring,silent);
                        break;
                    }
                    // request failed
                    case 0: {
                        if(listener!=null){
                            listener.onLoadFinish(0,null);
                        }
                        break;
                    }
                }
            }
        });
        request.getForString(url);
    }

    /**
     * ShowName, FileName, Type and DownloadUrl are read with get*, so a missing one throws and
     * fails the whole list with code 0. Every other field falls back to a default.
     */
    private void parseDownloadList(String rspstring,boolean silent) {
        try {
            ArrayList<DownloadTask> taskList = new ArrayList<DownloadTask>();

            JSONObject jsonObject = new JSONObject(rspstring);
            JSONArray jsonArray = jsonObject.getJSONArray("Result");

            int Hidden = 0;
            int Type = 0;
            int ver = 0;
            String ShowName = "";
            String FileName = "";
            String ImageUrl = "";
            String DownloadUrl = "";
            String Introduce = "";
            String Crc = "";
            String LowLimitVersion = "";
			String Size = "";
            String Category = "";
            String PreviewImg ="";
            int Forced=0;
            int len = (jsonArray == null) ? 0 : jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject joData = jsonArray.getJSONObject(i);
                Hidden = joData.optInt("Hidden", 0);

                Type = joData.getInt("Type");
                ver = joData.optInt("ver", 0);
                ShowName = joData.getString("ShowName");
                FileName = joData.getString("FileName");
                ImageUrl = joData.optString("ImageUrl","");

                DownloadUrl = joData.getString("DownloadUrl");
                Introduce = joData.optString("Introduce","");
                Crc = joData.optString("Crc","");
                LowLimitVersion = joData.optString("LowLimitVersion","");
                Size = joData.optString("Size","");
                Category = joData.optString("Category","");
                PreviewImg = joData.optString("PreviewImg");
                Forced=joData.optInt("Forced");
                // An entry shown with the system-font label is always mapped to the fixed font
                // file name, whatever FileName the server sent.
                if(!TextUtils.isEmpty(ShowName) && "系统字体".equals(ShowName))
                {
                    FileName = "FZYouH.ttf";
                }

                String path = FontFileChecker.getFilePath(FileName);
                DownloadTask task = new DownloadTask(Type, path, 0, DownloadUrl, ImageUrl, FileName, Size, LowLimitVersion, Crc, Introduce, ver, ShowName, true, null,Category,PreviewImg,Hidden);
                // For type 2, a task is marked with status 4 if either the downloaded file or the
                // unzipped skin file already exists.
                if (Type == 2) {
                    String dstPath = FileDownloadConfig.getSkinUnzipDstPath(ShowName) + File.separator + "zy.skin";
                    if (FILE.isExist(path) || FILE.isExist(dstPath)) {
                        task.progress.status = 4;
                    }
                }else if(Type == 10 || Type == 7){
                    if (FILE.isExist(path)) {
                        task.progress.status = 4;
                    }
                    FontFileChecker.recordFont(ShowName, ImageUrl);
                    // The last argument is true only for the final array entry, which tells the
                    // checker when the font list is complete.
                    FontFileChecker.updateFontState(Hidden==0?true:false,FileName,i==len-1);
                }
                // Forced == 1 makes the task silent. The task is registered with the manager
                // before the silent-mode filter runs, so filtered tasks are still known to the
                // manager.
                task.silent=Forced==1;
                FileDownloadManager.getInstance().add(task);
                if(silent&&!task.silent){
                    continue;
                }
                taskList.add(task);
            }
            if(listener!=null){
                listener.onLoadFinish(5,taskList);
            }
        } catch (Exception e) {
            if(listener!=null){
                listener.onLoadFinish(0,null);
            }
        }
    }
    /**
     * Clearing the field after cancelling makes a second call a no-op.
     */
    public void cancel(){
        if(request!=null){
            request.cancel();
        }
        request=null;
    }
}
