package pool;

/**
 * Order in which a pool's waiting tasks run.
 */
public enum QueueType {
    FIFO
}
