/*
 * Decides whether the device has rebooted since the last check by comparing a stored marker (boot
 * epoch plus monotonic clock reading) with current readings from the Environment. Unless the clock
 * reading is negative, evaluate stores the new marker before comparing.
 */
package expo.modules.jingweiclock;

public final class BootContinuity {
  public static final String SAME_BOOT = "SAME_BOOT";
  public static final String REBOOTED = "REBOOTED";
  public static final String INDETERMINATE = "INDETERMINATE";

  private BootContinuity() {}

  public interface Environment {
    Marker readMarker();
    boolean writeMarker(Marker marker);
    Long bootEpoch();
    long monotonicMs();
  }

  public static final class Marker {
    public final long bootEpoch;
    public final long monotonicMs;

    public Marker(long bootEpoch, long monotonicMs) {
      this.bootEpoch = bootEpoch;
      this.monotonicMs = monotonicMs;
    }
  }

  public static String evaluate(Environment environment) {
    Marker previous = environment.readMarker();
    Long bootEpoch = environment.bootEpoch();
    long monotonicMs = environment.monotonicMs();
    if (monotonicMs < 0) return INDETERMINATE;
    // A null boot epoch is stored as -1. If the write fails, the result is INDETERMINATE even when
    // a previous marker exists.
    if (!environment.writeMarker(new Marker(bootEpoch == null ? -1 : bootEpoch, monotonicMs))) {
      return INDETERMINATE;
    }
    if (previous == null) return REBOOTED;
    // A monotonic clock that went backwards must have restarted. For example, 90000 ms stored and
    // 5000 ms now gives REBOOTED.
    if (previous.monotonicMs > monotonicMs) return REBOOTED;
    if (bootEpoch == null || previous.bootEpoch == -1) return INDETERMINATE;
    return previous.bootEpoch == bootEpoch ? SAME_BOOT : REBOOTED;
  }
}
