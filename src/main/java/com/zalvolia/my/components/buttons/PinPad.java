/*
 * Four-digit PIN entry view. It inflates a layout holding four PinNumberField slots and a keypad,
 * and each digit press fills the first empty slot. When the fourth slot is filled, the digit keys
 * are disabled and the joined PIN goes to pinVerifier. A valid PIN is passed to the optional
 * PinPadEventsListener; an invalid one opens a PinDialog that gets this pad as its callback, and
 * its resetPin clears every slot and re-enables the keys. The slots are the only store of entered
 * digits, shared by enterDigit, deleteDigit, getPin and verifyPin.
 */
package com.zalvolia.my.components.buttons;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvolia.my.R;
import com.zalvolia.my.components.editfields.PinNumberField;

import unnamed.PinDialog;
import unnamed.PinPadEventsListener;
import unnamed.PinVerifier;

/**
 * PIN-код pad на 4 цифры
 */
public class PinPad extends LinearLayout implements View.OnClickListener, PinDialog.Callback {
	public PinNumberField firstDigitField;
	public PinNumberField secondDigitField;
	public PinNumberField thirdDigitField;
	public PinNumberField fourthDigitField;
	public View digitButton1;
	public View digitButton2;
	public View digitButton3;
	public View digitButton4;
	public View digitButton5;
	public View digitButton6;
	public View digitButton7;
	public View digitButton8;
	public View digitButton9;
	public View digitButton0;
	public View clearButton;
	public View backButton;
	/**
	 * initViews sets an accept-all verifier, so this is non-null after construction; verifyPin
	 * calls it without a null check, so setPinVerifier must not pass null.
	 */
	public PinVerifier pinVerifier;
	/**
	 * Optional: notifyPinEntered skips a null listener, and the same value is handed to PinDialog.
	 */
	public PinPadEventsListener pinPadEventsListener;

	public boolean shouldVibrate = true;
	/**
	 * Fetched lazily on the first click and cached; set back to null when vibrating throws, so the
	 * next click fetches it again.
	 */
	public Vibrator vibrator = null;

	public PinPad(Context context) {
		super(context);
		initViews();
	}

    @Override
    public void resetPin() {
        enableButtons();
        firstDigitField.clear();
        secondDigitField.clear();
        thirdDigitField.clear();
        fourthDigitField.clear();
        firstDigitField.requestFocus();
    }

    /**
     * Slots fill left to right. For example, after 7 and 3, pressing 5 fills the third slot and
     * focuses the fourth. With all four slots full, a press changes nothing.
     */
    public final void enterDigit(int digit) {
		if(firstDigitField.isEmpty()) {
			firstDigitField.setValue(digit);
			secondDigitField.requestFocus();
		} else if(secondDigitField.isEmpty()) {
			secondDigitField.setValue(digit);
			thirdDigitField.requestFocus();
		} else if(thirdDigitField.isEmpty()) {
			thirdDigitField.setValue(digit);
			fourthDigitField.requestFocus();
		} else if(fourthDigitField.isEmpty()) {
			fourthDigitField.setValue(digit);
			// Keys are disabled before verifying, so no digit can be added while the listener or
			// dialog handles the PIN.
			disableButtons();
			verifyPin();
		}
	}

	/**
	 * Only the digit keys are disabled; clear and OK stay usable so the user can still delete or
	 * reset.
	 */
	public final void disableButtons() {
		digitButton0.setEnabled(false);
		digitButton1.setEnabled(false);
		digitButton2.setEnabled(false);
		digitButton3.setEnabled(false);
		digitButton4.setEnabled(false);
		digitButton5.setEnabled(false);
		digitButton6.setEnabled(false);
		digitButton7.setEnabled(false);
		digitButton8.setEnabled(false);
		digitButton9.setEnabled(false);
	}

	public final void enableButtons() {
		digitButton0.setEnabled(true);
		digitButton1.setEnabled(true);
		digitButton2.setEnabled(true);
		digitButton3.setEnabled(true);
		digitButton4.setEnabled(true);
		digitButton5.setEnabled(true);
		digitButton6.setEnabled(true);
		digitButton7.setEnabled(true);
		digitButton8.setEnabled(true);
		digitButton9.setEnabled(true);
	}

	public final void launchPinDialog() {
		new PinDialog(getContext(), this.pinPadEventsListener, this, this).show();
	}

	public String getPin() {
		// The leading string literal makes each + a string concatenation rather than an int sum:
		// slots 1, 2, 0, 4 give "1204", not 7. An empty slot would add "-1".
		return ""+firstDigitField.getValue() + secondDigitField.getValue() + thirdDigitField.getValue() + fourthDigitField.getValue();
	}

	/**
	 * Every constructor calls this first. Inflating with attachToRoot true makes the layout's
	 * views children of this pad, which is what lets findViewById find the ids below.
	 */
	public final void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.pin_code_layout, this, true);

		firstDigitField = findViewById(R.id.pinDigit1Field);
		secondDigitField = findViewById(R.id.pinDigit2Field);
		thirdDigitField = findViewById(R.id.pinDigit3Field);
		fourthDigitField = findViewById(R.id.pinDigit4Field);

		digitButton0 = findViewById(R.id.digitButton0);
		digitButton1 = findViewById(R.id.digitButton1);
		digitButton2 = findViewById(R.id.digitButton2);
		digitButton3 = findViewById(R.id.digitButton3);
		digitButton4 = findViewById(R.id.digitButton4);
		digitButton5 = findViewById(R.id.digitButton5);
		digitButton6 = findViewById(R.id.digitButton6);
		digitButton7 = findViewById(R.id.digitButton7);
		digitButton8 = findViewById(R.id.digitButton8);
		digitButton9 = findViewById(R.id.digitButton9);

		clearButton = findViewById(R.id.digitClearButton);
		backButton = findViewById(R.id.digitOkButton);

		digitButton0.setOnClickListener(this);
		digitButton1.setOnClickListener(this);
		digitButton2.setOnClickListener(this);
		digitButton3.setOnClickListener(this);
		digitButton4.setOnClickListener(this);
		digitButton5.setOnClickListener(this);
		digitButton6.setOnClickListener(this);
		digitButton7.setOnClickListener(this);
		digitButton8.setOnClickListener(this);
		digitButton9.setOnClickListener(this);
		digitButton0.setOnClickListener(this);

		clearButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		// accepts any PIN until a verifier is set
		pinVerifier = new PinVerifier() {
			@Override
			public boolean isValid(String inputPin) {
				return true;
			}
		};
	}

    /**
     * Clears the last filled slot, scanning from the fourth back to the first; for example, with
     * three digits entered, the third slot is cleared and focused. Keys are re-enabled first
     * because a full PIN had disabled them, and with no digits entered only that step takes
     * effect.
     */
    public final void deleteDigit() {
        enableButtons();
        if(!fourthDigitField.isEmpty()) {
            fourthDigitField.clear();
            fourthDigitField.requestFocus();
        } else if(!thirdDigitField.isEmpty()) {
            thirdDigitField.clear();
            thirdDigitField.requestFocus();
        } else if(!secondDigitField.isEmpty()) {
            secondDigitField.clear();
            secondDigitField.requestFocus();
        } else if(!firstDigitField.isEmpty()) {
            firstDigitField.clear();
            firstDigitField.requestFocus();
        }
    }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public PinPad(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public PinPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public final void notifyPinEntered(String pin) {
		if(this.pinPadEventsListener != null) {
			this.pinPadEventsListener.onPinEntered(pin);
		}
	}

	public final void verifyPin() {
		// A partial PIN is never checked; enterDigit calls this only once the fourth slot is set,
		// but the method is public.
		if(!firstDigitField.isEmpty() && !secondDigitField.isEmpty() && !thirdDigitField.isEmpty() && !fourthDigitField.isEmpty()) {
			final String pin = getPin();
			if(pinVerifier.isValid(pin)) {
				notifyPinEntered(pin);
			} else {
				// On rejection the slots stay full and the keys stay disabled until resetPin or
				// deleteDigit runs.
				launchPinDialog();
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
        // The clear button removes one digit, while the button with id digitOkButton, held in
        // backButton, resets the whole PIN. Unknown ids do nothing here but still trigger the
        // vibration below.
        switch (id) {
            case R.id.digitButton0: {
                enterDigit(0);
                break;
            }
            case R.id.digitButton1: {
                enterDigit(1);
                break;
            }
            case R.id.digitButton2: {
                enterDigit(2);
                break;
            }
            case R.id.digitButton3: {
                enterDigit(3);
                break;
            }
            case R.id.digitButton4: {
                enterDigit(4);
                break;
            }
            case R.id.digitButton5: {
                enterDigit(5);
                break;
            }
            case R.id.digitButton6: {
                enterDigit(6);
                break;
            }
            case R.id.digitButton7: {
                enterDigit(7);
                break;
            }
            case R.id.digitButton8: {
                enterDigit(8);
                break;
            }
            case R.id.digitButton9: {
                enterDigit(9);
                break;
            }
            case R.id.digitClearButton: {
                deleteDigit();
                break;
            }
            case R.id.digitOkButton: {
                resetPin();
                break;
            }
        }

		// Each click vibrates for 60 milliseconds. Catching Throwable keeps a failed fetch or
		// vibrate call, such as a missing VIBRATE permission, from breaking the click.
		if(shouldVibrate) {
			try {
				if(vibrator == null) {
					vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
				}
				vibrator.vibrate(60);
			} catch (Throwable th) {
				vibrator = null;
			}
		}
	}

	public void setPinPadEventsListener(PinPadEventsListener pinPadEventsListener) {
		this.pinPadEventsListener = pinPadEventsListener;
	}

	public void setPinVerifier(PinVerifier pinVerifier) {
		this.pinVerifier = pinVerifier;
	}

	/**
	 * Defaults to true; false skips both the lazy Vibrator lookup and the vibration.
	 */
	public void setShouldVibrate(boolean shouldVibrate) {
		this.shouldVibrate = shouldVibrate;
	}
}
