/*
 * Declares path-based storage operations: existence, length, MIME type, listing, creating,
 * deleting and reading. selectInput or selectOutput picks the path that openInput or openOutput
 * then streams, as PlayerLoader does with selectInput followed by openInput.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public interface FileStore {
   boolean exists(String path);

   void close();

   String getMimeType(String path);

   void createEmpty(String path);

   void selectInput(String path, boolean readOnly);

   Vector list(String path);

   void selectOutput(String path);

   void delete(String path);

   String readString(String path);

   InputStream openInput();

   OutputStream openOutput();

   long length(String path);

   byte[] readBytes(String path);
}
