// An entry of the 25-slot per-node key-binding/action queue (GameScreen.nodeKeyBindings).
public class KeyBinding {
    public int targetNode;
    public int keyCode;
    public int minTick;
    public int action;
}
