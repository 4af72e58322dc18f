package net.velnetec.blackeye;

public final class R {
  private R() {
  }

  public static final class xml {
    public static int network_security_config = 0x7f110000;
    public static int update_paths = 0x7f110001;

    private xml() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0e001b;
    public static int blocked_link = 0x7f0e001c;
    public static int exit_app_accept = 0x7f0e0063;
    public static int exit_app_logout = 0x7f0e0064;
    public static int exit_app_logout_unavailable = 0x7f0e0065;
    public static int exit_app_question = 0x7f0e0066;
    public static int exit_app_stay = 0x7f0e0067;
    public static int exit_app_title = 0x7f0e0068;
    public static int file_chooser_unavailable = 0x7f0e009d;
    public static int live_categories_hint = 0x7f0e009f;
    public static int live_channel_fallback = 0x7f0e00a0;
    public static int live_channel_no_previous = 0x7f0e00a1;
    public static int live_channel_playing = 0x7f0e00a2;
    public static int live_channel_row = 0x7f0e00a3;
    public static int live_channel_toggle_description = 0x7f0e00a4;
    public static int live_channels_accessibility = 0x7f0e00a5;
    public static int live_channels_all = 0x7f0e00a6;
    public static int live_channels_category = 0x7f0e00a7;
    public static int live_channels_hint = 0x7f0e00a8;
    public static int live_channels_local_time = 0x7f0e00a9;
    public static int live_channels_other = 0x7f0e00aa;
    public static int live_channels_title = 0x7f0e00ab;
    public static int live_event_no_time = 0x7f0e00ac;
    public static int live_events_title = 0x7f0e00ad;
    public static int live_favorite_added = 0x7f0e00ae;
    public static int live_favorite_failed = 0x7f0e00af;
    public static int live_favorite_removed = 0x7f0e00b0;
    public static int live_signal_unavailable = 0x7f0e00b1;

    private string() {
    }
  }

  public static final class id {
    public static int native_channel_toggle = 0x7f090110;
    public static int native_next_episode = 0x7f090111;
    public static int native_previous_episode = 0x7f090112;

    private id() {
    }
  }

  public static final class layout {
    public static int native_channel_toggle_button = 0x7f0c003c;
    public static int native_episode_button = 0x7f0c003d;
    public static int native_texture_player = 0x7f0c003e;

    private layout() {
    }
  }

  public static final class drawable {
    public static int blackeye_launcher = 0x7f070056;
    public static int evo_plus_launcher = 0x7f0700aa;
    public static int evo_plus_tv_banner = 0x7f0700ab;
    public static int evo_plus_wordmark = 0x7f0700ac;
    public static int firestick_remote = 0x7f0700fe;
    public static int ic_channel_toggle = 0x7f070109;
    public static int ic_episode_next = 0x7f07010d;
    public static int tv_banner = 0x7f070215;
    public static int update_install_guide = 0x7f070216;
    public static int update_install_missing = 0x7f070217;

    private drawable() {
    }
  }

  public static final class style {
    public static int AppTheme = 0x7f0f0005;
    public static int CastRouteTheme = 0x7f0f00a5;

    private style() {
    }
  }
}
