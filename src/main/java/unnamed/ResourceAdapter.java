/*
 * Implements ResourceLoader by reading an indexed resource's bytes through DataReader.readBytes.
 */
package unnamed;

final class ResourceAdapter implements ResourceLoader
{
   public final byte[] loadBytes(int index)
   {
      return DataReader.readBytes(index);
   }
}
