// A record of GameScreen.records; no code reads a member of one or creates one.
public class Record {
}
