package net.velnetec.blackeye;

public final class R {
  private R() {}

  public static final class id { public static int native_channel_toggle = 0x7f07006d; private id(){} }
  public static final class layout {
    public static int native_channel_toggle_button = 0x7f09000b;
    public static int native_texture_player = 0x7f09000c;
    private layout(){}
  }
  public static final class drawable {
    public static int blackeye_launcher = 0x7f050000;
    public static int firestick_remote = 0x7f050052;
    public static int ic_channel_toggle = 0x7f050053;
    public static int tv_banner = 0x7f050060;
    public static int update_install_guide = 0x7f050061;
    public static int update_install_missing = 0x7f050062;
    private drawable(){}
  }
  public static final class string {
    public static int app_name = 0x7f0b0000; public static int blocked_link = 0x7f0b0001;
    public static int exit_app_accept = 0x7f0b0002; public static int exit_app_logout = 0x7f0b0003;
    public static int exit_app_logout_unavailable = 0x7f0b0004; public static int exit_app_question = 0x7f0b0005;
    public static int exit_app_stay = 0x7f0b0006; public static int exit_app_title = 0x7f0b0007;
    public static int file_chooser_unavailable = 0x7f0b003c; public static int live_categories_hint = 0x7f0b003d;
    public static int live_channel_fallback = 0x7f0b003e; public static int live_channel_no_previous = 0x7f0b003f;
    public static int live_channel_playing = 0x7f0b0040; public static int live_channel_row = 0x7f0b0041;
    public static int live_channel_toggle_description = 0x7f0b0042; public static int live_channels_accessibility = 0x7f0b0043;
    public static int live_channels_all = 0x7f0b0044; public static int live_channels_category = 0x7f0b0045;
    public static int live_channels_hint = 0x7f0b0046; public static int live_channels_local_time = 0x7f0b0047;
    public static int live_channels_other = 0x7f0b0048; public static int live_channels_title = 0x7f0b0049;
    public static int live_event_no_time = 0x7f0b004a; public static int live_events_title = 0x7f0b004b;
    public static int live_favorite_added = 0x7f0b004c; public static int live_favorite_failed = 0x7f0b004d;
    public static int live_favorite_removed = 0x7f0b004e; public static int live_signal_unavailable = 0x7f0b004f;
    private string(){}
  }
  public static final class style { public static int AppTheme = 0x7f0c0000; private style(){} }
  public static final class xml { public static int network_security_config = 0x7f0e0000; public static int update_paths = 0x7f0e0001; private xml(){} }
}
