package javax.baja.nre.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Niagara's javax.baja.nre.util.FileUtil: stream helpers.
 */
public final class FileUtil
{
  private FileUtil()
  {
  }

  /**
   * Copy in to out until the end of in; close neither.
   */
  public static void pipe(InputStream in, OutputStream out)
    throws IOException
  {
    in.transferTo(out);
  }
}
