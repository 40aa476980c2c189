/*
 * Encrypts and decrypts strings with a password-based key, derived once per instance from the
 * given password or a built-in default. Each encrypt call draws a fresh 8-byte salt and runs the
 * cipher with 1000 iterations. It returns the Base64 of the salt followed by the Base64 of the
 * ciphertext, made URL-friendly by Base64URL. decrypt splits that string back into salt and
 * ciphertext, so any instance built from the same password can read it.
 */
package kr.ne.pridania.Cryptor;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import kr.ne.pridania.aar.LogHelper;

/**
 * DES를 PBE방식으로 변형한 암복호화 라이브러리 클래스
 */
public class PBEStringEncryptor implements Encryptor {
    private static final String TAG = "PBEStringEncryptor";

    private static final String ALGORITHM = "PBEWithMD5AndDES";
    private static final int ITERATIONS = 1000;
    private static final String defaultSecretKey = "default_secret_key";
    /**
     * Holds only the password-derived key; salt and iteration count are supplied per call through
     * PBEParameterSpec, so the same key object serves both encryption and decryption.
     */
    private Key secretKeySpec;

    /**
     * 생성자 (디폴트 암호키 사용)
     * @exception Exception 암호화 키 파라메터 오류
     */
    public PBEStringEncryptor() throws Exception {
        this(null);
    }

    /**
     * 생성자 (사용자 암호키 사용)
     * @param password 암호화키
     * @exception Exception 암호화 키 파라메터 오류
     */
    public PBEStringEncryptor(String password) throws Exception {
        secretKeySpec = generateKey(password);
    }

    /**
     * 암호키 발행 (사용자 암호키를 활용하여 암호화키 발행)
     * @param password 사용자 암호 (null 인경우 디폴트 암호화키 사용)
     * @return 암호화키
     * @exception Exception 암호화 키 파라메터 오류
     */
    private Key generateKey(String password) throws Exception {
        // Passing null to either constructor ends up here and selects the default key, so text
        // encrypted without a password can be read only by another instance also built without
        // one.
        if(password == null)    password = defaultSecretKey;
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
        Key key = keyFactory.generateSecret(pbeKeySpec);
        return key;
    }

    @Override
    public String encrypt(String encryptText) throws Exception {
        return encrypt(encryptText, CHARSET);
    }

    @Override
    public String encrypt(String encryptText, String charset) throws Exception {
        byte[] salt = new byte[8];
        SecureRandom random = new SecureRandom();
        // Because the salt is random per call, encrypting the same text twice gives different
        // output; decrypt works only because the salt travels at the front of the result.
        random.nextBytes(salt);
        PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(salt, ITERATIONS);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, pbeParameterSpec);
        byte[] encryptedByte = cipher.doFinal(encryptText.getBytes(charset));
        // Order matters: decrypt cuts the first 12 characters as the salt, which lines up only if
        // Base64.encode of the 8-byte salt yields exactly 12 characters and the salt comes first.
        String encryptedText = Base64URL.encode(Base64.encode(salt) + Base64.encode(encryptedByte));
        return encryptedText;
    }

    @Override
    public String decrypt(String encryptedText) throws Exception {
        return decrypt(encryptedText, CHARSET);
    }

    @Override
    public String decrypt(String encryptedText, String charset) throws Exception {
        // The URL mapping is undone before the split so the character offsets match the string
        // that encrypt built.
        encryptedText = Base64URL.decode(encryptedText);
        // the first 12 characters hold the Base64-encoded 8-byte salt
        String salt = encryptedText.substring(0, 12);
        encryptedText = encryptedText.substring(12, encryptedText.length());
        byte[] saltByte = Base64.decode(salt);
        byte[] encryptedByte = Base64.decode(encryptedText);
        PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(saltByte, ITERATIONS);

        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, pbeParameterSpec);

        // A wrong password or altered input usually makes doFinal throw, and the exception is not
        // caught here but passed to the caller.
        byte[] decryteedText = cipher.doFinal(encryptedByte);
        return new String(decryteedText, charset);
    }

    /**
     * Round-trip check that logs the input, its ciphertext and the decrypted result. Decryption
     * uses a second instance to show that the key depends only on the password.
     */
    public static void test(String encryptString, String password) throws Exception {
        String strEncrypted1 = "";
        String strDecrypted1 = "";
        if(password == null) {
            PBEStringEncryptor pbeStringEncryptor = new PBEStringEncryptor();
            strEncrypted1 = pbeStringEncryptor.encrypt(encryptString);
            LogHelper.d(TAG, encryptString + ":" + strEncrypted1);
            pbeStringEncryptor = new PBEStringEncryptor();
            strDecrypted1 = pbeStringEncryptor.decrypt(strEncrypted1);
            LogHelper.d(TAG, strEncrypted1 + ":" + strDecrypted1);
        } else {
            PBEStringEncryptor pbeStringEncryptor = new PBEStringEncryptor(password);
            strEncrypted1 = pbeStringEncryptor.encrypt(encryptString);
            LogHelper.d(TAG, encryptString + ":" + strEncrypted1);
            pbeStringEncryptor = new PBEStringEncryptor(password);
            strDecrypted1 = pbeStringEncryptor.decrypt(strEncrypted1);
            LogHelper.d(TAG, strEncrypted1 + ":" + strDecrypted1);
        }
    }
}
