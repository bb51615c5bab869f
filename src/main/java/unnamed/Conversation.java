package unnamed;

/**
 * The callback of a scripted hold: Player calls proceed() once the hold's conditions are met.
 */
public interface Conversation {
    /**
     * Called once the hold's conditions are met; GameObject's version activates the object's
     * linked children.
     */
    void proceed();
}
