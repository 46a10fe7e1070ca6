/**
 * A level's goal: the credits it pays and the message shown when it is met (-1 for none). Kind 0
 * is met when the target is destroyed, 1 when no guard is left alive.
 */
public final class Objective {
    private final int reward;
    private final int messageId;
    final int kind;
    /**
     * Not final, so it can be set after construction; it is the entity a kind 0 goal waits on.
     */
    Entity target;

    public Objective(int reward, int messageId, int kind) {
        this.reward = reward;
        this.messageId = messageId;
        this.kind = kind;
    }

    public final int getReward() {
        return reward;
    }

    public final int getMessageId() {
        return messageId;
    }
}
