/*
 * Concrete transfer controller. Each execute call opens a new MediaStream for the path at the
 * transaction's "offset", using the shared chunk width, the "httpmethod" (GET by default) and any
 * "content" body. It appends the bytes it receives to local storage and updates "offset",
 * "fd-data-len", "dlen" and related keys. complete is true only when the call read all the bytes
 * it expected and the offset reached the reported position. DownloadThread repeats the call until
 * then. The controller registers under DirectControl.directKey.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class ResumableDownloader extends FdloadController
{
    public final Object create() {
        final ResumableDownloader resumableDownloader = new ResumableDownloader();
        resumableDownloader.createWatchdog();
        return resumableDownloader;
    }
    
    public final void initialize() {
        super.initializeWith(this, DirectControl.directKey);
    }
    
    public final boolean execute(final ParamMap paramMap) {
        try {
            // A missing or non-numeric "offset" throws here, and the error is rethrown to
            // DownloadThread.
            final int int1 = Integer.parseInt((String) paramMap.get("offset"));
            boolean b = false;
            if (paramMap.containsKey("invalid")) {
                throw new Exception("Transaciton has been invalidated");
            }
            // Cleared first, so a call that ends early reads as incomplete.
            this.complete = false;
            // The read buffer uses the shared height, or 102400 bytes for clips whose "offline" is
            // "yes". A missing clip counts as not offline.
            int n = ResumableDownloader.streamSizer.getHeight();
            boolean b2 = false;
            try {
                b2 = "yes".equals(((ClipData) paramMap.get("clip")).get("offline"));
            }
            catch (Exception ex4) {
                b2 = false;
            }
            if (b2) {
                n = 102400;
            }
            final byte[] array = new byte[n];
            // Stored so abort can drop it; removed again before a normal return.
            paramMap.put("thread", Thread.currentThread());
            MediaStream mediaStream;
            // A fresh stream is made on every call; mode 3 is for offline clips, 1 otherwise.
            if ((mediaStream = (MediaStream) paramMap.get("socket")) != null) {
                this.closeSocket(paramMap);
                mediaStream = null;
            }
            String s = (String) paramMap.get("httpmethod");
            if (s == null) {
                s = "GET";
            }
            if (mediaStream == null) {
                mediaStream = ((StreamFactory) this.services.lookup("TransportFactoryIntf")).createStream(b2 ? 3 : 1);
                paramMap.put("socket", mediaStream);
                // Stream callbacks come back to this controller with the transaction as the
                // argument.
                mediaStream.setListener(this, paramMap);
                b = false;
            }
            final String s2 = (String) paramMap.get("FdloadIntf.path");
            final byte[] array2 = (byte[]) paramMap.get("content");
            final int n3 = ResumableDownloader.streamSizer.getWidth();
            mediaStream.open(s2, int1, n3, s, array2, paramMap);
            // When isReady is false, the body is read chunk by chunk below. Otherwise the whole
            // body is already in the stream's buffer and is written in one go.
            if (!mediaStream.isReady()) {
                int int2 = 0;
                int n4 = int1;
                final int n5 = (int)mediaStream.getLength();
                final long position = mediaStream.getPosition();
                paramMap.put("slicelen", new Integer((int)position));
                paramMap.put("pdulen", new Integer(n5));
                paramMap.put("filelen", new StringBuffer().append("").append(position).toString());
                paramMap.put("fd-start-time", new StringBuffer().append("").append(System.currentTimeMillis()).toString());
                int int3 = 0;
                // A response shorter than the chunk width marks the final slice.
                if (n5 < n3) {
                    int3 = 1;
                }
                while (true) {
                    if (int2 >= n5) {
                        this.complete = true;
                        break;
                    }
                    int n6;
                    // Each read asks for at most the bytes still expected. Example: a 1024-byte
                    // buffer with 2500 expected reads 1024, 1024, then 452.
                    if ((n6 = array.length) > n5 - int2) {
                        n6 = n5 - int2;
                    }
                    if (n6 <= 0) {
                        break;
                    }
                    System.currentTimeMillis();
                    final int read = mediaStream.read(array, 0, n6);
                    System.currentTimeMillis();
                    if (paramMap.containsKey("invalid")) {
                        throw new Exception("Transaciton has been invalidated");
                    }
                    // A stopped transaction returns false with complete unset, so DownloadThread
                    // ends without an event.
                    if ("true".equals(paramMap.get("stop"))) {
                        return false;
                    }
                    // An empty read ends the call early, closes the socket, and leaves complete
                    // false.
                    if (read <= 0) {
                        this.closeSocket(paramMap);
                        break;
                    }
                    int2 += read;
                    // The chunk is stored before the offset moves, so "offset" counts only bytes
                    // already written.
                    this.writeChunk(paramMap, array, 0, read);
                    n4 += read;
                    paramMap.put("offset", new StringBuffer().append("").append(n4).toString());
                    // Holds the bytes read in this call only; DownloadThread adds these up itself.
                    paramMap.put("fd-data-len", new StringBuffer().append("").append(int2).toString());
                    this.notifyListeners(1, paramMap, null);
                    if (int2 >= n5) {
                        this.complete = true;
                        break;
                    }
                }
                int n7 = 0;
                try {
                    if (paramMap.containsKey("dlen")) {
                        n7 = (Integer) paramMap.get("dlen");
                    }
                }
                catch (Exception ex2) {}
                // Unlike "fd-data-len", "dlen" keeps adding up across calls.
                paramMap.put("dlen", new Integer(n7 + int2));
                if (int3 != 0 && this.complete) {
                    paramMap.put("slicelen", new Integer(int2));
                    b = true;
                }
                if (b) {
                    this.closeSocket(paramMap);
                }
                // Example: offset 0, width 51200, position 200000. After reading 51200 bytes,
                // 51200 < 200000, so complete is false and the next call starts at 51200.
                if (n4 < position) {
                    this.complete = false;
                }
            }
            else {
                // Write errors on this path are ignored. Every counter, including "offset", is set
                // to the buffer length, and the call counts as complete.
                final byte[] buffer = mediaStream.getBuffer();
                final int length = buffer.length;
                try {
                    this.writeChunk(paramMap, buffer, 0, length);
                }
                catch (Exception ex3) {}
                paramMap.put("slicelen", new Integer(length));
                paramMap.put("pdulen", new Integer(length));
                paramMap.put("filelen", new StringBuffer().append("").append(length).toString());
                paramMap.put("fd-start-time", new StringBuffer().append("").append(System.currentTimeMillis()).toString());
                paramMap.put("dlen", new Integer(length));
                paramMap.put("offset", new StringBuffer().append("").append(length).toString());
                paramMap.put("fd-data-len", new StringBuffer().append("").append(length).toString());
                this.complete = true;
                this.closeSocket(paramMap);
            }
            try {
                paramMap.remove("thread");
                return true;
            }
            catch (Exception ex) {
                return true;
            }
        }
        catch (Throwable thrown) {
            // Any failure, checked or not, reaches DownloadThread's catch unchanged.
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Each call appends the first n2 bytes to the stored file (selectOutput selects it as the write
     * target, creating it when missing). An IOException while "stop" is "true" returns false;
     * otherwise it becomes a StreamException.
     */
    private boolean writeChunk(final ParamMap paramMap, final byte[] array, final int n, final int n2) {
        try {
            final String s = (String) paramMap.get("FdloadIntf.localfileurl");
            FileStore openStorage = null;
            try {
                (openStorage = this.openStorage(paramMap)).selectOutput(s);
                final OutputStream openOutput = openStorage.openOutput();
                openOutput.write(array, 0, n2);
                openOutput.flush();
            }
            catch (SecurityException ex) {
                // Security errors pass through unchanged rather than being wrapped.
                throw ex;
            }
            catch (IOException ex) {
                if ("true".equals(paramMap.get("stop"))) {
                    return false;
                }
                throw new StreamException(ex.getMessage());
            }
            finally {
                if (openStorage != null) {
                    openStorage.close();
                }
            }
            return true;
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
