/*
 * Reads plain text books through the engine, with a static plug-in service that turns raw text
 * into feature strings. readFeatureAt reads text at a catalog index, using a length and direction
 * from the service, and passes it to getFeatureStr. getFeatureList samples a few catalog entries.
 * Opening refreshes metadata, adds covers, loads highlights and opens at bookItem's stored
 * position.
 */
package app.reader.notes;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.Plug.Service.IPlugDFService;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.PATH;

import app.reader.ReadCoverHelper;

import java.util.ArrayList;

public class DocFeatureReader extends ChapterPatchBook {

    /**
     * Shared across instances; while it is null every feature read returns null.
     */
    public static IPlugDFService featureService;

    public DocFeatureReader(String bookPosition) {
        super(bookPosition);
    }

    @Override
    public int getBookType() {
        return CONSTANT.BOOKTYPE_TXT;
    }

    private final String readFeatureAt(int index) {
        if (featureService == null) {
            return null;
        }
        // The length comes from the service, and the service's direction flag is passed inverted.
        String s = engine.readStringFromTxt(index, featureService.getDocStrLen(), !featureService.getDocDirction());
        if (s == null) {
            return null;
        }
        return featureService.getFeatureStr(s);
    }

    private final ArrayList<String> getFeatureList() {
        ArrayList<String> features = new ArrayList<String>();
        int catalogCount = engine.getCatalogCount();
        // With more than five entries, indices 1, 2, 3 and the last two are sampled; with 10
        // entries that is 1, 2, 3, 8 and 9. Index 0 is skipped here. Entries may be null.
        if (catalogCount > 5) {
            features.add(readFeatureAt(1));
            features.add(readFeatureAt(2));
            features.add(readFeatureAt(3));
            int last = engine.getCatalogCount() - 1;
            features.add(readFeatureAt(last - 1));
            features.add(readFeatureAt(last));
        }
        else if (catalogCount > 0) {
            // With one to five entries every index from 0 is read; for example, 3 entries give 0,
            // 1 and 2.
            for (int i = 0, last = engine.getCatalogCount() - 1; i <= last; i++) {
                features.add(readFeatureAt(i));
            }
        }
        return features;
    }

    @Override
    public boolean supportsOpenPosition() {
        if (engine == null) {
            return false;
        }
        
        if (!ReadCoverHelper.isZeroType(bookItem.mBookID)) {
            Book_Property property = obtainBookProperty();
            if (property != null) {
                bookItem.mAuthor = property.getBookAuthor();
                bookItem.mName = property.getBookName();
                bookItem.mBookID = property.getBookId();
                bookItem.mType = property.getBookType();
                DBAdapter.getInstance().updateBook(bookItem);
            }
        }

        engine.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
        engine.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");
        loadHighlights();
        // Unlike BookNoteReader, this opens at bookItem.mReadPosition rather than the readPosition
        // field.
        return engine.openPosition(bookItem.mReadPosition, restorePosition);
    }

}
