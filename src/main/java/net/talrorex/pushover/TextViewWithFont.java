package net.talrorex.pushover;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that names its font ("sans-serif-condensed" or "sans-serif-light") in the layout
 * attribute font, for FontUtils.
 */
public class TextViewWithFont extends TextView {
	private String font;

	public TextViewWithFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewWithFont);
		font = a.getString(R.styleable.TextViewWithFont_font);
		a.recycle();
	}

	public String getFont() {
		return font;
	}
}
