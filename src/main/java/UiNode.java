// A UI node: one of the 250 slots of GameScreen.nodes (tree of screen elements).
public class UiNode {
    /**
     * Every field starts at Java's default (0, false or null) on a new UiNode, since the class
     * declares no constructor or initializers.
     */
    public int id;
    public boolean free;
    public int parentId;
    /**
     * The array fields start null, so each must be assigned before any code indexes it.
     */
    public int[] children;
    public int childCount;
    public int x;
    public int y;
    public int width;
    public int height;
    public int flags;
    public int eventMask;
    public int state;
    public int[] types;
    public int typeCount;
    public int[] transform;
    public int[] vars;
    public int nextTime;
    public int interval;
    public int flagBits;
    public String name;
    public int priority;
    public int value;
    public Object payload;
    public int counter;
    public int[] handlers;
    public int handlerCount;
}
