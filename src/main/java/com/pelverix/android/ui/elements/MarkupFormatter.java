package com.pelverix.android.ui.elements;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns inline markup into styled text and strips the markers. **** toggles bold, _ toggles
 * italic, and {{{{value|text}}}} colors text. For example, "a****b****" gives a plain "a" and a
 * bold "b".
 */
public final class MarkupFormatter {
	
	protected static final class Segment {
		String text;
		String color;
		boolean bold;
		boolean italic;
	}
	
	private enum MarkupToken {
		COLOR_OPEN("{{{{"),
		COLOR_CLOSE("}}}}"),
		BOLD("****"),
		ITALIC("_");
		
		private final String label;
		
		MarkupToken(String label) {
			this.label = label;
		}
		
		@Override
		public String toString() {
			return label;
		}
		
		public static MarkupToken fromLabel(String label) {
			for (MarkupToken token : MarkupToken.values()) {
				if (token.label.equalsIgnoreCase(label)) {
					return token;
				}
			}
			
			throw new IllegalArgumentException();
		}
	}
	
	public static CharSequence format(final String markupText) {
		
		// Split the text into Segments based on the occurrence of bold (****),
		// italic (_) and color ({{{{color|...}}}}) tags within the original text.
		List<Segment> segments = new ArrayList<Segment>();
		
		Pattern pattern = null;
		Matcher matcher = null;
		
		// Bold / Italic mode
		boolean bold = false;
		boolean italic = false;
		
		// Color mode
		Stack<String> colors = new Stack<String>();
		// Marker at the bottom of the stack meaning no color span; buildSpannable checks for it.
		colors.push("DEFAULT_COLOR");
		
		// Look for the tags.
		pattern = Pattern.compile("\\*{4}|\\{{4}|\\}{4}|\\_");
		// The regex matches only the four markers, so fromLabel below always finds a token.
		matcher = pattern.matcher(markupText);
		
		// This is the index pointing ahead of the latest token found.
		int index = 0;
		
		String formatToken;
		String nextText;
		
		while (matcher.find()) {
			int formatTokenStartIndex = matcher.start();
			int formatTokenEndIndex = matcher.end();
			
			formatToken = markupText.substring(formatTokenStartIndex, formatTokenEndIndex);
			// The rest of the text after the marker, used to read a color value.
			nextText = markupText.substring(formatTokenEndIndex);
			
			// Add a segment with the text found until here.
			appendSegment(segments, bold, italic, colors, markupText.substring(index, formatTokenStartIndex));
			
			// Mark the current segment.
			index = formatTokenEndIndex;
			
			switch (MarkupToken.fromLabel(formatToken)) {
				case BOLD:
					bold = !bold;
					break;
				case ITALIC:
					italic = !italic;
					break;
				case COLOR_OPEN:
					int colorTokenEndIndex = nextText.indexOf("|");
					// The color value is the text up to the first '|'. E.g. "{{{{#FF0000|hi}}}}"
					// pushes "#FF0000", and index skips those 8 characters, so "hi" starts the
					// next segment.
					if (colorTokenEndIndex > 0) {
						String hexColor = nextText.substring(0, colorTokenEndIndex);
						colors.push(hexColor);
						
						// Skip past the color value and its separator.
						index += hexColor.length() + 1;
					}
					else {
						// No color value: the enclosing color goes on, and the closer restores it.
						colors.push(colors.peek());
					}
					break;
				case COLOR_CLOSE:
					// Each closer pops one color, so nested colors restore the enclosing one. A closer
					// without an opener keeps the default marker.
					if (colors.size() > 1) {
						colors.pop();
					}
					break;
				default:
					break;
			}
		}
		
		// Add the rest of the text as the last segment.
		nextText = markupText.substring(index);
		appendSegment(segments, bold, italic, colors, nextText);
		
		return buildSpannable(segments);
	}
	
	/**
	 * Text between adjacent markers is empty; it still makes a segment but adds no visible
	 * characters.
	 */
	private static void appendSegment(List<Segment> segments, boolean bold,
			boolean italic, Stack<String> colors, String text) {
		Segment segment = new Segment();
		segment.color = colors.peek();
		segment.text = text;
		segment.bold = bold;
		segment.italic = italic;
		segments.add(segment);
	}
	
	private static CharSequence buildSpannable(List<Segment> segments) {
		SpannableStringBuilder finalText = new SpannableStringBuilder();
		for (Segment segment : segments) {
			Spannable text = new SpannableString(segment.text);
			if (!segment.color.equals("DEFAULT_COLOR")) {
				// Color.parseColor accepts forms like #RRGGBB, #AARRGGBB or color names, and
				// throws IllegalArgumentException for any other value.
				text.setSpan(new ForegroundColorSpan(Color.parseColor(segment.color)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Bold and italic are separate spans, so a segment can carry both.
			if (segment.bold)
				text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (segment.italic)
				text.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			finalText.append(text);
		}
		
		return finalText;
	}
}
