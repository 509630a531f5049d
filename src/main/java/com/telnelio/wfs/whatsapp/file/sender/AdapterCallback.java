/*
 * Lets a list adapter report a tapped row's position to its owner.
 */
package com.telnelio.wfs.whatsapp.file.sender;

public interface AdapterCallback {
    void onMethodCallback(int position);
}
