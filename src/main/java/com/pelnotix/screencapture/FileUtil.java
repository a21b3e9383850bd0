/*
 * Builds screenshot storage paths and timestamped file names, and produces a device identifier
 * that is kept AES-encrypted in an app-private file. getUniquePsuedoID first tries to read and
 * decrypt the stored value; if that read throws, it derives a UUID from Build fields and the
 * serial, then writes it back encrypted. encryptAES and decryptAES wrap AES/CBC/PKCS5Padding and
 * return null on any exception. getUniqueID_en and getMyToken_en add the same suffix the stored ID
 * carries and return Base64 ciphertext.
 */
package com.pelnotix.screencapture;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileUtil {

    /**
     * 组建截屏输出路径格式
     */
    public static final String SCREENCAPTURE_PATH = "ScreenCapture" + File.separator + "Screencapture" + File.separator;

    /**
     * 默认的文件名
     */
    public static final String SCREENSHOT_NAME = "Screencapture";


    /**
     * 存储的根路径，SD卡根目录
     */

    public static String getAppPath(Context context) {

        // External storage root is used when media is mounted; otherwise the app's internal files
        // directory is the fallback.
        String appPath = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            appPath = Environment.getExternalStorageDirectory().toString();
        } else {
            appPath = context.getFilesDir().toString();
        }
        return appPath;
    }

    /**
     * 截屏文件存放路径
     */
    public static String getScreenShots(Context context) {
        // SCREENCAPTURE_PATH ends with a separator, so the returned path ends with one too and
        // getScreenShotsName can append the file name directly.
        StringBuffer sb = new StringBuffer(getAppPath(context));
        sb.append(File.separator).append(SCREENCAPTURE_PATH);
        File dir = new File(sb.toString());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return sb.toString();
    }

    /**
     * 生成截屏文件名称
     */
    public static String getScreenShotsName(Context context) {
        // Names take the form <dir>Screencapture_yyyy-MM-dd-HH-mm-ss.jpg, so two captures within
        // the same second get the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");//定义事件格式
        String format = dateFormat.format(new Date());
        return new StringBuffer(getScreenShots(context)).append(SCREENSHOT_NAME).append("_").append(format).append(".jpg").toString();//截图格式

    }

    /**
     * 得到設備的唯一識別碼
     */
    public static String getUniquePsuedoID(Context context) {
        // 先讀取已加密保存的識別碼，讀不到時再由裝置資訊產生並保存
        String mUniqueID = "";

        // Opened through openFileInput/openFileOutput, so the file lives in app-private storage,
        // not in the screenshot directory.
        String filename = "firebase_inter_proces.lock";
        //讀取
        try{
            FileInputStream fips=context.openFileInput(filename);
            byte[] b1=new byte[fips.available()];
            fips.read(b1);
            String guid_en = new String(b1);
            fips.close();
            Log.d("appinfo","讀取檔案guid_en ："+guid_en);
            String guid = "";
            if (guid_en!="")
            {
                // Uses the same IV and key as the write below, after Base64 decoding; a failed
                // decryption returns null, which makes the String constructor on the next line
                // throw into the catch.
                byte[] decryData = decryptAES(
                        "IV_PLACEHOLDER16".getBytes("UTF-8"),
                        "KEY_PLACEHOLDER1".getBytes("UTF-8"),
                        Base64.decode(guid_en, Base64.DEFAULT));
                String mUniqueID_ed=new String(decryData);
                // Removes the suffix that is appended before encryption when the ID is saved.
                guid = mUniqueID_ed.replace("^dontfuckme", "");
                Log.d("appinfo","讀取檔案mUniqueID_ed ："+mUniqueID_ed);
                Log.d("appinfo","讀取檔案guid ："+guid);

            }

            mUniqueID=guid;
        }catch(java.lang.Exception e){
            Log.d("appinfo","讀取檔案異常 ："+e.toString());
        }
        Log.d("appinfo","讀取檔案完成guid ："+mUniqueID);

        // Reached with the initial value when the read threw (missing file or failed decryption).
        if (mUniqueID == "") {
            // Builds "35" followed by 13 digits, each the length of one Build field mod 10; for
            // example, a BOARD of length 12 contributes the digit 2.
            String m_szDevIDShort = "35" + (Build.BOARD.length() % 10)
                    + (Build.BRAND.length() % 10)

                    + (Build.CPU_ABI.length() % 10)

                    + (Build.DEVICE.length() % 10)

                    + (Build.DISPLAY.length() % 10)

                    + (Build.HOST.length() % 10) + (Build.ID.length() % 10)

                    + (Build.MANUFACTURER.length() % 10)

                    + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)

                    + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)

                    + (Build.USER.length() % 10); // 13 位数
            String serial = null;
            try {
                // Reads SERIAL by reflection; any exception sets the fixed value "serial", so a
                // UUID is still built.
                serial = android.os.Build.class.getField("SERIAL").get(null)
                        .toString();

                // 加序号
                new UUID(m_szDevIDShort.hashCode(), serial.hashCode())
                        .toString();

            } catch (Exception exception) {
                serial = "serial"; // some value
            }
            // Each 32-bit hashCode is widened to a long for the UUID's high and low halves, so the
            // same Build values and serial give the same ID on every run.
            UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
            mUniqueID = deviceUuid.toString();
            Log.d("appinfo","讀取檔案(產生guid) ："+mUniqueID);
            //寫入
            try{
                // Write failures are swallowed below and the generated ID is still returned; the
                // next call regenerates it from the same device values.
                String mUniqueID_ed = mUniqueID+ "^dontfuckme";
                String guid_en = Base64.encodeToString(
                        encryptAES(
                                "IV_PLACEHOLDER16".getBytes("UTF-8"),
                                "KEY_PLACEHOLDER1".getBytes("UTF-8"),
                                mUniqueID_ed.getBytes("UTF-8")),Base64.DEFAULT);

                //Context.MODE_PRIVATE 重寫形式，直接將文件里原來的內容清除，再加入內容。
                try (FileOutputStream fops=context.openFileOutput(filename,Context.MODE_PRIVATE)) {
                    fops.write(guid_en.getBytes());
                }

                Log.d("appinfo","讀取檔案(存檔mUniqueID_en) ："+guid_en);
                Log.d("appinfo","讀取檔案(存檔guid) ："+mUniqueID);
            }catch(java.lang.Exception e){}
        }

        Log.d("appinfo","讀取檔案(回傳guid) ："+mUniqueID);

        return mUniqueID;
    }

    /**
     * 解密
     * @param iv
     * @param enKey 密钥
     * @param encryptedData 密文
     * @return 明文，失敗時為 null
     */
    public static byte[] decryptAES(byte[] iv,byte[] enKey, byte[] encryptedData)
    {
        try {
            /**初始化向量*/
            IvParameterSpec uuidiv = new IvParameterSpec(iv);

            Key key = new SecretKeySpec(enKey, "AES"); //将加密密鑰轉換成AES專用密鑰
            // Key must be 16, 24 or 32 bytes and the IV 16 bytes; wrong sizes, a wrong key or bad
            // padding throw and end in the null return.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            /**使用解密模式初始化 密鑰*/
            cipher.init(Cipher.DECRYPT_MODE, key, uuidiv);
            /**执行操作*/
            byte[] original = cipher.doFinal(encryptedData);

            return original;

        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * 加密
     * @param iv
     * @param enKey 密钥
     * @param clearText 明文
     * @return 密文，失敗時為 null
     */
    public static byte[] encryptAES(byte[] iv,byte[] enKey, byte[] clearText)
    {
        try {
            /**初始化向量*/
            IvParameterSpec uuidiv = new IvParameterSpec(iv);
            Key key = new SecretKeySpec(enKey, "AES"); //将加密密鑰轉換成AES專用密鑰
            // PKCS5 padding rounds up to 16-byte blocks: a 36-character UUID plus the 11-character
            // suffix is 47 bytes, which becomes 48 bytes of ciphertext.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            /**使用加密模式初始化 密鑰*/
            cipher.init(Cipher.ENCRYPT_MODE, key, uuidiv);
            /**执行操作*/
            byte[] encrypted = cipher.doFinal(clearText);

            return encrypted;

        } catch (Exception e) {
            Log.d("appinfo","encryptAES ："+e.toString());
            return null;
        }
    }


    /*
	 * 取得裝置唯一碼&基礎驗證碼
	 * */
    public static String getUniqueID_en(Context context){
        // May generate and persist a new device ID as a side effect when none can be read.
        String uniqueID = FileUtil.getUniquePsuedoID(context);

        uniqueID += "^dontfuckme";
        String uid_S = "";
        try {
            // Any exception here, including one caused by a null ciphertext, leaves the empty
            // string as the result.
            uid_S = Base64.encodeToString(
                    FileUtil.encryptAES(
                            "IV_PLACEHOLDER16".getBytes("UTF-8"),
                            "KEY_PLACEHOLDER1".getBytes("UTF-8"),
                            uniqueID.getBytes("UTF-8")),Base64.DEFAULT);
        } catch (Exception ex) {
            Log.d("appinfo","getUniqueID_en錯誤：" + ex.toString());
        }

        return uid_S;
    }

    //取得Token加密函示
    public static String getMyToken_en(String token)
    {
        String results = "";

        // A null token becomes the text "null" plus the suffix through string concatenation.
        token += "^dontfuckme";
        try {
            results = Base64.encodeToString(
                    FileUtil.encryptAES(
                            "IV_PLACEHOLDER16".getBytes("UTF-8"),
                            "KEY_PLACEHOLDER1".getBytes("UTF-8"),
                            token.getBytes("UTF-8")),Base64.DEFAULT);
        } catch (Exception ex) {
            Log.d("appinfo","MyToken_en錯誤：" + ex.toString());

        }


        return results;
    }


}
