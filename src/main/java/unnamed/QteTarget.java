package unnamed;

/**
 * Told how a quick-time event ended.
 */
public interface QteTarget {
    /**
     * Exactly one of these two reports the event's outcome.
     */
    void onQteSuccess();

    void onQteFail();
}
