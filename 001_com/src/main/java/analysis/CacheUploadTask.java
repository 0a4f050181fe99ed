/*
 * Scans a cache directory for report files, picks a size-capped batch and hands it to a subclass's
 * upload(), then deletes that batch when processUploadFiles is called. run() first loads, from
 * SPHelperTemp, the comma-joined names of files whose earlier deletion failed. collectCacheFiles
 * skips those names and files under minFileSize, and deletes expired, empty or unreadable entries.
 * prepareUploadFiles moves candidates from cacheFiles into uploadFiles and calls upload().
 * processUploadFiles deletes uploadFiles and appends names that could not be deleted to the same
 * store key, which keeps them out of the next run.
 */
package analysis;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.StringUtil;

/**
 * 缓存文件统一处理
 *
 */
public abstract class CacheUploadTask implements Runnable {
    /** 待上传缓存文件 */
    public List<File> uploadFiles;
    /** 删除失败文件列表的存储key */
    public String failedFilesKey = "deleteFailfiles";
    /** 已发送记录 */
    public List<String> sentFileNames;
    /**
     * Comma-joined names of files whose deletion failed; run() loads it from the store and
     * recordFailedFile extends it and writes it back.
     */
    public String fileNames;
    /** 最小上报缓存文件大小 */
    public long minFileSize = 5120L;
    /**
     * Stays null until the first readable, unexpired .sjbd file is seen, and may then still be
     * empty; entries come in the order listFiles visits them.
     */
    public List<File> cacheFiles;
    /**
     * May be null, in which case the default cache directory, store key and minimum size are used.
     */
    public UploadConfig config;

    public CacheUploadTask(){}

    /**
     * A positive id is appended to the key so each configuration keeps its own failed-delete
     * record, e.g. id 3 gives deleteFailfiles3; the config's minimum size replaces the 5120-byte
     * default.
     */
    public CacheUploadTask(UploadConfig config){
        this.config = config;
        if(null != this.config){
            if(this.config.getId() > 0){
                failedFilesKey = failedFilesKey + this.config.getId();
            }
            this.minFileSize = this.config.getMinFileSize();
        }
    }

    /** 执行上传 */
    public abstract void upload();

    /** 删除文件，删除失败时记录文件名 */
    private void recordFailedFile(File file) {
        // A file that is already gone is neither deleted nor recorded, and mob_analysis.sjbd is
        // not recorded, so a failed delete does not keep it out of later uploads.
        if (file != null && file.exists()) {
            if (!file.delete()) {
                if (!file.getName().equals("mob_analysis.sjbd")) {
                    // Each failure is appended and the whole list is rewritten under
                    // failedFilesKey, so the record carries over to later runs.
                    fileNames = StringUtil.isEmpty(fileNames) ? file.getName() : fileNames + "," + file.getName();
                    SPHelperTemp.getInstance().setString(failedFilesKey, fileNames);
                }
            }
        }
    }

    /**
     * 查找本地日志
     */
    private void collectCacheFiles(File cacheDir) {
        // The filter does the work: accept() fills cacheFiles and deletes stale entries as a side
        // effect while the directory is listed.
        cacheDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                File file = pathname;
                boolean isCacheFile = false;
                // 过期不传
                if (ClientDataHelper.toDateInt(file.lastModified()) + AnalysisConstants.CACHE_EXPIRE_DAYS <= ClientDataHelper.toDateInt(-1)) {
                    file.delete();
                    isCacheFile = false;
                } else if (file.length() > 0 && file.canRead()) {
                    String fileName = file.getName();
                    // Files without the .sjbd suffix are neither collected nor deleted.
                    if (!fileName.endsWith(".sjbd")) {
                        isCacheFile = false;
                    } else {
                        isCacheFile = true;
                        if (null == cacheFiles) {
                            cacheFiles = new ArrayList<>();
                        }
                        // 文件大小不够或已记录的文件不上传
                        if (file.length() >= minFileSize
                                && (null == sentFileNames || !sentFileNames.contains(fileName))) {
                            cacheFiles.add(file);
                        }
                    }
                } else {
                    // Empty or unreadable entries are deleted.
                    file.delete();
                    isCacheFile = false;
                }
                return isCacheFile;
            }
        });
    }

    /**
     * 找到待上传的日志文件
     */
    private void prepareUploadFiles() {
        LOG.d("prepareUploadFile...");
        if (null == uploadFiles) {
            uploadFiles = new ArrayList<>();
        }
        long total = 0L;
        long fileLen = 0L;
        // 单次传输大小上限
        for (File f : cacheFiles) {
            fileLen = f.length();
            total += fileLen;
            // The first file is always taken, even if it alone exceeds the cap. Example with a cap
            // of 100 and sizes 60, 30, 50: totals 60 and 90 are added, 140 breaks the loop, so two
            // files go out.
            if ((total > AnalysisConstants.MAX_UPLOAD_SIZE && !uploadFiles.isEmpty())) {
                break;
            }
            LOG.d("mUploadTempFiles add::" + f.getName());
            uploadFiles.add(f);
        }
        // upload() runs on the run() thread and sees uploadFiles already filled; the batch is
        // deleted only when processUploadFiles is called.
        upload();
    }

    /**
     * 删除待上传的文件，记录删除失败的文件
     */
    public void processUploadFiles(){
        // uploadFiles is filled only by prepareUploadFiles, so calling this earlier does nothing.
        if(null != uploadFiles && !uploadFiles.isEmpty()){
            for (File f : uploadFiles) {
                recordFailedFile(f);
            }
        }
    }

    /**
     * Returns the live list, which is null until prepareUploadFiles has run.
     */
    public List<File> getUploadFiles(){
        return uploadFiles;
    };

    /**
     * 读取日志文件
     */
    public String readCacheFileContent(File cacheFile) {
        StringBuilder logStr = new StringBuilder();
        String log = "";
        if (null != cacheFile && cacheFile.exists()) {
            BufferedReader br = null;
            CacheInputStream cipherStream = null;
            InputStreamReader inputStream = null;
            FileInputStream fis = null;
            try {
                // When DISABLE_CACHE_CIPHER is false, the bytes pass through CacheInputStream
                // before InputStreamReader decodes them with the platform default charset.
                fis = new FileInputStream(cacheFile);
                // 是否需要解密处理
                if (AnalysisConstants.DISABLE_CACHE_CIPHER) {
                    inputStream = new InputStreamReader(fis);
                } else {
                    cipherStream = new CacheInputStream(fis);
                    inputStream = new InputStreamReader(cipherStream);
                }
                br = new BufferedReader(inputStream);
                String line = null;
                // Each line is followed by a comma, so lines a and b become "a,b," before
                // trimming.
                while ((line = br.readLine()) != null) {
                    logStr.append(line);
                    logStr.append(",");
                }
                // log is set only after the whole file is read, so a read error returns an empty
                // string rather than partial content.
                log = logStr.toString();
            } catch (FileNotFoundException e) {
                LOG.E("UserCenter", "readCacheFile::: 找不到指定文件");
            } catch (IOException e) {
                LOG.E("UserCenter", "readCacheFile::: 读取文件失败");
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (cipherStream != null) {
                        cipherStream.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e2) {
                    LOG.E("UserCenter", "readCacheFile::: 关闭IO流时IOException");
                }
            }
        }
        // 最后的内容上报处理，去掉最后的","
        if (!TextUtils.isEmpty(log)) {
            // Cuts at the last comma, which removes the trailing one; a file holding one empty
            // line gives "," and so an empty result.
            int idx = log.lastIndexOf(",");
            log = log.substring(0, idx);
        }
        return log;
    }

    public void run(){
        // The record is read before scanning so that collectCacheFiles can exclude those names.
        fileNames = SPHelperTemp.getInstance().getString(failedFilesKey, "");
        if(!StringUtil.isEmpty(fileNames)){
            String[] fileNameArray = fileNames.split(",");
            if(null != fileNameArray && fileNameArray.length > 0 ){
                // Arrays.asList gives a fixed-size list backed by the array; it is only queried
                // with contains.
                sentFileNames = Arrays.asList(fileNameArray);
            }
        }
        File cacheDir;
        // A configured path takes precedence; otherwise ClientDataHelper.getCacheDirPath()
        // supplies the shared .mob_analysis directory.
        if(null != config && !TextUtils.isEmpty(config.getCacheDirPath())){
            cacheDir = new File(config.getCacheDirPath());
        }else{
            cacheDir = new File(ClientDataHelper.getCacheDirPath());
        }
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            collectCacheFiles(cacheDir);
            // cacheFiles can exist yet be empty when every .sjbd file was too small or already
            // recorded.
            boolean hasCacheFile = null != cacheFiles && !cacheFiles.isEmpty();
            if (hasCacheFile) {
                //统计上传
                prepareUploadFiles();
            }
        }
    }

}
