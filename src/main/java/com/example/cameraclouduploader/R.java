package com.example.cameraclouduploader;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int gray = 0x7f05005e;
        public static int purple_200 = 0x7f0502f9;
        public static int purple_500 = 0x7f0502fa;
        public static int purple_700 = 0x7f0502fb;
        public static int teal_200 = 0x7f050308;
        public static int teal_700 = 0x7f050309;
        public static int turquoise = 0x7f05030c;
        public static int white = 0x7f050328;

        private color() {}
    }

    public static final class drawable {
        public static int ic_flashofftz = 0x7f070090;
        public static int ic_flashontz = 0x7f070091;
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;
        public static int ic_scissors = 0x7f07009c;
        public static int ic_sharetz = 0x7f07009e;

        private drawable() {}
    }

    public static final class id {
        public static int buttonContainer = 0x7f080059;
        public static int cancelButton = 0x7f08005b;
        public static int captureButton = 0x7f08005d;
        public static int editButton = 0x7f08009d;
        public static int flashButton = 0x7f0800b8;
        public static int okButton = 0x7f08013b;
        public static int photoButtonContainer = 0x7f080159;
        public static int photoPreview = 0x7f08015a;
        public static int previewView = 0x7f080160;
        public static int settingsButton = 0x7f080187;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {}
    }

    public static final class string {
        public static int abbrechen = 0x7f100000;
        public static int app_name = 0x7f10001d;
        public static int aufnahme = 0x7f10001f;
        public static int cut = 0x7f100034;
        public static int flash_button_description = 0x7f10003d;
        public static int ok = 0x7f1000e2;
        public static int preview = 0x7f1000e8;
        public static int save = 0x7f1000eb;
        public static int settings_button_description = 0x7f1000f1;

        private string() {}
    }

    public static final class style {
        public static int Theme_CameraCloudUploader = 0x7f110226;
        public static int UcropTheme = 0x7f1102ec;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;

        private xml() {}
    }
}
