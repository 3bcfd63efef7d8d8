/*
 * Reads numbered resources packed into block files, keeping one block stream open at a time. open
 * records a name prefix and a table where resources offsets[i] to offsets[i+1]-1 live in the file
 * named by the prefix followed by i. seekResource and readChunk find the block, and on a block
 * change they reopen its file and read its length table into blockLengths and blockOffsets. They
 * then move the stream to the entry, skipping ahead or reopening to go back. The read methods
 * consume bytes from there and advance streamPos, which must match the stream's real position for
 * later seeks to land correctly.
 */
import java.io.IOException;
import java.io.InputStream;

final class ResourceReader {
	static String resourcePrefix;
	static String currentFileName;
	static int[] offsets;
	static int currentBlock;
	static int blockSize;
	static int[] blockOffsets;
	static int[] blockLengths;
	static InputStream stream;
	static int streamPos;

	static void open(String prefix, int resourceCount, int[] resourceOffsets) {
		resourcePrefix = prefix;
		offsets = resourceOffsets;
		// -1 forces the next seek to load a block file.
		currentBlock = -1;
	}

	static void close() {
		blockOffsets = null;
		blockLengths = null;
		resourcePrefix = null;
		currentFileName = null;
		try {
			stream.close();
		} catch (Exception e) {
		}
		stream = null;
		System.gc();
		// currentBlock -1 makes the next seek after a new open reload its block.
		currentBlock = -1;
	}

	static boolean seekResource(int index) {
		try {
			int block = -1;
			// An index outside every range leaves block at -1; the array access below then throws
			// and the method returns false.
			for (int i = 0; i < offsets.length - 1; i++) {
				if (index >= offsets[i] && index < offsets[i + 1]) {
					block = i;
					break;
				}
			}
			if (currentBlock != block) {
				currentBlock = block;
				blockSize = offsets[currentBlock + 1] - offsets[currentBlock];
				blockOffsets = new int[blockSize];
				blockLengths = new int[blockSize];
				currentFileName = resourcePrefix + currentBlock;
				if (stream != null) {
					stream.close();
					stream = null;
				}
				stream = Display2.openResource(currentFileName);
				// each block file starts with a table of entry lengths
				streamPos = blockSize * 4;
				// Entries follow the table back to back, e.g. blockSize 3 with lengths 10, 20, 5
				// gives offsets 12, 22, 42.
				blockOffsets[0] = streamPos;
				for (int i = 0; i < blockSize; i++) {
					blockLengths[i] = ByteUtils.readStreamInt(stream);
				}
				for (int i = 1; i < blockSize; i++) {
					blockOffsets[i] = blockOffsets[i - 1] + blockLengths[i - 1];
				}
			}
			int localIndex = index - offsets[currentBlock];
			// Forward moves skip from the current position; going back reopens the file, since the
			// stream cannot rewind, and skips from its start.
			if (blockOffsets[localIndex] > streamPos) {
				skipFully(blockOffsets[localIndex] - streamPos);
			} else if (blockOffsets[localIndex] < streamPos) {
				stream.close();
				stream = Display2.openResource(currentFileName);
				skipFully(blockOffsets[localIndex]);
			}
			streamPos = blockOffsets[localIndex];
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** InputStream.skip may skip less than asked (a buffered stream skips only what it holds). */
	static void skipFully(long count) throws IOException {
		while (count > 0) {
			long skipped = stream.skip(count);
			// When skip makes no progress, reading one byte does; reaching the end of the stream
			// ends the loop.
			count -= skipped > 0 ? skipped : (stream.read() < 0 ? count : 1);
		}
	}

	static byte readByte() {
		try {
			// At the end of the stream, read gives -1, which becomes byte -1, and streamPos still
			// advances.
			byte value = (byte) stream.read();
			streamPos++;
			return value;
		} catch (IOException e) {
			return 0;
		}
	}

	static short readUnsignedByte() {
		try {
			short value = (short) (stream.read() & 0xFF);
			streamPos++;
			return value;
		} catch (IOException e) {
			return 0;
		}
	}

	static short readShortLittle() {
		try {
			// The low byte comes first, e.g. bytes 0x34, 0x12 give 0x1234.
			short value = (short) ((stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8));
			streamPos += 2;
			return value;
		} catch (IOException e) {
			return 0;
		}
	}

	static short readShortBig() {
		try {
			short value = (short) (((stream.read() & 0xFF) << 8) + (stream.read() & 0xFF));
			streamPos += 2;
			return value;
		} catch (IOException e) {
			return 0;
		}
	}

	static int readUnsignedShortBig() {
		try {
			// Unlike readShortBig, the value is not narrowed to short, e.g. bytes 0xFF, 0xFE give
			// 65534 here and -2 there.
			int value = ((stream.read() & 0xFF) << 8) + (stream.read() & 0xFF);
			streamPos += 2;
			return value;
		} catch (IOException e) {
			return 0;
		}
	}

	static int readIntLittle() {
		try {
			int value = (stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8) + ((stream.read() & 0xFF) << 16)
					+ ((stream.read() & 0xFF) << 24);
			streamPos += 4;
			return value;
		} catch (IOException e) {
			return 0;
		}
	}

	static int readIntBig() {
		try {
			int value = ((stream.read() & 0xFF) << 24) + ((stream.read() & 0xFF) << 16) + ((stream.read() & 0xFF) << 8)
					+ (stream.read() & 0xFF);
			streamPos += 4;
			return value;
		} catch (IOException e) {
			return 0;
		}
	}

	static byte[] readBytes(int count) {
		try {
			byte[] buffer = new byte[count];
			// A stream may return fewer bytes than asked; reading goes on until count or the end,
			// and a stream that ends first gives null, as a read error does.
			int got = 0;
			for (int n; got < count && (n = stream.read(buffer, got, count - got)) > 0; got += n) {
			}
			streamPos += got;
			return got == count ? buffer : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns the bytes of one resource, or null on failure; same block and seek handling as
	 * seekResource.
	 */
	static byte[] readChunk(int index) {
		try {
			int block = -1;
			for (int i = 0; i < offsets.length - 1; i++) {
				if (index >= offsets[i] && index < offsets[i + 1]) {
					block = i;
					break;
				}
			}
			if (currentBlock != block) {
				currentBlock = block;
				blockSize = offsets[currentBlock + 1] - offsets[currentBlock];
				blockOffsets = new int[blockSize];
				blockLengths = new int[blockSize];
				currentFileName = resourcePrefix + currentBlock;
				if (stream != null) {
					stream.close();
					stream = null;
				}
				stream = Display2.openResource(currentFileName);
				// each block file starts with a table of entry lengths
				streamPos = blockSize * 4;
				blockOffsets[0] = streamPos;
				for (int i = 0; i < blockSize; i++) {
					blockLengths[i] = ByteUtils.readStreamInt(stream);
				}
				for (int i = 1; i < blockSize; i++) {
					blockOffsets[i] = blockOffsets[i - 1] + blockLengths[i - 1];
				}
			}
			int localIndex = index - offsets[currentBlock];
			if (blockOffsets[localIndex] > streamPos) {
				skipFully(blockOffsets[localIndex] - streamPos);
			} else if (blockOffsets[localIndex] < streamPos) {
				stream.close();
				stream = Display2.openResource(currentFileName);
				skipFully(blockOffsets[localIndex]);
			}
			// The entry's size comes from the block's length table.
			int length = blockLengths[localIndex];
			byte[] data = new byte[length];
			// A stream may return fewer bytes than asked; reading goes on until the entry is whole,
			// and a block file that ends first is a failure.
			int got = 0;
			for (int n; got < length && (n = stream.read(data, got, length - got)) > 0; got += n) {
			}
			// Puts streamPos at the entry start plus the bytes actually read, so the next seek
			// measures from the right place.
			streamPos = blockOffsets[localIndex] + got;
			return got == length ? data : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
