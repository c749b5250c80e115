/*
 * Base controller for file transfers. It registers itself as a service and keeps a list of event
 * listeners and a watchdog timer, whose expiry aborts the transaction it was given. queue and
 * resume start a DownloadThread that calls execute repeatedly. This class's own execute throws for
 * any non-null transaction, so a subclass such as ResumableDownloader supplies the real transfer.
 * A transaction is a ParamMap. Its keys ("stop", "dispatched", "invalid", "socket", "thread",
 * "fileutil") are how the thread, abort and notifyListeners coordinate.
 */
package unnamed;

import java.util.Vector;

public class FdloadController implements DirectControl, RetryListener, TransferObserver
{
    /**
     * Set by execute and read by DownloadThread after each call. It is one field per controller,
     * so concurrent transfers on the same controller share it.
     */
    protected boolean complete;
    private Vector listeners;
    protected ServiceRegistry services;
    private RetryScheduler watchdog;
    /**
     * Static, so every controller shares one object. Width is the chunk size passed to the
     * stream's open, height is execute's read-buffer size, and X receives the latest speed.
     */
    protected static Dimensions streamSizer;
    /**
     * Bits per millisecond, as computed by DownloadThread.
     */
    private int speed;
    /**
     * Raised and lowered by DownloadThread around each run.
     */
    private int activeCount;
    
    /**
     * Bootstrap.init runs before the Utils lookup that fills the shared streamSizer.
     */
    public FdloadController() {
        this.services = ServiceRegistry.getInstance();
        Bootstrap.init();
        this.speed = 0;
        this.activeCount = 0;
        final ServiceRegistry services = ServiceRegistry.getInstance();
        final Utils utils = (Utils) services.lookup("UtilsIntf.class.getName()");
        FdloadController.streamSizer = utils.getDimensions();
    }
    
    /**
     * Registers under "FdloadIntf" together with the service names it depends on. createWatchdog
     * must run before any listener is added, because it creates the listener vector; until then
     * addEventListener and notifyListeners would hit a null vector.
     */
    public void initialize() {
        final String[] option = { "TransportFactoryIntf", "UtilsIntf.class.getName()", "PersistHashIntf" };
        this.services.register("FdloadIntf", this, option);
        this.createWatchdog();
        this.configureDefaults();
    }
    
    protected final void initializeWith(final DirectControl control, final String s) {
        final String[] option = { "TransportFactoryIntf", "UtilsIntf.class.getName()", "PersistHashIntf" };
        this.services.register(s, control, option);
        this.createWatchdog();
        this.configureDefaults();
    }
    
    protected final void createWatchdog() {
        // Calling this again replaces the vector, which drops every listener registered so far.
        this.listeners = new Vector();
        final ServiceRegistry instance = ServiceRegistry.getInstance();
        final Utils utils = (Utils) instance.lookup("UtilsIntf.class.getName()");
        this.watchdog = utils.createTimer();
        this.watchdog.setListener(this);
        this.watchdog.restart(null);
    }
    
    public final int getChunkSize() {
        return FdloadController.streamSizer.getWidth();
    }
    
    public final void start2() {
    }
    
    public final void stop() {
        this.watchdog.cancel();
    }
    
    /**
     * Seeds "http_rdchunk" with 51200 only when no value is stored yet.
     */
    private void configureDefaults() {
        final PersistHash persistHashIntf = (PersistHash) this.services.lookup("PersistHashIntf");
        if (null == persistHashIntf.get("http_rdchunk")) {
            persistHashIntf.putIfAbsent("http_rdchunk", "51200");
        }
    }
    
    public final void setChunkSize(final int size) {
        FdloadController.streamSizer.setWidth(size);
    }
    
    /**
     * A null transaction returns true. Any other transaction is thrown out as an undeclared
     * checked Exception through sneakyThrow.
     */
    public boolean execute(final ParamMap paramMap) {
        if (paramMap != null) {
            throw sneakyThrow(new Exception("fdload execute is unimplemented"));
        }
        return true;
    }
    
    protected final FileStore openStorage(final ParamMap paramMap) {
        final String s = (String) paramMap.get("FdloadIntf.localfileurl");
        final Utils utilsIntf = (Utils) this.services.lookup("UtilsIntf.class.getName()");
        FileStore fileStore;
        if ("true".equals(paramMap.get("encrypt"))) {
            final ClipData clipData = (ClipData) paramMap.get("clip");
            String s2;
            if (clipData == null) {
                s2 = null;
            }
            else {
                s2 = (String) clipData.get("id");
            }
            if (s2 == null) {
                fileStore = utilsIntf.createFileStore(null);
            }
            else {
                fileStore = utilsIntf.createFileStore(s2.getBytes());
            }
        }
        else if (s.startsWith("file://")) {
            fileStore = utilsIntf.createFileStore();
        }
        else if (s.startsWith("rms://")) {
            fileStore = utilsIntf.createRmsStore();
        }
        else {
            fileStore = utilsIntf.createMemoryStore();
        }
        return fileStore;
    }
    
    /**
     * A transaction with no local URL is rejected with a failure event (7) unless it carries
     * "upload"; no thread is started then.
     */
    private void startTransfer(final ParamMap paramMap, final boolean b) {
        final String s = (String) paramMap.get("FdloadIntf.localfileurl");
        if (s == null && !paramMap.containsKey("upload")) {
            this.notifyListeners(7, paramMap, new Exception("No fileurl in transaction"));
            return;
        }
        final DownloadThread downloadThread = new DownloadThread(this, paramMap, b, s);
        downloadThread.start();
    }
    
    /**
     * The key is removed before the stream is closed, so other code reading the transaction no
     * longer finds a closing socket.
     */
    protected final void closeSocket(final ParamMap paramMap) {
        final MediaStream mediaStream = (MediaStream) paramMap.get("socket");
        if (mediaStream != null) {
            paramMap.remove("socket");
        }
        if (mediaStream != null) {
            mediaStream.close();
        }
    }
    
    /**
     * Only the stored thread reference is dropped; the thread itself is not interrupted. It stops
     * when its read fails on the closed socket or when it sees "stop". Errors while closing the
     * store are ignored.
     */
    private void abort(final ParamMap paramMap) {
        paramMap.put("stop", "true");
        this.closeSocket(paramMap);
        final Thread thread = (Thread) paramMap.get("thread");
        if (thread != null) {
            paramMap.remove("thread");
        }
        try {
            final FileStore fileStore = (FileStore) paramMap.get("fileutil");
            if (fileStore != null) {
                fileStore.close();
                paramMap.remove("fileutil");
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * queue resumes nothing and starts at offset 0, while resume goes on from the stored length.
     * Both clear "dispatched" so the rerun can deliver its final event again.
     */
    public final void queue(final ParamMap paramMap) {
        paramMap.remove("stop");
        paramMap.remove("fd-data-len");
        paramMap.remove("dispatched");
        this.startTransfer(paramMap, true);
    }
    
    public final void resume(final ParamMap paramMap) {
        paramMap.remove("stop");
        paramMap.remove("fd-data-len");
        paramMap.remove("dispatched");
        this.startTransfer(paramMap, false);
    }
    
    /**
     * Listeners are called on the caller's thread, in the order they were added.
     */
    protected final void notifyListeners(final int n, final ParamMap paramMap, final Object o) {
        if (paramMap.containsKey("invalid")) {
            return;
        }
        // Unsynchronized early exit. The synchronized recheck below is what makes sure only one
        // thread marks and delivers the final event.
        if (n != 1 && "true".equals(paramMap.get("dispatched"))) {
            return;
        }
        // Progress events (1) always pass; any other event is delivered only once per transaction.
        if (n != 1) {
            synchronized (this) {
                if ("true".equals(paramMap.get("dispatched"))) {
                    return;
                }
                paramMap.put("dispatched", "true");
            }
        }
        for (int i = 0; i < this.listeners.size(); ++i) {
            ((EventListener)this.listeners.elementAt(i)).onEvent(n, paramMap, o);
        }
    }
    
    public final void removeItem(final ParamMap paramMap) {
        this.abort(paramMap);
    }
    
    /**
     * Adding a listener that is already present has no effect.
     */
    public final void addEventListener(final EventListener eventListener) {
        if (!this.listeners.contains(eventListener)) {
            this.listeners.addElement(eventListener);
        }
    }
    
    /**
     * Builds a fresh controller with its own watchdog. Unlike initialize, it does not register the
     * new instance as a service.
     */
    public Object create() {
        final FdloadController fdloadController = new FdloadController();
        fdloadController.createWatchdog();
        return fdloadController;
    }
    
    /**
     * For streams, the shared chunk width is first set to the bytes of the last call (0 if
     * unknown). Unless "invalid" is exactly "true", the transaction is then aborted and a
     * WatchdogException failure is sent. DownloadThread sees "stop" afterwards and does not report
     * again.
     */
    public final void onWatchdogTimeout(final Object o) {
        final ParamMap paramMap = (ParamMap)o;
        if (paramMap.containsKey("stream")) {
            int int1 = 0;
            try {
                int1 = Integer.parseInt((String) paramMap.get("fd-data-len"));
            }
            catch (Exception ex) {}
            FdloadController.streamSizer.setWidth(int1);
        }
        if ("true".equals(paramMap.get("invalid"))) {
            return;
        }
        try {
            this.abort(paramMap);
        }
        catch (Exception ex2) {}
        this.notifyListeners(7, paramMap, new WatchdogException("fdload: watchdog expired"));
    }
    
    /**
     * Forwards a retry as a progress event (1), which passes the once-only guard. Null or
     * invalidated transactions are ignored, and so are errors.
     */
    public final void onRetry(final Object o) {
        try {
            final ParamMap paramMap = (ParamMap)o;
            if (paramMap == null) {
                return;
            }
            if (paramMap.containsKey("invalid")) {
                return;
            }
            this.notifyListeners(1, paramMap, null);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Saves the pair through the session service registered as "StreamAppIntf".
     */
    public final void storeProperty(final String s, final String s2) {
        final SessionInfo sessionInfo = (SessionInfo) this.services.lookup("StreamAppIntf");
        sessionInfo.setPair(s, s2);
    }
    
    /**
     * Returns the count before the increment.
     */
    static int incrementActiveCount(final FdloadController controller) {
        return controller.activeCount++;
    }
    
    static void abortTransfer(final FdloadController controller, final ParamMap paramMap) {
        controller.abort(paramMap);
    }
    
    static int setSpeed(final FdloadController controller, final int speed) {
        controller.speed = speed;
        return speed;
    }
    
    static int getSpeed(final FdloadController controller) {
        return controller.speed;
    }
    
    /**
     * Returns the count before the decrement.
     */
    static int decrementActiveCount(final FdloadController controller) {
        return controller.activeCount--;
    }
    
    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
