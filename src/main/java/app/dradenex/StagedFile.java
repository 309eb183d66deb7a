package app.dradenex;

import java.io.File;
import java.io.FileOutputStream;

/// Name, target file and open output stream of a file being staged.
public final class StagedFile {
    public final File file;
    public final FileOutputStream stream;
    public final String name;

    public StagedFile(String fileName, File file, FileOutputStream stream) {
        this.name = fileName;
        this.file = file;
        this.stream = stream;
    }
}
