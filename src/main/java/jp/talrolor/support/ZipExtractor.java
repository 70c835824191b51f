/*
 * Extracts one zip entry per process call into a destination folder, serving as a ZipUtil iterate
 * callback. Each entry name goes through the NameMapper first, and a null result skips the entry.
 * Any name that resolves outside the folder aborts extraction with an IOException.
 */
package jp.talrolor.support;

import android.annotation.SuppressLint;

import org.zeroturnaround.zip.NameMapper;
import org.zeroturnaround.zip.ZipEntryCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import org.slf4j.LoggerFactory;
import org.slf4j.Logger;

public class ZipExtractor implements ZipEntryCallback {
    // Logs under the zip library's own logger name
    private static final Logger LOG = LoggerFactory.getLogger("org/zeroturnaround/zip/ZipUtil".replace('/', '.'));

    private final File destDir;
    private final NameMapper nameMapper;

    public ZipExtractor(File destDir, NameMapper nameMapper) {
        this.destDir = destDir;
        this.nameMapper = nameMapper;
    }

    @SuppressLint("SetWorldReadable")
    @Override
    public void process(InputStream in, ZipEntry zipEntry) throws IOException {
        String name = nameMapper.map(zipEntry.getName());

        // The check runs before anything is written, so an entry like "../x" fails without
        // creating files.
        if (name != null) {
            File file = new File(destDir, name);
            if (!isInsideDestDir(file)) {
                throw new IOException("Entry '" + zipEntry.getName() + "' is outside of the target directory.");
            }
            if (zipEntry.isDirectory()) {
                org.zeroturnaround.zip.commons.FileUtilsV2_2.forceMkdir(file);
            } else {
                File parent = file.getParentFile();
                // Parent folders are created because entries can arrive without their directory
                // entries first; an existing file is overwritten.
                org.zeroturnaround.zip.commons.FileUtilsV2_2.forceMkdir(parent);
                if (LOG.isDebugEnabled() && file.exists()) {
                    LOG.debug("Overwriting file '{}'.", zipEntry.getName());
                }

                org.zeroturnaround.zip.commons.FileUtils.copy(in, file);
            }
            // Extracted entries are made readable and executable for everyone
            file.setReadable(true, false);
            file.setExecutable(true, false);
        }
    }

    /**
     * Compares canonical paths, and the separator after destPath keeps a sibling such as "sounds2"
     * from passing as inside "sounds".
     */
    private boolean isInsideDestDir(File file) throws IOException {
        String destPath = destDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(destPath) || filePath.startsWith(destPath + File.separator);
    }
}
