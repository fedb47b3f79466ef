/*
 * Keeps a list of codes that are stored RSA-encrypted and Base64-encoded, and checks tags against
 * them. The constructor loads the list, from sealedTags.txt under the app data resource folder or
 * from the built-in DEFAULT_TAGS when that file gives nothing. Each code is decrypted with the
 * embedded private key, and codes listed in ignoreTags are dropped. isSealedTag then does a
 * case-insensitive substring match against what was loaded. Separate helpers generate an RSA key
 * pair, write key files under the working directory, and decrypt a single payload.
 */
package com.belnozo.utilities;

import com.belnozo.model.resource.AppDataProps;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

public class CryptographyUtil {

    /**
     * The simple class name
     */
    private static final String CLASS_NAME = CryptographyUtil.class.getSimpleName();

    /**
     * Only the algorithm name is given, so Cipher uses the provider's default mode and padding for
     * RSA; encrypt and decrypt must keep the same string to stay compatible.
     */
    private final String ALGORITHM = "RSA";

    /**
     * Base64 text of a PKCS#8 private key, decoded anew on each use by getDecryptedData and
     * getSealedTagsFromFile.
     */
    private final String PRIVATE_KEY = "YOUR_BASE64_PKCS8_PRIVATE_KEY";
    /**
     * Encrypted codes in Base64 joined by '-'. The trailing '-' adds no empty element, because
     * String.split drops trailing empty strings.
     */
    private final String DEFAULT_TAGS = "Zs4G2BkhtActFOixPVr8WF1Vcw4pMbu+EUp/T16Zoi8+J/BevRD6lPvOKR5e6iXIwrhUH6L1vr3OxEcwIE5zsg==-IPYxmn9DFiLH3eYeGqaW85doEtMkOsiHHBrMp1gA1nRg8IfTFhkqXu6OupdJCo3qpd+2dhS40UneBsmNmzPZVQ==-MKTPJYnf06Rsit8l89nXjwK8Oo7VovCaP6mygt97n0OXK/6/HcA1AAgi05TLsxxWEfFblOmqhNZLzPk92gJExw==-Yj0CDns17HQZrs/ktmaG3mfGzowmtJXg0lEu327ejgPH9WxCC5+pYxpHwqY8rOcKr/lSAXtlD1/LC021gUxX1Q==-Z9i81pcB4Mc/J6WSXerao7Fc+xAKch7/RGnH54KU/tAdLQrZokbehKof57RAmjwuOenv7kP1qc/thWZubP2oQg==-fsye/2H7UcFj7eb46w8s77mLcR4qD5r6xHyJjgiWTMeZmyLG/O5DdNVuJDISqMNaqx3PwaYy9fuB6prupiXiNw==-m26NJv4JbIJF+9LJhPutvHx/gB1QF6dwdRbMDZ19y0ubpGEs6K4h9KPweF9aERbttKnKfKwu5oZdmVtbCnw53Q==-IqeSsnhve+tDXlucYWIw1eX8tEDzyZsxst32CAalAeHHDIIV4UbI/0o9yCmjRPcBTIwOY79xbWufn989aiBJ3Q==-i4mthqsxy9WGamdBZTCP7sKKMZgDXFfG8P4LWkvCIHhBpMhGHBjouEzpcITtbqexho/8iu+vkmQ6W1fic2rZgA==-HzMZ6V99DqPNTVbLDB+GNMKMAGarqt4dwwE9TZ3BReEIEksqapmfB9j1K7DC9hbsbKEAP+yL2lvtq8TBLL1Mzg==-L9/QoYkaf5BPbpEoiWzquxrTde24m1pt9F2ZZXxG07GYjCfePyV7r9FiruyS6mMUwWj0RdRY/6ToxkL3tkrVQg==-";
    private List<String> sealedTags = new ArrayList<>();
    
    /**
     * Decrypted codes equal to an entry here are left out of sealedTags.
     */
    private List<String> ignoreTags = List.of(
        "0416"
    );
    
    
    
    public CryptographyUtil(){
        // Replaces the empty list from the field initializer. If loading fails, the list is empty
        // or holds only the codes read before the failure.
        sealedTags = getSealedTagsFromFile();
    }

    private byte[] encrypt(byte[] publicKey, byte[] inputData) throws Exception {
        // The public key bytes must be X.509-encoded, as produced by getEncoded on an RSA public
        // key.
        PublicKey key = KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(publicKey));
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encryptedBytes = cipher.doFinal(inputData);
        return encryptedBytes;
    }

    private byte[] decrypt(byte[] privateKey, byte[] inputData) throws Exception {
        // The private key bytes must be PKCS#8-encoded; bad bytes or a mismatched key make this
        // throw.
        PrivateKey key = KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(privateKey));
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decryptedBytes = cipher.doFinal(inputData);
        return decryptedBytes;
    }

    private KeyPair generateKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        // Keys are 512 bits and draw on SHA1PRNG from the SUN provider; NoSuchProviderException is
        // thrown if that provider is not present.
        keyGen.initialize(512, random);
        KeyPair generateKeyPair = keyGen.generateKeyPair();
        return generateKeyPair;
    }

    public void createPublicKeyFile(byte[] publicKey) {
        try {
            String path = System.getProperty("user.dir");
            // Target is <working dir>/scripts/sealedTags/super.public.key. An IOException is
            // logged and not rethrown.
            File file = new File(path + File.separator + "scripts" + File.separator + "sealedTags" + File.separator + "super.public.key");
            FileUtils.writeByteFully(file, publicKey);
        } catch (IOException ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    public void createPrivateKeyFile(byte[] privateKey) {
        try {
            String path = System.getProperty("user.dir");
            // Same folder as the public key, file super.private.key.
            File file = new File(path + File.separator + "scripts" + File.separator + "sealedTags" + File.separator + "super.private.key");
            FileUtils.writeByteFully(file, privateKey);
        } catch (IOException ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    /**
     * Writes only the public key to disk; both keys are also written to the log Base64-encoded.
     * Failures are logged and nothing is returned.
     */
    public void generateNewKeys() {
        try {
            KeyPair keys = generateKeyPair();
            byte[] publicKey = keys.getPublic().getEncoded();
            byte[] privateKey = keys.getPrivate().getEncoded();

            // Persist public key
            createPublicKeyFile(publicKey);

            // And display in Base 64 encoded format:
            String privateString = Base64.getEncoder().encodeToString(privateKey);
            String publicString = Base64.getEncoder().encodeToString(publicKey);

            Log.info(CLASS_NAME, "Private Key: " + privateString);
            Log.info(CLASS_NAME, "Public Key: " + publicString);

        } catch (NoSuchAlgorithmException ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        } catch (NoSuchProviderException ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    /**
     * Returns null on any failure. The bytes are turned into text with the platform default
     * charset, unlike the UTF-8 used when loading tags.
     */
    public String getDecryptedData(byte[] encryptedData) {
        String data = null;
        try {
            byte[] privateKey = Base64.getDecoder().decode(PRIVATE_KEY);

            byte[] decryptedData = decrypt(privateKey, encryptedData);
            data = new String(decryptedData);
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return data;
    }

    public List<String> getSealedTagsFromFile() {
        List<String> data = new ArrayList<>();
        try {
            byte[] privateKey = Base64.getDecoder().decode(PRIVATE_KEY);
            
            // AppDataProps supplies the base folder; the file sits in its resource subfolder.
            String path = AppDataProps.get().getAppDataPath() + File.separator + "resource" + File.separator + "sealedTags.txt";
            String dataString = FileUtils.readFully(new File(path));
            // Fall back to the built-in tags when the file gives nothing
            if(dataString == null || dataString.isEmpty()) dataString = DEFAULT_TAGS;
            
            // "A-B-" splits into ["A", "B"]; each piece is decoded from Base64 and then
            // RSA-decrypted.
            String[] codes = dataString.split("-");
             for (int i = 0; i < codes.length; i++) {
               String encoded = codes[i];
               byte[] code = Base64.getDecoder().decode(encoded);
               // One bad code throws and stops the loop. Codes already added are kept because data
               // is returned after the catch.
               byte[] decryptedCode = decrypt(privateKey, code);
               String codeString = new String(decryptedCode, StandardCharsets.UTF_8);
               boolean containsIgnore = ignoreTags.contains(codeString);
               if (!containsIgnore){
                   data.add(codeString);
               } 
            }
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return data;
    }
    
    /**
     * Substring test that ignores case: tag "abc12" matches code "C1". With an empty sealedTags
     * the result is always false. A null tag throws as soon as there is at least one code.
     */
    public boolean isSealedTag(String tag){
        for (String code : this.sealedTags) {
            if(tag.toUpperCase().contains(code.toUpperCase())){
                return true;
            } 
        }
        return false;
    }

    /**
     * The body is empty, so running the class directly does nothing.
     */
    public static void main(String[] args) {
    }

}
