package com.torbedor.iReader.module.idriver;

/**
 * Reply channel passed along with a transact call between the host and a module.
 */
public interface Callback {
}
