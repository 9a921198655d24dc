package ru.pelridex.app;

public final class R {
  private R() {}

  public static final class string {
    public static final int app_name = 2131755036;

    public static final int default_web_client_id = 2131755053;

    public static final int gcm_defaultSenderId = 2131755064;

    public static final int google_app_id = 2131755066;

    public static final int google_crash_reporting_api_key = 2131755067;

    public static final int google_storage_bucket = 2131755068;

    public static final int project_id = 2131755173;

    public static final int google_api_key = 2131755065;

    public static final int firebase_database_url = 2131755063;

    public static final int click_again_close_app = 2131755051;

    public static final int loading = 2131755072;

    public static final int refresh = 2131755174;

    public static final int failed = 2131755061;

    public static final int failed_network = 2131755062;

    public static final int app_update = 2131755037;

    public static final int app_update_message = 2131755038;

    public static final int update = 2131755182;

    public static final int cancel = 2131755046;

    public static final int download_update = 2131755055;

    public static final int download_started = 2131755054;

    private string() {}
  }

  public static final class style {
    public static final int Theme_PelriDex = 2131821154;

    private style() {}
  }

  public static final class drawable {
    public static final int logo_circle = 2131165331;

    public static final int logo = 2131165330;

    private drawable() {}
  }

  public static final class mipmap {
    public static final int ic_launcher_round = 2131558401;

    public static final int ic_launcher = 2131558400;

    public static final int ic_play_icon = 2131558402;

    private mipmap() {}
  }

  public static final class id {
    public static final int container = 2131230845;

    public static final int textView = 2131231165;

    public static final int buttonRefresh = 2131230819;

    public static final int image = 2131230937;

    public static final int text = 2131231158;

    public static final int webView = 2131231205;

    private id() {}
  }

  public static final class xml {
    public static final int network_config = 2131951619;

    public static final int data_extraction_rules = 2131951617;

    public static final int file_provider_paths = 2131951618;

    public static final int backup_rules = 2131951616;

    private xml() {}
  }

  public static final class color {
    public static final int purple = 2131034736;

    public static final int purple_200 = 2131034737;

    public static final int teal_200 = 2131034752;

    public static final int purple_700 = 2131034739;

    public static final int purple_500 = 2131034738;

    public static final int black = 2131034145;

    public static final int white = 2131034756;

    public static final int teal_700 = 2131034753;

    private color() {}
  }

  public static final class layout {
    public static final int failed_layout = 2131427373;

    public static final int failed_network_layout = 2131427374;

    public static final int activity_main = 2131427356;

    public static final int loading_layout = 2131427375;

    private layout() {}
  }
}
