package unnamed;

/**
 * Checks a PIN entered on the PinPad.
 */
public interface PinVerifier {
    /**
     * true makes the PinPad report onPinEntered, false onPinRejected.
     */
    boolean isValid(String pin);
}
