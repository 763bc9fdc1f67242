// Stand-in for the MSA OAID SDK (com.bun.miitmdid), a device service: plain, called members only.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
