package net.pellezo.mobile;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 2131099701;

    public static int iconBackground = 2131099751;

    public static int splashscreen_background = 2131100594;

    private color() {}
  }

  public static final class drawable {
    public static int __packages_app_src_relationships_assets_staratlasnight = 2131230760;

    public static int assets_jingweistarmapiconv2 = 2131230840;

    public static int ic_launcher_background = 2131230899;

    public static int rn_edit_text_material = 2131230989;

    public static int splashscreen_logo = 2131230990;

    private drawable() {}
  }

  public static final class font {
    public static int noto_sans_sc_400regular = 2131296256;

    public static int noto_sans_sc_500medium = 2131296257;

    public static int noto_sans_sc_600semi_bold = 2131296258;

    public static int noto_sans_sc_700bold = 2131296259;

    public static int xml_noto_sans_sc = 2131296260;

    private font() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427398;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;

    public static int ic_launcher_foreground = 2131689473;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 2131820544;

    public static int noto_sans_sc_ofl = 2131820545;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131886109;

    public static int expo_splash_screen_resize_mode = 2131886170;

    public static int expo_system_ui_user_interface_style = 2131886171;

    public static int react_native_dev_server_ip = 2131886315;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131951629;

    public static int Theme_App_SplashScreen = 2131952226;

    private style() {}
  }
}
