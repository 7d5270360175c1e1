package com.gartedor.start.util;

import com.gartedor.start.data.Resource;

import java.io.File;

public class LaunchUtil {

  /**
   * Path of the java executable that starts an application.
   * @param pVMResource The downloaded JRE, unpacked beside its jar, or null for the running JVM.
   * @param pDebug On Windows, true chooses java.exe, which keeps a console, instead of javaw.exe.
   * @return Absolute path of the java executable
   */
  public static String getJVMPath(final Resource pVMResource, final boolean pDebug) {
    File javaHome = pVMResource == null ? new File(System.getProperty("java.home")) : pVMResource.getLocal().getParentFile();
    String executable = RunAnywhere.isWindows() ? (pDebug ? "java.exe" : "javaw.exe") : "java";
    File java = new File(new File(javaHome, "bin"), executable);
    if (pVMResource != null) {
      // a jar keeps no file modes, so the unpacked executable must be made runnable
      java.setExecutable(true);
    }
    return java.getAbsolutePath();
  }
}
