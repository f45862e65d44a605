package com.solvero.launcher3;

/**
 * The launcher's icon grid for this display; holds its device profile.
 */
public class DynamicGrid {
    private final DeviceProfile mProfile;

    DynamicGrid(DeviceProfile profile) {
        mProfile = profile;
    }

    public DeviceProfile getDeviceProfile() {
        return mProfile;
    }
}
