/*
 * Decodes UTF-8 bytes into a char array sized exactly to the text, zeroing any larger intermediate
 * buffer it discards.
 */
package oracle.dbtools.core.text;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Text {

	public static char[] decode(byte[] utf8) {
		ByteBuffer bytes = ByteBuffer.wrap(utf8);
		CharBuffer buffer = StandardCharsets.UTF_8.decode(bytes);
		char[] buf = buffer.array();
		int position = buffer.position();
		int limit = buffer.limit();
		int offset = buffer.arrayOffset();
		// The decoder's backing array is returned directly only when it holds exactly the decoded
		// chars.
		if (offset == 0 && position == 0 && limit == buf.length) {
			return buf;
		}
		char[] chars = Arrays.copyOfRange(buf, offset + position, offset + limit);
		// The larger buffer is wiped after copying so that no second copy of the text stays
		// behind.
		erase(buf);
		return chars;
	}

	public static void erase(char[] chars) {
		if (chars != null) {
			int length = chars.length;
			if (length > 0) {
				chars[0] = 0;
			}
			// zero the array by repeatedly copying the already cleared prefix, doubling it each time
			for (int pos = 1; pos < length; ) {
				// For length 5, pos goes 1, 2, 4, copying 1, 2, then 1 char.
				System.arraycopy(chars, 0, chars, pos, Math.min(length - pos, pos));
				pos += pos;
			}
		}
	}

}
