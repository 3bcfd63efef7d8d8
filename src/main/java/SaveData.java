/**
 * Holds one saved game state as public fields and fixed-size arrays: four BitmapHeader members,
 * counters, several three-int positions, a 36-slot stack, and boolean flag and switch tables.
 */
public final class SaveData {
    public BitmapHeader[] members = new BitmapHeader[4];
    public short[][] inventory = new short[86][2];
    public short[] keyItems = new short[32];
    public int money;
    public int playTime;
    public int steps;
    public int[] position = new int[3];
    public short currentTile;
    /**
     * placeName is the only array left null on a fresh instance.
     */
    public byte[] placeName;
    public short vehicle;
    public short layer;
    public short mapId;
    public int[] previousPosition = new int[3];
    public int[] shipPosition = new int[3];
    public int[] airshipPosition = new int[3];
    public short selected;
    public short[] stack = new short[36];
    /**
     * Starts at -1, one below the first slot of stack.
     */
    public int stackIndex = -1;
    public boolean[] flags = new boolean[50];
    public boolean[] switches = new boolean[255];

    /**
     * All four headers are created up front, so no element of members is ever null on a fresh
     * instance.
     */
    public SaveData() {
        this.members[0] = new BitmapHeader();
        this.members[1] = new BitmapHeader();
        this.members[2] = new BitmapHeader();
        this.members[3] = new BitmapHeader();
    }
}
