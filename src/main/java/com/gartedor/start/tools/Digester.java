package com.gartedor.start.tools;

import com.gartedor.start.data.Digest;
import com.gartedor.start.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Node;

/**
 * Writes the digest of a config, <code>&lt;config&gt;.digest</code> beside it: the path and SHA-256 hash of every
 * resource that the config and its includes name, native libraries of every os among them, in the format that
 * Digest reads.
 */
public class Digester
{
  private File configFile;

  public Digester(File pConfigFile)
  {
    configFile = pConfigFile.getAbsoluteFile().toPath().normalize().toFile();
  }

  public void createDigest() throws IOException
  {
    Node objtNode = XmlUtil.parseXmlDocument(configFile).getFirstChild();
    // resource paths start from the folder that the config's href starts from, as in Application
    String configHref = XmlUtil.getAttributeByName(objtNode, "href", configFile.getName());
    File base = configFile.getParentFile();
    while (base != null && !configFile.equals(new File(base, configHref)))
    {
      base = base.getParentFile();
    }
    if (base == null)
    {
      throw new IOException("The href '" + configHref + "' does not lead to " + configFile);
    }

    Map<String, String> hashMap = new TreeMap<>();
    addJars(objtNode, base, hashMap);
    List<Node> includeNodeList = XmlUtil.getChildNodeListByName(objtNode, "include");
    if (includeNodeList != null)
    {
      for (Node node : includeNodeList)
      {
        File include = new File(base, XmlUtil.getAttributeByName(node, "href"));
        addJars(XmlUtil.parseXmlDocument(include).getFirstChild(), base, hashMap);
      }
    }
    String shortCutIcon = XmlUtil.getAttributeByName(XmlUtil.getChildNodeByName(objtNode, "shortcut"), "iconhref");
    if (shortCutIcon != null)
    {
      hashMap.put(shortCutIcon, Digest.hash(new File(base, shortCutIcon)));
    }

    try (PrintWriter writer = new PrintWriter(configFile.getPath() + ".digest", StandardCharsets.UTF_8.name()))
    {
      for (Map.Entry<String, String> entry : hashMap.entrySet())
      {
        writer.print(entry.getValue() + "  " + entry.getKey() + "\n");
      }
    }
  }

  // the jars of <libs> and of every <nativelibs>, whatever its os
  private void addJars(Node pNode, File pBase, Map<String, String> pHashMap) throws IOException
  {
    List<Node> parentList = new ArrayList<>();
    parentList.add(XmlUtil.getChildNodeByName(pNode, "libs"));
    List<Node> nativeLibsNodeList = XmlUtil.getChildNodeListByName(pNode, "nativelibs");
    if (nativeLibsNodeList != null)
    {
      parentList.addAll(nativeLibsNodeList);
    }
    for (Node parent : parentList)
    {
      List<Node> jarNodeList = XmlUtil.getChildNodeListByName(parent, "jar");
      if (jarNodeList != null)
      {
        for (Node node : jarNodeList)
        {
          String href = XmlUtil.getAttributeByName(node, "href");
          pHashMap.put(href, Digest.hash(new File(pBase, href)));
        }
      }
    }
  }
}
