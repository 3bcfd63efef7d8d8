import java.io.IOException;
import java.io.InputStream;

final class ByteUtils {

	static int readShort(byte[] buffer, int offset) {
		// Big-endian: the first byte is the high one.
		int result = (buffer[offset + 1] & '\u00ff')
				+ ((buffer[offset] & '\u00ff') << 8);

		return result & 0xFFFF;
	}

	static int readInt(byte[] buffer, int offset) {
		return (buffer[offset + 3] & '\u00ff')
				| (buffer[offset + 2] & '\u00ff') << 8
				| (buffer[offset + 1] & '\u00ff') << 16
				| (buffer[offset] & '\u00ff') << 24;
	}

	static int readStreamInt(InputStream stream) {
		try {
			// Little-endian, unlike readInt; a read error returns 0.
			return (stream.read() & '\u00ff')
					+ ((stream.read() & '\u00ff') << 8)
					+ ((stream.read() & '\u00ff') << 16)
					+ ((stream.read() & '\u00ff') << 24);
		} catch (IOException e) {
		}

		return 0;
	}
}
