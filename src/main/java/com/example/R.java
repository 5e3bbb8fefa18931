package com.example;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f020002;

    public static int purple_200 = 0x7f020007;

    public static int purple_500 = 0x7f020008;

    public static int purple_700 = 0x7f020009;

    public static int teal_200 = 0x7f02000a;

    public static int teal_700 = 0x7f02000b;

    public static int white = 0x7f02000e;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f040008;

    public static int ic_launcher_foreground = 0x7f040009;

    public static int img_hero_usb_boot = 0x7f04000a;
  }

  public static final class font {
    private font() {}

    public static int jetbrains_mono = 0x7f050000;

    public static int space_grotesk = 0x7f050001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_round = 0x7f090001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;

    public static int app_subtitle = 0x7f0a0002;

    public static int clear_ventoy = 0x7f0a000a;

    public static int format_exfat = 0x7f0a0010;

    public static int grant_usb_permission = 0x7f0a0011;

    public static int hero_banner_desc = 0x7f0a0012;

    public static int install_ventoy_free = 0x7f0a0015;

    public static int nav_iso_manager = 0x7f0a004f;

    public static int nav_logs_about = 0x7f0a0050;

    public static int nav_usb_device = 0x7f0a0051;

    public static int nav_ventoy_actions = 0x7f0a0052;

    public static int scan_usb_devices = 0x7f0a0057;

    public static int select_disk_image = 0x7f0a0058;

    public static int update_ventoy = 0x7f0a0063;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0d0000;

    public static int data_extraction_rules = 0x7f0d0001;

    public static int device_filter = 0x7f0d0002;
  }
}
