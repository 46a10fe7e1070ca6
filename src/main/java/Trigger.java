/**
 * An event of a map level; the Level keeps and fires them.
 */
public final class Trigger {
}
