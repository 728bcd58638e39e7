/*
 * Guards app entry with a five-digit PIN and, where the device allows, a fingerprint. A new PIN is
 * entered twice, salted, hashed with SHA-1 and kept as an uppercase hex digest in the default
 * SharedPreferences, and later entries are checked by hashing them the same way. Fingerprint
 * checks run through FingerprintManagerCompat with a CryptoObject whose RSA/OAEP cipher uses a key
 * in AndroidKeyStore that needs user authentication. The key store, generator and cipher are
 * static fields shared by every instance and filled in by prepare(). auth() reads the preference
 * switches and picks which dialog to show; results reach the caller through OnEventsApp.
 */
package by.valvirix.d1bdg.s2mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class AppSecurity {

    /**
     * Static and shared by every AppSecurity instance; set by getKeyStore() and reloaded in
     * initCipher().
     */
    private static KeyStore sKeyStore;
    private static KeyPairGenerator sKeyPairGenerator;
    private static final String KEY_ALIAS = "s2mobile_fp_key";
    /**
     * Set by getCipher() and then initialised by initCipher(); getCryptoObject() hands this same
     * object to the fingerprint API.
     */
    private static Cipher sCipher;

    /**
     * Sets both how many digits PinLockView takes before onComplete fires and how many indicator
     * dots are drawn.
     */
    int pinLen = 5; // length of PIN
    Context context;
    SharedPreferences sharedPreferences;

    public AppSecurity(Context context){
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first; masking with 0x0f cancels
     * sign extension, so byte -85 (0xAB) gives (-85>>4)&0x0f = 10 -> "a" and -85&0x0f = 11 -> "b",
     * i.e. "ab", and 0x05 keeps its leading zero as "05". A SHA-1 digest of 20 bytes becomes 40
     * characters; null gives "".
     */
    public static String byteArrayToHexString(byte[] b) {
        if (b == null){ return ""; }
        int len = b.length;
        String s = new String();
        for (int i = 0; i < len; i++) {
            s += Integer.toHexString((b[i] >> 4) & 0x0f);
            s += Integer.toHexString(b[i] & 0x0f);
        }
        return s;
    }

    /**
     * Runs two PIN dialogs in a row: the first only records the PIN and opens the second, and the
     * second saves the digest and reports success only when both entries are equal.
     */
    void dialogNew(String caption, OnEventsApp events){

        getDialog(caption, "Отмена", "", false, new OnEvents() {
            @Override
            public boolean onComplete(final String pin1) {

                AppSecurity.this.getDialog("Повторите ввод пин-кода", "Отмена", "Введенные пин-коды не совпадают", false, new OnEvents() {
                    @Override
                    public boolean onComplete(String pin2) {

                        // On a mismatch, or if hashing throws, false is returned, so the second
                        // dialog stays open and shows its mismatch message instead of closing.
                        if (pin1.equals(pin2)) {

                            try {
                                MessageDigest mdA = MessageDigest.getInstance("SHA-1");
                                // Same salt-then-PIN order as dialog(), so the stored digest
                                // matches what it computes later.
                                mdA.update((AppInfo.PIN_SALT + pin2).getBytes());
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // Stored uppercase; dialog() uppercases the entered digest before
                                // comparing, so both sides use one case.
                                editor.putString("pref_security_digest", byteArrayToHexString(mdA.digest()).toUpperCase());
                                editor.apply();
                                events.onSuccess();
                                return true;
                            }
                            catch (Exception e){}
                        }
                        return false;
                    }

                    @Override
                    public void onCancel() {
                        events.onCancel();
                    }

                    @Override
                    public void onFailed() {
                    }
                }).dialog.show();

                // Returning true makes getDialog's listener dismiss this first dialog; the second
                // one was already shown just above.
                return true;
            }

            @Override
            public void onCancel() {
                events.onCancel();
            }

            @Override
            public void onFailed() {
            }
        }).dialog.show();

    }

    /**
     * Shows the PIN check dialog and, if withFP is true, starts a fingerprint check alongside it;
     * whichever succeeds first calls events.onSuccess().
     */
    void dialog(String caption, boolean withFP, final OnEventsApp events){
        final Dialog dialog = getDialog(caption, "Закрыть", "Неверный пин-код", withFP, new OnEvents() {

            @Override
            public boolean onComplete(String pin) {

                try {
                    MessageDigest    mdA = MessageDigest.getInstance("SHA-1");
                    mdA.update((AppInfo.PIN_SALT + pin).getBytes());

                    // Defaults to "" when no PIN has been saved, and "" never equals a
                    // 40-character digest, so no entry is accepted then.
                    String savedDigest = sharedPreferences.getString("pref_security_digest", "");
                    String enteredDigest = byteArrayToHexString(mdA.digest());
                    // A match returns true, which dismisses the dialog; false keeps it open and
                    // shows the wrong-PIN message.
                    if (savedDigest.equals(enteredDigest.toUpperCase())) {
                        events.onSuccess();
                        return true;
                    }
                } catch (Exception e) {}

                return false;
            }

            @Override
            public void onCancel() {
                events.onCancel();
            }

            @Override
            public void onFailed() {
            }
        });

        if (withFP) {
            FingerprintHelper fp = new FingerprintHelper(context);
            // getCryptoObject() returns null when key or cipher setup fails, and that null is
            // passed on to authenticate as it is.
            fp.startAuth(getCryptoObject(), new OnEvents() {

                @Override
                public boolean onComplete(String pin) {
                    events.onSuccess();
                    return true;
                }

                @Override
                public void onCancel() {
                    events.onCancel();
                }

                @Override
                public void onFailed() {
                }
            }, dialog);
        }

        dialog.dialog.show();
    }

    /**
     * Builds the PIN entry dialog without showing it. The callback's onComplete decides the
     * outcome: true dismisses the dialog, false shows msgText and leaves it open for another try.
     */
    Dialog getDialog(String caption, String cancelText, final String msgText, boolean withFP, final OnEvents events){
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.enter_pin, null);

        ((TextView) view.findViewById(R.id.textViewCaption)).setText(caption);

        PinLockView mPinLockView = (PinLockView) view.findViewById(R.id.pin_lock_view);
        mPinLockView.setPinLength(pinLen);
        IndicatorDots mIndicatorDots = (IndicatorDots) view.findViewById(R.id.indicator_dots);
        mIndicatorDots.setPinLength(pinLen);
        mPinLockView.attachIndicatorDots(mIndicatorDots);

        final Dialog dlg = new Dialog();
        // Not cancelable, so the back key and outside taps do nothing; only the negative button
        // closes it, and that reports onCancel.
        dlg.dialog = new AlertDialog.Builder(context)
                .setTitle("")
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        events.onCancel();
                    }
                }).create();

        // Kept in the Dialog holder so FingerprintHelper can write its errors and hints into the
        // same text field.
        dlg.messageText = (TextView) view.findViewById(R.id.textViewMessage);
        final TextView textMsg = dlg.messageText;

        mPinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                if (events.onComplete(pin)) { dlg.dialog.dismiss(); }
                else textMsg.setText(msgText);
            }

            @Override
            public void onEmpty() {
            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {
                // Any new digit clears the previous error message.
                textMsg.setText("");
            }
        });

        // The fingerprint area of the layout is shown only when withFP is set; otherwise it is
        // hidden and takes no space.
        View viewFP = view.findViewById(R.id.layoutFP);
        if (withFP){
            viewFP.setVisibility(View.VISIBLE);
        }
        else {
            viewFP.setVisibility(View.GONE);
        }

        return dlg;
    }

    /**
     * onComplete returns whether the entry was accepted; getDialog uses that result to dismiss the
     * dialog or show its message.
     */
    interface OnEvents {
        boolean onComplete(String pin);
        void onCancel();
        void onFailed();
    }

    interface OnEventsApp {
        void onSuccess();
        void onCancel();
    }

    /**
     * Results of checkSensorState, which checks support first, then a secure lock screen, then
     * enrolled fingerprints.
     */
    public enum SensorState {
        NOT_SUPPORTED,
        NOT_BLOCKED,
        NO_FINGERPRINTS,
        READY
    }

    /**
     * Pairs the AlertDialog with its message view so that PIN and fingerprint callbacks can both
     * update the same dialog.
     */
    class Dialog {
        android.app.AlertDialog dialog;
        TextView messageText;
    }

    /**
     * Receives FingerprintManagerCompat callbacks and turns them into text on the shared dialog
     * and into OnEvents calls.
     */
    public class FingerprintHelper extends FingerprintManagerCompat.AuthenticationCallback {
        Dialog dialog;
        OnEvents events;
        private Context mContext;
        private CancellationSignal cancellationSignal;

        FingerprintHelper(Context context){
            mContext = context;
        }

        /**
         * Authentication starts first and events/dialog are assigned afterwards; every callback
         * below reads both fields. A null Handler is passed to authenticate.
         */
        void startAuth(FingerprintManagerCompat.CryptoObject cryptoObject, AppSecurity.OnEvents events, Dialog dialog) {
            cancellationSignal = new CancellationSignal();
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(mContext);
            fingerprintManager.authenticate(cryptoObject, 0 /* flags */, cancellationSignal, this, null);
            this.events = events;
            this.dialog = dialog;
        }

        /**
         * Stops the running fingerprint request if one was started, then reports onCancel whether
         * or not it was.
         */
        void cancel(){
            if (cancellationSignal != null) {
                cancellationSignal.cancel();
            }

            events.onCancel();
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            dialog.messageText.setText(errString);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            dialog.messageText.setText(helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            // Closes the PIN dialog before reporting; onComplete gets "" because no PIN was typed.
            dialog.dialog.dismiss();

            events.onComplete("");
        }

        @Override
        public void onAuthenticationFailed() {
            // Failure to match a finger only shows a retry message; the dialog stays open, so both
            // fingerprint and PIN can still be used.
            dialog.messageText.setText("Отпечаток не распознан...\nПопробуйте ещё раз");
            events.onFailed();
        }
    }

    /**
     * Check if fingerprint can be supported
     * @param context
     */
    public boolean checkFingerprintCompatibility(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        return fingerprintManager.isHardwareDetected();
    }

    /**
     * Below API 23, or with no fingerprint hardware, the result is NOT_SUPPORTED. A lock screen
     * that isn't secure is checked before enrolment, so a device with neither reports NOT_BLOCKED.
     */
    public SensorState checkSensorState(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkFingerprintCompatibility(context)) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (!keyguardManager.isKeyguardSecure()) {
                return SensorState.NOT_BLOCKED;
            }

            if (!FingerprintManagerCompat.from(context).hasEnrolledFingerprints()) {
                return SensorState.NO_FINGERPRINTS;
            }

            return SensorState.READY;
        }
        else return SensorState.NOT_SUPPORTED;
    }

    /**
     * Loads AndroidKeyStore into sKeyStore; any exception is printed and reported as false.
     */
    private static boolean getKeyStore(){
        //KeyStore 를 선언한다.
        try {
            sKeyStore = KeyStore.getInstance("AndroidKeyStore");

            //KeyStore 를 불러온다
            sKeyStore.load(null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets up an RSA generator backed by AndroidKeyStore, so generated keys stay in that store.
     */
    private static boolean getKeyPairGenerator(){
        try {
            sKeyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            return true;
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes the fingerprint key so that the next prepare() makes a new one through isKeyReady().
     */
    public static void deleteInvalidKey() {
        try {
            if (getKeyStore()) sKeyStore.deleteEntry(KEY_ALIAS);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an RSA key pair in the Android Key Store which can only be used after the user has
     * authenticated with fingerprint.
     */
    private static boolean generateNewKey() {
        // Below API 23 this returns false without generating anything, since KeyGenParameterSpec
        // is only used on API 23 and later.
        if (!getKeyPairGenerator()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                sKeyPairGenerator.initialize(new KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .setUserAuthenticationRequired(true)
                        .build());
                // The pair is stored under KEY_ALIAS in AndroidKeyStore; the returned object is
                // not kept.
                sKeyPairGenerator.generateKeyPair();
                return true;
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Asks for RSA/OAEP with SHA-256, which matches the OAEP padding and SHA-256 digest the key
     * allows.
     */
    private static boolean getCipher(){
        try {
            sCipher = Cipher.getInstance(
                    "RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            return true;
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isKeyReady() {
        try {

            // An existing key is reused; a new one is made only when the alias is missing. This
            // needs sKeyStore, so getKeyStore() must run first.
            if (sKeyStore.containsAlias(KEY_ALIAS) || generateNewKey()) return true;
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean prepare() {
        // The && operators stop at the first failure, and the order is required: isKeyReady() uses
        // sKeyStore from getKeyStore(), and initCipher() later uses sCipher from getCipher().
        return getKeyStore() && getCipher() && isKeyReady();
    }

    /**
     * Returns true only when mode is encrypt or decrypt and the key loads, all on API 23 or later.
     * Any other mode or any error gives false.
     */
    private static boolean initCipher(int mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                sKeyStore.load(null);
                switch (mode){
                    case Cipher.ENCRYPT_MODE:
                        initEncodeCipher(mode); break;
                    case Cipher.DECRYPT_MODE:
                        initDecodeCipher(mode); break;
                    default: return false;
                }

                return true;
            } catch (KeyPermanentlyInvalidatedException e) {
                // The key stops working permanently after lock-screen or fingerprint changes;
                // deleting it lets the next prepare() make a new key, while this call still
                // returns false.
                deleteInvalidKey();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private static void initDecodeCipher(int mode) throws
            KeyStoreException,
            NoSuchAlgorithmException,
            UnrecoverableKeyException,
            InvalidKeyException
    {
        // This key requires user authentication, so the cipher is only usable after the
        // fingerprint API has authorised this CryptoObject.
        PrivateKey key = (PrivateKey) sKeyStore.getKey(KEY_ALIAS, null);

        sCipher.init(mode, key);
    }


    private static void initEncodeCipher(int mode)
        throws
            KeyStoreException,
            InvalidKeySpecException,
            NoSuchAlgorithmException,
            InvalidKeyException,
            InvalidAlgorithmParameterException
    {
        PublicKey publicKey = sKeyStore.getCertificate(KEY_ALIAS).getPublicKey();
        // Rebuilds the public key from its X.509 encoding, so encryption runs through KeyFactory
        // with a key object separate from the AndroidKeyStore entry.
        PublicKey unrestricted = KeyFactory.getInstance(publicKey.getAlgorithm())
                .generatePublic(new X509EncodedKeySpec(publicKey.getEncoded()));
        // The OAEP main digest is SHA-256 while MGF1 uses SHA-1.
        OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        sCipher.init(mode, unrestricted, spec);
    }

    /**
     * Always prepares the cipher for decryption; returns null when preparation or initialisation
     * fails.
     */
    public static FingerprintManagerCompat.CryptoObject getCryptoObject() {
        if (prepare() && initCipher(Cipher.DECRYPT_MODE)) return new FingerprintManagerCompat.CryptoObject(sCipher);
        return null;
    }


    /**
     * Builds a non-cancelable dialog from the fingerprint layout whose only button reports
     * onCancel; it is returned without being shown.
     */
    AlertDialog getDialogFP(String caption, String cancelText, String msgText, final OnEvents events){

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.enter_fingerprint, null);

        ((TextView) view.findViewById(R.id.textViewCaption)).setText(caption);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("")
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        events.onCancel();
                    }
                }).create();

        final TextView textMsg = (TextView) view.findViewById(R.id.textViewMessage);

        return dialog;
    }

    /**
     * Shows the PIN dialog with its fingerprint area visible and starts a fingerprint check. Both
     * use the same event object, so a fingerprint success reaches onSuccess through
     * onComplete("").
     */
    void dialogFP(final String caption, final OnEventsApp events){

        OnEvents event = new AppSecurity.OnEvents() {

            @Override
            public boolean onComplete(String pin) {
                events.onSuccess();
                return true;
            }

            @Override
            public void onCancel() {
                events.onCancel();
            }

            @Override
            public void onFailed() {
            }
        };

        Dialog dialog = getDialog(caption, "Закрыть", "", true, event);
        FingerprintHelper fp = new FingerprintHelper(context);
        fp.startAuth(getCryptoObject(), event, dialog);
        dialog.dialog.show();

    }

    void auth(final OnEventsApp events){
        // Both switches default to false, so with no stored preferences the caller gets onSuccess
        // straight away.
        boolean isPinEnabled = sharedPreferences.getBoolean("pref_security_pin", false);
        boolean isFPEnabled = sharedPreferences.getBoolean("pref_security_fingerprint", false);

        // When the PIN is off, the fingerprint switch is ignored and access is granted without any
        // dialog.
        if (isPinEnabled) {

            if (!isFPEnabled) {
                dialog("Введите пин-код", false, events);
            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // Fingerprint is offered only when the sensor is READY; in every other state,
                    // and below API 23, the plain PIN dialog is used.
                    if (checkSensorState(context) == AppSecurity.SensorState.READY) {
                        dialog("Ведите пин-код", true, events);
                    } else {
                        dialog("Введите пин-код", false, events);
                    }
                } else {
                    dialog("Введите пин-код", false, events);
                }
            }
        } else {
            events.onSuccess();
        }

    }

    /**
     * Success leaves the activity running; cancelling sets result code 30469 on the activity and
     * finishes it.
     */
    void authActivity(final Activity activity) {
        AppSecurity.OnEventsApp appEvents = new AppSecurity.OnEventsApp() {
            @Override
            public void onSuccess() {}

            @Override
            public void onCancel() {
                activity.setResult(30469);
                activity.finish();
            }
        };
        auth(appEvents);
    }

}
