package gallery;

/**
 * 搜索接口
 */
public interface SearchListener {

    /**
     * 开始搜索
     * @param mode 搜索类型
     * @param key 搜索关键字
     */
    public void onStartSearch(int mode, Object key);
}
