package expo.modules.jingweicrypto;

public final class R {
  private R() {}
}
