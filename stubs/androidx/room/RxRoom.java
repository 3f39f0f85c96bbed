package androidx.room;

/**
 * Stand-in for room-rxjava2's marker class (no room-rxjava2 fitting Room 2.4 is served here): Room's
 * compiler turns on its RxJava2 return types (Maybe) when this class is on the class path. The code it
 * generates for a Maybe query uses RxJava's own Maybe.fromCallable.
 */
public class RxRoom {
}
