/*
 * Drives a card payment through the native EmvCore kernel and manages the kernel's parameter
 * tables: AIDs, CAPKs, reader limits, Rupay and P2PE settings. emvProcess posts the transaction
 * onto one private handler thread, powers on the chosen slot, optionally configures P2PE, and runs
 * the kernel's first stage with an inner listener. Each kernel callback is packed into a Bean and
 * routed by emvListenerDeal to the caller's OnEmvProcessListener2, whose answers come back through
 * the onSet...Response methods into the kernel. When the first stage asks to go online,
 * onSetOnlineProcResponse queues the second stage on the same thread. Per-transaction state
 * (cancel flag, contactless flag, P2PE flag, amount and UnionPay limit) is shared by these paths
 * and reset at the start of each posted run, and raw kernel codes are translated to negative
 * result codes by emvResultMapper.
 */
package com.dorvovan.oaf.apiv3.emv;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.common.TlvUtils;
import com.dorvovan.libpboc.DynamicReaderLimit;
import com.dorvovan.libpboc.DynamicReaderLimitForExpressPay;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvP2PEConfiguration;
import com.dorvovan.libpboc.EmvTransData;
import com.dorvovan.libpboc.InnerRupayPRMACQKEY_L;
import com.dorvovan.libpboc.InnerRupayPRMACQKEY_NL;
import com.dorvovan.libpboc.InnerRupayServiceCommParam;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;
import com.dorvovan.oaf.apiv3.card.cpu.PowerOnStatusKeeper;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl;
import com.dorvovan.oaf.apiv3.device.pinpad.P2PEUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ExternalReader;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.TrackUtils;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEAlgTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEKeySchemeModeEnum;
import com.xinguodu.ddiinterface.Ddi;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Package-private; instances come only from the path constructor, which first runs the private
 * constructor to build the kernel listener and start the worker thread. Methods marked
 * synchronized serialize parameter-table edits against each other, while transaction work is
 * serialized by posting to mHandler instead.
 */
class EmvHandler2Impl implements EmvHandler2 {
    private final String TAG = "EmvService";

    private static final String EMV_FOLDER = "";

    /**
     * Set by initReader; only the value OUTER changes behaviour, sending power-off, LED and beep
     * work to the external reader. Until initReader runs it is null, and every comparison with
     * OUTER is then false.
     */
    private ReaderTypeEnum mReaderTypeEnum;
    /**
     * Created in initReader and set back to null unless the reader type is OUTER; powerOff and the
     * kernel's APDU hook use it only on the OUTER path.
     */
    private ExternalReader mExternalReader;
    /**
     * Built only for an OUTER reader in initReader; the LED and beep helpers drive it.
     */
    private ExtPinPad extPinPad;

    private EmvCore mEmvCore;
    /**
     * Built once in the private constructor and handed to every emvProcessFlow1 call, so all
     * transactions share the same callback object, which reads the current field values each time
     * a callback fires.
     */
    private EmvCore.OnEmvCoreListener mEmvCoreListener;

    /**
     * Derived per transaction from the entry mode; selects the RF slot over ICC1 for power on and
     * off, and gates the transit TTQ change, the MSD track lookup and the UnionPay quick-pass
     * check, which all skip or return early when it is false.
     */
    private boolean mIsRf;
    /**
     * Set by emvProcessCancel and emvProcessAbort from the caller's thread and cleared only at the
     * start of the next posted emvProcess run. While set, each kernel callback answers the kernel
     * with a refusing or empty value instead of raising an event, and emvListenerDeal turns any
     * event it still receives into onFinish(-8020).
     */
    private boolean mIsCancel;

    /**
     * Amount left-padded with zeros to 12 digits by innerEmvTransDataMapper, e.g. "1500" becomes
     * "000000001500"; judgeUnionPayContactlessQpsFreePwd compares it as a string with the
     * quick-pass limit below.
     */
    private String mTransAmount;
    private boolean mIsSupportUnionPayConactlessQps = false;
    /**
     * Kept in the same 12-digit zero-padded form as mTransAmount so a string comparison orders the
     * two like numbers; reset to twelve zeros at each emvProcess start and overwritten only when
     * the UnionPay entity carries a non-empty limit.
     */
    private String mUnionPayConactlessQpsLimit = "000000000000";

    /**
     * Bound to the looper of the "EmvThread2" thread; kernel init, the first transaction stage and
     * the online second stage are all posted here, so they run one at a time in posting order.
     */
    private final Handler mHandler;

    /**
     * Stored inside the posted emvProcess run, not on the caller's thread; emvProcessAbort sets it
     * to null so emvListenerDeal drops every later event silently.
     */
    private OnEmvProcessListener2 mEmvProcessListener;
    private P2PEConfiguration securityConfiguration = null;
    /**
     * Read from P2PEUtils in each emvProcess run after power on; when true, card number, mask and
     * expiry come from the kernel's P2PE data and track data is returned as read, without
     * trimming.
     */
    private boolean isP2PE = false;
    /**
     * Copied from the transaction configuration; SetPayWaveTransitKernel changes the kernel's TTQ
     * only when this is true.
     */
    private boolean isContactlessTransitKernel = false;

    /**
     * Carries one kernel callback to emvListenerDeal; event selects the branch, and only the
     * fields that branch reads are filled, the rest keep Java defaults.
     */
    private class Bean {
        LocalEvent event;
        List<String> appNameList;
        List<CandidateAppInfoEntity> appInfoList;
        boolean isFirstSelect;
        EmvProcessResultEntity entity;
        int retCode;
        int prompt;
        CardInfoEntity cardInfo;
        String certName;
        String certInfo;
        byte readCardAgainMode;
        boolean isOnlinePin;
        int leftTimes;


    }

    /**
     * One constant per routed kernel callback plus REQUEST_ONLINE and PROCESS_FINISH, which
     * emvProcess and onSetOnlineProcResponse raise themselves from kernel return codes.
     */
    enum LocalEvent {
        REQUEST_AMOUNT,
        SELECT_APP,
        CONFIRM_EC_SWITCH,
        CONFIRM_CARD_NO,
        REQUEST_INPUT_PIN,
        CONFIRM_CERT,
        REQUEST_ONLINE,
        READ_CARD_AGAIN,
        AFTER_FINAL_SELECTED_APP,
        PROCESS_FINISH,
        PROMPT,
        REMOVE_CARD
    }

    /**
     * LED stages for the external reader: onUpdateExternalReaderLed lights one, two, three or four
     * LEDs for SEARCH_CARD, READ_APPLICATION, PROCESSING and FINISH, and none for ERROR.
     */
    enum CONTACTLESS_TRANSACTION_STATE {
        SEARCH_CARD,
        READ_APPLICATION,
        PROCESSING,
        FINISH,
        ERROR
    }

    /**
     * Obtains the EmvCore singleton, starts a dedicated looper thread and posts mEmvCore.init() as
     * its first task, so init finishes before any transaction posted later starts.
     */
    private EmvHandler2Impl() {
        // Every callback follows one pattern: when mIsCancel is set it answers the kernel at once
        // with a refusing value (false, -1 or null), otherwise it builds a Bean and lets
        // emvListenerDeal decide whether the app or this class answers.
        mEmvCoreListener = new EmvCore.OnEmvCoreListener() {


            @Override
            public void onRequestAmount() {
                LogUtils.info("call onRequestAmount");
                if (mIsCancel) {
                    mEmvCore.onSetRequestAmountResponse(null);
                } else {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.REQUEST_AMOUNT;
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }

            @Override
            public void onSelApp(AppInfo appInfo) {
                LogUtils.info("");
                if (mIsCancel) {
                    mEmvCore.onSetSelAppResponse(-1);
                } else {
                    // Copies each kernel candidate into the public CandidateAppInfoEntity field by
                    // field, keeping the kernel's list order so the position the app returns
                    // through onSetSelAppResponse indexes the same entry.
                    List<CandidateAppInfoEntity> appList = new ArrayList<>();
                    for (CandidateAppInfo s : appInfo.getAppInfoList()) {
                        CandidateAppInfoEntity candidateAppInfoEntity = new CandidateAppInfoEntity();
                        candidateAppInfoEntity.aid = s.getAid();
                        candidateAppInfoEntity.icti = s.getIcti();
                        candidateAppInfoEntity.langPrefer = s.getLangPrefer();
                        candidateAppInfoEntity.priority = s.getPriority();
                        candidateAppInfoEntity.preferName = s.getPreferName();
                        candidateAppInfoEntity.appLabel = s.getAppLabel();
                        candidateAppInfoEntity.rfu = s.getRfu();
                        LogUtils.debug("candidateAppInfoEntity rfu{}", ByteUtils.byteArray2HexString(candidateAppInfoEntity.rfu));
                        appList.add(candidateAppInfoEntity);
                    }

                    Bean bean = new Bean();
                    bean.event = LocalEvent.SELECT_APP;
                    bean.appNameList = appInfo.getAppNameList();
                    bean.appInfoList = appList;
                    bean.isFirstSelect = appInfo.isFirstSelect();
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }

            @Override
            public void onConfirmEcSwitch() {
                LogUtils.info("call onConfirmEcSwitch");
                if (mIsCancel) {
                    mEmvCore.onSetConfirmEcSwitchResponse(false);
                } else {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.CONFIRM_EC_SWITCH;
                    emvListenerDeal(bean, mEmvProcessListener);

                }
            }

            @Override
            public void onConfirmCardNo(ConfirmCardNoInfo confirmCardNoInfo) {
                LogUtils.info("call onConfirmCardNo");
                if (mIsCancel) {
                    mEmvCore.onSetConfirmCardNoResponse(false);
                } else {
                    // Fills a CardInfoEntity through reflection, opening each field's access for
                    // the single set and closing it again. Outside P2PE the card number comes from
                    // the callback data and service code and expiry are parsed from the track
                    // string; in P2PE mode the number, mask and expiry come from the kernel's P2PE
                    // getters and the service code is left unset.
                    CardInfoEntity cardInfoEntity = new CardInfoEntity();
                    try {
                        if (!isP2PE) {
                            Field cardNo = CardInfoEntity.class.getDeclaredField("cardNo");
                            cardNo.setAccessible(true);//Sets the accessible flag. true: This field can be accessed
                            cardNo.set(cardInfoEntity, confirmCardNoInfo.getCardNo());
                            cardNo.setAccessible(false);
                        } else {
                            Field cardNo = CardInfoEntity.class.getDeclaredField("cardNo");
                            cardNo.setAccessible(true);//Sets the accessible flag. true: This field can be accessed
                            cardNo.set(cardInfoEntity, getP2PECardNo());
                            cardNo.setAccessible(false);

                            Field maskNo = CardInfoEntity.class.getDeclaredField("maskCardNo");
                            maskNo.setAccessible(true);//Sets the accessible flag. true: This field can be accessed
                            maskNo.set(cardInfoEntity, getP2PEMaskCardNo());
                            maskNo.setAccessible(false);
                        }
                        String trackData = getTk2Ex();

                        Field tract2 = CardInfoEntity.class.getDeclaredField("");
                        tract2.setAccessible(true);//Sets the accessible flag. true: This field can be accessed
                        tract2.set(cardInfoEntity, trackData);
                        tract2.setAccessible(false);

                        Field csn = CardInfoEntity.class.getDeclaredField("");
                        csn.setAccessible(true);//Sets the accessible flag. true: This field can be accessed
                        csn.set(cardInfoEntity, getCardSn());
                        csn.setAccessible(false);

                        if (!isP2PE) {
                            Field serviceCode = CardInfoEntity.class.getDeclaredField("serviceCode");
                            serviceCode.setAccessible(true);//Sets the accessible flag. true: This field can be accessed
                            serviceCode.set(cardInfoEntity, TrackUtils.getServiceCode(trackData));
                            serviceCode.setAccessible(false);
                        }

                        if (!isP2PE) {
                            Field expiredDate = CardInfoEntity.class.getDeclaredField("expiredDate");
                            expiredDate.setAccessible(true);//Sets the accessible flag. true: This field can be accessed
                            expiredDate.set(cardInfoEntity, TrackUtils.getExpiredDate(trackData));
                            expiredDate.setAccessible(false);
                        } else {
                            Field expiredDate = CardInfoEntity.class.getDeclaredField("expiredDate");
                            expiredDate.setAccessible(true);//Sets the accessible flag. true: This field can be accessed
                            expiredDate.set(cardInfoEntity, getP2PECardExpiredDate());
                            expiredDate.setAccessible(false);
                        }

                        Field isICC = CardInfoEntity.class.getDeclaredField("");
                        isICC.setAccessible(true);//Sets the accessible flag. true: This field can be accessed
                        isICC.set(cardInfoEntity, true);
                        isICC.setAccessible(false);
                    } catch (IllegalAccessException | NoSuchFieldException e) {
                        e.printStackTrace();
                        return;
                    }

                    Bean bean = new Bean();
                    bean.event = LocalEvent.CONFIRM_CARD_NO;
                    bean.cardInfo = cardInfoEntity;
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }

            @Override
            public void onCardHolderInputPin(InputPwdInfo inputPwdInfo) {
                LogUtils.info("call onCardHolderInputPin");
                if (mIsCancel) {
                    mEmvCore.onSetPinInputResponse(false, false);
                    return;
                }
                // A UnionPay contactless card that qualifies for no-CVM skips the app entirely;
                // the kernel is told PIN input completed with bypass set.
                if (judgeUnionPayContactlessQpsFreePwd()) {
                    mEmvCore.onSetPinInputResponse(true, true);
                    return;
                }

                Bean bean = new Bean();
                bean.event = LocalEvent.REQUEST_INPUT_PIN;
                // Encryption way 0 is reported to the app as online PIN and any other value as
                // offline; the remaining try count is passed through unchanged.
                bean.isOnlinePin = inputPwdInfo.getIccEncryptWay() == 0 ? true : false;
                bean.leftTimes = inputPwdInfo.getPinTryCount();

                emvListenerDeal(bean, mEmvProcessListener);
            }

            @Override
            public void onCertVerify(CerInfo cer) {
                LogUtils.info("call onCertVerify");
                if (mIsCancel) {
                    mEmvCore.onSetCertVerifyResponse(false);
                } else {
                    Bean bean = new Bean();
                    // CONFIRM_CERT never reaches the app: emvListenerDeal answers the kernel with
                    // true on its own.
                    bean.event = LocalEvent.CONFIRM_CERT;
                    bean.certName = cer.getCerName();
                    bean.certInfo = cer.getCerNo();
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }

            @Override
            public void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo) {
                LogUtils.info("call onReadCardAgain");
                if (mIsCancel) {
                    mEmvCore.onSetReadCardAgainResponse(false);
                } else {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.READ_CARD_AGAIN;
                    // The mode is stored in the Bean, but emvListenerDeal forwards only the
                    // tap-again request, after powering the slot off.
                    bean.readCardAgainMode = readCardAgainInfo.getMode();
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }

            @Override
            public void onAfterFinalSelectedApp() {
                LogUtils.info("call onAfterFinalSelectedApp");
                if (mIsCancel) {
                    mEmvCore.onSetAfterFinalSelectedAppResponse(false);
                } else {
                    Bean bean = new Bean();
                    // The app's answer arrives through onSetTransInitBeforeGPOResponse, which
                    // applies the transit TTQ change before releasing the kernel.
                    bean.event = LocalEvent.AFTER_FINAL_SELECTED_APP;
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }

            @Override
            public void onPrompt(int i) {
                LogUtils.info("call onPrompt");
                if (mIsCancel) {
                    mEmvCore.onSetPromptResponse(false);
                } else {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROMPT;
                    bean.prompt = i;
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }

            @Override
            public void onRemoveCard() {
                LogUtils.info("call onRemoveCard");
                if (mIsCancel) {
                    mEmvCore.onSetRemoveCardResponse();
                } else {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.REMOVE_CARD;
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }

        };

        mEmvCore = EmvCore.getInstance();
        // Priority -10 is an Android thread priority more urgent than the default of 0.
        HandlerThread ht = new HandlerThread("EmvThread2", -10);
        ht.start();
        mHandler = new Handler(ht.getLooper());

        // Posted, so init runs on the worker thread ahead of anything posted later, and the
        // constructor returns before init has finished.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.debug("====EmvHandler2Impl start====");
                mEmvCore.init();
                LogUtils.debug("====EmvHandler2Impl end ====");
            }
        });
    }


    /**
     * @param path name or path of the EMV parameter folder;
     *             a value containing File.separator is used as it is,
     *             a plain name is placed under the app's files directory
     */
    EmvHandler2Impl(Context context, String path) {
        this();
        // A null or empty path is rejected with IllegalArgumentException before any kernel path is
        // set.
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("appId can not be empty");
        }

        if (TextUtils.isEmpty(path)) {
            String realPath = context.getFilesDir().getAbsolutePath() + File.separator + EMV_FOLDER + File.separator + "common" + File.separator;
            mEmvCore.setAppId(realPath);
            LogUtils.debug("emv param path {}", realPath);
        } else if (path.contains(File.separator)) {
            mEmvCore.setAppId(path);
            LogUtils.debug("emv param path {}", path);
        } else {
            // A plain name becomes a directory under the app's internal files directory; the built
            // path ends with a separator.
            String realPath = context.getFilesDir().getAbsolutePath() + File.separator + EMV_FOLDER + File.separator + path + File.separator + "" + File.separator;
            LogUtils.debug("emv param path start {}", realPath);
            mEmvCore.setAppId(realPath);
            LogUtils.debug("emv param path end {}", realPath);
        }
    }

    /**
     * Central router for kernel events. A null listener, as after emvProcessAbort, drops the event
     * with no kernel answer. A set cancel flag overrides every event: user-set tags are cleared,
     * the app gets onFinish(-8020) and the slot is powered off. Otherwise each event either calls
     * one listener method, whose reply comes back through the matching onSet...Response, or is
     * answered here directly.
     */
    private void emvListenerDeal(Bean bean, OnEmvProcessListener2 listener) {
        if (listener == null) {
            return;
        }
        if (mIsCancel) {
            mEmvCore.initUserSetTag();
            listener.onFinish(-8020, null);
            powerOff();
            return;
        }
        switch (bean.event) {
            case REQUEST_AMOUNT:
                break;
            case SELECT_APP:
                listener.onSelApp(bean.appNameList, bean.appInfoList, bean.isFirstSelect);
                break;
            // EC switch confirmations are answered yes by this class without consulting the app.
            case CONFIRM_EC_SWITCH:
                LogUtils.info("call onSetConfirmEcSwitchResponse");
                mEmvCore.onSetConfirmEcSwitchResponse(true);
                break;
            case CONFIRM_CARD_NO:
                listener.onConfirmCardNo(bean.cardInfo);
                break;
            case REQUEST_INPUT_PIN:
                listener.onCardHolderInputPin(bean.isOnlinePin, bean.leftTimes);
                break;
            case CONFIRM_CERT:
                LogUtils.info("call onSetCertVerifyResponse");
                mEmvCore.onSetCertVerifyResponse(true);
                break;
            case REQUEST_ONLINE:
                listener.onOnlineProc();
                break;
            // The slot is powered off before the app is asked to re-tap;
            // onSetContactlessTapCardResponse powers it on again before passing the answer to the
            // kernel.
            case READ_CARD_AGAIN:
                powerOff();
                listener.onContactlessTapCardAgain();
                break;
            case AFTER_FINAL_SELECTED_APP:
                // On an external reader the LEDs step to two and then three lit in one go while
                // the final application is handed on.
                if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                    onUpdateExternalReaderLed(CONTACTLESS_TRANSACTION_STATE.READ_APPLICATION);
                    onUpdateExternalReaderLed(CONTACTLESS_TRANSACTION_STATE.PROCESSING);
                }
                listener.onTransInitBeforeGPO();
                break;
            // initUserSetTag runs before onFinish and powerOff after it, so the slot is still
            // powered while the listener's onFinish runs.
            case PROCESS_FINISH:
                mEmvCore.initUserSetTag();
                listener.onFinish(bean.retCode, bean.entity);
                powerOff();
                break;
            case PROMPT:
                PromptEnum promptEnum = null;
                // Kernel prompt codes: 0 app selection not accepted, 1 offline PIN incorrect, 2
                // offline PIN correct, 3 incorrect with retry; any other code reaches the app as a
                // null PromptEnum.
                switch (bean.prompt) {
                    case 0:
                        promptEnum = PromptEnum.APP_SELECTION_IS_NOT_ACCEPTED;
                        break;
                    case 2:
                        promptEnum = PromptEnum.OFFLINE_PIN_CORRECT;
                        break;
                    case 1:
                        promptEnum = PromptEnum.OFFLINE_PIN_INCORRECT;
                        break;
                    case 3:
                        promptEnum = PromptEnum.OFFLINE_PIN_INCORRECT_TRY_AGAIN;
                        break;
                }

                listener.onPrompt(promptEnum);
                break;
            case REMOVE_CARD:
                // External reader: success beep, then all four LEDs, which stay lit about 350 ms
                // before being turned off, all before the app hears of the removal.
                if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                    externalReaderBeep(true);
                    onUpdateExternalReaderLed(CONTACTLESS_TRANSACTION_STATE.FINISH);
                }
                listener.onRemoveCard();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the kernel's tag 0x57 as upper-case hex, falling back to a second tag when it is
     * absent; when the suffix test passes, the final hex digit is dropped. Returns null when
     * neither tag yields a value.
     */
    private String getTk2() {
        String trackData = null;
        byte[] t57 = getTlv(new byte[]{(byte) 0x57}, EmvDataSourceEnum.FROM_KERNEL);
        if (null != t57) {
            trackData = ByteUtils.byteArray2HexString(t57).toUpperCase();
            if (trackData.endsWith("")) {
                trackData = trackData.substring(0, trackData.length() - 1);
            }
        } else {
            t57 = getTlv(ByteUtils.hexString2ByteArray(""), EmvDataSourceEnum.FROM_KERNEL);
            if (null != t57) {
                LogUtils.info("");
                trackData = ByteUtils.byteArray2HexString(t57).toUpperCase();
                if (trackData.endsWith("")) {
                    trackData = trackData.substring(0, trackData.length() - 1);
                }
            }
        }
        return trackData;
    }

    /**
     * Returns track data for the card. For a contactless card in MSD mode the kernel's tag 0x4F
     * hex is matched against two patterns and a pattern-specific tag is read; any other case, or a
     * miss in those lookups, falls back to tag 0x57. In P2PE mode the hex is returned as read;
     * otherwise a final hex digit may be trimmed.
     */
    private String getTk2Ex() {
        LogUtils.info("");
        String trackData = null;
        if (mIsRf && getEmvContactlessMode() == EmvModeEnum.MSD) {
            byte[] t9f6b = getTlv(new byte[]{(byte) 0x4F}, EmvDataSourceEnum.FROM_KERNEL);
            if (null != t9f6b) {
                if (ByteUtils.byteArray2HexString(t9f6b).toUpperCase().contains("")) {
                    t9f6b = getTlv(ByteUtils.hexString2ByteArray(""), EmvDataSourceEnum.FROM_KERNEL);
                    if (null != t9f6b) {
                        LogUtils.info("");
                        trackData = ByteUtils.byteArray2HexString(t9f6b).toUpperCase();
                        if (isP2PE) {
                            LogUtils.info("");
                            return trackData;
                        } else {
                            if (trackData.endsWith("")) {
                                trackData = trackData.substring(0, trackData.length() - 1);
                            }
                            return trackData;
                        }
                    }
                } else if (ByteUtils.byteArray2HexString(t9f6b).toUpperCase().contains("")) {
                    t9f6b = getTlv(ByteUtils.hexString2ByteArray(""), EmvDataSourceEnum.FROM_KERNEL);
                    if (null != t9f6b) {
                        LogUtils.info("");
                        if (isP2PE) {
                            LogUtils.info("");
                            trackData = ByteUtils.byteArray2HexString(t9f6b).toUpperCase();
                            return trackData;
                        } else {
                            // This branch treats the bytes as characters rather than hex and
                            // removes the ';', '?' and '=' delimiters, e.g. the bytes of ";12=34?"
                            // become "1234".
                            trackData = new String(t9f6b).toUpperCase();
                            trackData = trackData.replace(";", "").replace("?", "").replace("=", "");
                            if (trackData.endsWith("")) {
                                trackData = trackData.substring(0, trackData.length() - 1);
                            }
                            return trackData;
                        }
                    }
                }
            }

        }
        byte[] t57 = getTlv(new byte[]{(byte) 0x57}, EmvDataSourceEnum.FROM_KERNEL);
        if (null != t57) {
            trackData = ByteUtils.byteArray2HexString(t57).toUpperCase();
            if (isP2PE) {
                LogUtils.info("");
                return trackData;
            } else {
                if (trackData.endsWith("")) {
                    trackData = trackData.substring(0, trackData.length() - 1);
                }
            }
            return trackData;
        }
        return trackData;
    }

    /**
     * Returns the kernel value for its tag as upper-case hex, or null when getTlv yields nothing.
     */
    private String getCardSn() {
        String csn;
        byte[] t9f38 = getTlv(new byte[]{}, EmvDataSourceEnum.FROM_KERNEL);
        if (null == t9f38) {
            return null;
        }
        csn = ByteUtils.byteArray2HexString(t9f38).toUpperCase();
        return csn;
    }

    /**
     * Returns null unless P2PE is active; otherwise the kernel value as hex without case
     * conversion, or null when absent.
     */
    private String getP2PECardExpiredDate() {
        if (!isP2PE) {
            return null;
        }
        String csn;
        byte[] expdata = getTlv(new byte[]{}, EmvDataSourceEnum.FROM_KERNEL);
        LogUtils.debug("getP2PECardExpiredDate {}", ByteUtils.byteArray2HexString(expdata));
        if (null == expdata) {
            return null;
        }
        csn = ByteUtils.byteArray2HexString(expdata);
        return csn;
    }

    /**
     * Returns tag 0x5A from the kernel as hex, only in P2PE mode; null otherwise or when the tag
     * is absent.
     */
    private String getP2PECardNo() {
        if (!isP2PE) {
            return null;
        }
        String csn;
        byte[] t9f6b = getTlv(new byte[]{(byte) 0x5A}, EmvDataSourceEnum.FROM_KERNEL);
        LogUtils.debug("", ByteUtils.byteArray2HexString(t9f6b));
        if (null == t9f6b) {
            return null;
        }
        csn = ByteUtils.byteArray2HexString(t9f6b);
        return csn;
    }

    /**
     * Asks the kernel for its masked card number in P2PE mode; any exception is printed and
     * treated like a missing value, giving null.
     */
    private String getP2PEMaskCardNo() {
        if (!isP2PE) {
            return null;
        }
        try {
            String csn;
            csn = mEmvCore.getSredMaskCardNo();
            if (null != csn) {
                LogUtils.debug("", csn);
                return csn;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Powers on only when PowerOnStatusKeeper reports the slot as off, and records it as on only
     * after a 0 result. If the slot is already on, ret stays 0 and the method reports success
     * without touching hardware. Contactless uses RF activation; contact powers ICC/PSAM slot 0
     * into a 64-byte ATR buffer.
     */
    private boolean powerOn() {
        LogUtils.debug("");
        int ret = 0;
        if (mIsRf) {
            if (!PowerOnStatusKeeper.getInstance().isPowerOn(CardSlotTypeEnum.RF)) {
                LogUtils.debug("RF\u5361\u7247\u672a\u6fc0\u6d3b\uff0c\u81ea\u52a8\u6fc0\u6d3b");
                ret = Ddi.ddi_rf_activate();
                LogUtils.debug("", ret == 0 ? "" : "");
                if (ret == 0) {
                    PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, true);
                }
            } else {
                LogUtils.debug("");
            }
        } else {
            if (!PowerOnStatusKeeper.getInstance().isPowerOn(CardSlotTypeEnum.ICC1)) {
                LogUtils.debug("ICC\u5361\u7247\u672a\u4e0a\u7535\uff0c\u81ea\u52a8\u4e0a\u7535");
                byte[] atr = new byte[64];
                ret = Ddi.ddi_iccpsam_poweron(0, atr);
                LogUtils.debug("", ret == 0 ? "" : "");
                LogUtils.debug("", ret);
                LogUtils.debug("", ByteUtils.byteArray2HexString(atr));
                if (ret == 0) {
                    PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.ICC1, true);
                }
            } else {
                LogUtils.debug("");
            }
        }
        return ret == 0;
    }

    /**
     * Shuts down the slot chosen by mIsRf and marks it off in PowerOnStatusKeeper whatever the
     * driver calls return, so the next powerOn activates it again. Internal RF runs remove, power
     * off and close in that order; an external reader is powered off through mExternalReader;
     * contact powers off and closes slot 0.
     */
    private void powerOff() {
        LogUtils.debug("");
        if (mIsRf) {
            LogUtils.debug("");
            if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                mExternalReader.powerOff();
            } else {
                Ddi.ddi_rf_remove();
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
            }
            PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, false);
        } else {
            LogUtils.debug("");
            Ddi.ddi_iccpsam_poweroff(0);
            Ddi.ddi_iccpsam_close(0);
            PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.ICC1, false);
        }
    }


    @Override
    public int emvProcess(final EmvTransConfigurationEntity transConfig, final OnEmvProcessListener2 listener) {
        // Returns -2 for a null listener or configuration and otherwise 0 at once; the transaction
        // result arrives later, from the worker thread, through the listener's onFinish or
        // onOnlineProc.
        LogUtils.info("call emvProcess");
        if (listener == null || transConfig == null) {
            return -2;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.info("emvProcess thread \uff1a{}", Thread.currentThread());
                // Listener and per-transaction flags are reset here, on the worker thread, before
                // the kernel is configured, so a cancel or quick-pass setting from an earlier run
                // does not carry into this one.
                mEmvProcessListener = listener;
                mIsCancel = false;
                mIsSupportUnionPayConactlessQps = false;
                mUnionPayConactlessQpsLimit = "000000000000";
                isContactlessTransitKernel = transConfig.isContactlessTransitFlag();
                LogUtils.info("before initEmvConfiguration");
                if (mEmvCore != null) {
                     mEmvCore.initEmvConfiguration();
                }
                LogUtils.info("after initEmvConfiguration");

                mIsRf = transConfig.getEmvEntryModeEnum() == EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACTLESS;
                // Local copy of the contactless flag for the result mapping below, where a true
                // value turns a 201, 211 or 301 result into -8002.
                boolean isRf = mIsRf;

                LogUtils.info("before powerOn");
                // A failed power-on finishes with -8014 without running the kernel.
                if (!powerOn()) {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = -8014;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                    return;
                }
                LogUtils.info("after powerOn");
                if (EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT.equals(transConfig.getEmvEntryModeEnum())) {
                    // For contact cards the system timeout is raised to 120000 ms (60 * 2 * 1000)
                    // for the first stage and set to 30000 ms after it returns.
                    Ddi.ddi_sys_set_timeout(60 * 2 * 1000);
                }
                isP2PE = P2PEUtils.isP2PEMode();
                if (isP2PE) {
                    LogUtils.info("===========emvProcess enable P2PE============");
                    securityConfiguration = P2PEUtils.getP2peConfiguration();
                    // A P2PE configuration the kernel rejects ends the transaction with -8999
                    // before the first stage runs; the slot is powered off through the finish
                    // path.
                    int ret = setEmvP2PEConfiguration(securityConfiguration);
                    if (ret != 0) {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = -8999;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);
                        LogUtils.info("===========emvProcess P2PEConfiguration failed============");
                        return;
                    }

                }

                LogUtils.info("emvProcessFlow1 start");
                // The first kernel stage runs with mEmvCoreListener and returns a raw code, mapped
                // below with bIcc false and the contactless flag as the retry-tap argument.
                int ret = mEmvCore.emvProcessFlow1(innerEmvTransDataMapper(transConfig), mEmvCoreListener);
                if (EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT.equals(transConfig.getEmvEntryModeEnum())) {
                    Ddi.ddi_sys_set_timeout(30 * 1000);
                }
                ret = emvResultMapper(ret, false, isRf);

                // -8019 (raw 203 or 303) means go online: the app gets onOnlineProc, no finish is
                // sent and the slot stays powered; the flow resumes in onSetOnlineProcResponse.
                if (ret == -8019) {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.REQUEST_ONLINE;
                    emvListenerDeal(bean, mEmvProcessListener);
                    return;
                }

                // On an external reader any mapped result outside this list triggers the error
                // beep and switches all LEDs off before the finish event.
                if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                    if (ret != -8002 &&
                            ret != -8003 &&
                            ret != -8004 &&
                            ret != -8005 &&
                            ret != -8006 &&
                            ret != -8007 &&
                            ret != -8026 &&
                            ret != -8019) {
                        externalReaderBeep(false);
                        onUpdateExternalReaderLed(CONTACTLESS_TRANSACTION_STATE.ERROR);
                    }
                }
                Bean bean = new Bean();
                bean.event = LocalEvent.PROCESS_FINISH;
                bean.retCode = ret;
                bean.entity = null;
                emvListenerDeal(bean, mEmvProcessListener);
            }
        });

        return 0;
    }

    @Override
    public void emvProcessCancel() {
        LogUtils.info("call emvProcessCancel");
        mIsCancel = true;
        mEmvCore.cancelTransaction();
    }

    @Override
    public void emvProcessAbort() {
        // Like emvProcessCancel, but the listener is dropped, so no further callback reaches the
        // app, the finish included.
        LogUtils.info("call emvProcessAbort");
        mIsCancel = true;
        mEmvProcessListener = null;
        mEmvCore.cancelTransaction();
    }

    @Override
    public int initTermConfig(byte[] termConfigData) {
        // Passes the whole array and its length to the kernel; only -2 for null input and 0
        // otherwise are reported.
        LogUtils.info("call initTermConfig");
        if (termConfigData == null) {
            return -2;
        }
        mEmvCore.setTerminalAttribute(termConfigData, termConfigData.length);
        return 0;
    }

    @Override
    public synchronized <T> int setAidParaList(List<T> listData) {
        // Loads AIDs one by one; each element may be raw TLV bytes, an AidEntity encoded by
        // aidEntityToTlv, or a hex string. An element of another type returns -2, and a kernel
        // result other than 1 returns -1; in both cases the elements before it stay loaded.
        LogUtils.info("call setAidParaList");
        int ret;
        if (listData == null || listData.size() == 0) return -2;

        for (T t : listData) {
            byte[] bytes;
            if (t instanceof byte[]) {
                bytes = (byte[]) t;
            } else if (t instanceof AidEntity) {
                String tlvString = aidEntityToTlv((AidEntity) t);
                bytes = ByteUtils.hexString2ByteArray(tlvString);
            } else if (t instanceof String) {
                bytes = ByteUtils.hexString2ByteArray((String) t);

            } else {
                return -2;
            }

            ret = mEmvCore.setAid(bytes, bytes.length);
            if (ret != 1) {
                return -1;
            }

        }

        return 0;
    }

    private String aidEntityToTlv(AidEntity aidEntity) {
        // Builds the kernel's AID record as concatenated TLVs in a fixed order and returns it
        // upper-cased. Single-byte fields are cast to byte, so values above 255 keep only their
        // low eight bits. Floor limit and threshold become 8 hex digits, e.g. a floor limit of
        // 5000 gives "1388", padded to "00001388", four bytes. The transaction type and entry mode
        // are appended only when set, the entry mode as its enum ordinal.
        StringBuilder sb = new StringBuilder();

        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getAid()))));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", new byte[]{(byte) aidEntity.getAsi()})));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getAppVerNum()))));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getTacDefault()))));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getTacOnline()))));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getTacDenial()))));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(leftPad(Integer.toHexString((int) aidEntity.getFloorLimit()), 8, '0')))));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(leftPad(Integer.toHexString((int) aidEntity.getThreshold()), 8, '0')))));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", new byte[]{(byte) aidEntity.getMaxTargetPercent()})));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", new byte[]{(byte) aidEntity.getTargetPercent()})));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getDDOL()))));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", new byte[]{(byte) aidEntity.getOnlinePinCap()})));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(
                        String.format(Locale.ENGLISH, "", aidEntity.getTransLimit())))));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(
                        String.format(Locale.ENGLISH, "", aidEntity.getContactlessCvmLimit())))));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(
                        String.format(Locale.ENGLISH, "", aidEntity.getContactlessTransLimit())))));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(
                        String.format(Locale.ENGLISH, "", aidEntity.getContactlessFloorLimit())))));
        if (aidEntity.getTransType() != null) {
            sb.append(ByteUtils.byteArray2HexString(
                    TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getTransType()))));
        }
        if (aidEntity.getAidEntryModeEnum() != null) {
            sb.append(ByteUtils.byteArray2HexString(
                    TlvUtils.getTLVData("", new byte[]{(byte) aidEntity.getAidEntryModeEnum().ordinal()})));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Pads on the left only; a null text counts as empty, and a text already at or beyond the
     * length comes back unchanged, never truncated. Examples: ("123", 6, '0') gives "000123",
     * (null, 3, '0') gives "000", ("1234567", 3, '0') gives "1234567".
     */
    private String leftPad(String text, int length, char c) {
        if (text == null) {
            text = "";
        }
        if (text.length() >= length)
            return text;
        StringBuilder s = new StringBuilder(text);
        while (s.length() < length)
            s.insert(0, c);
        return s.toString();
    }

    @Override
    public int setDynamicReaderLimitListForPaywave(List<DynamicReaderLimitEntity> list) {

        // Converts each entity into a kernel DynamicReaderLimit and loads the whole array in one
        // call; kernel result 1 maps to 0, anything else to -1, and a null or empty list to -2.
        if (list == null || list.size() == 0) return -2;

        int drl_size = list.size();
        DynamicReaderLimit[] drl = new DynamicReaderLimit[drl_size];
        for (int i = 0; i < drl_size; i++) {
            DynamicReaderLimitEntity entity = list.get(i);
            drl[i] = new DynamicReaderLimit();
            /*************************** set params **************************************/
            drl[i].appProgIDlen = (byte) entity.getAppProgID().length;
            // The ID length byte above records the caller's full length even when this copy is cut
            // to the kernel buffer's size.
            int temp_len = Math.min(entity.getAppProgID().length, drl[i].appProgID.length);
            System.arraycopy(entity.getAppProgID(), 0, drl[i].appProgID, 0, temp_len);
            // Flag byte built bit by bit: 0x80 status check, 0x40 auth-of-zero check, 0x20 when
            // the auth-of-zero option is above 0, 0x10 transaction limit, 0x08 CVM limit, 0x04
            // floor limit, and the low two bits always set. Example: status and floor checks only
            // give 0x80 | 0x04 | 0x03 = 0x87.
            drl[i].paywaveRCP[0] |= entity.isStatusCheck() ? 0x80 : 0x00;
            drl[i].paywaveRCP[0] |= entity.isAuthOfZeroCheck() ? 0x40 : 0x00;
            drl[i].paywaveRCP[0] |= entity.getAuthOfZeroCheckOption() > 0 ? 0x20 : 0x00;
            drl[i].paywaveRCP[0] |= entity.isReaderContactlessTransLimitCheck() ? 0x10 : 0x00;
            drl[i].paywaveRCP[0] |= entity.isReaderCVMReqLimitCheck() ? 0x08 : 0x00;
            drl[i].paywaveRCP[0] |= entity.isReaderContactlessFloorLimitCheck() ? 0x04 : 0x00;
            drl[i].paywaveRCP[0] |= 0x03;
            // Each limit is copied up to the shorter of the two arrays; a shorter caller array
            // leaves the remaining kernel bytes at their initial values.
            temp_len = Math.min(entity.getReaderContactlessTransLimit().length, drl[i].paywaveTransLimit.length);
            System.arraycopy(entity.getReaderContactlessTransLimit(), 0, drl[i].paywaveTransLimit, 0, temp_len);
            temp_len = Math.min(entity.getReaderCVMReqLimit().length, drl[i].paywaveCVMLimit.length);
            System.arraycopy(entity.getReaderCVMReqLimit(), 0, drl[i].paywaveCVMLimit, 0, temp_len);
            temp_len = Math.min(entity.getReaderContactlessFloorLimit().length, drl[i].paywaveFloorLimit.length);
            System.arraycopy(entity.getReaderContactlessFloorLimit(), 0, drl[i].paywaveFloorLimit, 0, temp_len);
        }

        if (mEmvCore.setPaywaveDrl(drl) == 1) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> list) {

        // Builds one ExpressPay limit record per entity; each check flag is a 0x01 or 0x00 byte,
        // and each limit length byte records the copied, possibly truncated, length. This form
        // passes no default record to the kernel.
        if (list == null || list.size() == 0) return -2;
        int drl_size = list.size();

        DynamicReaderLimitForExpressPay[] drl_For_expressPay = new DynamicReaderLimitForExpressPay[drl_size];
        for (int i = 0; i < drl_size; i++) {
            DynamicReaderLimitEntity entity = list.get(i);
            drl_For_expressPay[i] = new DynamicReaderLimitForExpressPay();
            /******************** set AMEX parameters ********************************/
            if (entity.isDrlSupport()) {
                drl_For_expressPay[i].enable = 0x01;
            } else {
                drl_For_expressPay[i].enable = 0x00;
            }

            if (entity.isReaderContactlessTransLimitCheck()) {
                drl_For_expressPay[i].supportRCTLCheck = 0x01;
            } else {
                drl_For_expressPay[i].supportRCTLCheck = 0x00;
            }

            if (entity.isReaderCVMReqLimitCheck()) {
                drl_For_expressPay[i].supportCVMLimitCheck = 0x01;
            } else {
                drl_For_expressPay[i].supportCVMLimitCheck = 0x00;
            }

            if (entity.isReaderContactlessFloorLimitCheck()) {
                drl_For_expressPay[i].supportFloorLimitCheck = 0x01;
            } else {
                drl_For_expressPay[i].supportFloorLimitCheck = 0x00;
            }
            int temp_len = Math.min(entity.getAppProgID().length, drl_For_expressPay[i].appProgID.length);
            System.arraycopy(entity.getAppProgID(), 0, drl_For_expressPay[i].appProgID, 0, temp_len);

            int transLimit_minlen = Math.min(entity.getReaderContactlessTransLimit().length, drl_For_expressPay[i].transLimit.length);
            drl_For_expressPay[i].transLimitlen = (byte) transLimit_minlen;
            System.arraycopy(entity.getReaderContactlessTransLimit(), 0, drl_For_expressPay[i].transLimit, 0, transLimit_minlen);

            int CVMLimitlen_minlen = Math.min(entity.getReaderCVMReqLimit().length, drl_For_expressPay[i].CVMLimit.length);
            drl_For_expressPay[i].CVMLimitlen = (byte) CVMLimitlen_minlen;
            System.arraycopy(entity.getReaderCVMReqLimit(), 0, drl_For_expressPay[i].CVMLimit, 0, CVMLimitlen_minlen);

            int FloorLimitlen_minlen = Math.min(entity.getReaderContactlessFloorLimit().length, drl_For_expressPay[i].FloorLimit.length);
            drl_For_expressPay[i].FloorLimitlen = (byte) FloorLimitlen_minlen;
            System.arraycopy(entity.getReaderContactlessFloorLimit(), 0, drl_For_expressPay[i].FloorLimit, 0, FloorLimitlen_minlen);

        }
        if (mEmvCore.setExpresspayDrl(drl_For_expressPay, null) == 1) {
            return 0;
        }
        return -1;
    }

    @Override
    public int setDynamicReaderLimitListForExpressPay(DynamicReaderLimitEntity def_DRL, List<DynamicReaderLimitEntity> list) {
        // Same per-entity conversion as the one-argument form, plus def_DRL converted the same way
        // into a one-element array passed as the kernel's default record; a null default returns
        // -2 like an empty list.
        if (list == null || list.size() == 0 || def_DRL == null) return -2;
        int drl_size = list.size();

        DynamicReaderLimitForExpressPay[] drl_For_expressPay = new DynamicReaderLimitForExpressPay[drl_size];
        for (int i = 0; i < drl_size; i++) {
            DynamicReaderLimitEntity entity = list.get(i);
            drl_For_expressPay[i] = new DynamicReaderLimitForExpressPay();
            /******************** set AMEX parameters ********************************/
            if (entity.isDrlSupport()) {
                drl_For_expressPay[i].enable = 0x01;
            } else {
                drl_For_expressPay[i].enable = 0x00;
            }

            if (entity.isReaderContactlessTransLimitCheck()) {
                drl_For_expressPay[i].supportRCTLCheck = 0x01;
            } else {
                drl_For_expressPay[i].supportRCTLCheck = 0x00;
            }

            if (entity.isReaderCVMReqLimitCheck()) {
                drl_For_expressPay[i].supportCVMLimitCheck = 0x01;
            } else {
                drl_For_expressPay[i].supportCVMLimitCheck = 0x00;
            }

            if (entity.isReaderContactlessFloorLimitCheck()) {
                drl_For_expressPay[i].supportFloorLimitCheck = 0x01;
            } else {
                drl_For_expressPay[i].supportFloorLimitCheck = 0x00;
            }
            int temp_len = Math.min(entity.getAppProgID().length, drl_For_expressPay[i].appProgID.length);
            System.arraycopy(entity.getAppProgID(), 0, drl_For_expressPay[i].appProgID, 0, temp_len);

            int transLimit_minlen = Math.min(entity.getReaderContactlessTransLimit().length, drl_For_expressPay[i].transLimit.length);
            drl_For_expressPay[i].transLimitlen = (byte) transLimit_minlen;
            System.arraycopy(entity.getReaderContactlessTransLimit(), 0, drl_For_expressPay[i].transLimit, 0, transLimit_minlen);

            int CVMLimitlen_minlen = Math.min(entity.getReaderCVMReqLimit().length, drl_For_expressPay[i].CVMLimit.length);
            drl_For_expressPay[i].CVMLimitlen = (byte) CVMLimitlen_minlen;
            System.arraycopy(entity.getReaderCVMReqLimit(), 0, drl_For_expressPay[i].CVMLimit, 0, CVMLimitlen_minlen);

            int FloorLimitlen_minlen = Math.min(entity.getReaderContactlessFloorLimit().length, drl_For_expressPay[i].FloorLimit.length);
            drl_For_expressPay[i].FloorLimitlen = (byte) FloorLimitlen_minlen;
            System.arraycopy(entity.getReaderContactlessFloorLimit(), 0, drl_For_expressPay[i].FloorLimit, 0, FloorLimitlen_minlen);
        }

        // The default record is filled field for field like the list entries above.
        DynamicReaderLimitForExpressPay[] def_drl_For_expressPay = new DynamicReaderLimitForExpressPay[1];
        def_drl_For_expressPay[0] = new DynamicReaderLimitForExpressPay();
        if (def_DRL.isDrlSupport()) {
            def_drl_For_expressPay[0].enable = 0x01;
        } else {
            def_drl_For_expressPay[0].enable = 0x00;
        }

        if (def_DRL.isReaderContactlessTransLimitCheck()) {
            def_drl_For_expressPay[0].supportRCTLCheck = 0x01;
        } else {
            def_drl_For_expressPay[0].supportRCTLCheck = 0x00;
        }
        if (def_DRL.isReaderCVMReqLimitCheck()) {
            def_drl_For_expressPay[0].supportCVMLimitCheck = 0x01;
        } else {
            def_drl_For_expressPay[0].supportCVMLimitCheck = 0x00;
        }

        if (def_DRL.isReaderContactlessFloorLimitCheck()) {
            def_drl_For_expressPay[0].supportFloorLimitCheck = 0x01;
        } else {
            def_drl_For_expressPay[0].supportFloorLimitCheck = 0x00;
        }
        int temp_len = Math.min(def_DRL.getAppProgID().length, def_drl_For_expressPay[0].appProgID.length);
        System.arraycopy(def_DRL.getAppProgID(), 0, def_drl_For_expressPay[0].appProgID, 0, temp_len);

        int transLimit_minlen = Math.min(def_DRL.getReaderContactlessTransLimit().length, def_drl_For_expressPay[0].transLimit.length);
        def_drl_For_expressPay[0].transLimitlen = (byte) transLimit_minlen;
        System.arraycopy(def_DRL.getReaderContactlessTransLimit(), 0, def_drl_For_expressPay[0].transLimit, 0, transLimit_minlen);

        int CVMLimitlen_minlen = Math.min(def_DRL.getReaderCVMReqLimit().length, def_drl_For_expressPay[0].CVMLimit.length);
        def_drl_For_expressPay[0].CVMLimitlen = (byte) CVMLimitlen_minlen;
        System.arraycopy(def_DRL.getReaderCVMReqLimit(), 0, def_drl_For_expressPay[0].CVMLimit, 0, CVMLimitlen_minlen);

        int FloorLimitlen_minlen = Math.min(def_DRL.getReaderContactlessFloorLimit().length, def_drl_For_expressPay[0].FloorLimit.length);
        def_drl_For_expressPay[0].FloorLimitlen = (byte) FloorLimitlen_minlen;
        System.arraycopy(def_DRL.getReaderContactlessFloorLimit(), 0, def_drl_For_expressPay[0].FloorLimit, 0, FloorLimitlen_minlen);

        if (mEmvCore.setExpresspayDrl(drl_For_expressPay, def_drl_For_expressPay) == 1) {
            return 0;
        }
        return -1;
    }

    @Override
    public synchronized <T> int setCAPKList(List<T> listData) {
        LogUtils.info("call setCAPKList");
        // Same element handling as setAidParaList: raw bytes, a CapkEntity encoded by
        // capkEntityToTlv, or a hex string; other types give -2 and a kernel result other than 1
        // gives -1, leaving earlier keys loaded.
        if (listData == null || listData.size() == 0) return -2;

        for (T t : listData) {
            byte[] bytes;
            if (t instanceof byte[]) {
                bytes = (byte[]) t;
            } else if (t instanceof CapkEntity) {
                String tlvString = capkEntityToTlv((CapkEntity) t);
                bytes = ByteUtils.hexString2ByteArray(tlvString);
            } else if (t instanceof String) {
                bytes = ByteUtils.hexString2ByteArray((String) t);

            } else {
                return -2;
            }
            int capkIndex = mEmvCore.setCapk(bytes, bytes.length);
            if (capkIndex != 1) {
                return -1;
            }
        }
        return 0;
    }

    private String capkEntityToTlv(CapkEntity capkEntity) {
        // Concatenates the key's TLVs in fixed order (RID, index, expiry, hash and algorithm
        // indicators, modulus, exponent, checksum) as upper-case hex; index and both indicators
        // are single bytes, so values above 255 wrap.
        StringBuilder sb = new StringBuilder();
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getRid()))));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", new byte[]{(byte) capkEntity.getCapkIdx()})));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getExpireDate()))));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", new byte[]{(byte) capkEntity.getHashInd()})));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", new byte[]{(byte) capkEntity.getArithInd()})));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getModulus()))));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getExponent()))));
        sb.append(ByteUtils.byteArray2HexString(
                TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getCheckSum()))));
        return sb.toString().toUpperCase();
    }

    @Override
    public byte[] getTlv(byte[] tag, EmvDataSourceEnum emvDataSource) {
        LogUtils.info("call getTlv");
        // A null or empty tag returns null without calling the kernel. FROM_CARD reads the card's
        // value; any other source, null included, reads the kernel's. A missing value is logged
        // and returned as null.
        if ((tag == null) || (tag.length == 0)) {
            return null;
        }
        LogUtils.debug("tag {} form {}", ByteUtils.byteArray2HexString(tag), emvDataSource == EmvDataSourceEnum.FROM_CARD ? "card" : "kernel");
        byte[] result = mEmvCore.getIccReadTLV(tag, emvDataSource == EmvDataSourceEnum.FROM_CARD);
        if (result != null) {
            LogUtils.debug("tag {},data {}", ByteUtils.byteArray2HexString(tag), ByteUtils.byteArray2HexString(result));
            return result;
        } else {
            LogUtils.debug("data null");
        }


        return null;
    }

    @Override
    public int setTlv(byte[] tag, byte[] value) {
        LogUtils.info("call setTlv");
        // A null or empty tag or a null value gives -2; an empty value is passed with length 0.
        // Kernel result 1 maps to 0, anything else to -1.
        if (tag == null || tag.length == 0 || value == null) {
            return -2;
        }
        if (mEmvCore.setIccConfigTLV(tag, value, value.length) == 1) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int clearLog() {
        mEmvCore.clearLog();
        return 0;
    }

    @Override
    public void onSetSelAppResponse(int position) {
        LogUtils.info("call onSetSelAppResponse");
        mEmvCore.onSetSelAppResponse(position);
    }

    private void SetPayWaveTransitKernel() {
        Log.d("EmvTransit", "isContactlessTransitKernel:" + isContactlessTransitKernel);
        // Applied only to a contactless transit transaction: if the kernel's tag 0x4F hex matches
        // any of four patterns, a second tag is read, changed and written back with setTlv.
        // Example: a first byte of 0x36 becomes 0x37, while one that is already odd stays the
        // same. Nothing changes when a read returns null.
        if (mIsRf) {
            if (isContactlessTransitKernel == true) {
                byte[] t56 = getTlv(new byte[]{(byte) 0x4F}, EmvDataSourceEnum.FROM_KERNEL);
                if (null != t56) {
                    if (ByteUtils.byteArray2HexString(t56).toUpperCase().contains("") ||
                            ByteUtils.byteArray2HexString(t56).toUpperCase().contains("") ||
                            ByteUtils.byteArray2HexString(t56).toUpperCase().contains("") ||
                            ByteUtils.byteArray2HexString(t56).toUpperCase().contains("")) {
                        byte[] t9F66 = getTlv(ByteUtils.hexString2ByteArray(""), EmvDataSourceEnum.FROM_KERNEL);
                        if (null != t9F66) {
                            Log.d("EmvTransit", "SetPayWaveTransitKernel, TTQ" + ByteUtils.byteArray2HexString(t9F66));
                            // set bit 0 of the first TTQ byte
                            t9F66[0] |= (byte) ((1 << 0));
                            Log.d("EmvTransit", "SetPayWaveTransitKernel, TTQ" + ByteUtils.byteArray2HexString(t9F66));
                            setTlv(ByteUtils.hexString2ByteArray(""), t9F66);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSetTransInitBeforeGPOResponse(boolean supportPboc) {
        LogUtils.info("call onSetTransInitBeforeGPOResponse");
        // The transit change is written before the kernel is released, so the kernel continues
        // with the updated value.
        SetPayWaveTransitKernel();
        mEmvCore.onSetAfterFinalSelectedAppResponse(true);
    }


    @Override
    public void onSetConfirmCardNoResponse(boolean confirm) {
        LogUtils.info("call onSetConfirmCardNoResponse");
        mEmvCore.onSetConfirmCardNoResponse(confirm);
    }

    @Override
    public void onSetRemoveCardResponse() {
        LogUtils.info("call onSetRemoveCardResponse");
        mEmvCore.onSetRemoveCardResponse();
    }

    @Override
    public void onSetOnlineProcResponse(final int resultCode, final EmvOnlineResultEntity emvOnlineResultEntity) {
        LogUtils.info("call onSetOnlineProcResponse");
        LogUtils.debug("mHandler:{}", mHandler);
        // Queues the second stage on the worker thread, so it runs after any work already posted
        // there; the post result is only logged.
        LogUtils.debug("onSetOnlineProcResponse mHandler return:{}", mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.debug("call onSetOnlineProcResponse handler");
                int ret;
                byte[] rejCode = null;
                byte[] authCode = null;
                byte[] recvF55 = null;
                EmvTerminalDecisionForSecondGAC decisionForSecondGAC = EmvTerminalDecisionForSecondGAC.DECISION_KERNEL;
                // A null result entity leaves reject code, auth code and field 55 null and keeps
                // the kernel-decides default for the second GAC. Non-empty codes are converted
                // with String.getBytes in the platform charset.
                if (emvOnlineResultEntity != null) {
                    LogUtils.debug("", emvOnlineResultEntity.getRejCode());
                    LogUtils.debug("authCode {}", emvOnlineResultEntity.getAuthCode());
                    LogUtils.debug("recvF55 {}", ByteUtils.byteArray2HexString(emvOnlineResultEntity.getRecvField55()));
                    if (!TextUtils.isEmpty(emvOnlineResultEntity.getRejCode())) {
                        rejCode = emvOnlineResultEntity.getRejCode().getBytes();
                    }
                    if (!TextUtils.isEmpty(emvOnlineResultEntity.getAuthCode())) {
                        authCode = emvOnlineResultEntity.getAuthCode().getBytes();
                    }
                    recvF55 = emvOnlineResultEntity.getRecvField55();
                    if (emvOnlineResultEntity.getTerminalDecisionSecondGAC() != null) {
                        decisionForSecondGAC = emvOnlineResultEntity.getTerminalDecisionSecondGAC();
                    }
                }

                // The host approval flag is 1 only when resultCode is 0; the terminal decision
                // travels as its enum ordinal.
                ret = mEmvCore.emvProcessFlow2((byte) (resultCode == 0 ? 1 : 0),
                        rejCode, authCode, recvF55, (byte) decisionForSecondGAC.ordinal());
                LogUtils.debug("", ret);

                // Mapped with both flags false, so a 201, 211 or 301 result here becomes -8007,
                // never -8002, and -8019 is delivered as an ordinary finish code.
                ret = emvResultMapper(ret, false, false);

                byte[] scriptResult = mEmvCore.getIccReadTLV(new byte[]{(byte) 0xDF, (byte) 0x31}, false);
                LogUtils.debug("scriptResult {}", ByteUtils.byteArray2HexString(scriptResult));
                EmvProcessResultEntity emvProcessResultEntity = new EmvProcessResultEntity();
                // Script results from tag 0xDF31 are attached only when non-empty, and the entity
                // itself is delivered only with codes 0 and -8026.
                if (scriptResult != null && scriptResult.length > 0) {
                    emvProcessResultEntity.scriptResult = scriptResult;
                }
                // Outcome table: success with issuer authentication flagged gives -8026 with the
                // entity; plain success gives 0 with it; a failure with the flag set gives -8022;
                // any other failure passes the mapped code; the last two send a null entity.
                if (ret == 0) {
                    if (judgeIssuerAuthErr()) {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = -8026;
                        bean.entity = emvProcessResultEntity;
                        emvListenerDeal(bean, mEmvProcessListener);
                    } else {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = 0;
                        bean.entity = emvProcessResultEntity;
                        emvListenerDeal(bean, mEmvProcessListener);
                    }
                } else {
                    if (judgeIssuerAuthErr()) {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = -8022;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);
                    } else {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = ret;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);
                    }
                }
            }
        }));
    }

    @Override
    public void onSetPinInputResponse(boolean input, boolean isBypass) {
        LogUtils.info("call onSetPinInputResponse");
        mEmvCore.onSetPinInputResponse(input, isBypass);
    }

    @Override
    public void onSetContactlessTapCardResponse(boolean tapAgain) {
        LogUtils.info("call onSetContactlessTapCardResponse");
        // Powers the slot on again, since READ_CARD_AGAIN powered it off, before passing the
        // choice to the kernel.
        powerOn();
        mEmvCore.onSetReadCardAgainResponse(tapAgain);
    }

    @Override
    public void onSetPromptResponse(boolean ok) {
        LogUtils.info("call onSetPromptResponse");
        mEmvCore.onSetPromptResponse(ok);
    }

    @Override
    public synchronized void delAllAid() {
        LogUtils.info("call delAllAid");
        mEmvCore.delAllAid();
    }

    @Override
    public synchronized void delAllCapk() {
        LogUtils.info("call delAllCapk");
        mEmvCore.delAllCapk();
    }

    @Override
    public synchronized boolean delOneAid(byte[] aid) {
        LogUtils.info("call delOneAid");
        // A null AID returns false; success means the kernel returned 1.
        if (aid == null) {
            return false;
        }
        return mEmvCore.delOneAid(aid, aid.length) == 1;

    }

    @Override
    public synchronized boolean delOneCapk(byte[] rid, int capkIndex) {
        LogUtils.info("call delOneCapk");
        if (rid == null) {
            return false;
        }
        return mEmvCore.delOneCapk(rid, capkIndex) == 1;
    }

    @Override
    public String getTlvByTags(String[] stringList) {
        // Collects TLVs for the requested hex tags from the kernel into a 512-byte buffer,
        // skipping tags with no or empty value, and returns only the written bytes as hex. Output
        // beyond 512 bytes makes ByteBuffer.put throw BufferOverflowException.
        ByteBuffer byteBuffer = ByteBuffer.allocate(512);
        for (String str : stringList) {
            byte[] value = getTlv(ByteUtils.hexString2ByteArray(str), EmvDataSourceEnum.FROM_KERNEL);
            if (value != null && value.length > 0) {
                byteBuffer.put(TlvUtils.getTLVData(str, value));
            }
        }
        byte[] retBytes = Arrays.copyOfRange(byteBuffer.array(), 0, byteBuffer.position());
        return ByteUtils.byteArray2HexString(retBytes);
    }

    @Override
    public void emvDebugLog(boolean isDebug) {
        mEmvCore.emvDebugLog(isDebug);
    }

    @Override
    public EmvModeEnum getEmvContactlessMode() {
        EmvModeEnum result = EmvModeEnum.UNDEF;
        // Kernel modes 0 to 3 map to UNDEF, EMV, MSD and LEGACY; any other value is treated as
        // EMV.
        switch (mEmvCore.getEmvContectLessMode()) {
            case 0:
                result = EmvModeEnum.UNDEF;
                break;
            case 1:
                result = EmvModeEnum.EMV;
                break;
            case 2:
                result = EmvModeEnum.MSD;
                break;
            case 3:
                result = EmvModeEnum.LEGACY;
                break;
            default:
                result = EmvModeEnum.EMV;
                break;
        }
        return result;
    }

    @Override
    public EmvCvmResultEnum getEmvCvmResult() {
        // Online PIN or signature is reported as NA when the UnionPay quick-pass check passes;
        // otherwise the kernel result is queried again and returned as mapped.
        EmvCvmResultEnum emvCvmResultEnum = getSdkEmvCvmResultEnum();

        if ((emvCvmResultEnum == EmvCvmResultEnum.EMV_CVMR_ONLINEPIN ||
                emvCvmResultEnum == EmvCvmResultEnum.EMV_CVMR_SIGNATURE) &&
                judgeUnionPayContactlessQpsFreePwd()
                ) {
            emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_NA;
        } else {
            emvCvmResultEnum = getSdkEmvCvmResultEnum();
        }

        return emvCvmResultEnum;
    }

    @Override
    public boolean getSignNeed() {
        boolean ret = false;
        // Same quick-pass rule as getEmvCvmResult: a kernel signature request is suppressed when
        // the card qualifies for no-CVM.
        ret = mEmvCore.getSignNeed();
        if (ret && judgeUnionPayContactlessQpsFreePwd()
                ) {
            ret = false;
        }
        return ret;
    }

    @Override
    public synchronized int getAidListNum() {
        return mEmvCore.getAidNum();
    }

    @Override
    public synchronized int getCapkListNum() {
        return mEmvCore.getCapkNum();
    }

    @Override
    public synchronized List<AidEntity> getAidList() {
        List<AidEntity> aidEntityList = new ArrayList<>();
        // A null kernel list gives null and an empty one an empty list; each record is parsed from
        // hex TLV by tlvToAidEntity.
        List<byte[]> aidList = mEmvCore.getAidList();
        if (aidList == null) {
            return null;
        }
        for (byte[] bytes : aidList) {
            aidEntityList.add(tlvToAidEntity(ByteUtils.byteArray2HexString(bytes)));
        }

        return aidEntityList;
    }

    private AidEntity tlvToAidEntity(String tlvString) {
        // Looks up each field by its tag and uses the first match; absent tags leave the entity
        // default. ASI and the four amount fields are parsed as decimal, while floor limit,
        // threshold, target percentages and PIN capability are hex, e.g. floor "00001388" gives
        // 5000. Entry mode 1 is contact, 2 contactless, and any other value, 0 included, contact
        // plus contactless.
        AidEntity aid = new AidEntity();
        List<String> list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            aid.setAid(list.get(0));
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            aid.setAsi(Integer.valueOf(list.get(0)));
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            aid.setAppVerNum(list.get(0));
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            aid.setTacDefault(list.get(0));
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            aid.setTacOnline(list.get(0));
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            aid.setTacDenial(list.get(0));
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            int floorLimit = Integer.parseInt(list.get(0), 16);
            aid.setFloorLimit(floorLimit);
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            int threshold = Integer.parseInt(list.get(0), 16);
            aid.setThreshold(threshold);
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            int maxTargetPercent = Integer.parseInt(list.get(0), 16);
            aid.setMaxTargetPercent(maxTargetPercent);
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            int targetPercent = Integer.parseInt(list.get(0), 16);
            aid.setTargetPercent(targetPercent);
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            aid.setDDOL(list.get(0));
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            int onlinePinCap = Integer.parseInt(list.get(0), 16);
            aid.setOnlinePinCap(onlinePinCap);
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            aid.setTransLimit(Long.valueOf(list.get(0)));
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            aid.setContactlessCvmLimit(Long.valueOf(list.get(0)));
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            aid.setContactlessTransLimit(Long.valueOf(list.get(0)));
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            aid.setContactlessFloorLimit(Long.valueOf(list.get(0)));
        }

        //transtype
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            String transType = list.get(0);
            aid.setTransType(transType);
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            int nAidEntryMode = Integer.parseInt(list.get(0), 16);
            AidEntryModeEnum aidEntryModeEnum = AidEntryModeEnum.AID_ENTRY_CONTACT_CONTACTLESS;
            if (nAidEntryMode == 1) {
                aidEntryModeEnum = AidEntryModeEnum.AID_ENTRY_CONTACT;
            } else if (nAidEntryMode == 2) {
                aidEntryModeEnum = AidEntryModeEnum.AID_ENTRY_CONTACTLESS;
            }
            aid.setAidEntryModeEnum(aidEntryModeEnum);
        }

        return aid;
    }

    @Override
    public synchronized List<CapkEntity> getCapkList() {
        List<CapkEntity> capkEntityList = new ArrayList<>();
        List<byte[]> capkList = mEmvCore.getCapkList();
        // Unlike getAidList, an empty kernel list returns null as well as a missing one.
        if (capkList == null || capkList.size() == 0) {
            return null;
        }
        for (byte[] bytes : capkList) {
            capkEntityList.add(tlvToCapkEntity(ByteUtils.byteArray2HexString(bytes)));
        }
        return capkEntityList;
    }

    private CapkEntity tlvToCapkEntity(String tlvString) {
        // Reads each key field by tag, first match only; index and both indicators are parsed as
        // hex integers, the other fields stay hex strings, and absent tags leave defaults.
        CapkEntity capk = new CapkEntity();
        List<String> list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            capk.setRid(list.get(0));
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            int index = Integer.parseInt(list.get(0), 16);
            capk.setCapkIdx(index);
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            capk.setExpireDate(list.get(0));
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            int hashInd = Integer.parseInt(list.get(0), 16);
            capk.setHashInd(hashInd);
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            int arithInd = Integer.parseInt(list.get(0), 16);
            capk.setArithInd(arithInd);
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            capk.setModulus(list.get(0));
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            capk.setExponent(list.get(0));
        }
        list = TlvUtils.decodingTLV(tlvString, "");
        if (!list.isEmpty()) {
            capk.setCheckSum(list.get(0));
        }
        return capk;
    }

    private int emvResultMapper(int nResult, boolean bIcc, boolean mIsRetryTap) {
        // Translates raw kernel codes into the API's negative codes. Success codes map to 0, 203
        // and 303 to -8019 (go online), and unlisted codes to -1. For 201, 211 and 301 bIcc picks
        // -8006 or -8007, and a true third argument overrides both with -8002; e.g. 301 from a
        // contactless first stage gives -8002, from a contact one -8007.
        int retCode = 0;
        switch (nResult) {
            case 1:
            case -326:
            case 202:
            case 208:
            case 209:
            case 210:
            case 212:
            case 213:
            case 214:
            case 302:
            case 304:
                break;
            case -401:
                retCode = -8031;
                break;
            case -325:
            case -242:
            case -109:
                retCode = -8027;
                break;
            case -303:
            case -221:
                retCode = -8028;
                break;
            case -321:
            case -301:
            case -229:
            case -220:
            case -202:
                retCode = -8025;
                break;
            case -319:
            case -223:
                retCode = -8001;
                break;
            case -308:
            case -207:
                retCode = -8012;
                break;
            case -307:
            case -306:
            case -305:
            case -206:
            case -205:
            case -204:
                retCode = -8009;
                break;
            case -304:
            case -302:
            case -310:
            case -222:
            case -219:
            case -209:
            case -203:
                retCode = -8021;
                break;
            case -231:
                retCode = -8015;
                break;
            case -331:
                retCode = -8030;
                break;
            case -330:
                retCode = -8032;
                break;
            case -329:
                retCode = -8033;
                break;
            case -316:
            case -215:
                retCode = -8024;
                break;
            case -315:
            case -214:
                retCode = -8013;
                break;
            case -314:
            case -213:
                retCode = -8014;
                break;
            case -313:
            case -212:
                retCode = -8029;
                break;
            case -312:
            case -211:
                retCode = -8010;
                break;
            case -311:
            case -210:
                retCode = -8020;
                break;
            case -225:
                retCode = -8017;
                break;
            case -224:
                retCode = -8016;
                break;
            case 203:
            case 303:
                retCode = -8019;
                break;
            case 201:
            case 211:
            case 301:
                retCode = bIcc ? -8006 : -8007;
                if (mIsRetryTap) {
                    retCode = -8002;
                }
                break;
            default:
                retCode = -1;
                break;
        }
        LogUtils.debug("resultFliter in {} out {}", nResult, retCode);
        return retCode;
    }

    private boolean judgeIssuerAuthErr() {
        // True only when tag 0x95's fifth byte has bit 0x40 set and tag 0x9B's first byte has bit
        // 0x10 set; a missing tag gives false, and the second read runs only after the first test
        // passes.
        byte[] t95 = mEmvCore.getIccReadTLV(new byte[]{(byte) 0x95}, false);

        boolean iccIssuerAuthErr = false;
        if ((null != t95) && (0x40 == (t95[4] & 0x40))) {
            iccIssuerAuthErr = true;
        }
        if (iccIssuerAuthErr) {
            t95 = mEmvCore.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            iccIssuerAuthErr = (null != t95) && (0x10 == (t95[0] & 0x10));
        }
        return iccIssuerAuthErr;
    }


    private EmvTransData innerEmvTransDataMapper(EmvTransConfigurationEntity transConfig) {
        // Copies the caller's configuration into the kernel's EmvTransData, padding numeric
        // strings to fixed widths; empty strings and null objects leave the kernel field
        // untouched. It also updates mTransAmount and the UnionPay quick-pass fields, which the
        // later PIN and CVM checks read.
        EmvTransData emvTransData = new EmvTransData();

        // A null flow leaves procType at its initial value; unknown flows fall back to standard
        // (0x00).
        if (transConfig.getEmvProcessFlowEnum() != null) {
            switch (transConfig.getEmvProcessFlowEnum()) {
                case EMV_PROCESS_FLOW_STANDARD:
                    emvTransData.procType = 0x00;
                    break;
                case EMV_PROCESS_FLOW_READ_APPDATA:
                    emvTransData.procType = 0x01;
                    break;
                default:
                    emvTransData.procType = 0x00;
                    break;
            }
        }

        if (!TextUtils.isEmpty(transConfig.getTraceNo())) {
            // Trace number is padded to 8 hex digits and packed into 4 bytes, e.g. "123" gives
            // "00000123" and bytes 00 00 01 23.
            emvTransData.traceNo = ByteUtils.hexString2ByteArray(leftPad(transConfig.getTraceNo(), 8, '0'));
        }

        if (!TextUtils.isEmpty(transConfig.getTransAmount())) {
            // Amounts are padded to 12 characters and sent as ASCII digits, not packed: "1500"
            // becomes the 12 bytes of "000000001500".
            emvTransData.transAmt = leftPad(transConfig.getTransAmount(), 12, '0').getBytes();
            mTransAmount = leftPad(transConfig.getTransAmount(), 12, '0');
        }

        if (!TextUtils.isEmpty(transConfig.getCashbackAmount())) {
            emvTransData.cashbackAmt = leftPad(transConfig.getCashbackAmount(), 12, '0').getBytes();
        }

        if (!TextUtils.isEmpty(transConfig.getTransDate())) {
            // Date and time are padded to 6 digits and packed into 3 bytes, e.g. time "93000"
            // gives "093000" and bytes 09 30 00.
            emvTransData.transDate = ByteUtils.hexString2ByteArray(leftPad(transConfig.getTransDate(), 6, '0'));
        }

        if (!TextUtils.isEmpty(transConfig.getTransTime())) {
            emvTransData.transTime = ByteUtils.hexString2ByteArray(leftPad(transConfig.getTransTime(), 6, '0'));
        }

        if (transConfig.getMerName() != null) {
            // Merchant name is cut to at most 40 bytes; shorter names are copied whole.
            int size = Math.min(40, transConfig.getMerName().length);
            emvTransData.merName = Arrays.copyOfRange(transConfig.getMerName(), 0, size);
        }

        if (!TextUtils.isEmpty(transConfig.getMerId())) {
            emvTransData.merId = leftPad(transConfig.getMerId(), 15, '0').getBytes();
        }

        if (!TextUtils.isEmpty(transConfig.getTermId())) {
            emvTransData.termId = leftPad(transConfig.getTermId(), 8, '0').getBytes();
        }

        emvTransData.b9C = transConfig.getEmvTransType();

        emvTransData.isSupportEC = (byte) 0; // EC not support
        // The entry mode's enum ordinal becomes the kernel's channel type, so reordering
        // EmvEntryModeEnum changes what the kernel receives; this line also needs a non-null entry
        // mode.
        emvTransData.channelType = (byte) transConfig.getEmvEntryModeEnum().ordinal();
        emvTransData.isForceOnline = (byte) (transConfig.isContactForceOnline() ? 1 : 0);
        emvTransData.isDefaultEC = (byte) 0;

        // Stays 0x00 unless a UnionPay entity is present, which switches it to 0xFF below.
        emvTransData.supportQpassTypes = 0x00;

        if (!TextUtils.isEmpty(transConfig.getCountryCode())) {
            // Country and currency codes become 3 ASCII digits, e.g. "36" gives "036".
            emvTransData.countryCode = leftPad(transConfig.getCountryCode(), 3, '0').getBytes();
            LogUtils.debug("emvTransData.countryCode {}", ByteUtils.byteArray2HexString(emvTransData.countryCode));
        }

        if (!TextUtils.isEmpty(transConfig.getCurrencyCode())) {
            emvTransData.currencyCode = leftPad(transConfig.getCurrencyCode(), 3, '0').getBytes();
            LogUtils.debug("emvTransData.currencyCode {}", ByteUtils.byteArray2HexString(emvTransData.currencyCode));
        }

        UnionPayTransDataEntity unionPayTransDataEntity = transConfig.getUnionPayTransDataEntity();
        if (unionPayTransDataEntity != null) {
            emvTransData.isQpbocForceOnline = (byte) (unionPayTransDataEntity.isForceOnline() ? 1 : 0);
            emvTransData.isSupportCDCVM = (byte) (unionPayTransDataEntity.isSupportCDCVM() ? 1 : 0);
            //pos set this params fix value 0
            emvTransData.isSupportQpassFreePwd = (byte) 0;
            emvTransData.supportQpassTypes = (byte) 0xFF;
            emvTransData.isQpbocForGlobal = (byte) (unionPayTransDataEntity.isQpbocForGlobal()
                    ? 1 : 0);
            // Quick-pass support and its limit are kept in fields rather than sent to the kernel;
            // judgeUnionPayContactlessQpsFreePwd reads them later.
            mIsSupportUnionPayConactlessQps = unionPayTransDataEntity.isSupportContactlessQps();

            if (!TextUtils.isEmpty(unionPayTransDataEntity.getContactlessQpsLimit())) {
                mUnionPayConactlessQpsLimit = leftPad(unionPayTransDataEntity.getContactlessQpsLimit(), 12, '0');
            }
        }

        MasterCardTransDataEntity masterCardTransDataEntity = transConfig.getMasterCardTransDataEntity();
        if (masterCardTransDataEntity != null) {
            emvTransData.isSupportMasterContactQPS = (byte) (masterCardTransDataEntity.isSupportContactQPS() ? 1 : 0);
            if (!TextUtils.isEmpty(masterCardTransDataEntity.getContactNoCvmLimit())) {
                emvTransData.masterContactNoCvmLimit = leftPad(masterCardTransDataEntity.getContactNoCvmLimit(), 12, '0').getBytes();
            }
        }

        VisaTransDataEntity visaTransDataEntity = transConfig.getVisaTransDataEntity();
        if (visaTransDataEntity != null) {
            emvTransData.isSupportVisaContactQPS = (byte) (visaTransDataEntity.isSupportContactQPS() ? 1 : 0);
            if (!TextUtils.isEmpty(visaTransDataEntity.getContactNoCvmLimit())) {
                emvTransData.visaContactNoCvmLimit = leftPad(visaTransDataEntity.getContactNoCvmLimit(), 12, '0').getBytes();
            }
            // set paywave biz set
            emvTransData.isPaywaveCashPassProcessRestrict = (byte) (visaTransDataEntity.isPaywaveCashPassProcessRestrict() ? 1 : 0);
            emvTransData.isPaywaveCashBackPassProcessRestrict = (byte) (visaTransDataEntity.isPaywaveCashBackPassProcessRestrict() ? 1 : 0);
        }

        AmexTransDataEntity amexTransDataEntity = transConfig.getAmexTransDataEntity();
        if (amexTransDataEntity != null) {
            emvTransData.isExpressPaySeePhoneTapCardAgain = (byte) (amexTransDataEntity.isExpressPaySeePhoneTapCardAgain() ? 1 : 0);
        }

        try {
            DPASTransDataEntity dpasTransDataEntity = transConfig.getDpasTransDataEntity();
            if (dpasTransDataEntity != null) {
                // DPAS version is sent as its ordinal plus 1; any exception here, such as from a
                // null version, is printed and leaves the field unset.
                emvTransData.ucDpasVersion = (byte) (dpasTransDataEntity.getDpasVersion().ordinal() + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        emvTransData.isContactlessSupportSelectApp = (byte) (transConfig.isContactlessSupportSelectApp() ? 1 : 0);

        emvTransData.isTransitFlag = (byte) (transConfig.isContactlessTransitFlag() ? 1 : 0);

        return emvTransData;
    }

    @Override
    public int contactlessSetAidFirstSelect(byte len, byte[] aid) {
        // Both the stated length and the array must be at least 5; the kernel's result is returned
        // unchanged.
        if ((len < 5) || (aid == null) || (aid.length < 5)) {
            return -2;
        }
        return mEmvCore.selectAidFirst(len, aid);
    }

    @Override
    public void setPureImplOptions(byte implOptions) {
        mEmvCore.setPureImplOptions(implOptions);
    }

    @Override
    public int setPureKernelCapab(byte[] kernelCapab) {
        // Kernel capabilities need at least 5 bytes; the MTOL setter below accepts up to 128
        // bytes, empty included.
        if ((kernelCapab == null) || (kernelCapab.length < 5)) {
            return -2;
        }
        int ret = mEmvCore.setPureKernelCapab(kernelCapab);
        LogUtils.info("EmvService setPureKernelCapab {}", ret);
        return ret;
    }

    @Override
    public int setPureMTOL(byte[] mtol) {
        if ((mtol == null) || (mtol.length > 128)) {
            return -2;
        }
        return mEmvCore.setPureMTOL(mtol, mtol.length);
    }

    @Override
    public int setPureTransTypeValueForAAT(byte transTypeVal4AAT) {
        mEmvCore.setPureTransTypeValueForAAT(transTypeVal4AAT);
        return 0;
    }

    @Override
    public int setContactAAC() {
        // The kernel's result goes through emvResultMapper like a transaction result, so 1 becomes
        // 0 and an unlisted code -1.
        int ret = mEmvCore.setContactAAC();
        LogUtils.info("EmvService setContactAAC {}", ret);
        ret = emvResultMapper(ret, false, false);
        return ret;
    }

    @Override
    public void initReader(ReaderTypeEnum readerTypeEnum, int comNo) {
        // The reader type chosen here is read during each transaction, so calling this before
        // emvProcess decides whether that run uses the external reader. For OUTER the kernel's
        // APDU hook sends only the first apduLength bytes to the external reader with the value
        // 10000, the offline PIN hook returns 0 without doing anything, and an ExtPinPad is opened
        // on comNo for LEDs and beeps. For any other type the external hook is cleared.
        mReaderTypeEnum = readerTypeEnum;
        mExternalReader = new ExternalReader();
        if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
            EmvCore.setEmvExternalDevice(new EmvCore.EmvSmartPosExternal() {
                @Override
                public int smartPosApdu(byte[] bytes, int apduLength, byte[] resp, int[] respLength) {
                    int ret;
                    ret = mExternalReader.exchangeApdu(Arrays.copyOf(bytes, apduLength), resp, respLength, 10000);
                    return ret;
                }

                @Override
                public int offlinePin(byte[] bytes, int length) {
                    return 0;
                }

            });
            extPinPad = new ExtPinPadImpl(null);
            extPinPad.initExtPinPad(comNo, null);
            LogUtils.info("EmvService initReader  readerTypeEnum{}, comNo{}", readerTypeEnum, comNo);
        } else {
            mExternalReader = null;
            EmvCore.setEmvExternalDevice(null);
        }
    }

    @Override
    public void setMbContactlessCheckPpseResponse(boolean ssd) {
        // Same kernel switch as setContactlessSupportSPI; the last call of either sets the value.
        EmvCore.setMbcardCertSupport(ssd);
    }

    @Override
    public PayWaveResultEntity getPayWaveResult() {
        // Expects exactly 7 bytes from the kernel: the first 5 become tvr and the last 2 tsi; any
        // other length or null returns null.
        byte[] result = mEmvCore.getPayWaveResult();
        byte[] tvr = new byte[5];
        byte[] tsi = new byte[2];
        PayWaveResultEntity payWaveResult;

        if (null == result || result.length != 7) {
            return null;
        }
        LogUtils.debug("getPayWaveResult result {}", ByteUtils.byteArray2HexString(result));
        payWaveResult = new PayWaveResultEntity();
        System.arraycopy(result, 0, tvr, 0, 5);
        System.arraycopy(result, 5, tsi, 0, 2);
        payWaveResult.tvr = tvr;
        payWaveResult.tsi = tsi;
        LogUtils.debug("getPayWaveResult tvr {}", ByteUtils.byteArray2HexString(payWaveResult.tvr));
        LogUtils.debug("getPayWaveResult tsi {}", ByteUtils.byteArray2HexString(payWaveResult.tsi));

        return payWaveResult;
    }

    @Override
    public boolean isPagoBancomatBTS() {
        return mEmvCore.isPagoBancomatBTS();
    }

    @Override
    public int setDigitBANCOMATKernelId(byte[] q_ma, byte[] k_id) {
        // q_ma needs at least 5 bytes and k_id at least one; the kernel result is returned
        // unmapped.
        if ((q_ma == null) || (q_ma.length < 5) || (k_id == null) || (k_id.length <= 0)) {
            return -2;
        }
        int ret = mEmvCore.setDigitBANCOMATKernelId(q_ma, q_ma.length, k_id, k_id.length);
        return ret;
    }

    @Override
    public byte[] getEmvContactlessKernelId() {
        byte[] result = mEmvCore.getEmvContactlessKernelId();
        return result;
    }

    /**
     * Decides whether a UnionPay contactless card may skip PIN and signature. It needs a
     * contactless transaction, a kernel tag 0x4F value and a pattern match on it. A first byte of
     * 0x40 in tag 0x9F27, logged as offline approval, returns true at once. Otherwise one of two
     * further patterns must match and quick-pass must be enabled with an amount not above the
     * limit; both are 12-digit strings, so "000000001500" against "000000003000" gives true.
     */
    private boolean judgeUnionPayContactlessQpsFreePwd() {
        if (!mIsRf) {
            return false;
        }
        byte[] t9f6b = mEmvCore.getIccReadTLV(new byte[]{(byte) 0x4F}, false);
        if (t9f6b == null) {
            return false;
        }
        LogUtils.debug("", ByteUtils.byteArray2HexString(t9f6b));
        LogUtils.debug("mTransAmount {}", mTransAmount);
        LogUtils.debug("mUnionPayConactlessQpsLimit {}", mUnionPayConactlessQpsLimit);
        LogUtils.debug("mIsSupportUnionPayConactlessQps {}", mIsSupportUnionPayConactlessQps);
        if (!ByteUtils.byteArray2HexString(t9f6b).toUpperCase().contains("")) {
            return false;
        }
        byte[] t9f27 = mEmvCore.getIccReadTLV(new byte[]{(byte) 0x9F, (byte) 0x27}, false);
        if (t9f27 != null && t9f27[0] == 0x40) {
            LogUtils.debug("offline approve, do not need cvm ");
            return true;
        }
        if (ByteUtils.byteArray2HexString(t9f6b).toUpperCase().contains("") ||
                ByteUtils.byteArray2HexString(t9f6b).toUpperCase().contains("")) {
            if (mIsSupportUnionPayConactlessQps &&
                    mTransAmount.compareToIgnoreCase(mUnionPayConactlessQpsLimit) <= 0) {
                LogUtils.debug("");
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public CardInfoEntity getEmvCardDataInfo() {
        // Builds card info with setters instead of reflection; the slot follows mIsRf. Outside
        // P2PE the card number, expiry and service code are all parsed from the track string; in
        // P2PE mode number, expiry and mask come from the kernel's P2PE data and no service code
        // is set.
        CardInfoEntity cardInfoEntity = new CardInfoEntity();
        if (mIsRf) {
            cardInfoEntity.setCardExistslot(CardSlotTypeEnum.RF);
        } else {
            cardInfoEntity.setCardExistslot(CardSlotTypeEnum.ICC1);
        }
        cardInfoEntity.setCsn(getCardSn());
        String trackData = getTk2Ex();
        cardInfoEntity.setTk2(trackData);
        cardInfoEntity.setICC(true);
        if (!isP2PE) {
            cardInfoEntity.setServiceCode(TrackUtils.getServiceCode(trackData));
            cardInfoEntity.setExpiredDate(TrackUtils.getExpiredDate(trackData));
            cardInfoEntity.setCardNo(TrackUtils.getCardNo(trackData));
        } else {
            cardInfoEntity.setExpiredDate(getP2PECardExpiredDate());
            cardInfoEntity.setCardNo(getP2PECardNo());
            cardInfoEntity.setMaskCardNo(getP2PEMaskCardNo());
        }

        return cardInfoEntity;
    }

    @Override
    public void setJcbContactlessTIP(byte[] value) {
        mEmvCore.setJcbTIP(value);
    }

    @Override
    public byte[] getJcbContactlessTIP() {
        return mEmvCore.getJcbTIP();
    }

    @Override
    public void setRupayTransType(RupayTransType bType) {
        mEmvCore.setRupayTransType(bType.getTranType());
    }

    @Override
    public int contactlessAppendAidIntoKernel(EmvCardBrandEnum emvCardBrandEnum, byte aidLen, byte[] userAID) {
        // Both the stated and actual AID length must be at least 5 and the brand non-null; the
        // brand is passed as its enum ordinal.
        if ((aidLen < 5) || (userAID == null) || (userAID.length < 5) || (emvCardBrandEnum == null)) {
            return -2;
        }
        return mEmvCore.contactlessAppendAidIntoKernel(emvCardBrandEnum.ordinal(), aidLen, userAID);
    }

    @Override
    public int contactlessConfigKernelId(EmvCardBrandEnum emvCardBrandEnum, byte kernId, byte[] value) {
        // Kernel ID must be 0 to 8 inclusive and the value at most 8 bytes; an empty value passes.
        if (kernId < 0 || kernId > 8 || value == null || value.length > 8 || emvCardBrandEnum == null) {
            return -2;
        }
        return mEmvCore.userConfigKernelId(emvCardBrandEnum.ordinal(), kernId, value);
    }

    @Override
    public BancomatSwitchInterfaceEnum getBancomatSwitchInterface() {
        BancomatSwitchInterfaceEnum bancomatSwitchInterfaceEnum = BancomatSwitchInterfaceEnum.ENUM_UNKNOW;
        int value = mEmvCore.getBancomatSwitchInterface();
        LogUtils.debug("getBancomatSwitchInterface type{}", value);
        // Kernel value 1 maps to GPO, 2 to TERMINAL, anything else to ENUM_UNKNOW.
        switch (value) {
            case 1:
                bancomatSwitchInterfaceEnum = BancomatSwitchInterfaceEnum.ENUM_GPO;
                break;
            case 2:
                bancomatSwitchInterfaceEnum = BancomatSwitchInterfaceEnum.ENUM_TERMINAL;
                break;
        }
        LogUtils.debug("getBancomatSwitchInterface bancomatSwitchInterfaceEnum{}", bancomatSwitchInterfaceEnum);
        return bancomatSwitchInterfaceEnum;
    }

    @Override
    public int setOfflineEncipherPinPkData(byte[] pkData, int pkLen) {
        // Rejects null data or a non-positive length; pkLen is passed as given, not compared with
        // the array size.
        if (pkData == null || pkLen <= 0) {
            return -2;
        }
        return mEmvCore.setOfflineEncipherPinPkData(pkData, pkLen);
    }

    @Override
    public int setContactlessSupportSPI(boolean used) {
        EmvCore.setMbcardCertSupport(used);
        return 0;
    }

    @Override
    public int setRupayServiceConfiguration(RupayServiceConfigurationEntity rupayServiceConfiguration) {
        if (rupayServiceConfiguration == null) {
            return -2;
        }
        // Each caller array is copied into the kernel struct's fixed buffer up to the shorter
        // length; longer input is cut and shorter input leaves the rest at the buffer's initial
        // bytes, while serviceDataLen records the copied length.
        InnerRupayServiceCommParam commParam = new InnerRupayServiceCommParam();
        InnerRupayPRMACQKEY_L prmacqkey_l = null;
        InnerRupayPRMACQKEY_NL[] prmacqkey_nls = null;
        int nl_size;

        //service id
        System.arraycopy(rupayServiceConfiguration.getServiceId(), 0, commParam.serviceId, 0,
                Math.min(rupayServiceConfiguration.getServiceId().length, commParam.serviceId.length));
        //service qualifier
        System.arraycopy(rupayServiceConfiguration.getServiceQualifier(), 0, commParam.serviceQualifier, 0,
                Math.min(rupayServiceConfiguration.getServiceQualifier().length, commParam.serviceQualifier.length));
        //service data
        System.arraycopy(rupayServiceConfiguration.getServiceData(), 0, commParam.serviceData, 0,
                Math.min(rupayServiceConfiguration.getServiceData().length, commParam.serviceData.length));
        commParam.serviceDataLen = (byte) Math.min(rupayServiceConfiguration.getServiceData().length, commParam.serviceData.length);
        //PR miss key
        System.arraycopy(rupayServiceConfiguration.getPRMissKey(), 0, commParam.PRMissKey, 0,
                Math.min(rupayServiceConfiguration.getPRMissKey().length, commParam.PRMissKey.length));

        if (rupayServiceConfiguration.getPrmAcqKeyLegacyEntity() != null) {
            prmacqkey_l = new InnerRupayPRMACQKEY_L();
            // Legacy key arrays are cloned, so the struct holds its own arrays sized to the
            // caller's.
            prmacqkey_l.PRMacqKey = rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().getPRMacqKey().clone();
            prmacqkey_l.PRMacqKCVPermanent = rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().getPRMacqKCVPermanent().clone();
            prmacqkey_l.PRMacqKCVTemporary = rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().getPRMacqKCVTemporary().clone();
            System.arraycopy(rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().getPRMacqKey(), 0, prmacqkey_l.PRMacqKey, 0,
                    Math.min(rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().getPRMacqKey().length, prmacqkey_l.PRMacqKey.length));
            System.arraycopy(rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().getPRMacqKCVPermanent(), 0, prmacqkey_l.PRMacqKCVPermanent, 0,
                    Math.min(rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().getPRMacqKCVPermanent().length, prmacqkey_l.PRMacqKCVPermanent.length));
            System.arraycopy(rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().getPRMacqKCVTemporary(), 0, prmacqkey_l.PRMacqKCVTemporary, 0,
                    Math.min(rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().getPRMacqKCVTemporary().length, prmacqkey_l.PRMacqKCVTemporary.length));
        }
        nl_size = 0;
        if (rupayServiceConfiguration.getPrmAcqKeyNonLegacyEntities() != null && rupayServiceConfiguration.getPrmAcqKeyNonLegacyEntities().size() > 0) {
            nl_size = rupayServiceConfiguration.getPrmAcqKeyNonLegacyEntities().size();
            LogUtils.debug("nl_size: {}", nl_size);
        }
        if (nl_size > 0) {
            // At most 10 non-legacy keys are sent; entries past the tenth are ignored. Each entry
            // is cast to RupayPRMAcqKeyNonLegacyEntity, so another element type throws
            // ClassCastException.
            nl_size = nl_size > 10 ? 10 : nl_size;
            prmacqkey_nls = new InnerRupayPRMACQKEY_NL[nl_size];
            for (int i = 0; i < nl_size; i++) {
                RupayPRMAcqKeyNonLegacyEntity rupayPRMAcqKeyNonLegacy = (RupayPRMAcqKeyNonLegacyEntity) rupayServiceConfiguration.getPrmAcqKeyNonLegacyEntities().get(i);
                prmacqkey_nls[i] = new InnerRupayPRMACQKEY_NL();
                prmacqkey_nls[i].keyIndex = rupayPRMAcqKeyNonLegacy.getKeyIndex();
                System.arraycopy(rupayPRMAcqKeyNonLegacy.getPRMacqKey(), 0, prmacqkey_nls[i].PRMacqKey, 0,
                        Math.min(rupayPRMAcqKeyNonLegacy.getPRMacqKey().length, prmacqkey_nls[i].PRMacqKey.length));
                System.arraycopy(rupayPRMAcqKeyNonLegacy.getPRMacqKCV(), 0, prmacqkey_nls[i].PRMacqKCV, 0,
                        Math.min(rupayPRMAcqKeyNonLegacy.getPRMacqKCV().length, prmacqkey_nls[i].PRMacqKCV.length));

                LogUtils.debug("prmacqkey_nls keyIndex: {}", prmacqkey_nls[i].keyIndex);
                LogUtils.debug("prmacqkey_nls PRMacqKCV: {}", ByteUtils.byteArray2HexString(prmacqkey_nls[i].PRMacqKCV));
            }
        }

        LogUtils.debug("commParam serviceId: {}", ByteUtils.byteArray2HexString(commParam.serviceId));
        LogUtils.debug("commParam serviceQualifier: {}", ByteUtils.byteArray2HexString(commParam.serviceQualifier));
        LogUtils.debug("commParam serviceDataLen: {}", commParam.serviceDataLen);
        LogUtils.debug("commParam serviceData: {}", ByteUtils.byteArray2HexString(commParam.serviceData));
        if (prmacqkey_l != null) {
            LogUtils.debug("prmacqkey_l PRMacqKCVPermanent: {}", ByteUtils.byteArray2HexString(prmacqkey_l.PRMacqKCVPermanent));
            LogUtils.debug("prmacqkey_l PRMacqKCVTemporary: {}", ByteUtils.byteArray2HexString(prmacqkey_l.PRMacqKCVTemporary));
        }

        // The legacy and non-legacy arguments stay null when not configured; kernel result 1 maps
        // to 0.
        if (mEmvCore.setRupayServiceParam(commParam, prmacqkey_l, prmacqkey_nls) == 1) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public void setRupayParameter(RupayParameterEntity entity) {
        if (entity != null) {
            mEmvCore.setRupayParameter(entity.getCardUnlockFlag(), entity.getForCertification());
        }

    }

    @Override
    public void setRupayForceOnline(boolean true_or_false) {
        EmvCore.setRupayForceOnline(true_or_false);
    }

    @Override
    public void contactlessAppendAidIntoKernelFirst(boolean true_or_false) {
        mEmvCore.setUserAppendContactlessAidFirst(true_or_false);
    }

    public int setEmvP2PEConfiguration(P2PEConfiguration configuration) {
        // Maps a P2PE configuration onto one kernel SRED record; kernel result 1 gives 0, while a
        // null configuration, a missing key or any exception gives -1.
        if (null == configuration) {
            return -1;
        }
        try {

            int keyIndex = 0;
            int keyArea = 0;

            // DUKPT indexes below 10 use area 0 as given and others area 1 after subtracting 10,
            // e.g. 12 becomes index 2 in area 1. Other schemes look the key up in the local
            // database and use its real TEK index in area 1.
            if (configuration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
                if (configuration.getKeyIndex() < 10) {
                    keyIndex = configuration.getKeyIndex();
                    keyArea = 0;
                } else {
                    keyIndex = configuration.getKeyIndex() - 10;
                    keyArea = 1;
                }
            } else {
                DBUtils dbUtils = new DBUtils();
                KeyBean bean = dbUtils.queryBymKeyIndex(configuration.getKeyIndex());
                dbUtils.close();
                if (bean == null) {
                    LogUtils.error("", "key not exist");
                    return -1;
                }
                keyIndex = bean.getTekRealIndex();
                keyArea = 1;
            }

            int dukptKeyMode = 0;
            if (configuration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT
                    && configuration.getAlgTypeEnum() != P2PEAlgTypeEnum.TYPE_AES128
                    && configuration.getAlgTypeEnum() != P2PEAlgTypeEnum.TYPE_AES192
                    && configuration.getAlgTypeEnum() != P2PEAlgTypeEnum.TYPE_AES256) {
                dukptKeyMode = configuration.getDukptKeyModeEnum().ordinal();
            }


            EmvP2PEConfiguration[] emvP2PEConfigurationArray = new EmvP2PEConfiguration[]{new EmvP2PEConfiguration()};
            // Enum fields are sent as their ordinals, so reordering those enums changes the kernel
            // configuration.
            emvP2PEConfigurationArray[0].keyType = (byte) configuration.getKeySchemeModeEnum().ordinal();
            emvP2PEConfigurationArray[0].keyArea = (byte) keyArea;
            emvP2PEConfigurationArray[0].keyIndex = (byte) keyIndex;
            emvP2PEConfigurationArray[0].algType = (byte) configuration.getAlgTypeEnum().ordinal();
            emvP2PEConfigurationArray[0].reqMode = 0x05; //request options
            emvP2PEConfigurationArray[0].calcMode = (byte) configuration.getCalcModeEnum().ordinal();  //calculation options
            emvP2PEConfigurationArray[0].bExpirationEnc = (byte) configuration.getExpiredDateMode().ordinal();
            // Exactly 16 IV bytes are copied; a shorter IV throws, and the catch below turns that
            // into -1.
            System.arraycopy(configuration.getIv(), 0, emvP2PEConfigurationArray[0].piv, 0, 16);
            emvP2PEConfigurationArray[0].paddingMode = (byte) configuration.getEncryptPaddingModeEnum().ordinal();
            emvP2PEConfigurationArray[0].paddingData = configuration.getEncryptPaddingCharacter();
            emvP2PEConfigurationArray[0].cardNoTopLen = (byte) configuration.getPreLenPanMask();
            emvP2PEConfigurationArray[0].cardNoLastLen = (byte) configuration.getSufLenPanMask();
            emvP2PEConfigurationArray[0].sredMode = (byte) 0x01;

            LogUtils.debug("", emvP2PEConfigurationArray[0].algType);
            LogUtils.debug("setEmvP2PEConfiguration keyType: {}", emvP2PEConfigurationArray[0].keyType);
            LogUtils.debug("setEmvP2PEConfiguration keyArea: {}", emvP2PEConfigurationArray[0].keyArea);
            LogUtils.debug("setEmvP2PEConfiguration keyIndex: {}", emvP2PEConfigurationArray[0].keyIndex);
            LogUtils.debug("", emvP2PEConfigurationArray[0].algType);
            LogUtils.debug("setEmvP2PEConfiguration reqMode: {}", emvP2PEConfigurationArray[0].reqMode);
            LogUtils.debug("setEmvP2PEConfiguration calcMode: {}", emvP2PEConfigurationArray[0].calcMode);
            LogUtils.debug("setEmvP2PEConfiguration bExpirationEnc: {}", emvP2PEConfigurationArray[0].bExpirationEnc);
            LogUtils.debug("", ByteUtils.byteArray2HexString(emvP2PEConfigurationArray[0].piv));
            LogUtils.debug("setEmvP2PEConfiguration paddingMode: {}", emvP2PEConfigurationArray[0].paddingMode);
            LogUtils.debug("setEmvP2PEConfiguration paddingData: {}", emvP2PEConfigurationArray[0].paddingData);
            LogUtils.debug("setEmvP2PEConfiguration cardNoTopLen: {}", emvP2PEConfigurationArray[0].cardNoTopLen);
            LogUtils.debug("setEmvP2PEConfiguration cardNoLastLen: {}", emvP2PEConfigurationArray[0].cardNoLastLen);
            int ret = mEmvCore.setSredCfg(emvP2PEConfigurationArray);
            if (ret == 1) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private EmvCvmResultEnum getSdkEmvCvmResultEnum() {
        EmvCvmResultEnum emvCvmResultEnum;
        // Kernel CVM codes 0 to 10 map one to one onto the enum; any other code is NA.
        switch (mEmvCore.getEmvContactlessCvmResult()) {
            case 0:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_NA;
                break;
            case 1:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_NOCVM;
                break;
            case 2:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_SIGNATURE;
                break;
            case 3:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_ONLINEPIN;
                break;
            case 4:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_CONFVERIFIED;
                break;
            case 5:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_CDCVM;
                break;
            case 6:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_PLAINTEXT;
                break;
            case 7:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_ENCIPHER;
                break;
            case 8:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_PLAINTEXT_SIGNATURE;
                break;
            case 9:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_ENCIPHER_SIGNATURE;
                break;
            case 10:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_SKIP_CVM;
                break;
            default:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_NA;
                break;
        }

        LogUtils.debug("getEmvContactlessCvmResultEnum {}", emvCvmResultEnum);
        return emvCvmResultEnum;
    }

    private void onUpdateExternalReaderLed(CONTACTLESS_TRANSACTION_STATE externalReaderLedState) {
        // Lights a prefix of the four external LEDs per stage and does nothing for an INNER
        // reader. FINISH additionally sleeps about 350 ms on the calling thread and then switches
        // all four off.
        LogUtils.debug("onUpdateLed state{}", externalReaderLedState);
        boolean newLEDStatus[] = {false, false, false, false};
        if (mReaderTypeEnum == ReaderTypeEnum.INNER) {
            return;
        }
        switch (externalReaderLedState) {
            case SEARCH_CARD:
                newLEDStatus[0] = true;
                newLEDStatus[1] = false;
                newLEDStatus[2] = false;
                newLEDStatus[3] = false;

                break;
            case READ_APPLICATION:
                newLEDStatus[0] = true;
                newLEDStatus[1] = true;
                newLEDStatus[2] = false;
                newLEDStatus[3] = false;
                break;
            case PROCESSING:
                newLEDStatus[0] = true;
                newLEDStatus[1] = true;
                newLEDStatus[2] = true;
                newLEDStatus[3] = false;
                break;
            case FINISH:
                newLEDStatus[0] = true;
                newLEDStatus[1] = true;
                newLEDStatus[2] = true;
                newLEDStatus[3] = true;
                break;
            default:
                newLEDStatus[0] = false;
                newLEDStatus[1] = false;
                newLEDStatus[2] = false;
                newLEDStatus[3] = false;

                break;
        }
        extPinPad.setLedLight(newLEDStatus[0], newLEDStatus[1], newLEDStatus[2], newLEDStatus[3]);
        if (externalReaderLedState == CONTACTLESS_TRANSACTION_STATE.FINISH) {
            turnOffLedAfterTransactionSuccess();
        }
    }

    private void turnOffLedAfterTransactionSuccess() {
        // Sleep interruptions are printed and ignored; the LEDs are switched off either way.
        try {
            Thread.sleep(350);
        } catch (Exception e) {
            e.printStackTrace();
        }
        extPinPad.setLedLight(false, false, false, false);
    }

    private void externalReaderBeep(boolean isDone) {
        // isDone is true after card removal and false on error results; only an OUTER reader
        // beeps.
        if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
            extPinPad.beep(isDone);
        }
    }
}
