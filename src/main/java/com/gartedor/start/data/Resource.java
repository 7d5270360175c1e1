package com.gartedor.start.data;

import com.gartedor.start.Log;
import com.gartedor.start.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A file of an application: where it lies on the server and in the cache. A marker file beside the local file
 * tells that it has been verified against the digest.
 */
public class Resource
{
  private String path;
  private URL remote;
  private File local;
  private boolean unpack;

  public Resource(String pPath, URL pRemote, File pLocal, boolean pUnpack)
  {
    path = pPath;
    remote = pRemote;
    local = pLocal;
    unpack = pUnpack;
  }

  public String getPath()
  {
    return path;
  }

  public URL getRemote()
  {
    return remote;
  }

  public File getLocal()
  {
    return local;
  }

  public boolean shouldUnpack()
  {
    return unpack;
  }

  public boolean isMarkedValid()
  {
    return getMarker().exists();
  }

  public void markAsValid()
  {
    try
    {
      getMarker().createNewFile();
    }
    catch (IOException e)
    {
      Log.log.warning("Failed to mark resource valid", "rsrc", this, e);
    }
  }

  public void clearMarker()
  {
    getMarker().delete();
  }

  /**
   * Extracts the jar into the folder it lies in.
   * @return true on success
   */
  public boolean unpack()
  {
    File folder = local.getParentFile();
    try (JarFile jar = new JarFile(local))
    {
      for (JarEntry entry : Collections.list(jar.entries()))
      {
        File target = new File(folder, entry.getName());
        if (entry.isDirectory())
        {
          target.mkdirs();
          continue;
        }
        target.getParentFile().mkdirs();
        try (InputStream in = jar.getInputStream(entry); OutputStream out = new FileOutputStream(target))
        {
          FileUtil.copy(in, out);
        }
      }
      return true;
    }
    catch (IOException e)
    {
      Log.log.warning("Failed to unpack resource", "rsrc", this, e);
      return false;
    }
  }

  /**
   * @return true when each file of the jar stands in the folder it was unpacked into
   */
  public boolean verifyUnpacked()
  {
    File folder = local.getParentFile();
    try (JarFile jar = new JarFile(local))
    {
      for (JarEntry entry : Collections.list(jar.entries()))
      {
        if (!new File(folder, entry.getName()).exists())
        {
          return false;
        }
      }
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Removes the local file and its marker.
   * @return true when the file is gone
   */
  public boolean erase()
  {
    clearMarker();
    return !local.exists() || local.delete();
  }

  private File getMarker()
  {
    return new File(local.getPath() + ".valid");
  }

  @Override
  public String toString()
  {
    return path + " (" + remote + ")";
  }
}
