/*
 * Runs one transfer of a transaction on its own thread. It first aborts whatever an earlier run
 * left open, then prepares local storage: an empty file when appending, or a resume from the
 * stored length. Next it calls the owner's execute in a loop until the owner marks the transfer
 * complete or a final event is dispatched. The result goes to the owner's notifyListeners as 5
 * (complete), 6 (ended incomplete) or 7 (failed). The owner's active count is raised on entry and
 * lowered in the finally block, which also closes the transaction's socket and calls owner.stop to
 * cancel the watchdog.
 */
package unnamed;

final class DownloadThread extends Thread
{
    private final ParamMap transaction;
    private final boolean appending;
    private final String path;
    private final FdloadController owner;
    
    DownloadThread(final FdloadController owner, final ParamMap transaction, final boolean appending, final String path) {
        this.owner = owner;
        this.transaction = transaction;
        this.appending = appending;
        this.path = path;
    }
    
    public final void run() {
        FdloadController.incrementActiveCount(this.owner);
        this.owner.services.lookup("UtilsIntf.class.getName()");
        try {
            // abort sets "stop" to "true" and closes any socket and store still attached to the
            // transaction. The next line clears "stop" again, so this run is not mistaken for a
            // stopped one.
            FdloadController.abortTransfer(this.owner, this.transaction);
            this.transaction.remove("stop");
            this.transaction.put("msg", "Initializing...");
            // Records the appending flag as the string "true" or "false".
            this.transaction.put("newfile", new StringBuffer().append("").append(this.appending).toString());
            long offset = 0L;
            // This store is used only to prepare the target and is closed before any data moves;
            // each chunk written later opens a store of its own.
            final FileStore openStorage = this.owner.openStorage(this.transaction);
            try {
                // Appending creates the path and starts at offset 0; otherwise the transfer
                // resumes from the stored length. A storage error ends the thread with a failure.
                if (this.appending) {
                    openStorage.createEmpty(this.path);
                }
                else {
                    offset = openStorage.length(this.path);
                }
            }
            catch (SecurityException ex) {
                this.owner.notifyListeners(7, this.transaction, ex);
                return;
            }
            catch (Exception ex2) {
                this.owner.notifyListeners(7, this.transaction, ex2);
                return;
            }
            finally {
                openStorage.close();
            }
            try {
                // Stored as a decimal string because execute reads it back with Integer.parseInt.
                this.transaction.put("offset", new StringBuffer().append("").append(offset).toString());
                int received = 0;
                final long startTime = System.currentTimeMillis();
                // Each pass is one execute call. The loop repeats only while execute returns true,
                // no final event has been dispatched, and complete is still false.
                while (true) {
                    if (this.owner.execute(this.transaction) && !"true".equals(this.transaction.get("dispatched"))) {
                        int length = 0;
                        try {
                            // A missing or unparsable "fd-data-len" counts as 0 bytes for this
                            // pass.
                            length = Integer.parseInt((String) this.transaction.get("fd-data-len"));
                        }
                        catch (Exception ex3) {}
                        received += length;
                        if (this.transaction.containsKey("stream")) {
                            // For streams, the byte count of this pass becomes the shared height,
                            // which the next execute uses as its read-buffer size.
                            FdloadController.streamSizer.setHeight(length);
                        }
                        if (!this.owner.complete) {
                            continue;
                        }
                    }
                    // A final event is sent only if the transaction is still valid, has not
                    // already dispatched one and was not stopped. If any of these fails, the loop
                    // ends silently.
                    if (!this.transaction.containsKey("invalid") && !"true".equals(this.transaction.get("dispatched")) && !"true".equals(this.transaction.get("stop"))) {
                        this.transaction.put("pdulen", new Integer(received));
                        if (this.owner.complete) {
                            // Speed is bits per millisecond over the whole run. Example: 20480
                            // bytes in 1000 ms gives (20480 << 3) / 1000 = 163. Runs of 10240
                            // bytes or less leave the speed unchanged.
                            if (received > 10240) {
                                final long elapsed = System.currentTimeMillis() - startTime;
                                FdloadController.setSpeed(this.owner, (received << 3) / (int)elapsed);
                                FdloadController.streamSizer.setX(FdloadController.getSpeed(this.owner));
                            }
                            // An optional "piggykey"/"piggyvalue" pair is saved through
                            // storeProperty; a failure there does not block the completion event.
                            final String s = (String) this.transaction.get("piggykey");
                            if (s != null) {
                                try {
                                    this.owner.storeProperty(s, (String) this.transaction.get("piggyvalue"));
                                }
                                catch (Exception ex4) {}
                            }
                            this.owner.notifyListeners(5, this.transaction, null);
                            break;
                        }
                        this.owner.notifyListeners(6, this.transaction, null);
                        break;
                    }
                    break;
                }
            }
            catch (Exception ex5) {
                Exception ex6 = ex5;
                // A stopped transaction's read fails when abort closes its socket; like its end
                // above, that is no failure to report (and retry).
                if (!this.transaction.containsKey("invalid") && !"true".equals(this.transaction.get("stop"))) {
                    // The watchdog flag is consumed here, so a later run does not report the
                    // timeout a second time.
                    if (this.transaction.containsKey("wdogtimedout")) {
                        this.transaction.remove("wdogtimedout");
                        ex6 = new WatchdogException("watchdog expired");
                    }
                    this.owner.notifyListeners(7, this.transaction, ex6);
                }
            }
        }
        catch (Exception ex7) {}
        finally {
            // Runs on every exit, including the early returns after a storage error.
            FdloadController.decrementActiveCount(this.owner);
            try {
                final MediaStream mediaStream;
                if ((mediaStream = (MediaStream) this.transaction.get("socket")) != null) {
                    mediaStream.close();
                    this.transaction.remove("socket");
                }
            }
            catch (Exception ex8) {}
            this.owner.stop();
        }
    }
}
