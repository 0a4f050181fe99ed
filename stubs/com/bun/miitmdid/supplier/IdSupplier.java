// Stand-in for the MSA OAID SDK's id supplier, which no registry serves (see MdidSdkHelper).
package com.bun.miitmdid.supplier;

public interface IdSupplier {

    boolean isSupported();

    String getOAID();

    void shutDown();
}
