package unnamed;

public interface DirectControl extends Factory {
   /**
    * Evaluates to "direct." followed by the fully qualified interface name.
    */
   String directKey = "direct." + DirectControl.class.getName();

   void queue(ParamMap item);

   void removeItem(ParamMap item);

   void dequeue(ParamMap item);

   void stop();

   void setChunkSize(int level);

   void start2();

   int getLevel();

   void addEventListener(EventListener listener);
}
