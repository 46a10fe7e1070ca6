/**
 * An event of a map level; the Level keeps and fires them. It is an area in world units that acts
 * once, when the active unit first walks into it: action 0 shows message value, 1 drops value
 * bombs over the area.
 */
public final class Trigger {
    /**
     * The area and the action never change after construction; only fired does.
     */
    final int left;
    final int top;
    final int right;
    final int bottom;
    final int action;
    final int value;
    /**
     * Once set, the trigger does not act again.
     */
    boolean fired;

    public Trigger(int left, int top, int right, int bottom, int action, int value) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.action = action;
        this.value = value;
    }
}
