package com.torbedor.iReader.batch.model;

import java.util.List;

/**
 * The asset answer of an album: the ids of the audios the user owns.
 */
public class AssetsAudio {
    public List<Integer> assetList;
}
