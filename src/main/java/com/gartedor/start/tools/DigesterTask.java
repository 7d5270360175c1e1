/*
 * Ant task that builds digests for the single file attribute first, then for every file each
 * nested fileset includes, in the order the filesets were added. Each file is handed to
 * Digester.createDigest.
 */
package com.gartedor.start.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * Task that creates digests for files specified either as Ant filesets or a single file.
 */
public class DigesterTask extends Task {
    protected File file;
    protected List<FileSet> fileSetList = new ArrayList<>();


    public void setFile(File pFile) {
        this.file = pFile;
    }


    public void addFileSet(FileSet pFileSet) {
        // A fileset already in the list, as judged by equals, is not added again, so its files are
        // not digested twice.
        if (!fileSetList.contains(pFileSet)) {
            fileSetList.add(pFileSet);
        }
    }

    public void execute() throws BuildException {

        if (file != null) {
            createDigest(file);
        }

        if (!fileSetList.isEmpty()) {
            for (FileSet fileset : fileSetList) {
                // The scanner resolves the fileset against the project, and the included names are
                // relative to its base directory.
                DirectoryScanner ds = fileset.getDirectoryScanner(getProject());
                File dir = ds.getBasedir();
                String[] filesInSet = ds.getIncludedFiles();

                for (String filename : filesInSet) {
                    createDigest(new File(dir, filename));
                }
            }
        }
    }

    private void createDigest(File pFile) {
        try {
            Digester digester = new Digester(pFile);
            digester.createDigest();
        } catch (Exception e) {
            // Any failure stops the build at that file; files processed before it keep their
            // digests.
            throw new BuildException("Error creating digest: " + e.getMessage(), e);
        }
    }
}
