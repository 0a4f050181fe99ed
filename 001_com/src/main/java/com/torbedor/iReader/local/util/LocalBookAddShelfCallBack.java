/*
 * Callbacks marking the start and end of a shelf add, with paths and success and failure counts.
 */
package com.torbedor.iReader.local.util;

import java.util.ArrayList;

public interface LocalBookAddShelfCallBack {

    void startAdd();

    void endAddShelf(ArrayList<String> filePath, int success, int failure);
}
