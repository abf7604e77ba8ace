// A segment of GameScreen.segments; no code reads a member of one or creates one.
public class Segment {
}
