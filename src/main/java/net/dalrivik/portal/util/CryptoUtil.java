/*
 * encrypt and decrypt share the IV file of the folder. encrypt writes a random 16-byte IV there
 * only when the folder has none, and every later encrypt and decrypt on that folder reads it back.
 * decrypt therefore needs an earlier encrypt on the same folder, or readIv throws
 * FileNotFoundException. Each call builds a fresh cipher from the key's UTF-8 bytes. encrypt turns
 * plain text into UTF-8, then AES, then Base64 without line breaks, and decrypt runs the reverse.
 */
package net.dalrivik.portal.util;

import android.content.ContentResolver;
import android.util.Base64;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.dalrivik.portal.android.PortalApplication;

/**
 * AES-128/CBC with the 16-character key the caller gives. The IV is kept in the file "iv" of the
 * folder the caller gives; encrypt creates it when it is missing. The cipher text is Base64 (ASCII),
 * so it survives a round trip through String.
 */
public final class CryptoUtil {
    private static final String IV_FILE = "iv";

    private static Cipher cipher(int mode, String key, byte[] iv)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // AES accepts only 16, 24 or 32 key bytes, so a key whose UTF-8 form has another length
        // fails here with InvalidKeyException; a non-ASCII character takes more than one byte.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv));
        return cipher;
    }

    private static byte[] readIv(DocumentFile folder) throws IOException {
        DocumentFile ivFile = folder.findFile(IV_FILE);
        if (ivFile == null) {
            throw new FileNotFoundException(IV_FILE);
        }
        InputStream in = resolver().openInputStream(ivFile.getUri());
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The 16-byte buffer is only a chunk size, because the loop reads the whole file; an
            // IV of any length other than 16 bytes later fails the cipher init.
            byte[] buf = new byte[16];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static ContentResolver resolver() {
        return PortalApplication.getContext().getContentResolver();
    }

    public static byte[] encrypt(String key, String plain, DocumentFile ivFolder)
            throws IOException, InvalidKeyException, IllegalBlockSizeException,
            NoSuchAlgorithmException, BadPaddingException, NoSuchPaddingException {
        byte[] iv;
        if (ivFolder.findFile(IV_FILE) != null) {
            iv = readIv(ivFolder);
        } else {
            iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            OutputStream out = resolver().openOutputStream(ivFolder.createFile("application/x-iv", IV_FILE).getUri());
            try {
                out.write(iv);
            } finally {
                out.close();
            }
        }
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encode(encrypted, Base64.NO_WRAP);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e);
        }
    }

    public static String decrypt(String key, byte[] data, DocumentFile ivFolder)
            throws IOException, InvalidKeyException, IllegalBlockSizeException,
            NoSuchAlgorithmException, BadPaddingException, NoSuchPaddingException,
            InvalidAlgorithmParameterException {
        byte[] encrypted = Base64.decode(data, Base64.NO_WRAP);
        // A wrong key or IV usually shows up as BadPaddingException from doFinal, because the
        // padding check fails.
        return new String(cipher(Cipher.DECRYPT_MODE, key, readIv(ivFolder)).doFinal(encrypted), StandardCharsets.UTF_8);
    }
}
