/*
 * Creates an AES key in the Android keystore that requires user authentication, then initializes
 * an AES/CBC/PKCS7 cipher for encryption with that key and gives the view a FingerprintManager
 * CryptoObject wrapping it. The constructor does both steps, and generateKey must come first
 * because initCipher reads the key back by its alias. When the view reports a successful
 * fingerprint under a show-lock parent, the presenter sets the fingerprint flag in the lock data
 * through the repository, hides the view and dismisses the parent.
 */
package com.prirero.android.lock.event.fingerprint;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;

import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.event.data.LockDataRepository;
import com.prirero.android.lock.event.show.ShowLockContract;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * This presenter controls fingerprint usage and its UI.
 * It generates the key used for cipher initialization.
 */
public class FingerprintPresenter implements FingerprintContract.UserActionListener {

    private static final String TAG = FingerprintPresenter.class.getSimpleName();
    private FingerprintContract.View fingerprintView;
    private LockDataRepository lockDataRepository;
    /**
     * Alias under which generateKey stores the key and initCipher looks it up, so both must use
     * the same value.
     */
    private static final String KEYSTORE_ALIAS_NAME = "lock_key";
    /**
     * Used both as the KeyGenerator provider and as the KeyStore type in initCipher, so the key is
     * created and read in the same keystore.
     */
    private static final String KEYGENERATOR_PROVIDER = "AndroidKeyStore";
    /**
     * Resolves to "AES/CBC/PKCS7Padding", which must agree with the block mode and padding given
     * to the key spec in generateKey.
     */
    private static final String CIPHER_TRANSFORMATION =
            KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7;
    /**
     * Set only by initCipher; stays null when the cipher could not be created.
     */
    private Cipher mCipher;

    /**
     * @param lockDataRepository repository holding the user's lock data
     * @param fingerprintView fingerprint activity view
     */
    @TargetApi(23)
    public FingerprintPresenter(@NonNull LockDataRepository lockDataRepository, @NonNull final FingerprintContract.View fingerprintView) {
        this.lockDataRepository = lockDataRepository;
        this.fingerprintView = fingerprintView;
        // Only the checked exceptions of generateKey are caught here; the RuntimeException that
        // initCipher can throw leaves the constructor unhandled.
        try {
            generateKey();
            // A false result means the transformation or padding is unsupported, and the view then
            // gets no crypto object.
            if (initCipher()) {
                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(mCipher);
                fingerprintView.setCryptoObject(cryptoObject);

            }
        } catch (NoSuchProviderException | NoSuchAlgorithmException | KeyStoreException | IOException | CertificateException | InvalidAlgorithmParameterException e) {
            // Failure is only logged, so the view is left without a crypto object.
            PrireRoLog.e(TAG, "Fingerprint auth is not available, was not able to generate a key " + e);

        }

    }

    /**
     * Reads the key by alias with no password and initializes mCipher for encryption, returning
     * true on success and false only when the transformation is unavailable; keystore,
     * key-recovery and invalid-key problems are rethrown as RuntimeException.
     */
    @TargetApi(23)
    private boolean initCipher() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYGENERATOR_PROVIDER);
            // A keystore must be loaded before entries can be read; the Android keystore takes no
            // load parameter, hence null.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEYSTORE_ALIAS_NAME, null);


            try {
                mCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
                mCipher.init(Cipher.ENCRYPT_MODE, key);
                return true;
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                return false;
            }
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }

    }

    /**
     * Marks fingerprint use in the saved lock data
     */
    private void setUseFingerprintInLockData() {
        LockData lockData = lockDataRepository.getUserData();
        // When there is no lock data, the flag is not set and the null value is still passed to
        // saveUserData.
        if (lockData != null) {
            lockData.setUseFingerprint(true);
        }
        // The callback does nothing, so nothing here waits for the save to complete.
        lockDataRepository.saveUserData(lockData, new LockDataRepository.SaveLockDataCallback() {
            @Override
            public void onLockDataSaved() {
            }
        });
    }


    @Override
    public void fingerprintAuthSuccess() {

        // Success is recorded, the view hidden and the lock dismissed only when the parent is the
        // show-lock view.
        if (fingerprintView.getParentView() != null && fingerprintView.getParentView() instanceof ShowLockContract.View) {
            // The lock data is marked before the view is hidden and the parent dismissed.
            setUseFingerprintInLockData();
            fingerprintView.hide();
            ((ShowLockContract.View) fingerprintView.getParentView()).dismiss(() -> {});
        }
    }


    /**
     * Generates key in Androids keystore provider itself
     * This key will be used by CipherObject
     *
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws IOException
     * @throws CertificateException
     * @throws InvalidAlgorithmParameterException
     */
    @TargetApi(23)
    public void generateKey() throws NoSuchProviderException, NoSuchAlgorithmException, KeyStoreException, IOException,
            CertificateException, InvalidAlgorithmParameterException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null);
        // Asking the AndroidKeyStore provider for the generator makes the new key live inside that
        // keystore under the alias.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYGENERATOR_PROVIDER);


        // Block mode and padding here must match CIPHER_TRANSFORMATION, or the cipher cannot be
        // initialized with this key.
        keyGenerator.init(new
                KeyGenParameterSpec.Builder(KEYSTORE_ALIAS_NAME,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());
        // Stores the key under KEYSTORE_ALIAS_NAME, where initCipher later fetches it.
        keyGenerator.generateKey();
    }
}
