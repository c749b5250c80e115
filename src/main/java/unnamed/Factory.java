/*
 * Declares a single creation method that returns an untyped Object; DirectControl extends it.
 */
package unnamed;

public interface Factory {
   Object create();
}
