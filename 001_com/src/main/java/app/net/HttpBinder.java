/*
 * Forwards network requests to the jalvovia HTTP request classes and reports their events back
 * through IHttpListener. Each request method creates a fresh request object, attaches an adapter
 * that converts event payloads into the module's DATA_ON_* beans, and starts the request. It then
 * stores the request in tasks under its hashCode and returns that number as the handle.
 * cancelHttpChannel takes such a handle, drops the entry and cancels the request if it is still
 * reachable. Because entries hold weak references, the map alone does not keep a request object
 * alive.
 */
package app.net;

import android.os.Bundle;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.net.IHttpListener;
import com.torbedor.iReader.module.idriver.net.INetBinder;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_ERR_STATUS;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_FILE;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_RECV;
import com.torbedor.iReader.reject.VersionCode;

import account.AccountTaskBase;
import net.jalvovia.ErrStatusData;
import net.jalvovia.FileStatusData;
import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpEventListener2;
import net.jalvovia.ChannelHttpRequest;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;
import net.jalvovia.HttpRequest3;
import net.jalvovia.RecvStatusData;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 通过此Binder转发网络请求
 */

@VersionCode(761)
public class HttpBinder implements INetBinder {
    /**
     * Handle-to-request map. Each key is the hashCode returned to the caller, and get() on an
     * entry yields null once the request object has been collected.
     */
    public ConcurrentHashMap<Integer, WeakReference<HttpRequest>> tasks=new ConcurrentHashMap<>();
    @Override
    public void cancelHttpChannel(int uniqueID) {
        // Removing before cancelling makes a second cancel with the same handle find nothing and
        // do nothing.
        WeakReference<HttpRequest> tag = tasks.remove(uniqueID);
        // The referent may already have been collected, so a cleared reference is skipped rather
        // than cancelled.
        if(tag!=null && tag.get()!=null){
            tag.get().cancel();
        }
    }
    @Override
    public int getUrlString(String url, byte[] data, int mode, IHttpListener listener) {
        HttpRequest2 h=new HttpRequest2();
        h.setEventListener(toEventListener(listener));
        // A null body selects a GET and a non-null body a POST of those bytes; mode is passed
        // through unchanged in both cases.
        if(data==null ) {
            // The URL goes through appendURLParam here, as it does for the byte-array and file
            // requests; the two form posts use the URL as given.
            h.getString(URL.appendURLParam(url), mode, 0);
        }else {
            h.postString(URL.appendURLParam(url), data, mode, 0);
        }

        int tag=h.hashCode();
        tasks.put(tag,new WeakReference<>(h));
        return tag; 
    }

    @Override
    public String appendURLParamNoSign(String sURLParameters) {
        return URL.appendURLParamNoSign(sURLParameters);
    }

    @Override
    public int getUrlString(String url, Map params, IHttpListener listener) {
        HttpRequest2 h=new HttpRequest2();
        h.setEventListener(toEventListener(listener));
        // Form fields are sent as given, without appendURLParam on the URL.
        h.postForm(url,params);
        int tag=h.hashCode();
        tasks.put(tag,new WeakReference<>(h));
        return tag;
    }

    @Override
    public int onPost(String url, Map<String, String> map, IHttpListener listener) {
        // HttpRequest3 receives its listener in the constructor and uses the two-argument listener
        // form, which gets no request object.
        ChannelHttpRequest h=new HttpRequest3(toSimpleListener(listener));
        h.postFormByKey(url,map);
        int tag=h.hashCode();
        tasks.put(tag,new WeakReference<>(h));
        return tag;
    }

    @Override
    public String getPhpBaseUrl() {
        return URL.URL_BASE_PHP;
    }

    @Override
    public int getUrlByteArray(String url, byte[] data, IHttpListener listener) {
        HttpRequest2 h=new HttpRequest2();
        h.setEventListener(toEventListener(listener));
         // The body is posted as raw bytes, and events come back through the same adapter as the
         // string requests.
         h.postBytesIdentity(URL.appendURLParam(url),data);
        int tag=h.hashCode();
        tasks.put(tag,new WeakReference<>(h));
        return tag;
    }

    @Override
    public int getUrlFile(String url, String targetFilePath, IHttpListener listener) {
        HttpRequest2 h=new HttpRequest2();
        h.setEventListener(toEventListener(listener));
        // The response is written to targetFilePath; event 7 payloads reach the listener as
        // DATA_ON_FILE with path, size and written length.
        h.download(URL.appendURLParam(url),targetFilePath);
        int tag=h.hashCode();
        tasks.put(tag,new WeakReference<>(h));
        return tag;
    }

    @Override
    public Bundle transact(Bundle data, Callback callback) {
        // Neither transact method is handled here; both return null to the caller.
        return null;
    }

    @Override
    public Object transactObject(int what, Object obj, Callback callback) {
        return null;
    }

    /**
     * A null listener yields a null adapter. Otherwise payloads for events 4, 11 and 7 are
     * converted and all other events pass through untouched. For example, event 4 carrying
     * totalLength 1000 and bytesReceived 250 reaches the listener as DATA_ON_RECV with
     * contentLength 1000 and recvLength 250.
     */
    private HttpEventListener toEventListener(IHttpListener listener){
        return listener==null? null: new HttpEventListener()  {
            @Override
            public void onHttpEvent(HttpRequest q, int event, Object o) {
                if(event== 4){
                    o=toRecvData(o);
                }else if(event==11){
                    o=toErrStatus(o);
                } else if(event==7){
                    o=toFileData(o);
                }
                listener.onHttpEvent(event,o);
            }
        };
    }
    /**
     * Same event mapping as toEventListener but for HttpEventListener2, which has no request
     * argument; the two must stay in step.
     */
    private HttpEventListener2 toSimpleListener(IHttpListener listener){
        return listener==null? null: new HttpEventListener2()  {
            @Override
            public void onHttpEvent(int event, Object o) {
                if(event== 4){
                    o=toRecvData(o);
                }else if(event==11){
                    o=toErrStatus(o);
                } else if(event==7){
                    o=toFileData(o);
                }
                listener.onHttpEvent(event,o);
            }
        };
    }


    ///数据转换
    private  DATA_ON_RECV toRecvData(Object o){
        DATA_ON_RECV dt=new DATA_ON_RECV();
        // The cast requires the event 4 payload to be a RecvStatusData; any other type throws
        // ClassCastException on the network callback.
        RecvStatusData data=(RecvStatusData)o;
        dt.contentLength=data.totalLength;
        dt.recvLength=data.bytesReceived;
        return dt;
    }

    private DATA_ON_ERR_STATUS toErrStatus(Object o){
       DATA_ON_ERR_STATUS s=new DATA_ON_ERR_STATUS();
       ErrStatusData data=(ErrStatusData)o;
       // The error code becomes statusCode and the message text is carried in the bean's data
       // field.
       s.statusCode=data.code;
       s.data=data.msg;
       return s;
    }

    private  DATA_ON_FILE toFileData(Object o){
        DATA_ON_FILE data=new DATA_ON_FILE();
        FileStatusData  d=(FileStatusData) o;
        // downloadPath maps to filePathName, contentLength to fileSize and downloadedBytes to
        // fileWriteLength.
        data.lastModified=d.lastModified;
        data.filePathName=d.downloadPath;
        data.fileSize=d.contentLength;
        data.fileWriteLength=d.downloadedBytes;
        return data;
    }

    @Override
    public void addSignParam(Map<String, String> map) {
        // Signature entries are added into the caller's map in place; nothing is returned.
        AccountTaskBase.putSignature(map);
    }

}
