package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public interface FileStore {
   boolean exists(String path);

   void close();

   /**
    * PlayerLoader uses the result as the content type when it streams from openInput.
    */
   String readFile(String path);

   void makeDirectory(String path);

   void setHidden(String path, boolean hidden);

   Vector list(String path);

   void deleteFile(String path);

   void removeDirectory(String path);

   String getPath(String path);

   InputStream openInput();

   OutputStream openOutput();

   long length(String path);

   byte[] readBytes(String path);
}
