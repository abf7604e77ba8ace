// A segment of GameScreen.segments; no piece accesses any member or creates one.
public class Segment {
}
