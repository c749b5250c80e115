/*
 * Declares a control that is also a Factory: it queues, removes and resumes items, starts and
 * stops, holds a chunk size and accepts event listeners.
 */
package unnamed;

public interface DirectControl extends Factory {
   String directKey = "direct." + DirectControl.class.getName();

   void queue(ParamMap item);

   void removeItem(ParamMap item);

   void resume(ParamMap item);

   void stop();

   void setChunkSize(int size);

   void start2();

   int getChunkSize();

   void addEventListener(EventListener listener);
}
