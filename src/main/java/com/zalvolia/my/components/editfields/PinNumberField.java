/*
 * A single PIN slot that stores one digit in value, with -1 meaning empty. It shows a bullet image
 * when filled and no image when empty, and clear and setValue both refresh that image.
 */
package com.zalvolia.my.components.editfields;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalvolia.my.R;

public class PinNumberField extends FrameLayout {
	public ImageView indicatorImage;
	/**
	 * Any negative value counts as empty in isEmpty and shows no image.
	 */
	public int value = -1;

	public PinNumberField(Context context) {
		super(context);
		initViews();
	}

	public PinNumberField(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

    public void clear() {
		this.value = -1;
		updateImage();
	}

	public int getValue() {
		return this.value;
	}

    /**
     * Must complete before updateImage can run, since indicatorImage stays null until it is looked
     * up here.
     */
    public void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.pin_digit_layout, this, true);
		indicatorImage = findViewById(R.id.indicatorImageView);
		updateImage();
	}

    public boolean isEmpty() {
        return this.value < 0;
    }

    public final void updateImage() {
        if(value >= 0){
			indicatorImage.setImageResource(R.drawable.ic_pin_bullet);
		} else {
			indicatorImage.setImageDrawable(null);
		}
	}

    /**
     * No range check: digits 0 to 9 from PinPad show the bullet, and a negative value empties the
     * slot.
     */
    public void setValue(int value) {
		this.value = value;
		updateImage();
    }
}
