/*
 * Checks another installed package against a fixed signature text and a minimum version code, and
 * reports on the calling app's own signing data and storage permissions. Each package check asks
 * PackageManager for the package's info with the GET_SIGNATURES flag and handles a missing package
 * by returning false or null instead of throwing. Signature checks compare the lowercased hex form
 * of each signature to one constant and accept the first match. The MD5 paths share one hex
 * encoding, which pads each byte to two lowercase digits. The class keeps no state beyond its
 * constants, so its methods can be called in any order.
 */
package com.velsanor.talk.cxsdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public final class AppTool {
    private static final String TAG = "CXTALK.SDK.CXAppTool";

    /**
     * Exact text a package signature must equal after lowercasing. The whole string is compared,
     * not a digest, so any change to a single character makes every signature check fail.
     */
    private static final String expectedSignatureHex = "3082037930820261a003020102020424bc6d32300d06092a864886f70d01010b0500306c3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3110300e060355040a1307556e6b6e6f776e3110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f776e3020170d3135313231313031343531375a180f32303730303931333031343531375a306c3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3110300e060355040a1307556e6b6e6f776e3110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f776e30820122300d06092a864886f70d01010105000382010f003082010a0282010100ae4b916029551d7e47ef7e836dde403e68904a263a2943db55ce030d05c181893a5db004f29b80aa4b3570ad4905a8c6a34f131ed600f6fec1da046fbf861fecd9f6f3b721c04010edac99091192a78b8992b05f45b9d6efc96edc4a9f2c10d158e0055645166c7a828f476e9d66e0b8ce0e63bf57065cbdf092341a894d03fb605e784959d51793e0e06ffde2c6f0c02009f1c1d60304ef802a07d1e5db15e303e420f23dea53211f0f229fcef469239bc32d940d984f6d0c5b9aa23dd8f0e84cfa1ede2bc21427a625109bf1cdfcd9af27688ca10ca45c701a4c40f4ef8d23ac07eb9efb6789dd12069d751f31d9b4b3b8bfb79cb72dfe67005c31a947c6170203010001a321301f301d0603551d0e04160414e7b72ebe039af858b00fca0b9a54930e17608e4c300d06092a864886f70d01010b0500038201010038dd46e66d82754d013d0a9b3950bfef7ba782f2d53a9d859aee37d0ca92aa6389a01d40f854da8950110fcc71ba6dfa117ffc720475648a005e0885098935d80ecb7e916c7dcc07e58a806528004f9c722c2cdd896e0cf2ba1c1b95c326fc3f9558acb47ec9e4f9efba54bcc2a739dc5b757b611c01ac27040ae20a7a0ffbe89482de466797b4996ffedfaa6895016718eb7f03f3682af60f8d8416d3eb6613794f413a6f650a2552bedff836e2671f0db57d752ce4600f83549ac08ee15f58ccb1ccde8dbc6a457ae9afe7cf24039161bea1595c6d575529282704f91c38e1ef06d3159c2f11a6b3c160aeb3c6522fffaf8ea34926a303a3c2f6e4acd41290";

    /**
     * Returns true only for a non-null intent whose "cx_token_key" string extra equals checkToken.
     * A missing extra gives false even when checkToken is null, because the null test runs before
     * equals.
     */
    private static boolean checkIntentToken(Intent intent, String checkToken) {
        if (intent != null) {
            String cxToken = intent.getStringExtra("cx_token_key");
            if ((cxToken != null)&&(cxToken.equals(checkToken))) {
                return true;
            }
        }
        return false;
    }

    /**
     * When needCheck is false, this returns true before the context is examined, so even a null
     * context passes. Otherwise a null context or an uninstalled targetPkg gives false.
     */
    public static boolean verifyAppSignature(Context context, String targetPkg, boolean needCheck) {
        if (!needCheck) {
            Log.i(TAG, "ignore examplechat app signature validation");
            return true;
        }
        Signature[] signatures;
        try {
            if (context == null) {
                Log.i(TAG, "context must not null");
                return false;
            }
            // Without GET_SIGNATURES the signatures field is not filled.
            // A package that is not installed yields false rather than an exception.
            signatures = context.getPackageManager().getPackageInfo(targetPkg, PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        int length = signatures.length;

        // One matching signature is enough, so a package signed with several keys passes if any
        // one of them matches. An empty array never enters the loop and gives false.
        for (int i = 0; i < length; i++) {
            String currentSignature = signatures[i].toCharsString().toLowerCase();
            Log.i(TAG, "check signature:" + currentSignature);

            if (TextUtils.equals(currentSignature, AppTool.expectedSignatureHex)) {
                Log.i(TAG, "pass");
                return true;
            }
        }

        return false;
    }


    /**
     * Applies the same any-match rule as verifyAppSignature to an array the caller already holds.
     * When needCheck is true, the array must be non-null because its length is read directly.
     */
    private  static boolean verifySignatures(Signature[] signatures, boolean needCheck){
        if (!needCheck) {
            Log.i(TAG, "ignore examplechat app signature validation");
            return true;
        }
        int length = signatures.length;
        for (int i = 0; i < length; i++) {
            String currentSignature = signatures[i].toCharsString().toLowerCase();
            Log.i(TAG, "check signature:" + currentSignature);

            if (!TextUtils.equals(currentSignature, expectedSignatureHex)) {
                continue;
            }
            Log.i(TAG, "pass");
            return true;
        }

        return false;

    }

    /**
     * Returns one MD5 per signature of the calling app's own package, at the same index as the
     * signature. It returns null if the context is null or the package lookup throws.
     */
    public static String[] getSignatureMd5s(Context context) {
        String[] md5s = null;
        try {
            if (context == null) {
                Log.e(TAG, "context must not null");
                return null;
            }
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            md5s = new String[signatures.length];
            int i = 0;
            while (i < signatures.length) {
                byte[] signature = signatures[i].toByteArray();
                try {
                    // A fresh digest is made for each signature, so no bytes from an earlier
                    // signature feed into the next hash. If MD5 is unavailable, the stack trace is
                    // printed and that array slot stays null.
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update(signature);
                    signature = md.digest();
                    String md5 = null;
                    if (signature != null) {
                        StringBuilder hexSB = new StringBuilder(signature.length * 2);
                        int idx = 0;
                        while (idx < signature.length) {
                            // Masking with 0xff turns a negative byte into 0..255 before it is
                            // formatted. For example, byte -1 becomes 255 and then "ff", and byte
                            // 10 becomes "a", which the next step pads to "0a". This keeps every
                            // hash at 32 characters.
                            String tmpStr = Integer.toString(signature[idx] & 0xff, 16);
                            if (tmpStr.length() == 1) {
                                tmpStr = "0" + tmpStr;
                            }
                            hexSB.append(tmpStr);
                            idx++;
                        }
                        md5 = hexSB.toString();
                    }
                    md5s[i] = md5;
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                i++;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return md5s;
    }

    /**
     * Gives true only when targetPkg is installed and its versionCode is at least 120. A null
     * context or a missing package leaves valid false.
     */
    public static boolean isVersionSupported(Context context, String targetPkg) {
        boolean valid = false;
        try {
            if (context == null) {
                Log.e(TAG, "context must not null");
            } else {
                int curVersionCode = context.getPackageManager().getPackageInfo(targetPkg, PackageManager.GET_SIGNATURES).versionCode;
                if (curVersionCode >= 120) {
                    valid = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return valid;
    }

    /**
     * Below API 23 (M), Android grants permissions at install time, so this returns true without
     * checking. On newer versions it collects only the storage permissions not yet granted and
     * returns true if none are missing. Otherwise it starts a request and returns false, and the
     * outcome arrives later in the activity's permission callback under request code 36865.
     */
    public static boolean requestStoragePermissions(Context context) {
        if (context == null) {
            Log.e(TAG, "context must not null");
            return false;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            List<String> mPermissionList = new ArrayList<>();
            if (context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add("android.permission.READ_EXTERNAL_STORAGE");
            }
            if (context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }
            if (mPermissionList.size() == 0) {
                return true;
            }
            String[] needPermissions = new String[mPermissionList.size()];
            mPermissionList.toArray(needPermissions);
            ((Activity) context).requestPermissions(needPermissions, 36865);
            return false;
        }
    }

    /**
     * Uses the same padded lowercase hex encoding as getSignatureMd5s, so a 16-byte MD5 result
     * always yields 32 characters.
     */
    private static String md5Hex(byte[] src) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(src);
        byte[] result = md5.digest();
        if (result == null) {
            return null;
        }
        StringBuilder hexSB = new StringBuilder(result.length * 2);
        for (int idx = 0; idx < result.length; idx++) {
            String tmpStr = Integer.toString(result[idx] & 0xff, 16);
            if (tmpStr.length() == 1) {
                tmpStr = "0" + tmpStr;
            }
            hexSB.append(tmpStr);
        }
        return hexSB.toString();
    }

    /**
     * A null input returns null and an empty array returns an empty string. Each byte adds exactly
     * two characters, so the output length is twice the input length.
     */
    private static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder hexSB = new StringBuilder(bytes.length * 2);
        for (int idx = 0; idx < bytes.length; idx++) {
            String tmpStr = Integer.toString(bytes[idx] & 0xff, 16);
            if (tmpStr.length() == 1) {
                tmpStr = "0" + tmpStr;
            }
            hexSB.append(tmpStr);
        }
        return hexSB.toString();
    }
}
