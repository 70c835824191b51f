/*
 * Downloads a URL into a cache file by staging it in a temp file under cache/tmp and then
 * replacing the target. downloadWithListener creates the temp file, then either runs downloadTo on
 * the calling thread or hands it to the shared TaskRunner as a Download task, forwarding the task
 * status to an optional listener. downloadTo reports through the success and failure listeners. On
 * any exception the target file is deleted, so no partial result remains.
 */
package jp.pelleria.cache;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import jp.talrolor.support.BuildFlags;
import jp.talrolor.support.TaskRunner;

public class ResourceDownloader {
   private Context context;
   private FileOps fileOps;
   /**
    * Prefix for File.createTempFile names, which must be at least three characters long.
    */
   private final String tempPrefix;
   private TaskRunner taskRunner;

   public ResourceDownloader(Context context) {
      tempPrefix = "file";
      this.context = context;
      fileOps = new FileOps();
      taskRunner = TaskRunner.instance();
   }

   // At least 50 MiB free on the data partition
   public static boolean hasEnoughSpace() {
      return freeSpace() >= 52428800L;
   }

   // Downloads into tempFile, then replaces saveFile with it
   private void downloadTo(String url, File tempFile, File saveFile, OnSuccessListener<Object> onSuccess, OnFailureListener onFailure) {
      try {
         URL source = new URL(url);
         InputStream inputStream;
         // Debug builds add a Basic Authorization header, kept on one line by NO_WRAP. Release
         // builds open the URL directly.
         if (BuildFlags.isDebugBuild()) {
            URLConnection connection = source.openConnection();
            String auth = "Basic " + Base64.encodeToString(":".getBytes(), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", auth);
            inputStream = connection.getInputStream();
         } else {
            inputStream = source.openStream();
         }

         try (DataInputStream dataInputStream = new DataInputStream(inputStream);
              FileOutputStream output = new FileOutputStream(tempFile)) {
            this.fileOps.copyStream(dataInputStream, output);
            // The old target is removed before the copy because copyFile uses Files.copy on API
            // 26+, which will not overwrite an existing file.
            this.fileOps.deleteRecursive(saveFile);
            this.fileOps.copyFile(tempFile, saveFile);
            this.fileOps.deleteRecursive(tempFile);
            if (onSuccess != null) {
               // Success is reported with a null result.
               onSuccess.onSuccess(null);
            }
         }
      } catch (Exception e) {
         // Any failure, whether in the network, the copy or a deletion, removes saveFile and then
         // calls onFailure if one was given.
         this.failDownload(saveFile, onFailure, e);
      } finally {
         // A failed download leaves no temp file behind either.
         this.fileOps.deleteRecursive(tempFile);
      }

   }

   public static long freeSpace() {
      // Free bytes on the data partition, which hasEnoughSpace compares against its threshold.
      return Environment.getDataDirectory().getFreeSpace();
   }

   private File createTempFile() {
      File tempFile;
      try {
         File tempDir = this.cacheFile("tmp");
         tempDir.mkdirs();
         tempFile = File.createTempFile(tempPrefix, "", tempDir);
      } catch (IOException e) {
         // For example, an unwritable cache folder ends here, and downloadWithListener turns the
         // null into a failure.
         tempFile = null;
      }

      return tempFile;
   }

   private boolean shouldDownloadInBackground(String url) {
      // Only URLs containing ".js?" return false and are downloaded synchronously. For example,
      // "app.js?v=2" is synchronous, while "app.js" and "img.png?v=2" go through TaskRunner.
      return !url.contains(".js?");
   }

   private void runDownload(String url, File tempFile, File saveFile, OnSuccessListener onSuccess, OnFailureListener onFailure) {
      this.downloadTo(url, tempFile, saveFile, onSuccess, onFailure);
   }

   private void failDownload(File saveFile, OnFailureListener onFailure, Exception e) {
      this.fileOps.deleteRecursive(saveFile);
      if (onFailure != null) {
         onFailure.onFailure(e);
      }

   }

   public void deleteFile(File file) {
      this.fileOps.deleteRecursive(file);
   }

   public void download(String url, File saveFile, OnSuccessListener<Object> onSuccess, OnFailureListener onFailure) {
      this.downloadWithListener(url, saveFile, onSuccess, onFailure, null);
   }

   public void downloadWithListener(String url, File saveFile, OnSuccessListener<Object> onSuccess, OnFailureListener onFailure, TaskRunner.TaskCallback listener) {
      File tempFile = this.createTempFile();
      // With no temp file, nothing is downloaded and the download fails.
      if (tempFile == null) {
         // The listener is not notified on this path; only onFailure is called.
         this.failDownload(saveFile, onFailure, new IOException("no temp file"));
      } else {
         if (this.shouldDownloadInBackground(url)) {
            // The TaskRunner status goes only to listener; onSuccess and onFailure are still
            // called from downloadTo itself.
            taskRunner.execute(TaskRunner.TaskType.Download, () -> this.runDownload(url, tempFile, saveFile, onSuccess, onFailure), status -> {
               if (listener != null) {
                  listener.onComplete(status);
               }
            });
         } else {
            // On the synchronous path, listener is never notified.
            this.downloadTo(url, tempFile, saveFile, onSuccess, onFailure);
         }

      }
   }

   public File cacheFile(String path) {
      // The path is appended after a "/", so "tmp" maps to <cacheDir>/tmp, and nested paths such
      // as "a/b.js" also work.
      return new File(context.getCacheDir().getAbsolutePath() + "/" + path);
   }
}
