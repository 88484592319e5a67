package io.github.torvelor.inkpagespen;

public final class R {
  public static final class color {
    public static int black = 0x7f050020;
    public static int white = 0x7f05005f;
    public static int purple_500 = 0x7f05004d;
    public static int purple_700 = 0x7f05004e;
    public static int teal_200 = 0x7f05005b;
    public static int teal_700 = 0x7f05005c;
    public static int purple_200 = 0x7f05004c;
    public static int ic_launcher_background = 0x7f050035;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_pen = 0x7f070061;
    public static int ic_launcher_foreground = 0x7f070060;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0b0000;
    public static int ic_launcher_round = 0x7f0b0001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0c002a;

    private string() {
    }
  }

  private R() {
  }
}
