// A unit: one of the 100 records of GameScreen.chartEntries, saved in the "stf" record.
public class Entity {
    public byte kind;
    public byte state;
    public int key;
    public int startValue;
    public int peakValue;
    public int endValue;
    /**
     * elapsed grows by one each week; past riseTime plus holdTime the unit is in its fall, where
     * delta sinks.
     */
    public byte riseTime;
    public byte holdTime;
    public byte fallTime;
    public byte elapsed;
    public int lag1;
    public int lag2;
    public int lag3;
    public int lag4;
    public int lag5;
    public byte rank;
    public int totalValue;
    public boolean scored;
    public int slotId;
    public int delta;
    public int prevRank;
    public int earnings;
}
