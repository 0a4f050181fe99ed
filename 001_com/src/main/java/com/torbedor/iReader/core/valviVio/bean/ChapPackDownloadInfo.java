package com.torbedor.iReader.core.valviVio.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * One page of a chapter pack download, parsed by fastjson: the chapters of the page with their
 * download URLs, and whether the page is the last one.
 */
public class ChapPackDownloadInfo {
    public int code;
    public String msg;

    @JSONField(name = "body")
    public DownloadInfos downloadInfos;

    public static class DownloadInfos {
        public int bookId;
        public boolean end;
        public List<ChapDownloadInfo> chapDownInfoList;
    }

    public static class ChapDownloadInfo {
        public int chapterId;
        public String url;
    }
}
