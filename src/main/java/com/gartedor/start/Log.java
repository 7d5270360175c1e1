package com.gartedor.start;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The launcher's log over java.util.logging. A message is followed by key/value pairs, printed as key=value; a
 * Throwable as the last argument, or as the message, is logged with its stack trace.
 */
public class Log
{
  public static final Log log = new Log(Logger.getLogger("com.gartedor.start"));

  private final Logger logger;
  private FileHandler fileHandler;

  private Log(Logger pLogger)
  {
    logger = pLogger;
  }

  public void info(Object pMessage, Object... pArgs)
  {
    log(Level.INFO, pMessage, pArgs);
  }

  public void warning(Object pMessage, Object... pArgs)
  {
    log(Level.WARNING, pMessage, pArgs);
  }

  public void error(Object pMessage, Object... pArgs)
  {
    log(Level.SEVERE, pMessage, pArgs);
  }

  /**
   * Writes the log to this file too, in place of the file given before.
   */
  public synchronized void setLogFile(File pFile) throws IOException
  {
    if (fileHandler != null)
    {
      logger.removeHandler(fileHandler);
      fileHandler.close();
    }
    pFile.getAbsoluteFile().getParentFile().mkdirs();
    fileHandler = new FileHandler(pFile.getPath(), true);
    fileHandler.setFormatter(new SimpleFormatter());
    logger.addHandler(fileHandler);
  }

  private void log(Level pLevel, Object pMessage, Object[] pArgs)
  {
    Object last = pArgs.length > 0 ? pArgs[pArgs.length - 1] : pMessage;
    Throwable thrown = last instanceof Throwable ? (Throwable) last : null;
    StringBuilder text = new StringBuilder(String.valueOf(pMessage));
    for (int i = 0; i < pArgs.length; i += 2)
    {
      if (i + 1 < pArgs.length)
      {
        text.append(' ').append(pArgs[i]).append('=').append(pArgs[i + 1]);
      }
      else if (pArgs[i] != thrown)
      {
        text.append(' ').append(pArgs[i]);
      }
    }
    logger.logp(pLevel, null, null, text.toString(), thrown);
  }
}
