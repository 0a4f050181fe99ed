package com.torbedor.iReader.JNI.parser;

/**
 * A place in a book that a reader resolves from a stored position string. The readers here
 * resolve none, so it carries no fields yet.
 */
public class Positon {
}
