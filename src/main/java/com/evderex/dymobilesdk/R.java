package com.evderex.dymobilesdk;

/**
 * Class containing all generated Android resources.
 */
public final class R {
    private R() {
    }

    public static final class id {

        /**
         * Cancel button
         */
        public static int cancel_button = 2131296386;
        /**
         * Container of a fingerprint dialog
         */
        public static int fingerprint_container = 2131296482;
        /**
         * Fingerprint icon
         */
        public static int fingerprint_icon = 2131296484;
        /**
         * Fingerprint status text
         */
        public static int fingerprint_status = 2131296485;
        /**
         * Fingerprint description text
         */
        public static int fingerprint_description = 2131296483;
        /**
         * Button panel
         */
        public static int buttonPanel = 2131296381;
        /**
         * Space layout
         */
        public static int spacer = 2131296725;

        private id() {
        }
    }

    public static final class drawable {
        /**
         * Fingerprint icon
         */
        public static int ic_fp_40px = 2131165381;

        /**
         * Fingerprint success icon
         */
        public static int ic_fingerprint_success = 2131165380;

        /**
         * Fingerprint error icon
         */
        public static int ic_fingerprint_error = 2131165379;

        private drawable() {
        }
    }

    public static final class color {
        /**
         * Color of the fingerprint success
         */
        public static int success_color = 2131034912;
        /**
         * Color of the fingerprint failure
         */
        public static int warning_color = 2131034921;
        /**
         * Color of the fingerprint instructions
         */
        public static int hint_color = 2131034240;

        public static int colorPrimary = 2131034179;

        public static int colorPrimaryDark = 2131034180;

        public static int colorAccent = 2131034178;

        private color() {
        }
    }

    public static final class layout {
        /**
         * Container layout of the fingerprint dialog
         */
        public static int fingerprint_dialog_container = 2131492921;

        /**
         * Fingerprint dialog content
         */
        public static int fingerprint_dialog_content = 2131492922;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131886113;

        private string() {
        }
    }
}
