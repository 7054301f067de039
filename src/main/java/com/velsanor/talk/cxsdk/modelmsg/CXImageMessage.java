/*
 * Image-sharing request that carries a picture as raw bytes, a file path or a URI, with action
 * type ActionTypes.SHARE_PICTURE. The Bitmap and file-path constructors both pass a bitmap to
 * translate, which stores it as JPEG bytes at quality 85 in _cx_image_data. The byte-array
 * constructor stores the array as given. doReq calls checkArgs before dispatch, and checkArgs
 * needs at least one of the three sources and applies size and length limits to each one that is
 * set.
 */
package com.velsanor.talk.cxsdk.modelmsg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.velsanor.talk.cxsdk.app.AppTool;
import com.velsanor.talk.cxsdk.constants.ActionTypes;
import com.velsanor.talk.cxsdk.modelbase.BaseCXReq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;

public class CXImageMessage extends BaseCXReq implements Serializable
{
  private static final String TAG = "CXTALK.SDK.CXImageMessage";
  private static final int PATH_LENGTH_LIMIT = 10240;
  private static final int URL_LENGTH_LIMIT = 10240;
  private static final int CONTENT_LENGTH_LIMIT = 10485760;
  public String _cx_image_uri;
  public String _cx_image_path;
  public byte[] _cx_image_data;

  public CXImageMessage()
  {
  }

  /**
   * Reads the file only when AppTool.requestStoragePermissions returns true; otherwise it logs and
   * leaves every field null. The path itself is not stored, so only _cx_image_data can be set. If
   * opening or decoding fails, the stack trace is printed and the message stays empty, which
   * checkArgs then rejects.
   */
  public CXImageMessage(Context context, String path)
  {
    if (AppTool.requestStoragePermissions(context))
    {
      try (FileInputStream input = new FileInputStream(path))
      {
        translate(BitmapFactory.decodeStream(input));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    } else
      Log.e(TAG, "create imageMessage error,application does not have READ_EXTERNAL_STORAGE or WRITE_EXTERNAL_STORAGE permissions");
  }

  public CXImageMessage(byte[] aPicture)
  {
    this._cx_image_data = aPicture;
  }

  public CXImageMessage(Bitmap bitmap)
  {
    translate(bitmap);
  }

  /**
   * A null bitmap, such as one BitmapFactory could not decode, throws inside the try and leaves
   * _cx_image_data unchanged.
   */
  private void translate(Bitmap bitmap) {
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
      this._cx_image_data = output.toByteArray();
      output.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String getActionType()
  {
    return ActionTypes.SHARE_PICTURE;
  }

  public boolean checkArgs()
  {
    // Fails only when all three sources are null or empty; a single non-empty source is enough.
    if (((this._cx_image_data == null) || (this._cx_image_data.length == 0)) && ((this._cx_image_path == null) || (this._cx_image_path.length() == 0)) && ((this._cx_image_uri == null) || (this._cx_image_uri.length() == 0)))
    {
      Log.e(TAG, "checkArgs fail, all arguments are null");
      return false;
    }

    if ((!TextUtils.isEmpty(this.tag)) && (this.tag.length() > 1024)) {
      Log.e(TAG, "checkArgs fail, tag length greater than 1024");
      return false;
    }

    // CONTENT_LENGTH_LIMIT is 10 × 1024 × 1024 bytes, i.e. 10 MiB.
    if ((this._cx_image_data != null) && (this._cx_image_data.length > CONTENT_LENGTH_LIMIT)) {
      Log.e(TAG, "checkArgs fail, image length greater than ten MB");
      return false;
    }

    if ((this._cx_image_path != null) && (this._cx_image_path.length() > PATH_LENGTH_LIMIT)) {
      Log.e(TAG, "checkArgs fail, imagePath  is invalid");
      return false;
    }

    // A missing file counts as size 0, so a path to a nonexistent file passes this check.
    if ((this._cx_image_path != null) && (getFileSize(this._cx_image_path) > CONTENT_LENGTH_LIMIT))
    {
      Log.e(TAG, "checkArgs fail, image length greater than ten MB");
      return false;
    }

    if ((this._cx_image_uri != null) && (this._cx_image_uri.length() > URL_LENGTH_LIMIT)) {
      Log.e(TAG, "checkArgs fail, imageUri is invalid");
      return false;
    }

    return true;
  }

  private int getFileSize(String filePath)
  {
    if ((filePath == null) || (filePath.length() == 0)) {
      return 0;
    }
    File file = new File(filePath);
    if (file.exists()) {
      return (int)file.length();
    }
    return 0;
  }
}
