/*
 * Static range and clamping helpers that forward to RangesKt___RangesKt, except rangeTo, which
 * goes to RangesKt__RangesJVMKt. The int and long overloads are picked by argument type.
 */
package kotlin.ranges;

public final class RangesKt extends RangesKt___RangesKt {
    public static int coerceAtLeast(int $this$coerceAtLeast, int minimumValue) {
        // The call names RangesKt___RangesKt explicitly because an unqualified coerceAtLeast here
        // would resolve to this class's own static method and recurse without end.
        return RangesKt___RangesKt.coerceAtLeast($this$coerceAtLeast, minimumValue);
    }

    public static long coerceAtLeast(long $this$coerceAtLeast, long minimumValue) {
        return RangesKt___RangesKt.coerceAtLeast($this$coerceAtLeast, minimumValue);
    }

    public static int coerceAtMost(int $this$coerceAtMost, int maximumValue) {
        return RangesKt___RangesKt.coerceAtMost($this$coerceAtMost, maximumValue);
    }

    public static long coerceAtMost(long $this$coerceAtMost, long maximumValue) {
        return RangesKt___RangesKt.coerceAtMost($this$coerceAtMost, maximumValue);
    }

    public static int coerceIn(int $this$coerceIn, int minimumValue, int maximumValue) {
        return RangesKt___RangesKt.coerceIn($this$coerceIn, minimumValue, maximumValue);
    }

    public static IntProgression downTo(int $this$downTo, int to) {
        return RangesKt___RangesKt.downTo($this$downTo, to);
    }

    /**
     * This is the only floating-point overload here; float arguments give a
     * ClosedFloatingPointRange<Float>.
     */
    public static ClosedFloatingPointRange<Float> rangeTo(float $this$rangeTo, float that) {
        return RangesKt__RangesJVMKt.rangeTo($this$rangeTo, that);
    }

    public static IntRange until(int $this$until, int to) {
        return RangesKt___RangesKt.until($this$until, to);
    }
}
