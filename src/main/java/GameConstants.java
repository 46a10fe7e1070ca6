/**
 * SIZE 220 gives SceneLayer.SCALE = 220 / 11 = 20.
 */
public final class GameConstants {
    /**
     * Reference size from which the scene scale is derived.
     */
    public static final int SIZE = 220;
}
