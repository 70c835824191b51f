/*
 * File helpers for the download cache: copying, recursive deletion and creating parent folders. On
 * API 26 and above, copies use java.nio; below that, they use an 8 KiB buffer loop. copyFile
 * creates the target's folders first.
 */
package jp.pelleria.cache;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;

class FileOps {
   private static boolean isAtLeastOreo() {
      return Build.VERSION.SDK_INT >= 26;
   }

   void copyFile(File source, File path) throws IOException {
      makeParentDirs(path.getAbsolutePath());
      if (isAtLeastOreo()) {
         // Without options, Files.copy throws FileAlreadyExistsException when the target exists,
         // so callers delete the target beforehand.
         Files.copy(source.toPath(), path.toPath());
      } else {
         try (FileInputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(path)) {
            copyStream(input, output);
         }
      }
   }

   void copyStream(InputStream input, FileOutputStream output) throws IOException {
      if (!isAtLeastOreo()) {
         byte[] buffer = new byte[8192];
         while (true) {
            int bufferLength = input.read(buffer);
            if (bufferLength < 0) {
               return;
            }

            output.write(buffer, 0, bufferLength);
         }
      }

      try (ReadableByteChannel inputChannel = Channels.newChannel(input)) {
         output.getChannel().transferFrom(inputChannel, 0L, Long.MAX_VALUE);
      }
   }

   void deleteRecursive(File fileOrDirectory) {
      File[] children = fileOrDirectory.listFiles();
      if (children != null) {
         for (File child : children) {
            deleteRecursive(child);
         }
      }

      fileOrDirectory.delete();
   }

   void makeParentDirs(String path) {
      // The path needs a "/". With none, lastIndexOf gives -1 and substring throws; the absolute
      // paths from copyFile always contain one.
      String parent = path.substring(0, path.lastIndexOf("/"));
      new File(parent).mkdirs();
   }
}
