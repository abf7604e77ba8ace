// An entry of the 25-slot per-node key-binding/action queue (GameScreen.keyBindings/entries).
public class KeyBinding {
    public int targetNode;
    public int keyCode;
    public int minTick;
    public int action;
}
