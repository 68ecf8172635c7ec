/*
 * Lists the runtime permissions PermissionHelper can check or request, each constant supplying an
 * Android manifest permission name and an int flag. The flags of all constants except NULL are
 * distinct single bits from bit 0 to bit 8, so PermissionHelper.combineFlags can OR several into
 * one mask and a constant can be identified by comparing flags. Declaration order does not follow
 * bit order: CAMERA holds bit 2 and PHONE_STATE bit 3, and SMS holds bit 7 and ACCOUNT_MANAGER bit
 * 8.
 */
package com.torletro.util.permission;

public enum PermissionType {
    /**
     * Permission group: Microphone
     */
    MICROPHONE {
        @Override
        public final String getPermissionName() {
            return "android.permission.RECORD_AUDIO";
        }
        @Override
        public final int getFlag() {
            return 1<<0;
        }
    },

    /**
     * Permission group: Contacts
     */
    READ_CONTACTS {
        @Override
        public final String getPermissionName() {
            return "android.permission.READ_CONTACTS";
        }
        @Override
        public final int getFlag() {
            return 1<<1;
        }
    },

    /**
     * Permission group: PHONE_STATE & Telphone
     */
    PHONE_STATE {
        @Override
        public final String getPermissionName() {
            return "android.permission.READ_PHONE_STATE";
        }
        @Override
        public final int getFlag() {
            // PermissionHelper compares against this value to single out PHONE_STATE in both
            // checks and requests.
            return 1<<3;
        }
    },

    /**
     * Permission group: Camera
     */
    CAMERA {
        @Override
        public final String getPermissionName() {
            return "android.permission.CAMERA";
        }
        @Override
        public final int getFlag() {
            return 1<<2;
        }
    },

    /**
     * Permission group: Location
     */
    LOCATION {
        @Override
        public final String getPermissionName() {
            return "android.permission.ACCESS_FINE_LOCATION";
        }
        @Override
        public final int getFlag() {
            return 1<<4;
        }
    },

    /**
     * Permission group: Storage
     */
    STORAGE {
        @Override
        public final String getPermissionName() {
            return "android.permission.WRITE_EXTERNAL_STORAGE";
        }
        @Override
        public final int getFlag() {
            return 1<<5;
        }
    },

    /**
     * Permission group: GET_ACCOUNTS
     */
    GET_ACCOUNTS {
        @Override
        public final String getPermissionName() {
            return "android.permission.GET_ACCOUNTS";
        }
        @Override
        public final int getFlag() {
            return 1<<6;
        }
    },
    /**
     * Permission group: ACCOUNT_MANAGER
     */
    ACCOUNT_MANAGER {
        @Override
        public final String getPermissionName() {
            return "android.permission.ACCOUNT_MANAGER";
        }
        @Override
        public final int getFlag() {
            return 1<<8;
        }
    },
    /**
     * Permission group: SMS
     */
    SMS {
        @Override
        public final String getPermissionName() {
            return "android.permission.RECEIVE_SMS";
        }
        @Override
        public final int getFlag() {
            return 1<<7;
        }
    },

    /**
     * NULL carries an empty permission name and the flag -1 instead of a single bit.
     */
    NULL {
        @Override
        public final String getPermissionName() {
            return "";
        }
        @Override
        public final int getFlag() {
            return -1;
        }
    };

    /**
     * Every constant overrides both methods, so each value carries its own name and flag.
     */
    public abstract String getPermissionName();
    public abstract int getFlag();
}
