package com.torbedor.iReader.plugin.search;

/**
 * Handed by the search plugin together with a book to open. The platform side takes it without
 * calling back into it, so it declares no methods.
 */
public interface ClearInvalidBookListener {
}
