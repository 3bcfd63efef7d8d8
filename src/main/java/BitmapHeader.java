public final class BitmapHeader {
	
	public byte[] buffer;
	
	public int size;
	public short frameWidth;
	public short frameHeight;
	public byte[] colorTable = new byte[8];
	public byte[] alphaTable = new byte[8];
	public byte bitDepth;
	public byte channels;
	public byte rowBytes;
	public byte format;
	public byte flags;
	public short tileWidth;
	public short tileHeight;
	public short tileCount;
	public byte shiftA;
	public byte shiftB;
	public byte maskA;
	public byte maskB;
	public byte version;
	public byte[][] frameTable = new byte[8][3];
	public short sizeLog2;
	public int offsetX;
	public int offsetY;
	public byte planes;
	public byte mode;

	public final short windowSize() {
		if (sizeLog2 >= 6) {
			// From exponent 6 upward the result is scaled from 256, so sizeLog2 6 gives 256 and 7
			// gives 512, not 64 and 128; below 6 it is a plain power of two, e.g. 3 gives 8.
			return (short) (256 << (sizeLog2 - 6));
		}

		return (short) (1 << sizeLog2);
	}
}
