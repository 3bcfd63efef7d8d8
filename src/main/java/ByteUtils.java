/*
 * Decodes integers from raw bytes. readShort and readInt read big-endian values from an array at
 * an offset: readShort gives an unsigned 0 to 65535, and readInt gives a signed int. readStreamInt
 * reads four stream bytes, least significant first.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class ByteUtils {

	static int readShort(byte[] buffer, int offset) {
		return ((buffer[offset + 1] & 0xFF)
				+ ((buffer[offset] & 0xFF) << 8)) & 0xFFFF;
	}

	static int readInt(byte[] buffer, int offset) {
		return (buffer[offset + 3] & 0xFF)
				| (buffer[offset + 2] & 0xFF) << 8
				| (buffer[offset + 1] & 0xFF) << 16
				| (buffer[offset] & 0xFF) << 24;
	}

	static int readStreamInt(InputStream stream) throws IOException {
		// Little-endian, unlike readInt; a read error or the end of the stream throws.
		int b0 = stream.read(), b1 = stream.read(), b2 = stream.read(), b3 = stream.read();
		if ((b0 | b1 | b2 | b3) < 0) {
			throw new EOFException();
		}
		return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
	}
}
