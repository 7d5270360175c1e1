package demo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The example application: writes a greeting with its arguments to the file named by its first argument.
 */
public class Hello
{
  public static void main(String[] pArgs) throws Exception
  {
    String text = "Hello from Java " + System.getProperty("java.version") + ", arguments:";
    for (int i = 1; i < pArgs.length; i++)
    {
      text += " " + pArgs[i];
    }
    Files.write(Paths.get(pArgs[0]), (text + "\n").getBytes(StandardCharsets.UTF_8));
  }
}
