package com.gartedor.start;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.Properties;

/**
 * The application that the tests publish: it writes its arguments, its JVM's arguments and its system properties
 * to the file named by its first argument.
 */
public class TestApp
{
  public static void main(String[] pArgs) throws Exception
  {
    Properties properties = new Properties();
    properties.putAll(System.getProperties());
    properties.setProperty("args", String.join(" ", pArgs));
    properties.setProperty("jvmargs", String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
    properties.setProperty("resource", String.valueOf(TestApp.class.getClassLoader().getResource("extra.txt")));
    try (OutputStream out = new FileOutputStream(pArgs[0]))
    {
      properties.store(out, null);
    }
  }
}
