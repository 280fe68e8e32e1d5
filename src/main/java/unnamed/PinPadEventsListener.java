package unnamed;

/**
 * Events of the PinPad and its wrong-PIN dialog (PinDialog).
 */
public interface PinPadEventsListener {
    /** A PIN the verifier accepted. */
    void onPinEntered(String pin);

    /** A PIN the verifier rejected; the wrong-PIN dialog is shown next. */
    void onPinRejected();

    /** "Use the password" in the wrong-PIN dialog. */
    void onUsePassword();
}
