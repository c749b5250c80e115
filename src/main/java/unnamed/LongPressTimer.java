/*
 * Runs on its own thread for each pointer press: it waits 260 ms, then marks the owning screen
 * long-pressed unless the pointer was released.
 */
package unnamed;

final class LongPressTimer
    implements Runnable {

    private final ItemListScreen owner;

    LongPressTimer(ItemListScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        try
        {
            Thread.sleep(260L);
        }
        catch(Exception exception) { }
        if(!ItemListScreen.isReleased(owner))
            ItemListScreen.setLongPressed(owner, true);
    }

}
