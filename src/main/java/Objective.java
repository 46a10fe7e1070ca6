/**
 * A level's goal: the credits it pays and the message shown when it is met (-1 for none).
 */
public final class Objective {
    private final int reward;
    private final int messageId;

    public Objective(int reward, int messageId) {
        this.reward = reward;
        this.messageId = messageId;
    }

    public final int getReward() {
        return reward;
    }

    public final int getMessageId() {
        return messageId;
    }
}
