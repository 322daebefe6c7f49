// Stand-in for the Mobile Security Alliance (MSA) OAID SDK's supplier type, which no registry serves.
package com.bun.supplier;

public interface IdSupplier {
    String getOAID();
}
