package io.callevan.popravim;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int icon_background=0x7f02000f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground=0x7f04001c;

    public static int ic_notification=0x7f04001d;
  }

  public static final class font {
    private font() {}

    public static int manrope=0x7f050000;

    public static int manrope_bold=0x7f050001;

    public static int prata=0x7f050002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f090000;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId=0x7f0b0020;

    public static int google_api_key=0x7f0b0021;

    public static int google_app_id=0x7f0b0022;

    public static int google_crash_reporting_api_key=0x7f0b0023;

    public static int google_storage_bucket=0x7f0b0024;

    public static int project_id=0x7f0b0062;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f0c0000;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules=0x7f0e0000;
  }
}
