package com.qualarex.connect;

/**
 * Wrapper for resources' ids.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background = 0x7f020002;
    public static int error = 0x7f020014;
    public static int ic_launcher_background = 0x7f020015;
    public static int primary = 0x7f020018;
    public static int secondary = 0x7f020019;
    public static int surface = 0x7f02001a;
    public static int tertiary = 0x7f02001b;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_lock = 0x7f04001b;
    public static int ic_play_pause = 0x7f04001f;
    public static int ic_power = 0x7f040020;
    public static int ic_restart = 0x7f040021;
    public static int ic_skip_next = 0x7f040022;
    public static int ic_skip_previous = 0x7f040023;
    public static int ic_sleep = 0x7f040024;
    public static int ic_volume_down = 0x7f040025;
    public static int ic_volume_off = 0x7f040026;
    public static int ic_volume_up = 0x7f040027;
    public static int ic_wake = 0x7f040028;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_foreground = 0x7f080001;
    public static int ic_launcher_round = 0x7f080002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0003;
    public static int app_shortcut_icon_label = 0x7f0a0004;
    public static int gcm_defaultSenderId = 0x7f0a004d;
    public static int google_api_key = 0x7f0a004e;
    public static int google_app_id = 0x7f0a004f;
    public static int google_crash_reporting_api_key = 0x7f0a0050;
    public static int google_storage_bucket = 0x7f0a0051;
    public static int project_id = 0x7f0a0059;
    public static int transport_service_notification_channel_desc = 0x7f0a0072;
    public static int transport_service_notification_channel_name = 0x7f0a0073;
    public static int transport_service_notification_title = 0x7f0a0074;
  }

  public static final class style {
    private style() {}

    public static int Theme_Connect = 0x7f0b0008;
  }
}
