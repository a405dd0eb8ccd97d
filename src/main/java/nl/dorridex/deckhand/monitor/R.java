package nl.dorridex.deckhand.monitor;

/**
 * Resource IDs.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f010000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f020000;
    public static int ic_launcher_background = 0x7f020001;
    public static int ic_launcher_foreground = 0x7f020002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f030000;
    public static int looking = 0x7f030001;
  }

  public static final class style {
    private style() {}

    public static int Theme_Monitor = 0x7f040000;
  }
}
