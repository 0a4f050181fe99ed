/*
 * Holds the reader's configuration objects and indexes the theme, style and layout preference
 * files into three ordered maps. A single shared instance comes from getInstance(). load() builds
 * the maps by scanning the shared-preferences directory, then loads the read and general configs.
 * The getters for the read config, general config and user store create their objects lazily on
 * first call, so they work even if load() was never called. The three map getters do not load
 * lazily: their maps stay empty until load() has run.
 */
package com.torbedor.iReader.read.Config;

import android.content.SharedPreferences;

import readconfig.ReadLayout;
import readconfig.NoteUtils;
import readconfig.ThemeColorResolver;
import camera.VoiceManager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.util.CodecUtil;

public class ConfigMgr
{
    /**
     * Whitelist checked by isValidedThemes(): a preferences file appears in the theme map only if
     * its name is listed here, and Config_General falls back to "theme_read_white" when the stored
     * style name is not listed. "theme_user" is included, so the custom theme passes the check.
     */
    public static final String[] themeNames = {
            "theme_read_white", "theme_read_yellow", "theme_read_green", "theme_bg_yejian7",
            "theme_bg1", "theme_bg2", "theme_bg3", "theme_bg_huyan", "theme_read_white", "theme_user"
    };

    /**
     * Created by the first getInstance() call and reused after that.
     */
    public static ConfigMgr                  instance;
    public Config_General                    generalConfig;
    public VoiceManager                      userStore;
    public Config_Read                       readConfig;
    /**
     * Keyed by preference file name without extension. The LinkedHashMap keeps the weight-sorted
     * order in which loadThemeSummaries inserts entries, so iteration yields the lowest weight
     * first.
     */
    public Map<String, Config_Read_Summary>  themes  = new LinkedHashMap<>();
    public Map<String, Config_Read_Summary>  styles  = new LinkedHashMap<>();
    public Map<String, Config_Read_Summary>  layouts = new LinkedHashMap<>();
    public boolean                           mBakDBBookOpening;

    /**
     * get user behaviour store module
     *
     */
    private void initUserStore()
    {
        userStore = VoiceManager.getInstance();
    }

    /**
     * load general config
     */
    private void loadGeneralConfig()
    {
        generalConfig = Config_General.load();
    }

    /**
     * load read config
     */
    private void loadReadConfig()
    {
        readConfig = Config_Read.load();
    }
    
    /**
     * The FilenameFilter is used only for its side effects: accept() always returns false, so
     * list() returns nothing, and each "theme*" file is sorted into the th, st and ly lists while
     * being visited. A file whose prefs hold "DayThemeName" goes to themes (only if whitelisted),
     * one with "StyleName" goes to styles, and one with "LayoutName" goes to layouts. One file can
     * feed all three. Example: weights 5, 0 and the custom -1000 sort to custom, 0, 5. Running
     * this again calls put on the same maps, so an existing key keeps its earlier position and
     * only its value is replaced.
     */
    private synchronized void loadThemeSummaries()
    {
        final ArrayList<Config_Read_Summary> th = new ArrayList<>();
        final ArrayList<Config_Read_Summary> st = new ArrayList<>();
        final ArrayList<Config_Read_Summary> ly = new ArrayList<>();
        
        new File(PATH.getSharePrefsDir()).list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                if (filename.startsWith("theme") == true)
                {
                    // The custom theme file is handled without opening its preferences. It gets a
                    // fixed label and weight -1000, so after sorting it comes ahead of any file
                    // with a non-negative weight. It is added to styles and layouts whatever its
                    // contents, and it never reaches the generic key checks below.
                    if ("theme_user".equals(FILE.getNameNoPostfix(filename)) == true)
                    {
                        Config_Read_Summary summary = new Config_Read_Summary();
                        String nameNoPostfix = FILE.getNameNoPostfix(filename);
                        summary.file = nameNoPostfix;
                        summary.file = nameNoPostfix;
                        summary.name = "@string/custom";
                        summary.thumb = "";
                        summary.weight = -1000;
                        
                        if (isValidedThemes(nameNoPostfix) == true)
                            th.add(summary);
                        
                        st.add(summary);
                        ly.add(summary);
                        return false;
                    }
                    
                    // The preference name is the file name without its extension, matching how the
                    // custom file is keyed above.
                    SharedPreferences prefs = APP.getAppContext().getSharedPreferences(FILE.getNameNoPostfix(filename), APP.getPreferenceMode());
                    
                    if (prefs.contains("DayThemeName") == true)
                    {
                        Config_Read_Summary summary = new Config_Read_Summary();
                        summary.file = FILE.getNameNoPostfix(filename);
                        summary.name = prefs.getString("DayThemeName", "@string/custom");
                        summary.thumb = prefs.getString("DayThumb", "");
                        summary.weight = prefs.getInt("ThemeWeight", 0);
                        
                        if (isValidedThemes(summary.file) == true)
                            th.add(summary);
                    }
                    
                    if (prefs.contains("StyleName") == true)
                    {
                        Config_Read_Summary summary = new Config_Read_Summary();
                        summary.file = FILE.getNameNoPostfix(filename);
                        summary.name = prefs.getString("StyleName", "@string/custom");
                        summary.thumb = prefs.getString("StyleThumb", "");
                        summary.weight = prefs.getInt("StyleWeight", 0);
                        st.add(summary);
                    }
                    
                    if (prefs.contains("LayoutName") == true)
                    {
                        Config_Read_Summary summary = new Config_Read_Summary();
                        summary.file = FILE.getNameNoPostfix(filename);
                        summary.name = prefs.getString("LayoutName", "@string/custom");
                        summary.weight = prefs.getInt("LayoutWeight", 0);
                        ly.add(summary);
                    }
                }
                
                return false;
            }
        });

        // Sorts ascending by weight via Config_Read_Summary.compareTo, before insertion, so the
        // map order follows the weight order.
        Collections.sort(th);
        for (int i = 0, count = th.size(); i < count; i++)
        {            
            Config_Read_Summary summary = th.get(i);
            if (summary != null)
            {
                this.themes.put(summary.file, summary);
            }            
        }
        Collections.sort(st);
        for (int i = 0, count = st.size(); i < count; i++)
        {            
            Config_Read_Summary summary = st.get(i);
            if (summary != null)
            {
                this.styles.put(summary.file, summary);
            }            
        }
        Collections.sort(ly);

        
        for (int i = 0, count = ly.size(); i < count; i++)
        {            
            Config_Read_Summary summary = ly.get(i);
            if (summary != null)
            {
                this.layouts.put(summary.file, summary);
            }            
        }
    }
    
    /**
     * Exact, case-sensitive match against themeNames. A null name simply finds no match.
     */
    public static boolean isValidedThemes(String name)
    {
        return Arrays.asList(themeNames).contains(name);
    }

    /**
     * get read layout config by file name
     */
    public ReadLayout getConfigReadLayout(String fileName)
    {
        if (readConfig == null)
        {
            loadReadConfig();
        }
        return readConfig.getConfigReadLayout(fileName);
    }

    /**
     * get read tyle config by file name
     */
    public NoteUtils getConfigReadStyle(String fileName)
    {
        if (readConfig == null)
        {
            loadReadConfig();
        }
        return readConfig.getConfigReadStyle(fileName);
    }

    /**
     * get read theme config by file name
     */
    public ThemeColorResolver getConfigReadTheme(String fileName)
    {
        if (readConfig == null)
        {
            loadReadConfig();
        }
        return readConfig.getConfigReadTheme(fileName);
    }

    /**
     * get user behaviour store module
     */
    public VoiceManager getConfig_UserStore()
    {
        if (userStore == null)
        {
            initUserStore();
        }
        return userStore;
    }

    public Config_General getGeneralConfig()
    {
        if (generalConfig == null)
            loadGeneralConfig();

        return generalConfig;
    }
    
    public Map<String, Config_Read_Summary> getLayouts()
    {
        return layouts;
    }

    public Config_Read getReadConfig()
    {
        if (readConfig == null)
            loadReadConfig();

        return readConfig;
    }
    
    public Map<String, Config_Read_Summary> getStyles()
    {
        return styles;
    }

    public Map<String, Config_Read_Summary> getThemes()
    {
        return themes;
    }

    /**
     * get instance
     */
    public static ConfigMgr getInstance()
    {
        if (instance == null)
        {
            instance = new ConfigMgr();
        }
        return instance;
    }

    /**
     * whether the page turn effect is horizontal scrolling
     */
    @VersionCode(20300)
    public static boolean isBookEffectModeScrollHor()
    {
        int value = Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_hor_value));
        return value == ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
    }

    public boolean isNightMode()
    {
        // Goes through the shared instance rather than this object's fields. Any theme name
        // starting with this prefix counts as night mode.
        return ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
    }
    
    /**
     * Summaries are scanned first. Config_General.load validates its style name through the static
     * isValidedThemes, so that step does not rely on the maps being filled.
     */
    public void load()
    {
        loadThemeSummaries();
        loadReadConfig();
        loadGeneralConfig();
    }
    
    /**
     * Zips the read settings, the custom theme and the general settings files from the preferences
     * directory. Each path is built by plain string joining, so getSharePrefsDir() must end with a
     * separator. Returns true when zipFiles completes and false if it throws any exception.
     */
    public boolean saveToZipFile(String filePath)
    {
        List<String> list = new ArrayList<String>();
        list.add(PATH.getSharePrefsDir() + "ReadSetting.xml");
        list.add(PATH.getSharePrefsDir() + "theme_user.xml");
        list.add(PATH.getSharePrefsDir() + "GeneralSetting.xml");
        
        try
        {
            CodecUtil.zipFiles(list, filePath);
            return true;
        }
        catch(Exception e)
        {
            
        }
        
        return false;
    }
}
