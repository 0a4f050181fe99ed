package net.loader;

/**
 * What an HttpLoader request delivers: the body as a String, as bytes, or Error with the error
 * text when it failed.
 */
public enum DataType {
    Strings, Bytes, Error
}
