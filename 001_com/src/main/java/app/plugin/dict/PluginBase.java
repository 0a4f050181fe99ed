package app.plugin.dict;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.plugin.PluginInfo;
import app.util.CodecUtil;
import download.list.DownloadTask;

/**
 * A plugin delivered as a package file (an APK or jar) at PluginUtil.getZipPath(pluginId), whose
 * manifest entry (plugin.meta, or assets/plugin.meta for web and hotfix plugins) describes it.
 * <p>
 * install() puts the package into the plugin dir as &lt;pathInfo&gt;.apk or .jar, pathInfo being
 * the manifest's version, unpacks its native libraries, writes the pathinfo and plugin.meta files
 * and registers it with PluginManager. The package file stays where it was.
 */
public class PluginBase extends AbsPlugin {

    /** Installed manifest kept beside the package in the plugin dir. */
    public static final String META_FILE = "plugin.meta";

    public String pluginDir;

    /** Info last installed or set; subclasses may keep their own copy in it. */
    public PluginInfo pluginInfo;

    public PluginBase(String pluginId) {
        super(pluginId);
        pluginDir = PluginUtil.getPlugDir(pluginId);
    }

    /**
     * Name of the manifest entry inside this plugin's package.
     */
    public String getManifestEntry() {
        return PluginUtil.isWebPlugin(pluginId) || PluginUtil.isHotFix(pluginId)
                ? PluginUtil.PLUGINWEB_MAINIFEST_FILE : PluginUtil.PLUGIN_MAINIFEST_FILE;
    }

    /**
     * The manifest entry of a package read from a zip stream, which is closed; null when it has
     * none.
     */
    public static PluginInfo readManifest(InputStream zipStream, String entryName) {
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(zipStream);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entryName.equals(entry.getName())) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    return PluginInfo.parse(new String(out.toByteArray(), "UTF-8"));
                }
            }
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            FILE.close(zip);
        }
        return null;
    }

    /**
     * Info of the downloaded package, or null when there is no package file or no manifest in it.
     */
    public PluginInfo getPackageInfo() {
        String zipPath = PluginUtil.getZipPath(pluginId);
        if (!FILE.isExist(zipPath)) {
            return null;
        }
        try {
            PluginInfo info = readManifest(new FileInputStream(zipPath), getManifestEntry());
            if (info != null && TextUtils.isEmpty(info.pluginId)) {
                info.pluginId = pluginId;
            }
            return info;
        } catch (IOException e) {
            LOG.e(e);
            return null;
        }
    }

    /**
     * Info of the downloaded package when there is one, so a fresh download can be compared with
     * what is installed; else of the installed plugin; null when neither exists.
     */
    public PluginInfo getPluginInfo() {
        PluginInfo info = getPackageInfo();
        if (info == null) {
            info = PluginManager.getInstalledPlugin().get(pluginId);
        }
        return info;
    }

    public void setPluginInfo(PluginInfo info) {
        this.pluginInfo = info;
    }

    @Override
    public boolean hasUpdate(double version) {
        return isInstall(NO_CHECK_VERSION, false) && version > getCurrVersion();
    }

    @Override
    public double getCurrVersion() {
        PluginInfo info = PluginManager.getInstalledPlugin().get(pluginId);
        return info == null ? 0 : info.getVersion();
    }

    @Override
    public String getPluginName() {
        PluginInfo info = PluginManager.getInstalledPlugin().get(pluginId);
        return info != null && !TextUtils.isEmpty(info.name) ? info.name : pluginId;
    }

    /**
     * Installed, and at version or newer unless version is NO_CHECK_VERSION.
     */
    @Override
    public boolean isInstall(double version, boolean msgNotice) {
        if (!PluginManager.isInstall(pluginId)) {
            return false;
        }
        return version <= NO_CHECK_VERSION || getCurrVersion() >= version;
    }

    /**
     * Installed at least at the version of the copy that ships with the app, if one does.
     */
    public boolean isInstalled() {
        Double defaultVersion = PluginManager.getDefaultPlugin().get(pluginId);
        return isInstall(defaultVersion == null ? NO_CHECK_VERSION : defaultVersion, false);
    }

    @Override
    public boolean isReady() {
        return isInstall(NO_CHECK_VERSION, false) && FILE.isExist(PluginUtil.getAPKPath(pluginId));
    }

    @Override
    public boolean install() {
        PluginInfo info = getPackageInfo();
        if (info == null) {
            return false;
        }
        String pathInfo = info.version;
        // The version names a file and a directory in the plugin dir.
        if (TextUtils.isEmpty(pathInfo) || !pathInfo.equals(new File(pathInfo).getName()) || pathInfo.startsWith(".")) {
            return false;
        }
        pluginDir = PluginUtil.getPlugDir(pluginId);
        FILE.createDir(pluginDir);
        String apkPath = PluginUtil.getAPKPath(pluginId, pathInfo);
        if (FILE.copy(PluginUtil.getZipPath(pluginId), apkPath) == -1) {
            return false;
        }
        if (!unpackLibs(apkPath, PluginUtil.getLibFileInside(pluginId, pathInfo))) {
            FILE.delete(apkPath);
            return false;
        }
        info.pluginId = pluginId;
        info.pathInfo = pathInfo;
        if (!FILE.writeFile(info.toString(), pluginDir + META_FILE) || !PluginUtil.writePathInfo(pluginId, pathInfo)) {
            return false;
        }
        deleteOldPackages(apkPath);
        PluginContext.removeTask(pluginId);
        if (PluginUtil.isHotFix(pluginId)) {
            // A newly installed fix starts with no crashes counted against it.
            FILE.delete(PluginUtil.getCrashTimeFilePath(APP.getAppContext()));
        }
        PluginManager.onPluginInstalled(pluginId, info);
        pluginInfo = info;
        return true;
    }

    /**
     * Copies the package's native libraries for this device's ABI (PluginUtil.getLibFile) into
     * libDir.
     */
    private boolean unpackLibs(String apkPath, String libDir) {
        String prefix = PluginUtil.getLibFile(PluginUtil.getCpuArchitecture()) + "/";
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(new FileInputStream(apkPath));
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith(prefix) || !name.endsWith(".so")) {
                    continue;
                }
                String fileName = new File(name).getName();
                FILE.createDir(libDir);
                if (FILE.copy(new NoCloseInputStream(zip), libDir + File.separator + fileName) == -1) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            LOG.e(e);
            return false;
        } finally {
            FILE.close(zip);
        }
    }

    /**
     * Removes packages of earlier versions from the plugin dir.
     */
    private void deleteOldPackages(String currentApk) {
        File[] files = new File(pluginDir).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (f.isFile() && !f.getAbsolutePath().equals(new File(currentApk).getAbsolutePath())
                    && (name.endsWith(PluginUtil.PLUGINWEB_APK_SUFF) || name.endsWith(PluginUtil.PLUGIN_APK_SUFF))) {
                PluginUtil.deleteFile(f);
            }
        }
    }

    /**
     * Unzips the whole package into dir; false when the package is missing, broken or lacks its
     * manifest.
     */
    public boolean unpackPlugin(String pluginId, String dir) {
        return new CodecUtil().unzipPlugin(pluginId, getManifestEntry(), PluginUtil.getZipPath(pluginId), dir, true);
    }

    @Override
    public boolean uninstall() {
        try {
            PluginManager.unInstalledPlugin(pluginId);
            FILE.delete(PluginUtil.getZipPath(pluginId));
            PluginUtil.deleteDirectory(new File(PluginUtil.getPlugDir(pluginId)));
            setPluginInfo(null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            PluginContext.removeTask(pluginId);
        }
        return false;
    }

    /**
     * Where copyPackageTo puts the package: the file &lt;pluginId&gt;.i in the directory dir.
     */
    public String getDestPath(String pluginId, String dir) {
        return (dir.endsWith(File.separator) ? dir : dir + File.separator) + pluginId + PluginUtil.PLUGIN_SUFF;
    }

    /**
     * Copies the downloaded package into the directory sourcePath.
     */
    public boolean copyPackageTo(String sourcePath) {
        return FILE.copy(PluginUtil.getZipPath(pluginId), getDestPath(pluginId, sourcePath)) != -1;
    }

    /**
     * At app start: a package that was downloaded but not installed yet (the app stopped before
     * the install finished) and is newer than the installed plugin is installed now.
     */
    public void onAppInit() {
        PluginInfo downloaded = getPackageInfo();
        if (downloaded == null || downloaded.getVersion() <= getCurrVersion()) {
            return;
        }
        DownloadTask task = FileDownloadManager.getInstance().getProperty(PluginUtil.getZipPath(pluginId));
        if (task != null && task.progress.status == 4) {
            PluginInstallManager.getInstance().install(this, task);
        }
    }

    /**
     * Builds the installed plugin's class loader in the background, so its first use does not
     * wait for the dex to be optimized.
     */
    public void preload() {
        if (!isInstall(NO_CHECK_VERSION, false)) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    new PluginContext(pluginId).getAPPContext();
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }.start();
    }

    /**
     * Lets FILE.copy read one zip entry without closing the zip stream.
     */
    private static class NoCloseInputStream extends java.io.FilterInputStream {
        NoCloseInputStream(InputStream in) {
            super(in);
        }

        @Override
        public void close() {
        }
    }
}
