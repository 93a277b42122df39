/*
 * Status of an analytics row, with fixed integer codes stored in the status column instead of
 * ordinals. The codes are not contiguous (0, 1, 3, 4, 999999), so get maps a stored code back to
 * its constant and returns null for any other value.
 */
package com.allalin.kiosk.analytics;

public enum Status {
    NEW {
        @Override
        public int dbValue() {
            return 0;
        }
    },
    BUSY {
        @Override
        public int dbValue() {
            return 1;
        }
    },
    OPEN_SESSION {
        @Override
        public int dbValue() {
            return 3;
        }
    },
    DEBUG_MODE {
        @Override
        public int dbValue() {
            return 999999;
        }
    },
    DONE {
        @Override
        public int dbValue() {
            return 4;
        }
    };

    /**
     * Get the status for the given int value
     */
    public Status get(int status) {
        switch (status) {
            case 0:
                return NEW;
            case 1:
                return BUSY;
            case 3:
                return OPEN_SESSION;
            case 4:
                return DONE;
            case 999999:
                return DEBUG_MODE;
        }
        return null;
    }

    public abstract int dbValue();
}
