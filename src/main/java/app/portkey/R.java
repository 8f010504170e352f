package app.portkey;

/** This class is generated during the build process. */
public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int portkey_icon_background = 2130837510;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_alert = 2130968577;

    public static int ic_arrow = 2130968578;

    public static int ic_back = 2130968579;

    public static int ic_breach = 2130968580;

    public static int ic_chevron = 2130968587;

    public static int ic_clock = 2130968588;

    public static int ic_copy = 2130968589;

    public static int ic_cut = 2130968590;

    public static int ic_dots = 2130968591;

    public static int ic_download = 2130968592;

    public static int ic_eye = 2130968593;

    public static int ic_gauge = 2130968594;

    public static int ic_key = 2130968595;

    public static int ic_launcher_background = 2130968596;

    public static int ic_launcher_foreground = 2130968597;

    public static int ic_launcher_monochrome = 2130968598;

    public static int ic_lock = 2130968599;

    public static int ic_more = 2130968600;

    public static int ic_paths = 2130968601;

    public static int ic_portkey = 2130968602;

    public static int ic_power = 2130968603;

    public static int ic_refresh = 2130968604;

    public static int ic_server = 2130968605;

    public static int ic_shield = 2130968606;

    public static int ic_split = 2130968607;

    public static int ic_tag = 2130968608;

    public static int ic_wall = 2130968609;

    public static int ic_wrench = 2130968610;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131296257;

    public static int channel_measure_progress = 2131296265;

    public static int split_selected_count = 2131296266;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_Portkey = 2131361797;
  }

  public static final class xml {
    private xml() {
    }

    public static int backup_rules = 2131492864;

    public static int data_extraction_rules = 2131492865;

    public static int file_paths = 2131492866;
  }
}
