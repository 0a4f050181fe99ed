package com.torbedor.iReader.Platform.Collection.behavior;

import java.util.Map;

/**
 * One click/show/expose record of the page-block-resource model; it is serialized field by field
 * (see Util.clickEvent), so the field names are the keys of the log.
 */
public class EventMapData {
    public String biz_type;
    public String page_type;
    public String page_name;
    public String page_key;
    public String block_type;
    public String block_name;
    public String cli_res_type;
    public String cli_res_id;
    public String cli_res_name;
    public Map<String, String> ext;
}
