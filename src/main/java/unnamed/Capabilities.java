package unnamed;

/**
 * What the device offers for storing streams: a writable memory card, JSR-75 files, RMS.
 */
public interface Capabilities {
   boolean isCardWritable();

   boolean hasFileConnection();

   boolean hasRecordStore();
}
