/*
 * Static set helpers that each forward unchanged to a same-named method on one of three helper
 * classes. The receiver, named $this$minus or $this$plus, is passed as the first argument.
 */
package kotlin.collections;

import java.util.Set;

public final class SetsKt extends SetsKt___SetsKt {
    public static <T> Set<T> emptySet() {
        return SetsKt__SetsKt.emptySet();
    }

    public static <T> Set<T> minus(Set<? extends T> $this$minus, Iterable<? extends T> elements) {
        return SetsKt___SetsKt.minus($this$minus, elements);
    }

    public static <T> Set<T> mutableSetOf(T... elements) {
        return SetsKt__SetsKt.mutableSetOf(elements);
    }

    public static <T> Set<T> plus(Set<? extends T> $this$plus, Iterable<? extends T> elements) {
        return SetsKt___SetsKt.plus($this$plus, elements);
    }

    /**
     * Java picks this single-element overload over the varargs one when given one argument; it
     * goes to SetsKt__SetsJVMKt.
     */
    public static <T> Set<T> setOf(T element) {
        return SetsKt__SetsJVMKt.setOf(element);
    }

    public static <T> Set<T> setOf(T... elements) {
        return SetsKt__SetsKt.setOf(elements);
    }
}
