/*
 * Swaps the typefaces of the text views in a view tree for bundled Roboto assets, but only when
 * Superutil.needCustomFonts returns true. setRobotoFont walks ViewGroups recursively. A
 * TextViewWithFont picks a variant from its font name and bold style, and any other TextView picks
 * one from its style alone. Each choice resolves to a fontMap key that getRobotoTypeface loads
 * from assets once and caches in a static map shared by all calls.
 */
package net.talrorex.pushover;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontUtils {
	public static String TAG = "FontUtils";
	
	public static interface FontTypes {
		public static String SANS = "Regular";
		public static String BOLD = "Bold";
		public static String CONDENSED = "Condensed";
		public static String CONDENSED_BOLD = "CondensedBold";
		public static String LIGHT = "Light";
	}
	/**
	 * Maps each FontTypes key to its asset path under fonts/.
	 */
	private static Map fontMap = new HashMap();
	static {
		fontMap.put(FontTypes.SANS, "fonts/Roboto-Regular.ttf");
		fontMap.put(FontTypes.BOLD, "fonts/Roboto-Bold.ttf");
		fontMap.put(FontTypes.CONDENSED, "fonts/Roboto-Condensed.ttf");
		fontMap.put(FontTypes.CONDENSED_BOLD, "fonts/Roboto-BoldCondensed.ttf");
		fontMap.put(FontTypes.LIGHT, "fonts/Roboto-Light.ttf");
	}
	
	/**
	 * Holds each Typeface after its first load, so later calls with the same key skip
	 * createFromAsset.
	 */
	private static Map typefaceCache = new HashMap();

	private static Typeface getRobotoTypeface(Context context, String fontType) {
		String fontPath = (String) fontMap.get(fontType);
		if (!typefaceCache.containsKey(fontType)) {
			typefaceCache.put(fontType,
					Typeface.createFromAsset(context.getAssets(), fontPath));
		}
		return (Typeface) typefaceCache.get(fontType);
	}

	private static Typeface getRobotoTypeface(Context context,
			Typeface originalTypeface) {
		String robotoFontType = FontTypes.SANS;

		if (originalTypeface != null) {
			int style = originalTypeface.getStyle();

			// Only plain BOLD changes the result. BOLD_ITALIC (style 3), italic and normal all
			// fall back to Regular.
			switch (style) {
			case Typeface.BOLD:
				robotoFontType = FontTypes.BOLD;
				break;
			}
		}

		return getRobotoTypeface(context, robotoFontType);
	}

	private static Typeface getRobotoTypeface(Context context,
			Typeface originalTypeface, String font) {
		String robotoFontType = FontTypes.SANS;

		int style = 0;
		if (originalTypeface != null) {
			style = originalTypeface.getStyle();
		}

		// A condensed font becomes CondensedBold when the style is bold, and Condensed otherwise.
		// A light font ignores the style. Any other name, or null, gives Regular.
		if (font != null && font.equals("sans-serif-condensed")) {
			if (style == Typeface.BOLD)
				robotoFontType = FontTypes.CONDENSED_BOLD;
			else
				robotoFontType = FontTypes.CONDENSED;
		} else if (font != null && font.equals("sans-serif-light")) {
			robotoFontType = FontTypes.LIGHT;
		}
		return getRobotoTypeface(context, robotoFontType);
	}

	public static void setRobotoFont(Context context, View view) {
		if (Superutil.needCustomFonts()) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				setRobotoFont(context, ((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextViewWithFont) {
			Typeface currentTypeface = ((TextView) view).getTypeface();
			String font = ((TextViewWithFont) view).getFont();
			((TextView) view).setTypeface(getRobotoTypeface(context,
					currentTypeface, font));
		} else if (view instanceof TextView) {
			Typeface currentTypeface = ((TextView) view).getTypeface();
			((TextView) view).setTypeface(getRobotoTypeface(context,
					currentTypeface));
		}
		}
	}

}
