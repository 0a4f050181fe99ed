package com.torbedor.iReader.Plug.Service;

/**
 * Document feature service: how much text to sample from a chapter, from which end, and the
 * feature string of a sample.
 */
public interface IPlugDFService {

    int getDocStrLen();

    /**
     * True to sample from the start of the chapter.
     */
    boolean getDocDirction();

    String getFeatureStr(String text);
}
