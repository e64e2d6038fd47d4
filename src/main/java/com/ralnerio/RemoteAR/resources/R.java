package com.ralnerio.RemoteAR.resources;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int notification_icon = 0x7f060070;
        private drawable() {
        }
    }

    public static final class raw {
        public static final int ring2 = 0x7f0b0001;

        private raw() {
        }
    }


}
