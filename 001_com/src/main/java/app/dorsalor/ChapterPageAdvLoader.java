/*
 * Places image ads on the chapter pages of one book. chapterListener handles a config reply, a
 * JSON wrapper whose body is an array of ad entries. On success it AES-encrypts that array, saves
 * it per book and applies it; on a failed request it decrypts the saved copy and applies that
 * instead. To apply an entry, the code makes sure the image is on disk, downloading it to a .tmp
 * file and renaming it when done. It then renders the raw chap_page_adv_template resource into a
 * per-ad template file. Finally it posts a task that inserts that file into each listed chapter
 * through LayoutCore and reloads the page.
 */
package app.dorsalor;

import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import app.util.AesCrypto;
import app.util.TemplateUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChapterPageAdvLoader {

	/**
	 * Receives the inserted ads and the page reloads; every use checks it for null, so a null core
	 * only skips placement.
	 */
	public LayoutCore layoutCore;
	/**
	 * Selects the per-book paths for the saved config, the downloaded images and the rendered
	 * templates.
	 */
	public int bookId;

	/**
	 * Holds the .tmp paths of downloads in flight; it is a synchronized set, so download callbacks
	 * and processDorsaLor can add and remove entries without an outside lock.
	 */
	private final Set<String> downloadingPaths = Collections.synchronizedSet(new HashSet<String>());

	public ChapterPageAdvLoader(LayoutCore layoutCore, int bookId) {
		this.layoutCore = layoutCore;
		this.bookId = bookId;
    }

	public HttpEventListener chapterListener = new HttpEventListener() {

        @Override
        public void onHttpEvent(HttpRequest request, int eventType, Object jsonObj) {
            switch (eventType) {
            // Event 0 is handled as a failed request, and the copy saved by an earlier success is
            // applied instead.
            case 0:
                LOG.D("chapad2", "onHttpEvent request error data: " + jsonObj);
                loadChapterCache();
                break;
            case 5:
                LOG.D("chapad2", "onHttpEvent request ok data: " + jsonObj);
                // An empty successful reply changes nothing, not even the cached copy.
                if (jsonObj == null || TextUtils.isEmpty(jsonObj.toString())) {
                    return;
                }

                JsonResponse response = JsonResponse.fromArrayBody(jsonObj.toString());
                if (response != null && response.isSuccess()) {
                    ChapterAdvList chapterAdvList = ChapterAdvList.fromJsonArray(response.arrayBody);
                    if (chapterAdvList != null) {
                        // Only the body array is saved, which is the layout that loadChapterCache
                        // later passes to ChapterAdvList.parse.
                        String sourceStr = response.arrayBody.toString();
                        String key = buildKey();

                        // 保存下来
                        try {
                            // If encrypting or saving throws, the fresh list is still applied;
                            // only the cache misses this update.
                            String encryptStr = AesCrypto.encryptString(sourceStr, key);
                            saveAdConf(encryptStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        processDorsaLor(chapterAdvList);
                    }
                }
                break;
            }
        }
    };

	/**
	 * encryptString and decryptBase64 must use this same key, derived from a fixed string, or
	 * saved configs can no longer be read.
	 */
	private String buildKey() {
	    return AesCrypto.hashToBase64("dddddddd");
	}

	/**
	 * Returns null only when img is empty. Callers pass the local image path as img, so material-1
	 * holds the downloaded file's path, not the remote URL.
	 */
	private Map<String, String> buildParams(int id, String andUrl, String img) {
		if (TextUtils.isEmpty(img)) {
			return null;
		}

		Map<String, String> params = new HashMap<String, String>();

		params.put("adId", "" + id);
		params.put("href", andUrl);
		params.put("material-1", img);

		return params;
	}

	/**
	 * recomId identifies the inserted ad; the call does nothing when no layoutCore is set.
	 */
	private void insertChapterPageAdv(final String path, int chap, int recomId) {
		LOG.D("chapad2", "insertChapterPageAdv chapterId: " + chap + " adId: " + recomId);
		if (layoutCore != null) {
			layoutCore.insertRecomend(path, chap, recomId);
		}
	}

	public void release() {

	}

	/**
	 * Reads this book's encrypted config; an empty file or a failed decrypt leaves decyptStr
	 * empty, and nothing is applied.
	 */
	private void loadChapterCache() {
	    String path = PATH.getChapPageAdvConfPath(bookId);

	    String sourceStr = FILE.read(path);
	    LOG.D("chapad2", "loadChapterCacheAdv adConfPath: " + path);
	    LOG.D("chapad2", "loadChapterCacheAdv sourceStr: " + sourceStr);

	    String decyptStr = null;
	    if (!TextUtils.isEmpty(sourceStr)) {
	        try {
	            String key = buildKey();
	            decyptStr = AesCrypto.decryptBase64(sourceStr, key);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    LOG.D("chapad2", "loadChapterCacheAdv decyptStr: " + decyptStr);
	    if (!TextUtils.isEmpty(decyptStr)) {
            ChapterAdvList chpAdvList = ChapterAdvList.parse(decyptStr);
            processDorsaLor(chpAdvList);
	    }
	}

	/**
	 * 图片已存在则直接更新章节页广告，否则先下载图片再更新。
	 */
	private synchronized void processDorsaLor(ChapterAdvList advList) {
	    // Because the method is synchronized, a cache load and a network result cannot walk lists
	    // and start downloads on this loader at the same time.
	    if (advList == null || advList.items == null || advList.items.size() <= 0) {
            return;
        }

        for (int i = 0; i < advList.items.size(); i++) {
            final ChapterAdvList.ChapterAdvItem item = advList.items.get(i);
            final String img = item.img;
            if (TextUtils.isEmpty(img)) {
                continue;
            }

            final String imagePath = PATH.getChapPageAdvImagePath(bookId, img);
            boolean isExist = FILE.isExist(imagePath);
            LOG.D("chapad2", "processDorsaLor isExist: " + isExist);
            // An image already on disk is applied with saveTemplate true, which keeps any template
            // rendered before.
            if (isExist) {
                updateChapterPageAdv(item.id, item.andUrl, imagePath, item.chapterIds, true);
            } else {
                // Downloading to a separate .tmp name and renaming only on completion stops the
                // exists check above from treating a partial file as the finished image.
                final String tmpPath = imagePath + ".tmp";

                HttpRequest2 httpRequest = new HttpRequest2();
                httpRequest.setEventListener(new HttpEventListener() {

                    @Override
                    public void onHttpEvent(HttpRequest request, int eventType, Object jsonObj) {
                        switch (eventType) {
                        // A failed download removes the partial file and its in-flight mark, so
                        // the next processDorsaLor pass tries again.
                        case 0:
                            LOG.D("chapad2", "processDorsaLor onHttpEvent load file error, jsonObj: " + jsonObj);
                            FILE.delete(tmpPath);
                            downloadingPaths.remove(tmpPath);
                            break;
                        case 7:
                            LOG.D("chapad2", "processDorsaLor onHttpEvent load file done");
                            FILE.rename(tmpPath, imagePath);
                            downloadingPaths.remove(tmpPath);
                            // A newly downloaded image is applied with saveTemplate false, which
                            // forces its template to be rewritten.
                            updateChapterPageAdv(item.id, item.andUrl, imagePath, item.chapterIds, false);
                            break;
                        }
                    }
                });

                // While this loader is already downloading the image, no second download starts
                // and this item is not applied on this pass. A .tmp file left from an earlier run
                // is deleted and downloaded again.
                if (downloadingPaths.add(tmpPath)) {
                    FILE.delete(tmpPath);
                    httpRequest.download(img, tmpPath);
                }
            }
        }
    }

	private void saveAdConf(String sourceStr) {
	    if (TextUtils.isEmpty(sourceStr)) {
            return;
        }

	    String confPath = PATH.getChapPageAdvConfPath(bookId);
        try {
            LOG.D("chapad2", "saveAdConf confPath: " + confPath);
            FILE.writeFile(sourceStr.getBytes("utf-8"), confPath);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
	}

	private void updateChapterPageAdv(final int adId, String href, final String imagePath, final int[] chapterIds,
	        boolean saveTemplate) {
	    LOG.D("chapad2", "updateChapterPageAdv chaps: " + chapterIds);
	    // Without chapters there is nothing to place; ChapterAdvList leaves chapterIds null when
	    // chaps is missing or empty.
	    if (chapterIds == null) {
            return;
        }

        String template = null;
        InputStream is = null;
        try {
            is = APP.getAppContext().getResources().openRawResource(R.raw.chap_page_adv_template);
            // The raw template is read on every call; if it cannot be read or comes out empty, the
            // ad is skipped.
            template = Util.readString(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Util.close(is);
        }

        if (TextUtils.isEmpty(template)) {
            return;
        }

        // params is null only when imagePath is empty; then no template is written, but placement
        // still runs if a template file already exists.
        Map<String, String> params = buildParams(adId, href, imagePath);
        final String templatePath = PATH.getChapPageAdvTemplatePath(bookId, adId);
        if (params != null) {
            String content = TemplateUtil.render(template, params);
            LOG.D("chapad2", "updateChapterPageAdv path: " + templatePath);
            try {
                // With saveTemplate true an existing file is kept; with false it is always
                // overwritten. For example, a cached image on a later run keeps the old template,
                // while a fresh download replaces it.
                if (!FILE.isExist(templatePath) || !saveTemplate) {
                    FILE.writeFile(content.getBytes("utf-8"), templatePath);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        LOG.D("chapad2", "updateChapterPageAdv size: " + chapterIds.length);

        // Placement happens only when a template file exists, whether it was just written or left
        // from before.
        if (FILE.isExist(templatePath)) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < chapterIds.length; i++) {
                        // Example: adId 12 with chapters {5, 9} gives recomId 120000 for chapter 5
                        // and 120001 for chapter 9. Ids stay distinct across ads while each ad has
                        // fewer than 10000 chapters and adId * 10000 fits in an int.
                        int recomId = adId * 10000 + i;
                        insertChapterPageAdv(templatePath, chapterIds[i], recomId);
                    }
                    // The page is reloaded once, after all insertions, not once per chapter.
                    if (layoutCore != null) {
                        layoutCore.reloadPage();
                    }
                }
            };
            // Insertions run on the handler that APP.getCurrHandler returns, not on the thread
            // that finished the request or download.
            APP.getCurrHandler().post(r);
        }
	}

	private void requestChapterAdv(int bookId) {
		String url = URL.URL_CHAP_PAGE_ADVERTISE + "?bookID=" + bookId;
		HttpRequest2 httpRequest = new HttpRequest2();
		httpRequest.setEventListener(chapterListener);
		url = URL.appendURLParam(url);
		LOG.D("chapad2", "requestChapterAdv url: " + url);
		httpRequest.getForString(url);
	}

}
