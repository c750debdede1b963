package expo.modules.jingweiclock;

public final class R {
  private R() {}
}
