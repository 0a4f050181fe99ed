/*
 * Describes one file or folder from local storage. load fills the name, extension, type code, size
 * and pinyin sort key from a File and marks status STATUS_NONE; until then status stays
 * STATUS_READY. Two static helpers map an extension or a full path to a type code, each with a
 * different fallback. The three comparators put folders before files, then order by modification
 * time (newest first), sort key, or byte length (smallest first).
 */
package app.bookshelf;

import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.JNI.core;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/** 本地书籍模型 */
public final class LocalBook implements Serializable, BookSource {
    /** 已加载 */
    public static final int STATUS_NONE = 0x00;
    /** 尚未加载 */
    public static final int STATUS_READY = 0x01;
    public static final long serialVersionUID = -856572194359751574L;
    /** 本地书籍地址*/
    public File file;
    /** 名称*/
    public String bookName;
    /** 文件扩展名*/
    public String fileName;
    /** 类型（epub：5，zyepub：24）*/
    public int bookType;
    public String source;
    /** 文件夹为子文件数量，文件为字节长度*/
    public long fileSize;
    /** 是否为文件夹*/
    public boolean isFolder = false;
    /** 选中状态*/
    public boolean isSelected = false;
    public boolean isImported;
    public boolean isUnlocked;
    /** 排序所用拼音*/
    public String sortKey;
    /**
     * Starts as STATUS_READY and becomes STATUS_NONE at the start of load, so isValidLocal is
     * false until load has run.
     */
    public int status = STATUS_READY;

    public LocalBook() {
    }

    /**
     * Passing null as sortKey makes load compute the key from bookName.
     */
    public LocalBook(final File file) {
        load(file, null);
        isSelected = false;
    }

    /**
     * 按扩展名返回书籍类型，未知为 -1
     */
    public static int typeFromExtension(String extension){
        // Lowercases first, so "EPUB" and "Jpeg" match: "JPEG" gives 6 and "txt" gives -1.
        // extension must not be null.
        extension = extension.toLowerCase();
        if(extension.equals("epub")) {
            return 5;
        } else if (extension.equals("jpg") || extension.equals("png")
                || extension.equals("gif") || extension.equals("bmp")
                || extension.equals("jpeg")) {
            return 6;
        } else if (extension.equals("zyepub")) {
            return 24;
        } else {
            return -1;
        }
    }

    /**
     * Get type from path.
     */
    public static final int typeFromPath(String path){
        // Takes the text after the last dot of the file name, or the whole name when there is no
        // dot, e.g. "/sd/a.Voice" gives 26. Anything else returns 11, not -1, and images are not
        // recognized, so "x.jpg" yields 11 here but 6 from typeFromExtension.
        String extension = new File(path).getName();
        final int index = extension.lastIndexOf('.');
        if(-1 != index){
            extension = extension.substring(index + 1);
        }

        extension = extension.toLowerCase();
        if(0 == extension.compareToIgnoreCase("epub")){
            return 5;
        } else if(0 == extension.compareTo("zyepub")){
            return 24;
        } else if(0 == extension.compareToIgnoreCase("voice")) {
            return 26;
        } else if(0 == extension.compareToIgnoreCase("album")) {
            return 27;
        }

        return 11;
    }

    @Override
    public String getAbsolutePath(){
        // Unlike getFilePath, this needs file to be set.
        return file.getAbsolutePath();
    }

    @Override
    public String getFilePath() {
        return (null == file) ? "" : file.getAbsolutePath();
    }

    /** 已加载且为文件 */
    public boolean isValidLocal(){
        return status == STATUS_NONE && isFile();
    }

    /** 得到上一级路径*/
    public String getParentDir() {
        String filePath = getFilePath();
        // Keeps the trailing slash: "/sd/books/a.epub" gives "/sd/books/"; a path with no slash,
        // including the "" returned for a null file, gives "".
        return filePath.substring(0, filePath.lastIndexOf("/") + 1);
    }

    public String getBookName() {
        return bookName;
    }

    @Override
    public int getBookType() {
        return bookType;
    }

    public int getFileType(){
        return bookType;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public final boolean isEpub(){
        return bookType == CONSTANT.BOOKTYPE_OEB;
    }

    public boolean isFile() {
        return !isFolder;
    }

    public final boolean isImage(){
        return bookType == CONSTANT.BOOKTYPE_IMG;
    }

    public boolean isReady() {
        return status == STATUS_READY;
    }

    public void load(final File file, final String sortKey) {
        try {
            // Status is set before anything that can throw, so a load that fails midway still
            // counts as loaded.
            status = STATUS_NONE;
            this.file = file;
            if(file.isDirectory()) {
                isFolder = true;
                final File[] files = this.file.listFiles();
                if(null != files) {
                    // For a folder, fileSize is the child count; if listFiles returns null it
                    // keeps its earlier value, and the folder name keeps any dot.
                    fileSize = files.length;
                }
                bookName = this.file.getName();
            } else {
                isFolder = false;
                String extension = this.file.getName();
                // Example: "Novel.EPUB" gives extension "EPUB", bookType 5, fileName "EPUB" and
                // bookName "Novel"; "README" has no dot, so the whole name is the extension, the
                // type is -1, and bookName stays "README".
                final int index = extension.lastIndexOf('.');
                if(-1 != index){
                    extension = extension.substring(index+1);
                }
                bookType = LocalBook.typeFromExtension(extension);
                fileName = extension;
                bookName = this.file.getName();
                if(-1 != index){
                    bookName = bookName.substring(0, index);
                }
                fileSize = this.file.length();
            }

            if (null == sortKey) {
                this.sortKey = core.getPinYinStr(bookName);
            } else {
                this.sortKey = sortKey;
            }

        } catch(Exception e) {
            // Exceptions are only printed; fields assigned before the failure keep their new
            // values.
            e.printStackTrace();
        }
    }

    /**
     * Folders first, then descending lastModified; file must be set on both items because it is
     * read before the folder checks.
     */
    public static class ModifiedTimeComparator implements Comparator<LocalBook> {

        @Override
        public int compare(LocalBook localBook, LocalBook another) {
            final long rTime = localBook.file.lastModified();
            final long lTime = another.file.lastModified();
            if (localBook.isFolder() && !another.isFolder()) {
                return -1;
            } else if (another.isFolder() && !localBook.isFolder()) {
                return 1;
            } else if (rTime < lTime) {
                return 1;
            } else if (rTime > lTime) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Folders first, then sortKey in String.compareTo order, with null keys placed before any
     * non-null key.
     */
    public static class NameComparator implements Comparator<LocalBook> {

        @Override
        public int compare(LocalBook localBook, LocalBook another) {
            if (localBook.isFolder() && !another.isFolder()) {
                return -1;
            } else if (another.isFolder() && !localBook.isFolder()) {
                return 1;
            } else if (null == localBook.sortKey && null == another.sortKey) {
                return 0;
            } else if (null == localBook.sortKey) {
                return -1;
            } else if (null == another.sortKey) {
                return 1;
            } else {
                return localBook.sortKey.compareTo(another.sortKey);
            }
        }
    }

    public static class SizeComparator implements Comparator<LocalBook> {

        @Override
        public int compare(LocalBook localBook, LocalBook another) {
            // Uses File.length rather than the stored fileSize; two folders fall through to
            // comparing their File.length values in ascending order.
            final long lSize = localBook.file.length();
            final long rSize = another.file.length();
            if (localBook.isFolder() && !another.isFolder()) {
                return -1;
            } else if (another.isFolder() && !localBook.isFolder()) {
                return 1;
            } else if (lSize > rSize) {
                return 1;
            } else if (lSize < rSize) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
