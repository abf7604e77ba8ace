// A placed object: one of the 50 records of GameScreen.buildings, saved in the "stf" record.
public class Building {
    public int unitType;
    /**
     * unitCurves sets 40000 here on buildings[0] before adding chart entries.
     */
    public int baseValue;
    public int position;
    public int state;
}
