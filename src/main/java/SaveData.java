/**
 * Plain holder for game state. Array sizes are fixed here, so every serializer that reads or
 * writes these fields depends on these lengths.
 */
public final class SaveData {
    public BitmapHeader[] arrF = new BitmapHeader[4];
    public short[][] hList = new short[86][2];
    public short[] warrayGL = new short[32];
    public int hListFillCount;
    public int iGLRarity;
    public int counter;
    public int[] slotValues = new int[3];
    public short stage;
    public byte[] data;
    public short index;
    public short count;
    public short mode;
    public int[] baseStats = new int[3];
    public int[] currentStats = new int[3];
    public int[] maxStats = new int[3];
    public short selected;
    public short[] items = new short[36];
    public int previousTurn = -1;
    public boolean[] flags = new boolean[50];
    public boolean[] switches = new boolean[255];

    /**
     * All four headers are created up front, so no element of arrF is ever null on a fresh
     * instance.
     */
    public SaveData() {
        this.arrF[0] = new BitmapHeader();
        this.arrF[1] = new BitmapHeader();
        this.arrF[2] = new BitmapHeader();
        this.arrF[3] = new BitmapHeader();
    }
}
