package com.gartedor.start.data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The digest of an application, as the Digester writes it beside the config: a line a resource, its SHA-256 hash
 * and its path, in the format of sha256sum (<code>hash  path</code>).
 */
public class Digest
{
  private Map<String, String> hashMap = new HashMap<>();
  private String metaDigest;

  public Digest(File pAppDir, String pDigestName) throws IOException
  {
    byte[] content = Files.readAllBytes(new File(pAppDir, pDigestName).toPath());
    metaDigest = hash(new ByteArrayInputStream(content));
    for (String line : new String(content, StandardCharsets.UTF_8).split("\r?\n"))
    {
      int separator = line.indexOf("  ");
      if (separator > 0)
      {
        hashMap.put(line.substring(separator + 2), line.substring(0, separator));
      }
    }
  }

  /**
   * @return The hash of the whole digest, which changes with any resource on the server
   */
  public String getMetaDigest()
  {
    return metaDigest;
  }

  /**
   * @return true when the local file's hash is the one that the digest holds for the resource's path
   */
  public boolean validateResource(Resource pResource) throws IOException
  {
    return pResource.getLocal().exists() && hash(pResource.getLocal()).equals(hashMap.get(pResource.getPath()));
  }

  public static String hash(File pFile) throws IOException
  {
    try (InputStream in = new FileInputStream(pFile))
    {
      return hash(in);
    }
  }

  private static String hash(InputStream pIn) throws IOException
  {
    try
    {
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[8192];
      int read;
      while ((read = pIn.read(buffer)) != -1)
      {
        messageDigest.update(buffer, 0, read);
      }
      return String.format("%064x", new BigInteger(1, messageDigest.digest()));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IOException(e);
    }
  }
}
