package kr.ne.pridania.Cryptor;

public interface Encryptor {
    /**
     * Default charset for the one-argument overloads, used to turn text into bytes before
     * encrypting and back after decrypting.
     */
    String CHARSET = "UTF-8";

    /**
     * 암복호화를 위한 인터페이스
     *
     * @param encryptText 인코딩할 문자열
     * @return 인코딩된 문자열
     * @throws Exception
     */
    String encrypt(String encryptText) throws Exception;

    /**
     * 암복호화를 위한 인터페이스
     *
     * @param encryptText 인코딩할 문자열
     * @param charset 인코딩 문자셋
     * @return 인코딩된 문자열
     * @throws Exception
     */
    String encrypt(String encryptText, String charset) throws Exception;

    /**
     * 암복호화를 위한 인터페이스
     *
     * @param encryptedText 디코딩 할 문자열
     * @return 디코딩 된 문자열
     * @throws Exception
     */
    String decrypt(String encryptedText) throws Exception;

    /**
     * 암복호화를 위한 인터페이스
     *
     * @param encryptedText 디코딩 할 문자열
     * @param charset 디코딩할 문자셋
     * @return 디코딩된 문자열
     * @throws Exception
     */
    String decrypt(String encryptedText, String charset) throws Exception;
}
