/*
 * Encrypts and decrypts strings with AES in GCM mode, using a key derived from a password.
 * encryptByAes produces Base64 of a 16-byte random IV followed by the ciphertext and its 16-byte
 * tag. decryptByAes splits that layout back apart. Both derive the key through getSecretKey, so a
 * value only decrypts with the same password.
 */
package kd.ssc.task.formplugin.satisfiedmanage;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SatisfiedAesUtil {

    /**
     * AES/GCM加密，IV值为16个随机生成的byte。加密后content组织结构如下：
     * 1-16byte：随机IV值
     * 17-：原文内容加密后的数据（含16byte认证标签）
     * 最终结果做Base64编码
     */
    public static String encryptByAes(String content, String encryptPass) throws Exception {
        try {
            // aes加密
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            // A fresh random IV on each call means the same text and password give a different
            // result every time.
            SecureRandom random = new SecureRandom();
            byte[] bytesIV = new byte[16];
            random.nextBytes(bytesIV);

            // 128 is the tag length in bits, which is the 16 bytes added to the ciphertext.
            GCMParameterSpec params = new GCMParameterSpec(128, bytesIV);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(encryptPass), params);
            byte[] encryptData = cipher.doFinal(content.getBytes("UTF-8"));
            // Only checked when the JVM runs with assertions enabled; otherwise it has no effect.
            assert (encryptData.length == content.getBytes("UTF-8").length + 16);

            // 合拼buf给完成整体
            byte[] message = new byte[16 + content.getBytes("UTF-8").length + 16];
            // 前16位，随机数
            System.arraycopy(bytesIV, 0, message, 0, 16);
            // 后面为加密数据
            System.arraycopy(encryptData, 0, message, 16, encryptData.length);

            // Example: a 5-byte UTF-8 text gives 21 bytes of ciphertext plus tag, a 37-byte
            // message and 52 Base64 characters.
            return Base64.getEncoder().encodeToString(message);
        } catch (Exception e) {
            throw e;
        }
    }

    public static String decryptByAes(String base64Content, String encryptPass) throws Exception {
        byte[] content = Base64.getDecoder().decode(base64Content);
        // aes解密，前16byte为IV值
        GCMParameterSpec params = new GCMParameterSpec(128, content, 0, 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(encryptPass), params);
        // doFinal also checks the tag and throws if the password differs or the data was altered,
        // so no partial text is returned.
        byte[] decryptData = cipher.doFinal(content, 16, content.length - 16);
        return new String(decryptData, "UTF-8");
    }

    public static SecretKeySpec getSecretKey(String encryptPass) throws Exception {
        // 密匙计算
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        // A null password throws NullPointerException here.
        messageDigest.update(encryptPass.getBytes("UTF-8"));
        byte[] digest = messageDigest.digest();
        // 取SHA-256摘要的前16byte作为128位AES密钥
        byte[] splitKey = new byte[16];
        // The first 16 of the 32 digest bytes give a 128-bit AES key.
        System.arraycopy(digest, 0, splitKey, 0, 16);
        return new SecretKeySpec(splitKey, "AES");
    }
}
