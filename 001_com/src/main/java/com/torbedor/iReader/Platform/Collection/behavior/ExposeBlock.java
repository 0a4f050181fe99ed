package com.torbedor.iReader.Platform.Collection.behavior;

import com.torbedor.iReader.reject.VersionCode;

import java.util.List;

import app.report2.LegacyRecord;

/**
 * 模块
 */
@VersionCode(780)
@Deprecated
public class ExposeBlock {

    /**
     * 模块名称
     */
    public String        name;
    /**
     * 模块位置
     */
    public String        pos;
    /**
     * 模块ID
     */
    public String        id;
    /**
     * 模块类型
     */
    public String        type;

    /**
     * 推荐书
     */
    public List<LegacyRecord> res;
}
