// A record of GameScreen.records; no piece accesses any member or creates one.
public class Record {
}
