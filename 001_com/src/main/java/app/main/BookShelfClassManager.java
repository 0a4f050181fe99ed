package app.main;

import android.text.TextUtils;

import app.bookshelf.BookIndex;

import gallery.WatcherHub;

import com.torbedor.iReader.read.Config.ConfigMgr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BookShelfClassManager {
    /**
     * 类别配置项的JSON Key定义
     */
    public class ClassKeys {
        /**
         * 类别名称
         */
        public static final String KEY_CLASS_NAME = "className";

        /**
         * 类别类型
         */
        public static final String KEY_CLASS_TYPE = "classType";
    }

    //未设置
    public static final byte TYPE_NONE = 0;
    //启用
    public static final byte TYPE_ENABLED = 1;
    //常规类别
    public static final byte TYPE_NORMAL = 1;
    //特殊类别
    public static final byte TYPE_SPECIAL = 2;
    //文件夹类别
    public static final byte TYPE_FOLDER = 3;
    //实例化
    public static BookShelfClassManager instance = null;

    /**
     * 保存书架分类的名称和类型
     * 每个key代表一个分类名称，value代表分类类型
     */
    public LinkedHashMap<String, Integer> classMap;

    public BookShelfClassManager() {
        classMap = new LinkedHashMap<>();
    }

    public static BookShelfClassManager getInstance() {
        synchronized (BookShelfClassManager.class) {
            if (instance == null) {
                instance = new BookShelfClassManager();
            }
        }
        return instance;
    }

    /**
     * 清空
     */
    public synchronized void clearClasses() {
        if (classMap == null)
            return;
        classMap.clear();
    }

    /**
     * 根据类别名称获取类别类型
     */
    public synchronized int getClassType(String classString) {
        if (!classMap.containsKey(classString))
            //classMap中没有则返回类型为2
            return 2;

        //否则返回类型
        return classMap.get(classString).intValue();
    }

    /**
     * 读取保存的书架分类列表信息
     * <p>
     * 使用 org.json 解析配置中的分类列表，分类名称的哈希值作为分类ID。
     * 解析出错时静默处理，返回已成功解析的数据。
     *
     * @return 书架索引实体列表，包含所有分类信息
     */
    public List<BookIndex> loadClassList() {
        String json = ConfigMgr.getInstance().getGeneralConfig().mBookShlefClassList;
        List<BookIndex> indexs = new ArrayList<>();
        try {
            //定义JSON
            JSONArray jsonArray = new JSONArray(json);
            int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                BookIndex entity = new BookIndex();
                JSONObject jo = (JSONObject) jsonArray.get(i);
                entity.key = jo.getString(ClassKeys.KEY_CLASS_NAME);
                entity.mark = Byte.parseByte(jo
                        .getString(ClassKeys.KEY_CLASS_TYPE));
                entity.start = entity.key.hashCode();
                indexs.add(entity);
            }
        } catch (Exception e) {
        }

        return indexs;
    }

    /**
     * 是否存在类别
     */
    public synchronized boolean hasClasses() {
        return classMap.size() > 0;
    }

    /**
     * 获取类别名字列表
     */
    public Set<String> getClassNames() {
        return classMap.isEmpty() ? null : classMap.keySet();
    }

    /**
     * 添加一个分类到列表
     */
    public synchronized void putClass(String className, Integer classType) {
        if (classMap.containsKey(className)) {
            classMap.remove(className);
        }
        //仅启用的类别加入列表
        if (classType == TYPE_ENABLED) {
            classMap.put(className, classType);
        }
        //更新类别
        WatcherHub.getInstance().notifyWatchers(classMap.size());
    }

    /**
     * 删除一个分类
     */
    public synchronized void removeClass(String className) {
        if (classMap.containsKey(className)) {
            classMap.remove(className);
        }
    }

    /**
     * 将书架分类列表保存到配置中
     * <p>
     * 名称为空的分类被跳过；出现异常时停止遍历，保存已构建的部分。
     *
     * @param indexs 书架索引实体列表，包含所有分类信息
     */
    public void saveClassList(List<BookIndex> indexs) {
        int count = indexs == null ? 0 : indexs.size();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < count; i++) {
            try {
                BookIndex entity = indexs.get(i);
                if (!TextUtils.isEmpty(entity.key)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(ClassKeys.KEY_CLASS_NAME, entity.key);
                    jsonObject.put(ClassKeys.KEY_CLASS_TYPE, entity.mark);
                    jsonArray.put(jsonObject);
                }
            } catch (Exception e) {
                break;
            }
        }
        ConfigMgr.getInstance().getGeneralConfig().changeBookShelfClassList(jsonArray.toString());
    }

    /**
     * 获取书架内分类总数
     *
     * @return 分类总数整数值
     */
    public synchronized int size() {
        return classMap.size();
    }

}
