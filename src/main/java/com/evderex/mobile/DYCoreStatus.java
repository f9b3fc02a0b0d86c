package com.evderex.mobile;

/**
 * This class provides the error codes.
 */
public class DYCoreStatus {
    /**
     * No errors occurred.
     */
    public static final int DY_SUCCEED = 0;
    /**
     * Generic failure.
     */
    public static final int DY_EFAIL = 1;
    /**
     * Invalid arguments.
     */
    public static final int DY_EINVAL = 2;
    /**
     * Entity does not exist.
     */
    public static final int DY_ENOENT = 3;
    /**
     * Communication failure.
     */
    public static final int DY_ECOMM = 4;
    /**
     * Entity already exists.
     */
    public static final int DY_EDUP = 5;
    /**
     * Unknown error.
     */
    public static final int DY_EUNKNOWN = 6;
    /**
     * Resource is busy.
     */
    public static final int DY_EBUSY = 7;
    /**
     * Crypto error.
     */
    public static final int DY_ECRYPT = 8;
    /**
     * Size error.
     */
    public static final int DY_ESIZE = 9;
    /**
     * Aborted by the user.
     */
    public static final int DY_EUSERABORT = 10;
    /**
     * Touch ID is unavailable.
     */
    public static final int DY_ETOUCHID_NOAVAIL = 11;
    /**
     * Incorrect pin code.
     */
    public static final int DY_EINCORRECT_PIN = 12;
    /**
     * Keys synchronization error.
     */
    public static final int DY_EKEYSYNC = 13;
    /**
     * State has changed.
     */
    public static final int DY_ESTATE_CHANGED = 14;
    /**
     * Operation timed out.
     */
    public static final int DY_ETIMEOUT = 15;
    /**
     * Locked.
     */
    public static final int DY_ELOCKED = 16;
    /**
     * Protocol error.
     */
    public static final int DY_EPROTOCOL = 17;
    /**
     * Invalid signature.
     */
    public static final int DY_EINVALIDSIG = 18;
    /**
     * Expired.
     */
    public static final int DY_EEXPIRED = 19;
    /**
     * Library is not initialized or initialized incorrectly.
     */
    public static final int DY_EINIT = 20;
    /**
     * Operating system error.
     */
    public static final int DY_EOS = 21;
    /**
     * The device has no pass-code set.
     */
    public static final int DY_ETOUCHID_PASSCODE_NOT_SET = 22;
    /**
     * Touch ID failure because the device does not have any enrolled fingers.
     */
    public static final int DY_ETOUCHID_NOT_ENROLLED = 23;
    /**
     * Touch ID is locked.
     */
    public static final int DY_ETOUCHID_LOCKED = 24;
    /**
     * The server is missing required data.
     */
    public static final int DY_ESERVER_MISSING_DATA = 25;
    /**
     * Operation disabled.
     */
    public static final int DY_EDISABLED = 26;
    /**
     * Invalid credentials.
     */
    public static final int DY_EINVALID_CRED = 27;
    /**
     * Server key mismatch.
     */
    public static final int DY_ESERVER_KEY_MISMATCH = 28;
    /**
     * Settings mismatch.
     */
    public static final int DY_ESETTING_MISMATCH = 29;
    /**
     * Refresh required.
     */
    public static final int DY_EREFRESH_REQUIRED = 30;
    /**
     * Proof of work required.
     */
    public static final int DY_EPOW_REQUIRED = 31;
    /**
     * User is not authenticated.
     */
    public static final int DY_EUSER_NOT_AUTHENTICATED = 32;
    /**
     * Missing permission.
     */
    public static final int DY_EPERMISSION_NOT_GRANTED = 500;

    public static DYStatus constructByValue(int code) {
        return new DYStatus(code, "");
    }

    public static DYStatus constructSucceed() {
        return new DYStatus(DY_SUCCEED, "");
    }

    public static DYStatus constructFailed(String msg) {
        return new DYStatus(DY_EFAIL, msg);
    }

    public static DYStatus constructFailed() {
        return new DYStatus(DY_EFAIL, "");
    }

    public static DYStatus constructFailed(Throwable e) {
        return new DYStatus(DY_EFAIL, e.getMessage());
    }
}
