/*
 * Implements a static phone-keypad text editor. Repeated presses of one digit key cycle through
 * that key's letter group, and the current candidate sits uncommitted at buffer[length]. A
 * different key, the star key, a one-second pause seen by pollEnabled, or numeric mode commits it.
 * init must run before the other methods because all state is shared statics.
 */
import javax.microedition.lcdui.Canvas;

public final class MultiTapInput {

	public static char[] buffer;
	/**
	 * keyIndex of -1 means no pending character; otherwise it picks the keyTable group and
	 * charIndex the letter within it.
	 */
	private static int keyIndex, charIndex, lastKey, lastKeyTime, length, maxLength;
	private static boolean enabled, numericMode, upperCase;

	/** Phone keypad key-to-character map. '$' is end-of-group sentinel. */
	private static String[] keyTable = {
		" $", ".@_-1$", "abc2$", "def3$", "ghi4$",
		"jkl5$", "mno6$", "pqrs7$", "tuv8$", "wxyz9$"
	};

	static {
		// init writes srcLength plus two terminator chars, so source text may be at most 41 bytes.
		buffer = new char[43];
	}

	/**
	 * Initialize multi-tap input state.
	 */
	public static void init(byte[] src, int srcOffset, int srcLength, int mode, int maxLen) {
		int j = 0;
		for (int i = 0; i < srcLength; i++, j++) {
			buffer[j] = (char) src[srcOffset + i];
		}
		buffer[j + 0] = (char) 0;
		buffer[j + 1] = (char) 0;
		length = j;
		keyIndex = -1;
		charIndex = 0;
		lastKey = -1;
		maxLength = maxLen;

		// Any mode other than 0, 1 or 2 leaves enabled and numericMode as they were.
		switch (mode) {
			case 0:
				enabled = false;
				break;
			case 1:
				enabled = true;
				numericMode = false;
				break;
			case 2:
				enabled = true;
				numericMode = true;
				break;
		}
	}

	/**
	 * Check multi-tap timeout -- if 1 second since last key, commit current char.
	 */
	public static boolean pollEnabled() {
		if (enabled) {
			// Both times are truncated to int the same way, so the difference stays correct for
			// short intervals.
			int elapsed = (int) System.currentTimeMillis() - lastKeyTime;
			if (keyIndex >= 0 && elapsed > 1000) {
				appendChar(keyTable[keyIndex].charAt(charIndex), true);
			}
		}
		return enabled;
	}

	/**
	 * Write the edit buffer to a destination byte array, optionally adding
	 * marker bytes (0x14 = active pending char, 0x15 = inactive).
	 */
	public static int writeTo(byte[] dest, int offset, boolean withMarker) {
		int pos = length;

		for (int i = 0; i < length; i++) {
			dest[offset + i] = (byte) buffer[i];
		}

		if (keyIndex >= 0) {
			// The pending candidate is emitted after the committed text, with 0x14 after it when a
			// marker is requested.
			dest[offset + pos] = (byte) keyTable[keyIndex].charAt(charIndex);
			pos++;
			if (withMarker) { dest[offset + pos] = (byte) 0x14; pos++; }
		} else if (withMarker) {
			dest[offset + pos] = (byte) 0x15;
			pos++;
		}

		return pos;
	}

	/**
	 * Process a key press for multi-tap text input mode.
	 */
	public static int handleKey(int key, int gameAction) {
		if (enabled) {
			if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
				lastKeyTime = (int) System.currentTimeMillis();

				if (numericMode) {
					// KEY_NUM0..KEY_NUM9 equal the character codes '0'..'9', so the key code is
					// appended directly as a digit.
					appendChar((char) key, true);
				} else {
					// Pressing 2 repeatedly gives 'a', 'b', 'c', '2'; the fifth press reaches '$'
					// and wraps back to 'a'.
					if (lastKey != key) {
						if (keyIndex >= 0) {
							appendChar(keyTable[keyIndex].charAt(charIndex), true);
						}
						keyIndex = key - Canvas.KEY_NUM0;
						charIndex = 0;
					} else {
						charIndex++;
						if (keyTable[keyIndex].charAt(charIndex) == '$') {
							charIndex = 0;
						}
					}
					appendChar(keyTable[keyIndex].charAt(charIndex), false);
					lastKey = key;
				}
				// Returning 0 tells the caller the key was consumed.
				gameAction = 0;
			} else {
				if (key == Canvas.KEY_STAR) {  // * = hyphen
					if (keyIndex >= 0) {
						appendChar(keyTable[keyIndex].charAt(charIndex), true);
					}
					appendChar('-', true);
					gameAction = 0;
				}
				// Backspace with a pending character discards only that candidate; otherwise it
				// removes the last committed character.
				if (gameAction == Canvas.UP && length > 0) {  // UP = backspace
					buffer[length] = '\0';
					if (keyIndex < 0) length--;
					lastKey = -1;
					keyIndex = -1;
					charIndex = 0;
					gameAction = 0;
				}
			}
		}
		return gameAction;
	}

	/**
	 * Append a character to the edit buffer.
	 */
	private static void appendChar(char ch, boolean advance) {
		// Once maxLength is reached, both committed and pending characters are dropped.
		if (length >= maxLength) return;

		if (upperCase && ch >= 'a' && ch <= 'z') {
			// Clearing bit 0x20 turns 'b' (0x62) into 'B' (0x42).
			ch &= 0xFFDF;  // convert to uppercase
		}

		buffer[length] = ch;
		// With advance false, the character is only previewed at buffer[length] and length does
		// not grow.
		if (advance) {
			length++;
			keyIndex = -1;
			charIndex = 0;
			lastKey = -1;
		}
	}
}
