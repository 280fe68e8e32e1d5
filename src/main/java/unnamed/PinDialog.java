package unnamed;

import android.app.Activity;
import android.content.Context;

import com.zalvolia.my.components.buttons.PinPad;

import ru.pritelin.R;

/**
 * The wrong-PIN dialog of the PinPad: "Try again" clears the fields, "Use the password" goes to the listener.
 */
public class PinDialog {

    /** The pad whose fields "Try again" clears. */
    public interface Callback {
        void resetPin();
    }

    public final Context context;
    public final PinPadEventsListener listener;
    public final Callback callback;
    public final PinPad pinPad;

    /**
     * listener may be null; callback and pinPad are used without a check.
     */
    public PinDialog(Context context, PinPadEventsListener listener, Callback callback, PinPad pinPad) {
        this.context = context;
        this.listener = listener;
        this.callback = callback;
        this.pinPad = pinPad;
    }

    public void show() {
        if (listener != null) listener.onPinRejected();

        // the listener may have closed the screen (too many wrong PINs)
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;

        CharSequence message = context.getText(R.string.auth_pin_wrong);
        // Read out for accessibility services, since the dialog's text alone may not be announced.
        pinPad.announceForAccessibility(message);

        // Not cancelable, so the dialog only closes through a button and the fields are always
        // reset.
        DialogHelper.createBuilder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.auth_pin_retry, (d, which) -> callback.resetPin())
                .setNegativeButton(R.string.auth_use_password, (d, which) -> {
                    // Cleared first so the pad no longer holds the wrong PIN when the password
                    // route takes over.
                    callback.resetPin();
                    if (listener != null) listener.onUsePassword();
                })
                .show();
    }
}
