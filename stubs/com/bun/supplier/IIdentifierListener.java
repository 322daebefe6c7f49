// Stand-in for the Mobile Security Alliance (MSA) OAID SDK's listener type, which no registry serves.
package com.bun.supplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupported, IdSupplier supplier);
}
