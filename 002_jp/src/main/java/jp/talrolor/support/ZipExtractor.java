package jp.talrolor.support;

import android.annotation.SuppressLint;

import i.a.a.a;
import i.a.a.c_2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import org.slf4j.LoggerFactory;
import org.slf4j.b_2;

/**
 * Called once per zip entry and writes each kept entry under destDir.
 */
public class ZipExtractor implements c_2 {
    // Logs under the zip library's own logger name
    private static final b_2 LOG = LoggerFactory.g("org/zeroturnaround/zip/ZipUtil".replace('/', '.'));

    private final File destDir;
    private final a nameMapper;

    public ZipExtractor(File destDir, a nameMapper) {
        this.destDir = destDir;
        this.nameMapper = nameMapper;
    }

    @SuppressLint("SetWorldReadable")
    @Override
    public void a(InputStream in, ZipEntry zipEntry) throws IOException {
        // When the mapper returns null, the entry is skipped entirely.
        String name = nameMapper.a(zipEntry.getName());

        if (name != null) {
            File file = new File(destDir, name);
            // Canonical paths resolve ".." and links, so an entry such as "../x" that lands
            // outside destDir is refused.
            if (!isInsideDestDir(file)) {
                throw new IOException("Entry '" + zipEntry.getName() + "' is outside of the target directory.");
            }
            if (zipEntry.isDirectory()) {
                i.a.a.g.b_2.a(file);
            } else {
                File parent = file.getParentFile();
                // Parent directories are created before the file is written.
                i.a.a.g.b_2.a(parent);
                if (LOG.a() && file.exists()) {
                    LOG.b("Overwriting file '{}'.", zipEntry.getName());
                }

                i.a.a.g.a.b(in, file);
            }
            // Extracted entries are made readable and executable for everyone
            file.setReadable(true, false);
            file.setExecutable(true, false);
        }
    }

    private boolean isInsideDestDir(File file) throws IOException {
        String destPath = destDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so a sibling such as "res2" is not accepted for "res".
        return filePath.equals(destPath) || filePath.startsWith(destPath + File.separator);
    }
}
