/*
 * Shares text, a link and an optional image through the system chooser. share builds the message
 * texts with createText and turns the image path into a content URI, copying a plain file into the
 * cache and exposing it through FileProvider. It then makes one explicit intent per matching app,
 * skipping excluded packages and giving Twitter its formatted text and Facebook the bare link when
 * there is no image. The exclusion list, tag and Twitter format are set beforehand and read on
 * each call, while defaultText and twitterText are overwritten per call.
 */
package jp.valdefen.share;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareHelper {
  final public static String SHARE_TITLE = "共有";
  final public static String FACEBOOK_APP_NAME = "com.facebook.katana";
  final public static String TWITTER_APP_NAME = "com.twitter.android";

  public List<String> excludeList = new ArrayList<String>();
  public String tag;
  /**
   * Placeholders {text}, {tag} and {url} are replaced in createText.
   */
  public String twitterFormat = "{text}{tag}{url}";
  public String defaultText;
  public String twitterText;
  public String facebookText;

  /**
   * defaultText joins the non-empty text and url with the line separator.
   */
  private void createText(String text, String url) {
    String newline = System.getProperty("line.separator");
    StringBuilder builder = new StringBuilder();

    if (text != null && !text.isEmpty()) {
      builder.append(text);
    }

    if (url != null && !url.isEmpty()) {
      if (text != null && !text.isEmpty()) {
        builder.append(newline);
      }

      builder.append(url);
    }

    defaultText = builder.toString();

    // Allows filtered content only for Twitter
    twitterText = twitterFormat.replace("{text}", (text != null ? " " + text : ""))
                               .replace("{url}", (url != null ? " " + url : ""))
                               .replace("{tag}", (tag != null ? " #" + tag : ""))
                               .trim();
  }

  /**
   * Copies the file to cache/share/image plus its extension, overwriting any earlier copy; returns
   * null if the folder can't be made or the copy fails.
   */
  private File saveTemporaryFile(Context context, String filename) {
    File result = null;
    File targetFolder = new File(context.getCacheDir(), "share");

    if (!targetFolder.exists()) {
      if (!targetFolder.mkdir()) {
        return null;
      }
    }

    // The filename must contain a dot; the extension, dot included, is kept.
    String ext = filename.substring(filename.lastIndexOf("."));
    File oldFile = new File(filename);
    File newFile = new File(targetFolder, "image" + ext);

    FileChannel srcChannel = null;
    FileChannel dstChannel = null;

    try {
      srcChannel = new FileInputStream(oldFile).getChannel();
      dstChannel = new FileOutputStream(newFile).getChannel();

      dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

      result = newFile;
    } catch(FileNotFoundException e) {
      e.printStackTrace();
    } catch(IOException e) {
      e.printStackTrace();
    } finally {
      if (srcChannel != null) {
        try {
          srcChannel.close();
        } catch (IOException e) {
        }
      }

      if (dstChannel != null) {
        try {
          dstChannel.close();
        } catch (IOException e) {
        }
      }
    }

    return result;
  }

  private Uri createImageUri(Context context, String imagePath) {
    if (imagePath == null || imagePath.equals("")) {
      return null;
    }

    Uri uri = Uri.parse(imagePath);

    // Content URIs are returned as they are; any other string is treated as a file path.
    if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
      return uri;
    }

    File file = this.saveTemporaryFile(context, imagePath);
    if (file != null) {
      // FileProvider needs a provider registered under this authority, the package name plus
      // ".fileprovider".
      String authority = context.getPackageName() + ".fileprovider";
      return FileProvider.getUriForFile(context, authority, file);
    }

    return null;
  }

  public void addExcludePackage(String packageName) {
    // Duplicates are ignored.
    if (!excludeList.contains(packageName)) {
      excludeList.add(packageName);
    }
  }

  public void removeExcludePackage(String packageName) {
    excludeList.remove(packageName);
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public void setTwitterFormat(String format) {
    twitterFormat = format;
  }

  public void share(Activity context, String text, String url, String imagePath) {
    this.createText(text, url);
    Uri imageUri = createImageUri(context, imagePath);

    String mimeType = "text/plain";
    if (imageUri != null) {
      mimeType = "image/*";
    }

    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType(mimeType);
    // On API 19 and above the chooser is told both image and text types are acceptable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      shareIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
        "image/*",
        "text/plain"
      });
    }
    shareIntent.putExtra(Intent.EXTRA_TEXT, defaultText);
    // Each app's target below is a copy of this intent, so it carries the image too.
    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

    int queryPermissionFlags = PackageManager.MATCH_DEFAULT_ONLY;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // On API 23 and above MATCH_ALL lifts the default-category filter so more targets are
      // listed.
      queryPermissionFlags = PackageManager.MATCH_ALL;
    }

    PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> infos = packageManager.queryIntentActivities(shareIntent, queryPermissionFlags);

    // With no matching app, the system chooser gets the plain intent.
    if (infos.isEmpty()) {
      context.startActivity(Intent.createChooser(shareIntent, SHARE_TITLE));
    } else {
      List<Intent> targetIntents = new ArrayList<Intent>();

      // Targets are sorted by display label.
      Collections.sort(infos, new ResolveInfo.DisplayNameComparator(context.getPackageManager()));
      for (ResolveInfo info : infos) {
        String packageName = info.activityInfo.packageName;

        if (excludeList.contains(packageName)) continue;

        Intent targetShareIntent = new Intent(shareIntent);
        switch (packageName) {
          case TWITTER_APP_NAME:
            // Apply custom text for Twitter only
            targetShareIntent.putExtra(Intent.EXTRA_TEXT, twitterText);
            break;

          case FACEBOOK_APP_NAME:
            // Without an image but with a url, Facebook gets text/plain and only the url.
            if (imageUri == null && url != null) {
              // Change mime-format to TEXT/PLAIN if image is null (for link post)
              targetShareIntent.setType("text/plain");
              targetShareIntent.putExtra(Intent.EXTRA_TEXT, url);
            }
            break;
        }

        targetShareIntent.setClassName(packageName, info.activityInfo.name);
        // LabeledIntent makes the chooser show each app's own label and icon.
        targetIntents.add(new LabeledIntent(targetShareIntent, packageName, info.loadLabel(packageManager), info.icon));
      }

      // Below API 29 the last target becomes the chooser's main intent and is removed from the
      // extra list so it is not shown twice. With every app excluded the plain intent stays.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !targetIntents.isEmpty()) {
        shareIntent = targetIntents.remove(targetIntents.size() - 1);
      }

      Intent requestIntent = Intent.createChooser(shareIntent, SHARE_TITLE);
      requestIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new LabeledIntent[targetIntents.size()]));
      context.startActivity(requestIntent);
    }
  }
}
