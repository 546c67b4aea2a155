package unnamed;

public class ByteArrayWrapper extends ByteArrayBase
{
  /**
   * Package-private, so only code in this package can create instances.
   */
  ByteArrayWrapper(byte[] bytes)
  {
    super(bytes);
  }
}
