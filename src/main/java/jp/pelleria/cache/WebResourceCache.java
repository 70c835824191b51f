/*
 * Serves WebView requests from files in the app cache and downloads each file on its first use.
 * loadResource maps a URL to a cache path keyed by its query string. It keeps only known
 * extensions, checks that the path stays under the cache root, starts a download when the file is
 * absent, and wraps the file in a 200 response. Because folders are grouped by query string, prune
 * and pruneAll can drop whole query versions at once.
 */
package jp.pelleria.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.talrolor.support.StringUtils;
import jp.talrolor.support.TaskRunner;
import jp.pelleria.webview.WebActivityController;

public class WebResourceCache {
   private ResourceDownloader downloader;
   private final String noParamKey;
   /**
    * Status callback passed to each download that fetchIfMissing starts; it is null until
    * setListener is called.
    */
   private TaskRunner.TaskCallback listener;
   private final String rootDir;

   public WebResourceCache(Context context) {
      noParamKey = "no-param";
      rootDir = "crz7";
      downloader = new ResourceDownloader(context);
   }

   private WebResourceResponse fileResponse(File file, String mimeType) {
      HashMap<String, String> headers = new HashMap<String, String>() {
         {
            // The wildcard CORS header lets page scripts from any origin read the cached files.
            this.put("Access-Control-Allow-Origin", "*");
         }
      };

      try {
         return buildResponse(headers, new FileInputStream(file), mimeType);
      } catch (IOException e) {
         // FileNotFoundException lands here while the file is still absent, for example when a
         // TaskRunner download has not finished. The caller then gets null, meaning no cached
         // response.
         return null;
      }
   }

   /**
    * The six-argument WebResourceResponse constructor, with status and headers, exists from API
    * 21.
    */
   @TargetApi(21)
   private WebResourceResponse buildResponse(HashMap<String, String> headers, InputStream stream, String mimeType) {
      return new WebResourceResponse(mimeType, null, 200, "OK", headers, stream);
   }

   private boolean isInsideCacheRoot(File file) {
      try {
         // The trailing separator stops a sibling folder whose name merely begins with the root's
         // name from passing the prefix test.
         String root = downloader.cacheFile(rootDir).getCanonicalPath() + File.separator;
         // Canonical paths resolve "..", so a URL whose path or query climbs out of the root is
         // rejected.
         return file.getCanonicalPath().startsWith(root);
      } catch (IOException e) {
         return false;
      }
   }

   private void fetchIfMissing(File file, String url) {
      if (!file.exists()) {
         downloader.downloadWithListener(url, file, null, null, listener);
      }

   }

   // Maps a URL to "crz7/<query>/<path>", or "crz7/no-param/<path>" when there is no query
   private String cachePath(String url) {
      String fileName = StringUtils.substringAfter(url, WebActivityController.extractHost(url) + "/");
      if (fileName == null) {
         return null;
      } else {
         String path;
         if (!fileName.contains("?")) {
            path = "crz7/no-param/" + fileName;
         } else {
            path = "crz7/" + StringUtils.substringAfter(fileName, "?") + "/" + StringUtils.substringBefore(fileName, "?");
         }

         return path;
      }
   }

   private String mimeTypeOf(String extension) {
      switch (extension) {
         case "js":
            return "text/javascript";
         case "css":
            return "text/css";
         case "jpg":
         case "jpeg":
            return "image/jpeg";
         case "mp3":
            return "audio/mpeg";
         case "png":
            return "image/png";
         case "json":
            return "application/json";
         default:
            // Any other extension yields null, and loadResource declines the request.
            return null;
      }
   }

   private ArrayList<File> listCacheDirs() {
      return this.listSubdirs("crz7");
   }

   private ArrayList<File> listSubdirs(String path) {
      ArrayList<File> result = new ArrayList<>();
      File[] files = downloader.cacheFile(path).listFiles();
      // listFiles gives null when the folder does not exist, so the result is an empty list.
      if (files == null) {
         return result;
      } else {
         for (File f : files) {
            if (f.isDirectory()) {
               result.add(f);
            }
         }

         return result;
      }
   }

   public void prune(ArrayList<String> activeCacheNames) {
      this.pruneExcept(activeCacheNames, true);
   }

   public void pruneExcept(ArrayList<String> activeCacheNames, boolean preserveDefault) {
      for (File dir : this.listCacheDirs()) {
         String name = dir.getName();
         // A folder survives if it is listed, or if it is the no-param folder and preserveDefault
         // is true. For example, folders v=1, v=2 and no-param with active [v=2] and
         // preserveDefault true leave v=2 and no-param.
         if (!activeCacheNames.contains(name) && (!preserveDefault || !name.equals(this.noParamKey))) {
            downloader.deleteFile(dir);
         }
      }
   }

   public void pruneAll() {
      ArrayList<String> empty = new ArrayList<>();
      // An empty list with preserveDefault false deletes every folder, including no-param.
      this.pruneExcept(empty, false);
   }

   public WebResourceResponse loadResource(String url) {
      String path = this.cachePath(url);
      if (path == null) {
         return null;
      } else {
         // The extension is taken from the whole cache path, for example "js" from
         // "crz7/v=3/a/b.js".
         String extension = StringUtils.substringAfterLast(path, ".");
         if (extension == null) {
            return null;
         } else {
            String mime = this.mimeTypeOf(extension);
            if (mime == null) {
               return null;
            } else {
               File file = downloader.cacheFile(path);
               if (!this.isInsideCacheRoot(file)) {
                  return null;
               }

               // Most URLs download through TaskRunner, so the file may still be missing on the
               // next line; ".js?" URLs finish downloading first.
               this.fetchIfMissing(file, url);
               return this.fileResponse(file, mime);
            }
         }
      }
   }

   public void setListener(TaskRunner.TaskCallback callback) {
      listener = callback;
   }
}
