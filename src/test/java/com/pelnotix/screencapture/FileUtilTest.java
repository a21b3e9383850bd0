/*
 * Robolectric tests of FileUtil's device ID, AES helpers and screenshot paths. The ID test checks
 * two things: the first call makes an ID and writes it, with a fixed caret suffix, AES-encrypted
 * and Base64-encoded, to a lock file in the app's files directory; later calls read that file back
 * instead of making a new ID.
 */
package com.pelnotix.screencapture;

import static org.junit.Assert.*;

import android.app.Application;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    /**
     * The IV and key that decrypt what FileUtil writes, so the tests can read its output.
     */
    private static final byte[] IV = "IV_PLACEHOLDER16".getBytes(StandardCharsets.UTF_8);
    private static final byte[] KEY = "KEY_PLACEHOLDER1".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();

    private static String decrypt(String base64) {
        return new String(FileUtil.decryptAES(IV, KEY, Base64.decode(base64, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    @Test
    public void deviceIdIsMadeOnceThenReadBackFromItsEncryptedFile() throws Exception {
        String id = FileUtil.getUniquePsuedoID(app);
        assertEquals(id, FileUtil.getUniquePsuedoID(app));
        assertEquals(id + "^dontfuckme", decrypt(new String(java.nio.file.Files.readAllBytes(
                new File(app.getFilesDir(), "firebase_inter_proces.lock").toPath()))));
        assertEquals(id + "^dontfuckme", decrypt(FileUtil.getUniqueID_en(app)));

        // Overwriting the file with another encrypted value shows that the ID comes from the file:
        // the suffix is stripped and the stored value is returned.
        try (FileOutputStream out = app.openFileOutput("firebase_inter_proces.lock", 0)) {
            out.write(Base64.encode(FileUtil.encryptAES(IV, KEY, "kept-id^dontfuckme".getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT));
        }
        assertEquals("kept-id", FileUtil.getUniquePsuedoID(app));
    }

    @Test
    public void aesRoundTripsAndFailsWithTheWrongKey() {
        byte[] secret = "團體戰".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = FileUtil.encryptAES(IV, KEY, secret);
        // ISO-8859-1 maps each byte to one char, so this checks that the plaintext bytes do not
        // appear verbatim in the ciphertext.
        assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains(new String(secret, StandardCharsets.ISO_8859_1)));
        assertArrayEquals(secret, FileUtil.decryptAES(IV, KEY, encrypted));
        // With the wrong key, decryptAES returns null rather than throwing.
        assertNull(FileUtil.decryptAES(IV, "ANOTHER_KEY_1234".getBytes(StandardCharsets.UTF_8), encrypted));
        assertEquals("token-1^dontfuckme", decrypt(FileUtil.getMyToken_en("token-1")));
    }

    @Test
    public void screenshotsGoToTheirFolderWithADatedName() {
        String folder = FileUtil.getScreenShots(app);
        assertTrue(new File(folder).isDirectory());
        assertTrue(folder.endsWith("/ScreenCapture/Screencapture/"));
        String name = FileUtil.getScreenShotsName(app);
        // The name is the folder, then the prefix, then six dash-separated date and time fields of
        // four and then two digits, then .jpg.
        assertTrue(name, name.matches(java.util.regex.Pattern.quote(folder) + "Screencapture_\\d{4}(-\\d\\d){5}\\.jpg"));
    }
}
