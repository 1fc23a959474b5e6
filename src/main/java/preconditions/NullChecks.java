/*
 * Returns the reference unchanged; a null throws a NullPointerException without a message.
 */
package preconditions;

public final class NullChecks {
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
