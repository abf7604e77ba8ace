// An entry of GameScreen.bandEntries: the wrapped text of one band member line.
public class BandEntry {
    /**
     * The wrapped text is held as int values, not as a String.
     */
    public int[] text;
}
