package com.quavinia.base.event;

/**
 * A hot patch of this version has been installed; a restart applies it.
 */
public class UpdatePatchEvent {

    private String patchVersion;

    public UpdatePatchEvent(String patchVersion) {
        this.patchVersion = patchVersion;
    }

    public String getPatchVersion() {
        return patchVersion;
    }
}
