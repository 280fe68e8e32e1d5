package unnamed;

/**
 * The result type of helpers that show an error themselves and have nothing to return (always null).
 */
public final class ErrorResult {
    /**
     * Never called, so no instance exists and such results are always null.
     */
    private ErrorResult() {
    }
}
