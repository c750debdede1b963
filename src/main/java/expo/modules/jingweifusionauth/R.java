package expo.modules.jingweifusionauth;

public final class R {
  private R() {}
}
