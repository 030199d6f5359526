package com.lanmelix.mgtv;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

/** The text shown next to a pairing QR code.
 *
 *  The QR code works as long as the phone is on the same Wi-Fi as the TV and
 *  any VPN running on the phone is turned off. When it does not, the user
 *  needs the address written out, so it is printed here large, together with
 *  the most likely cause instead of a bare "could not connect". */
final class QrHelp
{
	/** Shown above the typed address. */
	static final String TYPE = "Camera link won't open? Type this into your phone's browser:";

	/** Shown below the address: what the VPN caveat means in practice. */
	static final String WHY = "Phone on the same Wi-Fi as this TV, with any VPN on the phone turned off. "
		+ "Still nothing? Your router may keep devices apart; type your details here with the remote instead.";

	private QrHelp() {}

	/** The help text, with the address spanned big and bold.
	 *
	 *  @param address already formatted for display */
	static CharSequence text(String address, int accent)
	{
		SpannableStringBuilder text = new SpannableStringBuilder(TYPE).append('\n');
		// from and to bracket only the address. EXCLUSIVE_EXCLUSIVE keeps the newline and WHY,
		// appended later, from taking on the big bold accent style.
		int from = text.length();
		text.append(address);
		int to = text.length();
		text.setSpan(new RelativeSizeSpan(1.45f), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new StyleSpan(Typeface.BOLD), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new ForegroundColorSpan(accent), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text.append('\n').append(WHY);
	}

	/** The complete text for a pairing screen that has a QR code. */
	static CharSequence full(String address, int accent)
	{
		CharSequence help = text(address, accent);
		// The intro is placed in front of the help text. Appending copies its spans, so the
		// address styling stays on the address.
		return new SpannableStringBuilder(
			"Scan with your phone camera. Keep this screen open while you enter your details on the phone; "
			+ "the TV then checks your provider and prepares your channels.\n\n").append(help);
	}
}
