// Stand-in for the MSA OAID SDK's result listener, which no registry serves (see MdidSdkHelper).
package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

public interface IIdentifierListener {

    void OnSupport(boolean support, IdSupplier supplier);
}
