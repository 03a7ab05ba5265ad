package com.solvozo.devicelock;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int fallbackText = 0x7f080054;
        public static int webview = 0x7f0800b3;
    }

    public static final class string {
        private string() {}
        public static int device_admin_description = 0x7f0c0023;
    }

    public static final class xml {
        private xml() {}
        public static int device_admin = 0x7f0f0000;
        public static int device_admin_receiver = 0x7f0f0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int solvozo_logo = 0x7f070057;
        public static int ic_solvozo_launcher = 0x7f07005e;
    }
}
