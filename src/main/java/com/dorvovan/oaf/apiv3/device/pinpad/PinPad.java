/*
 * Declares the contract of a PIN pad device. Callers start keyed text, PIN and card-number entry
 * and get results through listener callbacks. They load master, working, KEK, DUKPT and TR-31 keys
 * and run encryption, MAC and KCV operations on keys chosen by slot or group index. Setters
 * configure keyboard, layout and cipher modes for later calls. Many methods return an int and also
 * fill int[] out-parameters or caller-supplied byte buffers.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;

/**
 * The Pin pad module.
 */
public interface PinPad {

    /**
     * Input plain text.
     *
     * @param maxLen the length of input
     * @param listener the listener which will be called back when the text has been input
     * @param mode selection of text input mode
     */
    int inputText(int maxLen, OnPinPadInputListener listener, InputModeEnum mode);


    /**
     * Input online pin.
     *
     * @param retVal return value of the input
     * @param timeout input timeout
     * @param accountNo the account number
     * @param keyIndex the index of the key
     * @param algorithmMode the algorithm mode
     * @param listener the listener which will be called back when the online pin has been finished
     */
    int inputOnlinePin(int[] retVal, int timeout, String accountNo, int  keyIndex, PinAlgorithmModeEnum algorithmMode, OnPinPadInputListener listener);


    /**
     * Overload of the String form that takes the account number as a byte array.
     */
    int inputOnlinePin(int[] retVal, int timeout, byte[] accountNo, int keyIndex, PinAlgorithmModeEnum algorithmMode, OnPinPadInputListener listener);


    /**
     * Online PIN entry with no algorithm mode argument, reporting through the same listener type
     * as inputOnlinePin.
     */
    int inputOnlinePinEps(int[] retVal, int timeout, byte[] accountNo, int keyIndex, OnPinPadInputListener listener);


    /**
     * Takes minimum and maximum PIN lengths and its own OnEpsPinPadInputListener; retVal is an
     * out-parameter for the status.
     */
    int EpsInputOnlinePin(int[] retVal, int minLen, int maxLen, OnEpsPinPadInputListener listener);


    int EpsClosePinpad(int[] retVal);


    /**
     * Takes a pin block buffer as outPinblock and also returns a byte array, with retVal as a
     * status out-parameter.
     */
    byte[] EpsCalPinBlock(int keyIdx, int[] retVal, byte[] outPinblock);


    /**
     * Input offline pin.
     *
     * @param result return value of the input
     * @param timeout PIN entry timeout
     * @param listener the listener which will be called back when the offline pin has been finished
     */
    int inputOfflinePin(final int []result,int timeout ,OnPinPadInputListener listener);


    /**
     * Writes a key-encryption key into keyIndex; the algorithm enum names how the key is
     * decrypted, and usemin is passed as given.
     */
    int writeKek(int keyIndex, byte[] key, int keyLen, int usemin, DecryptKeyAlgorithmEnum decryptKeyAlgType);

    int writeBseedKey(int keyIndex, byte[] key, int keyLen, int opType);

    int writeGkmKey(int keyIndex, byte[] key, int keyLen, int opType);

    /**
     * Write master key.
     */
    int writeMKey(int keyIndex, byte[] key, int keyLen);

    /**
     * Overload of writeMKey that adds an opType argument.
     */
    int writeMKey(int keyIndex, byte[] key, int keyLen, int opType);

    /**
     * Write working key.
     */
    int writeWKey(int mKeyIndex, WorkKeyTypeEnum keyType, byte[] key, int keyLen);

    int writeMkeyByTek(int keyIndex, byte[] key, int keyLen, int opType);

    /**
     * Writes a working key of keyType under the KEK at keyIdx, with the same usemin and algorithm
     * arguments as writeKek.
     */
    int writeWKeyByKek(int keyIdx, byte[] outData, int length, int usemin, WorkKeyTypeEnum keyType, DecryptKeyAlgorithmEnum decryptKeyAlgType);

    /**
     * Derives a session key from seedData of seedLen bytes under the master key at mKeyIndex;
     * outKCV and outData are caller-supplied output buffers.
     */
    int generateSessionKey(int mKeyIndex, WorkKeyTypeEnum keyType, byte[] outKCV, byte[] outData, byte[] seedData, int seedLen, int keyLen, CalcModeEnum algorithmModeEnum);

    /**
     * Check if the key exists.
     */
    boolean isKeyExist(int keyIndex, WorkKeyTypeEnum keyType);

    /**
     * Overload that checks a slot by index alone, with no working-key type.
     */
    boolean isKeyExist(int keyIndex);

    /**
     * Delete working key.
     */
    boolean deleteWKey(int keyIndex, WorkKeyTypeEnum keyType);

    /**
     * Delete master key.
     */
    boolean deleteMKey(int keyIndex);

    byte[] encryptByMKey(int mKeyIndex, byte[] inData, int inDatalen);

    int writeMkeyBySecretData(int masterKeyIndex, AlgorithmModeEnum algorithmModeEnum, int keyType, int keyLen, int isNeedCheck, byte[] secretData, int secretDataLen);

    byte[] desByWKey(int keyIndex, WorkKeyTypeEnum keyType, byte[] inData, int inDatalen, DesKeyModeEnum desKeyMode, CalcModeEnum algorithmType);

    byte[] accountEncrypt(int groupIndex, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum algorithmMode, byte[] iv);

    byte[] calHmac(int keyIndex, byte[] data);

    byte[] calcByAuk(int keyIndex, byte[] data, int dataLen, DesKeyModeEnum desKeyMode, CalcModeEnum calcMode);

    byte[] calcByWKey(int keyIndex, WorkKeyTypeEnum keyType, byte[] data, int dataLen, CalcModeEnum calcMode);

    byte[] calcMac(int keyIndex, MacAlgorithmModeEnum macAlgorithmMode, DesKeyModeEnum desKeyMode, byte[] data);

    /**
     * The calcMac overloads differ in how the key is chosen: by index with a DES key mode, by
     * DUKPT group with a DUKPT key mode, or by index alone.
     */
    byte[] calcMac(int groupIndex, MacAlgorithmModeEnum macAlgorithmMode, DukptKeyModeEnum keyMode, byte[] data);

    byte[] calcMac(int keyIndex, MacAlgorithmModeEnum macAlgorithmMode, byte[] data);

    byte[] calcWKeyKCV(int keyIndex, WorkKeyTypeEnum keyType);

    boolean cancelInput();

    void cancelLoadKey();

    int dukptCipherKeyInject(int groupIndex, int keyIndex, WorkKeyTypeEnum keyType, DukptKeyTypeEnum dukptKeyType, CalcModeEnum calcMode, byte[] cipherKey,
            byte[] kcv);

    byte[] dukptCurrentKsn(int groupIndex);

    byte[] dukptEncrypt(int groupIndex, DukptKeyModeEnum keyMode, byte[] data, int dataLen);

    byte[] dukptEncrypt(int groupIndex, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum algorithmMode, byte[] iv);

    /**
     * Loads a DUKPT key with its ksn into groupIndex; dukptCurrentKsn, dukptKsnIncrease and
     * dukptEncrypt take the same group index.
     */
    int dukptKeyInject(int groupIndex, DukptKeyTypeEnum keyType, byte[] key, int keyLen, byte[] ksn);

    int dukptKeyInjectWithTR31(int groupIndex, int kbpkIndex, byte[] keyBlock);

    void dukptKsnIncrease(int groupIndex);

    int elecSignature(String text, int timeout, OnSignatureListener listener);

    byte[] encryptTrackData(int keyIndex, byte[] data, int dataLen);

    int exitPinPadSecureKeyEntryMode();

    int externalPinPadDisp(int line, int column, boolean clear, byte[] data);

    String externalPinPadGetSn();

    boolean format();

    int getRandomNum(byte[] random);

    /**
     * One of two ways to open the external PIN pad link, here a serial port with its settings; the
     * overload below takes a CommInterface.
     */
    int initExternalPinPadComm(int port, SerialCfgEntity serialCfgEntity);

    int initExternalPinPadComm(CommInterface commInterface);

    int initPinPad(PinPadTypeEnum pinPadType);

    /**
     * Sets the key slot, key type, component count and key length for secure key entry; the entry
     * mode, layout, component input and manager password have their own methods below.
     */
    int initPinPadSecureKeyEntry(boolean enable, int keyIndex, SecureEntryKeyTypeEnum keyType, KeyComponentNumEnum componentNum,
            SecureKeyEntryLenEnum keyLen);

    int injectKBPK(int keyIndex, byte[] key, int keyLen);

    byte[] injectTR31WK(int kbpkIndex, byte[] keyBlock);

    int injectTr31Key(int kbpkIndex, int keyIndex, byte[] keyBlock, byte[] kcv);

    int inputCardNumber(int timeout, OnPinPadCardNumberInputListener listener);

    int inputPinExternal(int timeout, int minLen, int maxLen, String accountNo, int keyIndex, OnPinPadInputListener listener);

    int inputSecureKeyComponent(int timeout, KeyComponentInputMode inputMode, OnPinpadSecureKeyComponentEntryListener listener);

    int inputSecureManagerPwd(int timeout, ManagerPwdInputMode inputMode, OnPinpadSecureManagerPwdListener listener);

    boolean isExistExtPinPad();

    boolean isInputting();

    int loadKeyByCom(int port, int timeout);

    /**
     * The setters from here down configure later operations; they return void, so they report no
     * status.
     */
    void setAlgorithmMode(AlgorithmModeEnum algorithmMode);

    byte[] setBlindPinPadLayout(PinpadLayoutEntity layoutEntity);

    void setBlindPinPadOnHoverListener(OnHoverListener listener);

    void setCipherInitializationVector(byte[] iv);

    void setCipherMode(CipherModeEnum cipherMode);

    void setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum generateKeyType);

    void setDukptAlgorithmMode(DukptAlgorithmModeEnum algorithmMode);

    byte[] setManualInputCardNoLayout(PinpadLayoutEntity layoutEntity);

    void setPinKeyboardClearMode(PinKeyboardClearModeEnum clearMode);

    void setPinKeyboardMode(PinKeyboardModeEnum keyboardMode);

    void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum pinMaskMode);

    void setPinKeyboardViewMode(PinKeyboardViewModeEnum viewMode);

    int setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum entryMode);

    byte[] setPinpadLayout(PinpadLayoutEntity layoutEntity);

    byte[] setPinpadSecureKeyEntryLayout(PinpadSecureKeyLayoutEntity layoutEntity);

    int usInjectCipherKey(int groupIndex, DukptKeyTypeEnum keyType, DukptAESGenerateKeyTypeEnum generateKeyType, byte[] cipherKey, byte[] kcv);

    String usInjectRsaPK(byte[] publicKey);

    int writeAesWkey(int mKeyIndex, WorkKeyTypeEnum keyType, byte[] key, int keyLen);

    byte[] writeSecureEntryKey();
}
