package app.player;

/**
 * The poll in progress, set by StatusPoller when it starts.
 */
public interface PollTask {
}
