public final class BitmapHeader {
	
	public byte[] name;
	
	public int experience;
	public short hp;
	public short maxHp;
	public byte[] charges = new byte[8];
	public byte[] maxCharges = new byte[8];
	public byte vitality;
	public byte strength;
	public byte agility;
	public byte intellect;
	public byte luck;
	public short hitRate;
	public short evasion;
	public short magicDefense;
	public byte weapon;
	public byte armor;
	public byte helmet;
	public byte shield;
	public byte accessory;
	public byte[][] skills = new byte[8][3];
	public short jobId;
	public int spriteIndex;
	public int fieldSpriteIndex;
	public byte level;
	public byte status;

	public final short getClassMask() {
		if (jobId >= 6) {
			// From jobId 6 upward (the promoted classes) the bit is scaled from 256, so jobId 6
			// gives 256 and 7 gives 512, not 64 and 128; below 6 it is a plain power of two, e.g. 3
			// gives 8.
			return (short) (256 << (jobId - 6));
		}

		return (short) (1 << jobId);
	}
}
