package expo.modules.jingweiavatar;

public final class R {
  private R() {}
}
