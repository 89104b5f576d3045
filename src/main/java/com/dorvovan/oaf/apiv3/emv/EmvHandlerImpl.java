/*
 * Connects an EMV level-2 kernel (EmvL2) and the terminal's card-slot driver (Ddi) to the
 * OnEmvProcessListener callback API. Long operations are posted to one dedicated looper thread:
 * the transaction, the two card-log reads, the balance query and the online completion. That
 * thread powers the card on, runs the kernel flow and converts kernel codes through
 * emvResultMapper. During a flow the kernel calls mEmvL2ProcessListener, whose callbacks are
 * packed into a Bean and routed by emvListenerDeal to the application. The application answers
 * through the onSetXxxResponse methods, which hand its choice straight back to the kernel. AID,
 * CAPK and dynamic reader limit tables are converted between entity objects and TLV bytes and
 * stored in the kernel through synchronized methods.
 */
package com.dorvovan.oaf.apiv3.emv;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.FileUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.common.TlvUtils;
import com.dorvovan.libpboc.DynamicReaderLimit;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.EmvTransData;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;
import com.dorvovan.oaf.apiv3.card.cpu.PowerOnStatusKeeper;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ExternalReader;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.TrackUtils;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.xinguodu.ddiinterface.Ddi;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Package-private class; the only usable constructor is the one that takes an appId, because the
 * no-argument constructor is private and is reached only through this().
 */
class EmvHandlerImpl implements EmvHandler {
    private final String TAG = "EmvService";

    /**
     * Kernel handle obtained from EmvL2.getInstance() in the private constructor; every kernel
     * call in this class goes through it.
     */
    private EmvL2 mEmvL2;
    /**
     * Handler on the private EmvThread looper. Runnables posted here run one at a time in posting
     * order, so kernel init, the appId setup and every posted transaction flow never overlap.
     */
    private final Handler mHandler;
    /**
     * Set by each entry runnable from the requested channel. powerOn, powerOff,
     * judgeUnionPayContactlessQpsFreePwd and getTk2Ex read it afterwards, so they act on the
     * channel of the most recently started flow.
     */
    private boolean mIsRf;             //是否是非接通道标志
    /**
     * Copied from the request in emvProcess and used only as the isEcTrans argument of
     * emvResultMapper, where it chooses -8006 over -8007.
     */
    private boolean mIsEc;
    /**
     * Raised by emvProcessCancel or emvProcessForceCancel on the caller's thread and cleared at
     * the start of every posted flow. Kernel callbacks and emvListenerDeal check it so they can
     * answer or finish without involving the application.
     */
    private boolean mIsCancel;
    /**
     * Listener of the flow currently running. Each entry runnable replaces it, and
     * emvProcessForceCancel sets it to null, after which emvListenerDeal delivers nothing.
     */
    private OnEmvProcessListener mEmvProcessListener;
    /**
     * Set by initReader. powerOff compares it with OUTER to choose the external reader; while it
     * is still null, powerOff takes the built-in path.
     */
    private ReaderTypeEnum mReaderTypeEnum;
    /**
     * Created by initReader. Used by powerOff and by the APDU bridge registered for the OUTER
     * reader.
     */
    private ExternalReader mExternalReader;
    private Context mContext;

    //银联非接小额免密相关
    private String mTransAmount;  //交易金额
    /**
     * emvProcess resets this to false before each transaction, and innerEmvTransDataMapper then
     * sets it from the request.
     */
    private boolean mIsSupportUnionPayConactlessQps = false;  //是否支持银联非接小额免密
    /**
     * Held as twelve zero-padded digits so it compares as text against mTransAmount. emvProcess
     * restores this default before each transaction, and innerEmvTransDataMapper overwrites it
     * only when the request supplies a limit.
     */
    private String mUnionPayConactlessQpsLimit = "000000000000"; //银联非接小额免密限额
    /**
     * Replaced from the request at the start of each emvProcess run.
     */
    private P2PEConfiguration securityConfiguration = null;
    /**
     * When true, getEmvCardDataInfo leaves the service code and expiry date unset.
     */
    private boolean isP2PE = false;

    /**
     * Throws IllegalArgumentException for an empty appId, but only after this() has already
     * started the worker thread and queued kernel init. The kernel's parameter directory is then
     * chosen on the worker thread.
     */
    EmvHandlerImpl(Context context, String appId) {
        this();
        if (TextUtils.isEmpty(appId)) throw new IllegalArgumentException("appId can not be empty");
        mContext = context;

        // This runnable is queued after the init runnable posted by this(), so setAppId always
        // runs after mEmvL2.init().
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    String destPath = context.getFilesDir().getAbsolutePath() + File.separator + EMV_FOLDER + File.separator + "common" + File.separator;
                    mEmvL2.setAppId(destPath);
                    LogUtils.debug("emv param path {}", destPath);
                } else {
                    // An appId that contains a path separator is taken as a complete directory
                    // path and passed to the kernel unchanged.
                    if (appId.contains(File.separator)) {
                        mEmvL2.setAppId(appId);
                        LogUtils.debug("emv param path {}", appId);
                    } else {
                        // Any other appId names a folder under the app's internal files directory,
                        // placed below EMV_FOLDER.
                        String destPath = context.getFilesDir().getAbsolutePath() + File.separator + EMV_FOLDER + File.separator + appId + File.separator;
                        String fromPath = Environment.getExternalStorageDirectory().getPath() + File.separator + EMV_FOLDER + File.separator + appId + File.separator;
                        // Parameters already stored in the same-named folder on external storage
                        // are moved into the internal folder first, so the kernel finds them under
                        // the new path.
                        if (FileUtils.isFileExists(fromPath)) {
                            FileUtils.moveDir(fromPath, destPath);//将原存放与外部存储的emv参数移动到内部存储
                        }
                        mEmvL2.setAppId(destPath);
                        LogUtils.debug("emv param path {}", destPath);
                    }
                }
            }
        });
    }

    /**
     * Creates the worker thread and queues kernel init as its first task; every later post from
     * this object runs after init.
     */
    private EmvHandlerImpl() {
        mEmvL2 = EmvL2.getInstance();
        // The thread priority of -10 is below Android's default of 0, and on Android a lower value
        // gets scheduled ahead.
        HandlerThread ht = new HandlerThread("EmvThread", -10);
        ht.start();
        mHandler = new Handler(ht.getLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mEmvL2.init();
            }
        });
    }

    /**
     * Single dispatch point from kernel events to the application listener. With a null listener
     * the event is dropped entirely, including the tag reset and powerOff done for PROCESS_FINISH.
     * Once mIsCancel is set, whatever event arrives is reported as onFinish(-8020) instead.
     */
    private void emvListenerDeal(Bean retBean, OnEmvProcessListener emvListener) {
        if (emvListener != null) {
            if (mIsCancel) {
                // Same cleanup order as PROCESS_FINISH: initUserSetTag before the listener runs,
                // powerOff after it returns.
                mEmvL2.initUserSetTag();
                emvListener.onFinish(-8020, null);
                powerOff();
                return;
            }
            switch (retBean.event) {
                case REQUEST_AMOUNT:
                    emvListener.onRequestAmount();
                    break;
                case SELECT_APP:
                    emvListener.onSelApp(retBean.appNameList, retBean.appInfoList, retBean.isFirstSelect);
                    break;
                case CONFIRM_EC_SWITCH:
                    emvListener.onConfirmEcSwitch();
                    break;
                case CONFIRM_CARD_NO:
                    emvListener.onConfirmCardNo(retBean.cardInfo);
                    break;
                case REQUEST_INPUT_PIN:
                    emvListener.onCardHolderInputPin(retBean.isOnlinePin, retBean.leftTimes);
                    break;
                case CONFIRM_CERT:
                    emvListener.onCertVerify(retBean.certName, retBean.certInfo);
                    break;
                case REQUEST_ONLINE:
                    emvListener.onOnlineProc();
                    break;
                case READ_CARD_AGAIN:
                    // The card is powered down before the application is asked to present it
                    // again. onSetReadCardAgainResponse powers it back up before answering the
                    // kernel.
                    powerOff();
                    emvListener.onReadCardAgain();
                    break;
                case AFTER_FINAL_SELECTED_APP:
                    emvListener.onAfterFinalSelectedApp();
                    break;
                case PROCESS_FINISH:
                    // Apart from cancellation and READ_CARD_AGAIN, this is the only branch that
                    // powers the card off. REQUEST_ONLINE leaves it powered for emvProcessFlow2.
                    mEmvL2.initUserSetTag();
                    emvListener.onFinish(retBean.retCode, retBean.entity);
                    powerOff();
                    break;
                case PROMPT:
                    PromptEnum promptEnum = null;
                    // Kernel prompt codes 0 to 3 map to the four PromptEnum values. Any other code
                    // reaches onPrompt as null.
                    switch (retBean.prompt) {
                        case 0:
                            promptEnum = PromptEnum.APP_SELECTION_IS_NOT_ACCEPTED;
                            break;
                        case 1:
                            promptEnum = PromptEnum.OFFLINE_PIN_INCORRECT;
                            break;
                        case 2:
                            promptEnum = PromptEnum.OFFLINE_PIN_CORRECT;
                            break;
                        case 3:
                            promptEnum = PromptEnum.OFFLINE_PIN_INCORRECT_TRY_AGAIN;
                            break;
                        default:
                            break;
                    }
                    emvListener.onPrompt(promptEnum);
                    break;
                case REMOVE_CARD:
                    emvListener.onRemoveCard();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Carrier for one kernel event on its way to emvListenerDeal. Only the fields read by that
     * event's branch are filled; the rest keep Java defaults.
     */
    @SuppressWarnings("ALL")
    private class Bean {
        LocalEvent event;
        String certInfo;
        String certName;
        boolean isOnlinePin;
        byte readCardAgainMode;
        boolean isFirstSelect;
        int leftTimes;
        int retCode;
        int prompt;
        List<String> appNameList;
        List<CandidateAppInfoEntity> appInfoList;
        CardInfoEntity cardInfo;
        EmvProcessResultEntity entity;
    }

    //本地消息类型枚举类
    enum LocalEvent {
        REQUEST_AMOUNT,            //请求输入交易金额
        SELECT_APP,                //有多个应用需要选择
        CONFIRM_EC_SWITCH,         //请求确认是否接受电子现金切换为普通联机交易
        CONFIRM_CARD_NO,           //请求确认卡号
        REQUEST_INPUT_PIN,         //请求输入PIN
        CONFIRM_CERT,              //请求确认证件信息
        REQUEST_ONLINE,            //请求联机交易
        READ_CARD_AGAIN,           //请求重新读卡
        AFTER_FINAL_SELECTED_APP,  //最终选择应用后的动作
        PROCESS_FINISH,            //交易流程结束
        PROMPT,                    //弹出提示信息错误信息
        REMOVE_CARD               //移除卡片
    }

    /**
     * Folder segment placed between the files directory and the appId when the constructor builds
     * the parameter path.
     */
    private final static String EMV_FOLDER = "";  //emv参数文件夹

    /**
     * Kernel callbacks, registered with every emvProcessFlow1 call. Each callback first checks
     * mIsCancel and, if it is set, gives the kernel a refusing answer itself instead of waiting on
     * the application. Otherwise it wraps the request in a Bean for emvListenerDeal, and the
     * application answers later through the matching onSetXxxResponse method.
     */
    private EmvL2.OnEmvL2Listener mEmvL2ProcessListener = new EmvL2.OnEmvL2Listener() {

        @Override
        public void onRequestAmount() {
            LogUtils.info("call onRequestAmount");
            if (mIsCancel) {
                // A null amount is the cancel answer for an amount request.
                mEmvL2.onSetRequestAmountResponse(null);
                return;
            }
            Bean req = new Bean();
            req.event = LocalEvent.REQUEST_AMOUNT;
            emvListenerDeal(req, mEmvProcessListener);
        }

        @Override
        public void onSelApp(AppInfo appInfo) {
            LogUtils.info("");
            if (mIsCancel) {
                // An index of -1 is the cancel answer for application selection.
                mEmvL2.onSetSelAppResponse(-1);
                return;
            }
            List<CandidateAppInfoEntity> appInfoList = new ArrayList<>();

            // Each kernel candidate is copied into a CandidateAppInfoEntity in the kernel's own
            // order, and the names list is forwarded beside it unchanged.
            for (CandidateAppInfo candidateAppInfo : appInfo.getAppInfoList()) {

                CandidateAppInfoEntity candidateAppInfoEntity = new CandidateAppInfoEntity();
                candidateAppInfoEntity.aid = candidateAppInfo.getAid();
                candidateAppInfoEntity.icti = candidateAppInfo.getIcti();
                candidateAppInfoEntity.langPrefer = candidateAppInfo.getLangPrefer();
                candidateAppInfoEntity.priority = candidateAppInfo.getPriority();
                candidateAppInfoEntity.preferName = candidateAppInfo.getPreferName();

                appInfoList.add(candidateAppInfoEntity);
            }

            Bean req = new Bean();
            req.event = LocalEvent.SELECT_APP;
            req.appNameList = appInfo.getAppNameList();
            req.appInfoList = appInfoList;
            req.isFirstSelect = appInfo.isFirstSelect();
            emvListenerDeal(req, mEmvProcessListener);

        }

        @Override
        public void onConfirmEcSwitch() {
            LogUtils.info("call onConfirmEcSwitch");
            if (mIsCancel) {
                mEmvL2.onSetConfirmEcSwitchResponse(false);
                return;
            }
            Bean req = new Bean();
            req.event = LocalEvent.CONFIRM_EC_SWITCH;
            emvListenerDeal(req, mEmvProcessListener);
        }

        @Override
        public void onConfirmCardNo(ConfirmCardNoInfo confirmCardNoInfo) {
            LogUtils.info("call onConfirmCardNo");
            if (mIsCancel) {
                mEmvL2.onSetConfirmCardNoResponse(false);
                return;
            }

            // CardInfoEntity fields are filled by reflection. If a field is missing or not
            // writable, the exception is only printed: no CONFIRM_CARD_NO event is raised and this
            // method gives the kernel no answer.
            try {
                //受字段修饰符的限制,使用反射来保证字段免疫而只给提供sdk内调用的方法
                CardInfoEntity cardInfoEntity = new CardInfoEntity();
                //cardNo
                Field f = CardInfoEntity.class.getDeclaredField("cardNo");
                f.setAccessible(true);
                f.set(cardInfoEntity, confirmCardNoInfo.getCardNo());
                f.setAccessible(false);
                // The track text is read once and reused below for the service code and the expiry
                // date.
                String tk2 = getTk2();

                f = CardInfoEntity.class.getDeclaredField("");
                f.setAccessible(true);
                f.set(cardInfoEntity, tk2);
                f.setAccessible(false);

                f = CardInfoEntity.class.getDeclaredField("");
                f.setAccessible(true);
                f.set(cardInfoEntity, getCardSn());
                f.setAccessible(false);
                //serviceCode
                f = CardInfoEntity.class.getDeclaredField("serviceCode");
                f.setAccessible(true);
                // The service code and expiry date are both parsed from the same track string by
                // TrackUtils.
                f.set(cardInfoEntity, TrackUtils.getServiceCode(tk2));
                f.setAccessible(false);
                //expiredDate
                f = CardInfoEntity.class.getDeclaredField("expiredDate");
                f.setAccessible(true);
                f.set(cardInfoEntity, TrackUtils.getExpiredDate(tk2));
                f.setAccessible(false);

                f = CardInfoEntity.class.getDeclaredField("");
                f.setAccessible(true);
                f.set(cardInfoEntity, true);
                f.setAccessible(false);

                Bean req = new Bean();
                req.event = LocalEvent.CONFIRM_CARD_NO;
                req.cardInfo = cardInfoEntity;
                emvListenerDeal(req, mEmvProcessListener);
            } catch (IllegalAccessException | NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCardHolderInputPin(InputPwdInfo inputPwdInfo) {
            LogUtils.info("call onCardHolderInputPin");
            if (mIsCancel) {
                mEmvL2.onSetPinInputResponse(false, false);
                return;
            }
            // When the contactless no-PIN rule matches, the kernel is answered here with both
            // flags true, and the application never sees a PIN request.
            if (judgeUnionPayContactlessQpsFreePwd()) {
                mEmvL2.onSetPinInputResponse(true, true);
            } else {
                Bean req = new Bean();
                req.event = LocalEvent.REQUEST_INPUT_PIN;
                // An ICC encrypt way of 0x00 is reported to the application as an online PIN, and
                // any other value as offline. leftTimes carries the card's remaining try count.
                req.isOnlinePin = inputPwdInfo.getIccEncryptWay() == 0x00;
                req.leftTimes = inputPwdInfo.getPinTryCount();
                emvListenerDeal(req, mEmvProcessListener);
            }
        }

        @Override
        public void onCertVerify(CerInfo cerInfo) {
            LogUtils.info("call onCertVerify");
            if (mIsCancel) {
                mEmvL2.onSetCertVerifyResponse(false);
                return;
            }
            Bean req = new Bean();
            req.event = LocalEvent.CONFIRM_CERT;
            req.certName = cerInfo.getCerName();
            req.certInfo = cerInfo.getCerNo();
            emvListenerDeal(req, mEmvProcessListener);
        }

        @Override
        public void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo) {
            LogUtils.info("call onReadCardAgain");
            if (mIsCancel) {
                mEmvL2.onSetReadCardAgainResponse(false);
                return;
            }
            Bean req = new Bean();
            req.event = LocalEvent.READ_CARD_AGAIN;
            req.readCardAgainMode = readCardAgainInfo.getMode();
            emvListenerDeal(req, mEmvProcessListener);
        }

        @Override
        public void onAfterFinalSelectedApp() {
            LogUtils.info("call onAfterFinalSelectedApp");
            if (mIsCancel) {
                mEmvL2.onSetAfterFinalSelectedAppResponse(false);
                return;
            }
            Bean req = new Bean();
            req.event = LocalEvent.AFTER_FINAL_SELECTED_APP;
            emvListenerDeal(req, mEmvProcessListener);
        }

        @Override
        public void onPrompt(int prompt) {
            LogUtils.info("call onPrompt");
            if (mIsCancel) {
                mEmvL2.onSetPromptResponse(false);
                return;
            }
            Bean req = new Bean();
            req.event = LocalEvent.PROMPT;
            req.prompt = prompt;
            emvListenerDeal(req, mEmvProcessListener);
        }

        @Override
        public void onRemoveCard() {
            LogUtils.info("call onRemoveCard");
            if (mIsCancel) {
                // Card removal has no yes/no answer, so the cancel path only acknowledges it.
                mEmvL2.onSetRemoveCardResponse();
                return;
            }
            Bean req = new Bean();
            req.event = LocalEvent.REMOVE_CARD;
            emvListenerDeal(req, mEmvProcessListener);
        }
    };


    /**
     * Reads tag 57 from kernel data and returns it as upper-case hex, or null when getTlv returns
     * null. Only onConfirmCardNo uses it; getTk2Ex adds the contactless MSD sources on top of the
     * same read.
     */
    private String getTk2() {
        byte[] cardSn = getTlv(new byte[]{0x57}, EmvDataSourceEnum.FROM_KERNEL);
        if (cardSn != null) {
            String cardSnStr = ByteUtils.byteArray2HexString(cardSn).toUpperCase();
            if (cardSnStr.endsWith("")) {
                cardSnStr = cardSnStr.substring(0, cardSnStr.length() - 1);
            }
            return cardSnStr;
        } else {
            return null;
        }
    }

    /**
     * Returns the kernel value for its tag as upper-case hex, or null whenever getTlv returns
     * null.
     */
    private String getCardSn() {
        byte[] buf = getTlv(new byte[]{}, EmvDataSourceEnum.FROM_KERNEL);
        if (buf == null) {
            return null;
        }
        return ByteUtils.byteArray2HexString(buf).toUpperCase();
    }

    /**
     * 上电函数，非接时激活RF卡片，接触时IC卡上电；已上电时直接返回成功
     *
     * @return 是否上电成功
     */
    private boolean powerOn() {
        // Powers on the current channel's card only when PowerOnStatusKeeper reports it off, and
        // records success there, so repeated calls do nothing. Contactless uses ddi_rf_activate;
        // contact powers slot 0 into a 64-byte ATR buffer. A driver result of 0 counts as success,
        // and any other value makes this return false and leaves the keeper unchanged.
        int ret;
        if (mIsRf) {
            if (!PowerOnStatusKeeper.getInstance().isPowerOn(CardSlotTypeEnum.RF)) {
                LogUtils.debug("卡片未激活，自动激活");
                ret = Ddi.ddi_rf_activate();
                LogUtils.debug("", ret != 0 ? "" : "");
                LogUtils.debug("ddi_rf_activate{}", ret);
                if (ret == 0) {
                    PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, true);
                }
            } else {
                LogUtils.debug("");
                ret = 0;
            }
        } else {
            if (!PowerOnStatusKeeper.getInstance().isPowerOn(CardSlotTypeEnum.ICC1)) {
                LogUtils.debug("卡片未上电，自动上电");
                byte[] atr = new byte[64];
                ret = Ddi.ddi_iccpsam_poweron(0, atr);
                LogUtils.debug("", ret != 0 ? "" : "");
                LogUtils.debug("", ret);
                LogUtils.debug("", ByteUtils.byteArray2HexString(atr));
                if (ret == 0) {
                    PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.ICC1, true);
                }
            } else {
                ret = 0;
            }
        }

        return ret == 0;
    }

    /**
     * Powers down the current channel without checking driver results, and in both branches marks
     * the slot off in PowerOnStatusKeeper, so the next powerOn activates the card again.
     */
    private void powerOff() {
        if (mIsRf) {
            LogUtils.debug("");
            // On the OUTER reader the external reader powers the card off. Otherwise the built-in
            // field goes through remove, power-off and close, in that order.
            if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                mExternalReader.powerOff();
            } else {
                Ddi.ddi_rf_remove();
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
            }
            PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, false);
        } else {
            Ddi.ddi_iccpsam_poweroff(0);
            Ddi.ddi_iccpsam_close(0);
            PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.ICC1, false);
        }
    }


    /**
     * Checks only that both arguments are non-null (-2 otherwise) and returns 0 at once; the
     * transaction runs later on the worker thread and reports through the listener. The runnable
     * resets per-transaction state, writes the paywave restriction tags and powers the card on,
     * finishing with -8014 if that fails. It then runs emvProcessFlow1 with the mapped request and
     * ends with either REQUEST_ONLINE or PROCESS_FINISH.
     */
    @Override
    public int emvProcess(final EmvTransDataEntity emvTransDataEntity, final OnEmvProcessListener emvProcessListener) {
        LogUtils.info("call emvProcess");
        if (emvProcessListener == null || emvTransDataEntity == null) {
            return -2;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // State is reset inside the runnable, not on the caller's thread, so a flow still
                // running ahead of this one keeps its own values until it finishes.
                mEmvProcessListener = emvProcessListener;
                mIsCancel = false;
                // The contactless no-PIN settings are cleared before innerEmvTransDataMapper sets
                // them, so values from a previous transaction never carry over.
                mIsSupportUnionPayConactlessQps = false;
                mUnionPayConactlessQpsLimit = "000000000000";
                mIsRf = (emvTransDataEntity.getChannelType() == EmvChannelTypeEnum.FROM_PICC);
                mIsEc = emvTransDataEntity.isSupportEC();
                // Records whether this is a QPASS flow, so that emvResultMapper can choose the
                // QPASS-specific codes.
                boolean isQpbocTrans = emvTransDataEntity.getProcType() == EmvTransFlowEnum.QPASS;
                securityConfiguration = emvTransDataEntity.getSecurityConfiguration();
                // Restriction tags are written before power-on and before the kernel flow starts.
                setPaywavePassProcessRestrict(emvTransDataEntity);

                if (!powerOn()) {
                    Bean req = new Bean();
                    req.event = LocalEvent.PROCESS_FINISH;
                    req.retCode = -8014;
                    req.entity = null;
                    emvListenerDeal(req, mEmvProcessListener);
                    return;
                }

                // The contact slot gets a timeout of 120000 while the kernel flow runs, and 30000
                // afterwards; the contactless channel leaves the timeout alone.
                if (EmvChannelTypeEnum.FROM_ICC.equals(emvTransDataEntity.getChannelType())) {
                    Ddi.ddi_sys_set_timeout(120000);
                }
                int iRet = mEmvL2.emvProcessFlow1(innerEmvTransDataMapper(emvTransDataEntity), mEmvL2ProcessListener);
                if (EmvChannelTypeEnum.FROM_ICC.equals(emvTransDataEntity.getChannelType())) {
                    Ddi.ddi_sys_set_timeout(30000);
                }

                // Kernel codes 203 and 303 become -8019, unless a QPASS flow on an AID accepted by
                // isUnionPayAid turns them into -8003.
                iRet = emvResultMapper(iRet, mIsEc, isQpbocTrans);

                // -8019 sends REQUEST_ONLINE and leaves the flow open. The application must then
                // call onSetOnlineProcResponse, which runs emvProcessFlow2 and produces the final
                // PROCESS_FINISH.
                if (iRet == -8019) {
                    //由于这里尚有后续联机处理，这里不进行卡片下电
                    Bean req = new Bean();
                    req.event = LocalEvent.REQUEST_ONLINE;
                    emvListenerDeal(req, mEmvProcessListener);
                } else {
                    //进程到达最终结果，流程中应该停止
                    Bean req = new Bean();
                    req.event = LocalEvent.PROCESS_FINISH;
                    req.retCode = iRet;
                    req.entity = null;
                    emvListenerDeal(req, mEmvProcessListener);
                }
            }
        });

        return 0;
    }

    /**
     * Callable from any thread: it raises the flag and asks the kernel to stop. Every callback or
     * event that reaches the flag checks afterwards is answered as cancelled, and emvListenerDeal
     * reports it as onFinish(-8020).
     */
    @Override
    public void emvProcessCancel() {
        LogUtils.info("call emvProcessCancel");
        mIsCancel = true;
        mEmvL2.cancelTransaction();
    }

    /**
     * Same as emvProcessCancel, except the listener is dropped as well. Later events are therefore
     * discarded, and emvListenerDeal skips its tag reset and powerOff too.
     */
    @Override
    public void emvProcessForceCancel() {
        LogUtils.info("call emvProcessCancel");
        mIsCancel = true;
        mEmvProcessListener = null;
        mEmvL2.cancelTransaction();
    }

    /**
     * Passes the raw terminal attribute bytes to the kernel with their full length. Only a null
     * array is rejected (-2), and the kernel's answer is not checked, so 0 means only that the
     * call was made.
     */
    @Override
    public int initTermConfig(byte[] _configData) {
        LogUtils.info("call initTermConfig");
        if (_configData == null) {
            return -2;
        }

        mEmvL2.setTerminalAttribute(_configData, _configData.length);
        return 0;
    }

    /**
     * Each element may be raw TLV bytes, an AidEntity encoded by aidEntityToTlv, or a hex string.
     * Elements are stored in list order, and the loop stops at the first problem: an unsupported
     * type returns -2 and a kernel answer other than 1 returns -1. Elements before the failing one
     * remain stored. Synchronized with the other table methods so their kernel calls do not
     * interleave.
     */
    @Override
    public synchronized <T> int setAidParaList(List<T> _aidList) {
        LogUtils.info("call setAidParaList");
        if (_aidList == null || _aidList.size() == 0) {
            return -2;
        }

        byte[] aidTmp;
        for (T aidPara : _aidList) {
            if (aidPara instanceof byte[]) {
                aidTmp = (byte[]) aidPara;
            } else if (aidPara instanceof AidEntity) {
                aidTmp = ByteUtils.hexString2ByteArray(aidEntityToTlv((AidEntity) aidPara));
            } else if (aidPara instanceof String) {
                aidTmp = ByteUtils.hexString2ByteArray((String) aidPara);
            } else {
                return -2;
            }

            if (mEmvL2.setAid(aidTmp, aidTmp.length) != 1) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Builds one AID record as upper-case hex by concatenating one TLV per AidEntity field in a
     * fixed order. Single-byte fields are cast to byte, so only their low eight bits survive.
     * Floor limit and threshold are padded to eight hex digits, which is four bytes: a floor limit
     * of 5000 becomes 1388 and then 00001388. tlvToAidEntity reads the same fields back.
     */
    private String aidEntityToTlv(AidEntity aidEntity) {
        return (ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getAid()))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) aidEntity.getAsi()})) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getAppVerNum()))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getTacDefault()))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getTacOnline()))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getTacDenial()))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(leftPad(Integer.toHexString((int) aidEntity.getFloorLimit()), 8, '0')))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(leftPad(Integer.toHexString((int) aidEntity.getThreshold()), 8, '0')))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) aidEntity.getMaxTargetPercent()})) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) aidEntity.getTargetPercent()})) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidEntity.getDDOL()))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) aidEntity.getOnlinePinCap()})) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aidEntity.getTransLimit())))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aidEntity.getContactlessCvmLimit())))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aidEntity.getContactlessTransLimit())))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aidEntity.getContactlessFloorLimit())))))
                .toUpperCase();
    }

    //左补齐到指定长度，null按空串处理
    private String leftPad(String str, int size, char padChar) {
        // A string already at or beyond size is returned unchanged and never truncated. Shorter
        // input gets padChar inserted at the front, e.g. leftPad("123", 6, '0') gives "000123".
        if (str != null && str.length() >= size) {
            return str;
        }
        StringBuilder sb = new StringBuilder(str == null ? "" : str);
        while (sb.length() < size) {
            sb.insert(0, padChar);
        }
        return sb.toString();
    }

    /**
     * Converts each entity into the kernel's DynamicReaderLimit and stores the whole array in one
     * setDrl call with selector 0x01. Returns -2 for a null or empty list, -1 when the kernel does
     * not answer 1, and 0 otherwise. Unlike the AID and CAPK setters, this method is not
     * synchronized.
     */
    @Override
    public int setDynamicReaderLimitList(List<DynamicReaderLimitEntity> _drlList) {
        if (_drlList == null || _drlList.size() == 0) {
            return -2;
        }

        DynamicReaderLimit[] dynamicReaderLimits = new DynamicReaderLimit[_drlList.size()];
        DynamicReaderLimitEntity dynamicReaderLimitEntity;

        for (int i = 0; i < dynamicReaderLimits.length; ++i) {
            dynamicReaderLimitEntity = _drlList.get(i);
            dynamicReaderLimits[i] = new DynamicReaderLimit();
            // The length byte holds the entity's full id length, while the copy below stops at the
            // destination array's size, so an oversized id is cut off instead of throwing.
            dynamicReaderLimits[i].appProgIDlen = (byte) dynamicReaderLimitEntity.getAppProgID().length;
            System.arraycopy(dynamicReaderLimitEntity.getAppProgID(), 0, dynamicReaderLimits[i].appProgID, 0, Math.min(dynamicReaderLimitEntity.getAppProgID().length, dynamicReaderLimits[i].appProgID.length));
            // The check flags are packed into the first control byte from bit 7 down to bit 2, and
            // the low two bits are always set. Example: status check on,
            // getAuthOfZeroCheckOption() above 0, transaction-limit and CVM-limit checks on, the
            // rest off, gives 0x80|0x20|0x10|0x08|0x03 = 0xBB.
            dynamicReaderLimits[i].paywaveRCP[0] |= (dynamicReaderLimitEntity.isStatusCheck() ? 1 : 0) << 7;
            dynamicReaderLimits[i].paywaveRCP[0] |= (dynamicReaderLimitEntity.isAuthOfZeroCheck() ? 1 : 0) << 6;
            dynamicReaderLimits[i].paywaveRCP[0] |= ((dynamicReaderLimitEntity.getAuthOfZeroCheckOption() > 0 ? 1 : 0) << 5);
            dynamicReaderLimits[i].paywaveRCP[0] |= ((dynamicReaderLimitEntity.isReaderContactlessTransLimitCheck() ? 1 : 0) << 4);
            dynamicReaderLimits[i].paywaveRCP[0] |= ((dynamicReaderLimitEntity.isReaderCVMReqLimitCheck() ? 1 : 0) << 3);
            dynamicReaderLimits[i].paywaveRCP[0] |= ((dynamicReaderLimitEntity.isReaderContactlessFloorLimitCheck() ? 1 : 0) << 2);
            dynamicReaderLimits[i].paywaveRCP[0] |= 0x03;
            // Each limit array is copied the same way, bounded by the shorter of the source and
            // destination arrays.
            System.arraycopy(dynamicReaderLimitEntity.getReaderContactlessTransLimit(), 0, dynamicReaderLimits[i].paywaveTransLimit, 0, Math.min(dynamicReaderLimitEntity.getReaderContactlessTransLimit().length, dynamicReaderLimits[i].paywaveTransLimit.length));
            System.arraycopy(dynamicReaderLimitEntity.getReaderCVMReqLimit(), 0, dynamicReaderLimits[i].paywaveCVMLimit, 0, Math.min(dynamicReaderLimitEntity.getReaderCVMReqLimit().length, dynamicReaderLimits[i].paywaveCVMLimit.length));
            System.arraycopy(dynamicReaderLimitEntity.getReaderContactlessFloorLimit(), 0, dynamicReaderLimits[i].paywaveFloorLimit, 0, Math.min(dynamicReaderLimitEntity.getReaderContactlessFloorLimit().length, dynamicReaderLimits[i].paywaveFloorLimit.length));
        }

        // Selector 0x01 is what separates this table from the one written by
        // setDynamicReaderLimitListForExpressPay.
        if (mEmvL2.setDrl(dynamicReaderLimits, 0x01) != 1) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Same conversion and control-byte layout as setDynamicReaderLimitList; only the selector
     * passed to setDrl differs (0x02).
     */
    @Override
    public int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> _drlList) {
        if (_drlList == null || _drlList.size() == 0) {
            return -2;
        }

        DynamicReaderLimit[] dynamicReaderLimits = new DynamicReaderLimit[_drlList.size()];
        DynamicReaderLimitEntity dynamicReaderLimitEntity;

        for (int i = 0; i < dynamicReaderLimits.length; ++i) {
            dynamicReaderLimitEntity = _drlList.get(i);
            dynamicReaderLimits[i] = new DynamicReaderLimit();
            dynamicReaderLimits[i].appProgIDlen = (byte) dynamicReaderLimitEntity.getAppProgID().length;
            System.arraycopy(dynamicReaderLimitEntity.getAppProgID(), 0, dynamicReaderLimits[i].appProgID, 0, Math.min(dynamicReaderLimitEntity.getAppProgID().length, dynamicReaderLimits[i].appProgID.length));
            dynamicReaderLimits[i].paywaveRCP[0] |= (dynamicReaderLimitEntity.isStatusCheck() ? 1 : 0) << 7;
            dynamicReaderLimits[i].paywaveRCP[0] |= (dynamicReaderLimitEntity.isAuthOfZeroCheck() ? 1 : 0) << 6;
            dynamicReaderLimits[i].paywaveRCP[0] |= ((dynamicReaderLimitEntity.getAuthOfZeroCheckOption() > 0 ? 1 : 0) << 5);
            dynamicReaderLimits[i].paywaveRCP[0] |= ((dynamicReaderLimitEntity.isReaderContactlessTransLimitCheck() ? 1 : 0) << 4);
            dynamicReaderLimits[i].paywaveRCP[0] |= ((dynamicReaderLimitEntity.isReaderCVMReqLimitCheck() ? 1 : 0) << 3);
            dynamicReaderLimits[i].paywaveRCP[0] |= ((dynamicReaderLimitEntity.isReaderContactlessFloorLimitCheck() ? 1 : 0) << 2);
            dynamicReaderLimits[i].paywaveRCP[0] |= 0x03;
            System.arraycopy(dynamicReaderLimitEntity.getReaderContactlessTransLimit(), 0, dynamicReaderLimits[i].paywaveTransLimit, 0, Math.min(dynamicReaderLimitEntity.getReaderContactlessTransLimit().length, dynamicReaderLimits[i].paywaveTransLimit.length));
            System.arraycopy(dynamicReaderLimitEntity.getReaderCVMReqLimit(), 0, dynamicReaderLimits[i].paywaveCVMLimit, 0, Math.min(dynamicReaderLimitEntity.getReaderCVMReqLimit().length, dynamicReaderLimits[i].paywaveCVMLimit.length));
            System.arraycopy(dynamicReaderLimitEntity.getReaderContactlessFloorLimit(), 0, dynamicReaderLimits[i].paywaveFloorLimit, 0, Math.min(dynamicReaderLimitEntity.getReaderContactlessFloorLimit().length, dynamicReaderLimits[i].paywaveFloorLimit.length));
        }

        if (mEmvL2.setDrl(dynamicReaderLimits, 0x02) != 1) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Same element types, order and stop-at-first-failure codes as setAidParaList, with CapkEntity
     * encoded by capkEntityToTlv and each record stored through setCapk.
     */
    @Override
    public synchronized <T> int setCAPKList(List<T> _capkList) {
        LogUtils.info("call setCAPKList");
        if (_capkList == null || _capkList.size() == 0) {
            return -2;
        }

        byte[] capkTemp;
        for (T capkPara : _capkList) {
            if (capkPara instanceof byte[]) {
                capkTemp = (byte[]) capkPara;
            } else if (capkPara instanceof CapkEntity) {
                capkTemp = ByteUtils.hexString2ByteArray(capkEntityToTlv((CapkEntity) capkPara));
            } else if (capkPara instanceof String) {
                capkTemp = ByteUtils.hexString2ByteArray((String) capkPara);
            } else {
                return -2;
            }
            if (mEmvL2.setCapk(capkTemp, capkTemp.length) != 1) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Encodes one CAPK as concatenated TLVs in a fixed order: RID, index, expiry, hash indicator,
     * algorithm indicator, modulus, exponent and checksum. The index and the two indicators are
     * cast to a single byte, which tlvToCapkEntity parses back as hex: index 146 is written as
     * 0x92 and read as 146.
     */
    private String capkEntityToTlv(CapkEntity capkEntity) {
        return (ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getRid()))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) capkEntity.getCapkIdx()})) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getExpireDate()))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) capkEntity.getHashInd()})) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) capkEntity.getArithInd()})) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getModulus()))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getExponent()))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkEntity.getCheckSum()))))
                .toUpperCase();
    }

    /**
     * Returns null for a null or empty tag list without calling the kernel. FROM_CARD asks
     * getIccReadTLV for card data; any other source, null included, asks for kernel data. A null
     * result is logged and returned as it is.
     */
    @Override
    public byte[] getTlv(byte[] tagList, EmvDataSourceEnum emvDataSourceEnum) {
        LogUtils.info("call getTlv");
        if (tagList != null && tagList.length != 0) {
            LogUtils.debug("tag {} form {}", ByteUtils.byteArray2HexString(tagList),
                    emvDataSourceEnum == EmvDataSourceEnum.FROM_CARD ? "card" : "kernel");
            byte[] retValue = mEmvL2.getIccReadTLV(tagList, emvDataSourceEnum == EmvDataSourceEnum.FROM_CARD);
            if (retValue != null) {
                LogUtils.debug("tag {}," + "data {}", ByteUtils.byteArray2HexString(tagList), ByteUtils.byteArray2HexString(retValue));
            } else {
                LogUtils.debug("data null");
            }
            return retValue;
        }
        return null;
    }

    /**
     * Returns -2 for a null or empty tag or a null value; an empty value is passed on with length
     * 0. A kernel answer of 1 becomes 0, and anything else becomes -1.
     */
    @Override
    public int setTlv(byte[] _tag, byte[] _value) {
        LogUtils.info("call setTlv");
        if (_tag == null || _tag.length == 0 || _value == null) {
            return -2;
        }
        return mEmvL2.setIccConfigTLV(_tag, _value, _value.length) == 1 ? 0 : -1;
    }

    /**
     * Posts a card-log read: after power-on it runs emvProcessFlow1 with procType 4, then fetches
     * the records and their format through readEcLog. Success finishes with 0 and emvLog holding
     * one parsed entity per record. A null record list finishes with -1, a failed flow with its
     * mapped code, and a failed power-on with -8014.
     */
    @Override
    public int getEmvCardLog(final EmvChannelTypeEnum emvChannelTypeEnum, final OnEmvProcessListener emvProcessListener) {
        LogUtils.info("call getEmvCardLog");
        if (emvProcessListener == null || emvChannelTypeEnum == null) {
            return -2;
        }


        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsCancel = false;
                mIsRf = (emvChannelTypeEnum == EmvChannelTypeEnum.FROM_PICC);
                mEmvProcessListener = emvProcessListener;
                if (!powerOn()) {
                    Bean req = new Bean();
                    req.event = LocalEvent.PROCESS_FINISH;
                    req.retCode = -8014;
                    req.entity = null;
                    emvListenerDeal(req, mEmvProcessListener);
                    return;
                }

                EmvTransData emvTransData = new EmvTransData();
                // Raw kernel values are set here instead of going through innerEmvTransDataMapper:
                // channelType is 0 for FROM_ICC and 1 otherwise.
                emvTransData.procType = 4;
                emvTransData.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(emvChannelTypeEnum) ? 0 : 1);
                int libRet = mEmvL2.emvProcessFlow1(emvTransData, mEmvL2ProcessListener);
                libRet = emvResultMapper(libRet, false, false);
                if (libRet == 0) {
                    // readEcLog fills this 100-byte buffer with the tag-and-length list that
                    // getEcLogByFormat walks for every record.
                    byte[] logFormat = new byte[100];
                    List<byte[]> ecLogList = mEmvL2.readEcLog(mIsRf, logFormat);
                    if (ecLogList != null) {
                        LogUtils.debug("logFormat {}", ByteUtils.byteArray2HexString(logFormat));
                        List<EmvCardLogEntity> emvCardLogList = new ArrayList<>();
                        for (byte[] log : ecLogList) {
                            LogUtils.debug("log {}", ByteUtils.byteArray2HexString(log));
                            emvCardLogList.add(getEcLogByFormat(logFormat, log));
                        }
                        EmvProcessResultEntity emvProcessResultEntity = new EmvProcessResultEntity();
                        emvProcessResultEntity.emvLog = emvCardLogList;
                        Bean req = new Bean();
                        req.event = LocalEvent.PROCESS_FINISH;
                        req.retCode = 0;
                        req.entity = emvProcessResultEntity;
                        emvListenerDeal(req, mEmvProcessListener);
                    } else {
                        Bean req = new Bean();
                        req.event = LocalEvent.PROCESS_FINISH;
                        req.retCode = -1;
                        req.entity = null;
                        emvListenerDeal(req, mEmvProcessListener);
                    }
                } else {
                    Bean req = new Bean();
                    req.event = LocalEvent.PROCESS_FINISH;
                    req.retCode = libRet;
                    req.entity = null;
                    emvListenerDeal(req, mEmvProcessListener);
                }
            }
        });
        return 0;
    }

    /**
     * Same sequence and result codes as getEmvCardLog, but the records come from readEcLoadLog,
     * are parsed by getEcLoadLogByFormat, are logged field by field and are returned in
     * emvLoadLog.
     */
    @Override
    public int getEmvCardLoadLog(final EmvChannelTypeEnum emvChannelTypeEnum, final OnEmvProcessListener emvProcessListener) {
        LogUtils.info("call getEmvCardLoadLog");
        if (emvProcessListener == null || emvChannelTypeEnum == null) {
            return -2;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsCancel = false;
                mIsRf = (emvChannelTypeEnum == EmvChannelTypeEnum.FROM_PICC);
                mEmvProcessListener = emvProcessListener;

                if (!powerOn()) {
                    Bean req = new Bean();
                    req.event = LocalEvent.PROCESS_FINISH;
                    req.retCode = -8014;
                    req.entity = null;
                    emvListenerDeal(req, mEmvProcessListener);
                    return;
                }

                EmvTransData emvTransData = new EmvTransData();
                emvTransData.procType = 4;
                emvTransData.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(emvChannelTypeEnum) ? 0 : 1);
                int mLibRet = mEmvL2.emvProcessFlow1(emvTransData, mEmvL2ProcessListener);
                mLibRet = emvResultMapper(mLibRet, false, false);
                if (mLibRet == 0) {
                    byte[] logFormat = new byte[100];
                    List<byte[]> booksList = mEmvL2.readEcLoadLog(mIsRf, logFormat);
                    if (booksList != null) {
                        LogUtils.debug("logFormat {}", ByteUtils.byteArray2HexString(logFormat));
                        List<EmvCardLoadLogEntity> cardLoadLogList = new ArrayList<>();
                        for (byte[] b : booksList) {
                            LogUtils.debug("log {}", ByteUtils.byteArray2HexString(b));
                            EmvCardLoadLogEntity emvCardLoadLogEntity = getEcLoadLogByFormat(logFormat, b);
                            cardLoadLogList.add(emvCardLoadLogEntity);
                            LogUtils.debug("TransDate {}", emvCardLoadLogEntity.getTransDate());
                            LogUtils.debug("TransTime {}", emvCardLoadLogEntity.getTransTime());
                            LogUtils.debug("CntCode {}", emvCardLoadLogEntity.getCntCode());
                            LogUtils.debug("", emvCardLoadLogEntity.getMerName());
                            LogUtils.debug("", emvCardLoadLogEntity.getP1());
                            LogUtils.debug("", emvCardLoadLogEntity.getP2());
                            LogUtils.debug("before {}", emvCardLoadLogEntity.getBefore());
                            LogUtils.debug("after {}", emvCardLoadLogEntity.getAfter());
                        }
                        EmvProcessResultEntity emvProcessResultEntity = new EmvProcessResultEntity();
                        emvProcessResultEntity.emvLoadLog = cardLoadLogList;
                        Bean req = new Bean();
                        req.event = LocalEvent.PROCESS_FINISH;
                        req.retCode = 0;
                        req.entity = emvProcessResultEntity;
                        emvListenerDeal(req, mEmvProcessListener);
                    } else {
                        Bean req = new Bean();
                        req.event = LocalEvent.PROCESS_FINISH;
                        req.retCode = -1;
                        req.entity = null;
                        emvListenerDeal(req, mEmvProcessListener);
                    }
                } else {
                    Bean req = new Bean();
                    req.event = LocalEvent.PROCESS_FINISH;
                    req.retCode = mLibRet;
                    req.entity = null;
                    emvListenerDeal(req, mEmvProcessListener);
                }
            }
        });
        return 0;
    }

    /**
     * Decodes one log record using the format list, where each entry is a tag followed by a
     * one-byte value length and the record holds the values back to back in the same order. A tag
     * takes two bytes when its first byte has all five low bits set. Example: format entries 9F 02
     * 06 then 9A 03 take record bytes 0-5 as amt and bytes 6-8 as transDate. Returns null if
     * either array is null.
     */
    private EmvCardLogEntity getEcLogByFormat(byte[] logFormat, byte[] log) {
        EmvCardLogEntity emvCardLogEntity = null;
        if ((logFormat == null) || (log == null)) {
            return null;
        }
        emvCardLogEntity = new EmvCardLogEntity();
        byte[] tag;
        int index = 0;
        int valueIndex = 0;
        int nextValueIndex;
        while (valueIndex < log.length) {
            // A zero tag byte ends the format list; the loop also stops once the record is used
            // up.
            if (logFormat[index] == 0x00)
                break;
            int tagLen = (logFormat[index] & 0x1F) == 0x1F ? 2 : 1;
            tag = Arrays.copyOfRange(logFormat, index, index + tagLen);
            // The value ends where the next value starts, so both indexes move forward together.
            nextValueIndex = valueIndex + logFormat[index + tagLen];
            byte[] value = Arrays.copyOfRange(log, valueIndex, nextValueIndex);
            index += tagLen + 1;
            valueIndex = nextValueIndex;

            if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {
                // The stored date is the hex digits of the value with "20" placed in front.
                emvCardLogEntity.transDate = "20" + ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x21})) {
                emvCardLogEntity.transTime = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x02})) {
                emvCardLogEntity.amt = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x03})) {
                emvCardLogEntity.otherAmt = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x1A})) {
                emvCardLogEntity.cntCode = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{})) {
                emvCardLogEntity.curCode = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x4E})) {
                // merName keeps raw bytes, while every other recognised field becomes a hex
                // string. Unrecognised tags are skipped but still advance both indexes.
                emvCardLogEntity.merName = value;
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9C})) {
                emvCardLogEntity.serveType = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x36})) {
                emvCardLogEntity.atc = ByteUtils.byteArray2HexString(value);
            }
        }
        return emvCardLogEntity;
    }

    /**
     * Load records begin with a fixed 14-byte header. Byte 0 goes to p1 and byte 1 to p2 as
     * unpadded hex (0x05 gives "5"), bytes 2-7 go to before and bytes 8-13 to after. Tagged values
     * follow from offset 14 and are decoded with the same format rules as getEcLogByFormat.
     */
    private EmvCardLoadLogEntity getEcLoadLogByFormat(byte[] logFormat, byte[] log) {
        EmvCardLoadLogEntity emvCardLoadLogEntity = null;
        if ((logFormat == null) || (log == null)) {
            return null;
        }
        emvCardLoadLogEntity = new EmvCardLoadLogEntity();
        byte[] tag;
        // copyOfRange zero-fills past the end of the source, so a record shorter than 14 bytes
        // yields zero-padded header fields and no tagged values.
        byte[] value = Arrays.copyOfRange(log, 0, 14);
        emvCardLoadLogEntity.p1 = Integer.toHexString(value[0] & 0xFF);
        emvCardLoadLogEntity.p2 = Integer.toHexString(value[1] & 0xFF);
        emvCardLoadLogEntity.before = ByteUtils.byteArray2HexString(Arrays.copyOfRange(value, 2, 8));
        emvCardLoadLogEntity.after = ByteUtils.byteArray2HexString(Arrays.copyOfRange(value, 8, 14));
        int valueIndex = 14;
        int formatIndex = 0;
        int start;
        // start marks the current value's offset; the loop ends when it reaches the record's end
        // or the format list reaches a zero byte.
        while ((start = valueIndex) < log.length) {
            if (logFormat[formatIndex] == 0x00)
                break;
            int tagLen = (logFormat[formatIndex] & 0x1F) == 0x1F ? 2 : 1;
            tag = Arrays.copyOfRange(logFormat, formatIndex, formatIndex + tagLen);
            valueIndex = start + logFormat[formatIndex + tagLen];
            value = Arrays.copyOfRange(log, start, valueIndex);
            formatIndex += tagLen + 1;

            if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {
                emvCardLoadLogEntity.transDate = "20" + ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x21})) {
                emvCardLoadLogEntity.transTime = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x1A})) {
                emvCardLoadLogEntity.cntCode = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x4E})) {
                emvCardLoadLogEntity.merName = value;
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x36})) {
                emvCardLoadLogEntity.atc = ByteUtils.byteArray2HexString(value);
            }
        }
        return emvCardLoadLogEntity;
    }

    /**
     * Returns 0 whatever the kernel does.
     */
    @Override
    public int clearLog() {
        mEmvL2.clearLog();
        return 0;
    }

    /**
     * Posts a balance query: a procType 3 flow, after which kernel tags 9F51 and 9F79 fill
     * currencyCode and ecBalance, and DF71 and DF79 fill the second pair. Only the listener is
     * null-checked: a null channel runs with mIsRf false and kernel channel 1.
     */
    @Override
    public int emvGetEcBalance(final EmvChannelTypeEnum emvChannelTypeEnum, final OnEmvProcessListener emvProcessListener) {
        LogUtils.info("call emvGetEcBalance");
        if (emvProcessListener == null) {
            return -2;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsCancel = false;
                mIsRf = emvChannelTypeEnum == EmvChannelTypeEnum.FROM_PICC;
                mEmvProcessListener = emvProcessListener;

                if (!powerOn()) {
                    Bean req = new Bean();
                    req.event = LocalEvent.PROCESS_FINISH;
                    req.retCode = -8014;
                    req.entity = null;
                    emvListenerDeal(req, mEmvProcessListener);
                    return;
                }

                EmvTransData emvTransData = new EmvTransData();
                emvTransData.procType = 3;
                emvTransData.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(emvChannelTypeEnum) ? 0 : 1);
                int mLibRet = mEmvL2.emvProcessFlow1(emvTransData, mEmvL2ProcessListener);
                mLibRet = emvResultMapper(mLibRet, false, false);
                if (mLibRet == 0) {
                    EmvProcessResultEntity emvProcessResultEntity = new EmvProcessResultEntity();
                    // These reads take kernel data (false) after the flow ends; an absent tag
                    // leaves its entity field unset.
                    byte[] currcyCode = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x51}, false);
                    byte[] balance = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x79}, false);
                    LogUtils.debug("balance {}", ByteUtils.byteArray2HexString(balance));
                    if (currcyCode != null) {
                        emvProcessResultEntity.currencyCode = currcyCode;
                    }
                    if (balance != null) {
                        emvProcessResultEntity.ecBalance = balance;
                    }
                    //解析双账户有效时的第二账户信息
                    byte[] currencyCode1 = mEmvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x71}, false);
                    byte[] balance1 = mEmvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x79}, false);
                    if (currencyCode1 != null) {
                        emvProcessResultEntity.secondCurrencyCode = currencyCode1;
                    }
                    if (balance1 != null) {
                        emvProcessResultEntity.secondEcBalance = balance1;
                    }
                    Bean req = new Bean();
                    req.event = LocalEvent.PROCESS_FINISH;
                    req.retCode = 0;
                    req.entity = emvProcessResultEntity;
                    emvListenerDeal(req, mEmvProcessListener);
                } else {
                    Bean req = new Bean();
                    req.event = LocalEvent.PROCESS_FINISH;
                    req.retCode = mLibRet;
                    req.entity = null;
                    emvListenerDeal(req, mEmvProcessListener);
                }
            }
        });
        return 0;
    }

    /**
     * The kernel receives the amount exactly as given, while mTransAmount keeps a 12-character
     * padded copy for the text comparison with the 12-digit limit: "5000" is saved as
     * "000000005000".
     */
    @Override
    public void onSetRequestAmountResponse(String _amount) {
        LogUtils.info("call onSetRequestAmountResponse");
        //将交易金额保存起来，在处理银联非接卡小额免密的时候用到
        mTransAmount = leftPad(_amount, 12, '0');
        mEmvL2.onSetRequestAmountResponse(_amount);
    }

    /**
     * Like the other onSetXxxResponse methods, this calls the kernel on the caller's thread
     * instead of posting to mHandler. A posted runnable would wait behind the runnable that is
     * running emvProcessFlow1.
     */
    @Override
    public void onSetSelAppResponse(int _index) {
        LogUtils.info("call onSetSelAppResponse");
        mEmvL2.onSetSelAppResponse(_index);
    }

    @Override
    public void onSetConfirmEcSwitchResponse(boolean _isAccept) {
        LogUtils.info("call onSetConfirmEcSwitchResponse");
        mEmvL2.onSetConfirmEcSwitchResponse(_isAccept);
    }

    @Override
    public void onSetConfirmCardNoResponse(boolean _isAccept) {
        LogUtils.info("call onSetConfirmCardNoResponse");
        mEmvL2.onSetConfirmCardNoResponse(_isAccept);
    }

    @Override
    public void onSetCertVerifyResponse(boolean _isAccept) {
        LogUtils.info("call onSetCertVerifyResponse");
        mEmvL2.onSetCertVerifyResponse(_isAccept);
    }

    @Override
    public void onSetRemoveCardResponse() {
        LogUtils.info("call onSetRemoveCardResponse");
        mEmvL2.onSetRemoveCardResponse();
    }

    /**
     * Completes a flow that ended in REQUEST_ONLINE, on the worker thread. emvProcessFlow2 gets
     * the host result, then judgeIssuerAuthErr picks the final code. A success becomes -8026 or 0,
     * both with the script result attached. A failure becomes -8022 or the mapped code, both
     * without an entity.
     */
    @Override
    public void onSetOnlineProcResponse(final int _respCode, final EmvOnlineResultEntity _onlineResult) {
        LogUtils.info("call onSetOnlineProcResponse");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] rejCode = null;
                byte[] authCode = null;
                byte[] recvF55 = null;
                if (_onlineResult != null) {
                    LogUtils.debug("", _onlineResult.getRejCode());
                    LogUtils.debug("authCode {}", _onlineResult.getAuthCode());
                    LogUtils.debug("recvF55 {}", ByteUtils.byteArray2HexString(_onlineResult.getRecvField55()));
                    // Reject and auth codes are sent as the string's bytes in the platform
                    // charset, and a null or empty string is sent as null.
                    rejCode = !TextUtils.isEmpty(_onlineResult.getRejCode()) ? _onlineResult.getRejCode().getBytes() : null;
                    authCode = !TextUtils.isEmpty(_onlineResult.getAuthCode()) ? _onlineResult.getAuthCode().getBytes() : null;
                    recvF55 = _onlineResult.getRecvField55();
                }
                // _respCode 0 is passed to the kernel as 1, and any other value as 0.
                int iRet = mEmvL2.emvProcessFlow2((byte) (_respCode == 0 ? 1 : 0), rejCode, authCode, recvF55);
                LogUtils.debug("", iRet);
                iRet = emvResultMapper(iRet, false, false);
                //获取脚本执行结果
                byte[] scriptResult = mEmvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x31}, false);
                LogUtils.debug("scriptResult {}", ByteUtils.byteArray2HexString(scriptResult));
                EmvProcessResultEntity emvProcessResultEntity = new EmvProcessResultEntity();
                // An empty script result is left out, so scriptResult stays unset instead of
                // holding a zero-length array.
                if (scriptResult != null && scriptResult.length > 0) {
                    emvProcessResultEntity.scriptResult = scriptResult;
                }

                if (iRet == 0) {
                    //判断发卡行认证是否错误
                    if (judgeIssuerAuthErr()) {
                        Bean req = new Bean();
                        req.event = LocalEvent.PROCESS_FINISH;
                        req.retCode = -8026;
                        req.entity = emvProcessResultEntity;
                        emvListenerDeal(req, mEmvProcessListener);
                    } else {
                        //发卡行认证成功或者未执行发卡行认证，均通知为交易成功
                        Bean req = new Bean();
                        req.event = LocalEvent.PROCESS_FINISH;
                        req.retCode = 0;
                        req.entity = emvProcessResultEntity;
                        emvListenerDeal(req, mEmvProcessListener);
                    }
                } else {
                    //判断发卡行认证是否错误
                    if (judgeIssuerAuthErr()) {
                        Bean req = new Bean();
                        req.event = LocalEvent.PROCESS_FINISH;
                        req.retCode = -8022;
                        req.entity = null;
                        emvListenerDeal(req, mEmvProcessListener);
                    } else {
                        //发卡行认证成功或者未执行发卡行认证，均通知映射后的交易结果
                        Bean req = new Bean();
                        req.event = LocalEvent.PROCESS_FINISH;
                        req.retCode = iRet;
                        req.entity = null;
                        emvListenerDeal(req, mEmvProcessListener);
                    }
                }
            }
        });
    }

    @Override
    public void onSetPinInputResponse(boolean _isInputed, boolean _isBypass) {
        LogUtils.info("call onSetPinInputResponse");
        mEmvL2.onSetPinInputResponse(_isInputed, _isBypass);
    }

    /**
     * The powerOn result is not checked; the kernel gets the answer whether or not the card came
     * back.
     */
    @Override
    public void onSetReadCardAgainResponse(boolean _isAccept) {
        LogUtils.info("call onSetReadCardAgainResponse");
        powerOn();//回调重新读卡时已下电，这里重新上电
        mEmvL2.onSetReadCardAgainResponse(_isAccept);
    }

    /**
     * _isContinue is not forwarded; the kernel always receives true.
     */
    @Override
    public void onSetAfterFinalSelectedAppResponse(boolean _isContinue) {
        LogUtils.info("call onSetAfterFinalSelectedAppResponse");
        mEmvL2.onSetAfterFinalSelectedAppResponse(true); //继续交易
    }

    @Override
    public void onSetPromptResponse(boolean _isContinue) {
        LogUtils.info("call onSetPromptResponse");
        mEmvL2.onSetPromptResponse(_isContinue);
    }

    /**
     * Table deletes share the object lock with the loaders, so a delete cannot run in the middle
     * of a load made through these methods.
     */
    @Override
    public synchronized void delAllAid() {
        LogUtils.info("call delAllAid");
        mEmvL2.delAllAid();
    }

    @Override
    public synchronized void delAllCapk() {
        LogUtils.info("call delAllCapk");
        mEmvL2.delAllCapk();
    }

    /**
     * Returns false for a null AID without calling the kernel; otherwise it returns true only when
     * the kernel answers 1.
     */
    @Override
    public synchronized boolean delOneAid(byte[] _aid) {
        LogUtils.info("call delOneAid");
        return _aid != null && mEmvL2.delOneAid(_aid, _aid.length) == 1;
    }

    /**
     * Same rule as delOneAid, applied to a null RID.
     */
    @Override
    public synchronized boolean delOneCapk(byte[] _rid, int _capkIndex) {
        LogUtils.info("call delOneCapk");
        return _rid != null && mEmvL2.delOneCapk(_rid, _capkIndex) == 1;
    }


    /**
     * Reads each hex tag from kernel data and appends tag-length-value for every tag with a
     * non-empty value; missing tags are simply omitted. The encoded total must fit the 512-byte
     * buffer, or ByteBuffer.put throws BufferOverflowException.
     */
    @Override
    public String getTlvByTags(String[] tagList) {
        ByteBuffer buffer = ByteBuffer.allocate(512);
        for (String s : tagList) {
            byte[] value = getTlv(ByteUtils.hexString2ByteArray(s), EmvDataSourceEnum.FROM_KERNEL);
            if (value != null && value.length > 0) {
                buffer.put(TlvUtils.getTLVData(s, value));
            }
        }
        // Only the bytes written so far, up to the buffer position, are converted to hex.
        return ByteUtils.byteArray2HexString(Arrays.copyOfRange(buffer.array(), 0, buffer.position()));
    }

    /**
     * The kernel code is used directly as an index into QpbocErrCodeEnum.values(). It must lie
     * between 0 and the last ordinal, or ArrayIndexOutOfBoundsException is thrown.
     */
    @Override
    public QpbocErrCodeEnum getQPBOCErrCode() {
        int err = mEmvL2.getQPBOCErrCode();
        return QpbocErrCodeEnum.values()[err];
    }

    @Override
    public void emvDebugLog(boolean isOpenEmvDebugLog) {
        mEmvL2.emvDebugLog(isOpenEmvDebugLog);
    }

    /**
     * Kernel mode 0 is reported as EMV; every other value is reported as MSD.
     */
    @Override
    public EmvModeEnum getEmvContactlessMode() {
        if (mEmvL2.getEmvContectLessMode() == 0) {
            return EmvModeEnum.EMV;
        } else {
            return EmvModeEnum.MSD;
        }
    }

    @Override
    public boolean getSignNeed() {
        return mEmvL2.getSignNeed();
    }

    @Override
    public synchronized int getAidListNum() {
        return mEmvL2.getAidNum();
    }

    @Override
    public synchronized int getCapkListNum() {
        return mEmvL2.getCapkNum();
    }

    /**
     * A null kernel list returns null, and an empty one returns an empty list, whereas getCapkList
     * returns null for both. Each record is converted to hex and parsed by tlvToAidEntity.
     */
    @Override
    public synchronized List<AidEntity> getAidList() {
        List<AidEntity> aidList = new ArrayList<>();

        List<byte[]> srcList = mEmvL2.getAidList();
        if (srcList == null) {
            return null;
        }

        for (byte[] aidTemp : srcList) {
            aidList.add(tlvToAidEntity(ByteUtils.byteArray2HexString(aidTemp)));
        }
        return aidList;
    }

    /**
     * Rebuilds an AidEntity from one hex TLV record, looking each field up by its own tag and
     * using the first match; a missing tag leaves that setter uncalled. Most numeric fields are
     * parsed as hex, so 00001388 reads back as a floor limit of 5000. ASI and the four amount
     * limits go through Integer.valueOf and Long.valueOf in base 10. Text that is invalid in its
     * base throws NumberFormatException.
     */
    private AidEntity tlvToAidEntity(String aidTlv) {
        AidEntity aidEntity = new AidEntity();
        List<String> listAid = TlvUtils.decodingTLV(aidTlv, "");
        if (!listAid.isEmpty()) {
            aidEntity.setAid(listAid.get(0));
        }
        List<String> listAsi = TlvUtils.decodingTLV(aidTlv, "");
        if (!listAsi.isEmpty()) {
            aidEntity.setAsi(Integer.valueOf(listAsi.get(0)));
        }
        List<String> listAppVerNum = TlvUtils.decodingTLV(aidTlv, "");
        if (!listAppVerNum.isEmpty()) {
            aidEntity.setAppVerNum(listAppVerNum.get(0));
        }
        List<String> listTacDefault = TlvUtils.decodingTLV(aidTlv, "");
        if (!listTacDefault.isEmpty()) {
            aidEntity.setTacDefault(listTacDefault.get(0));
        }
        List<String> listTacOnline = TlvUtils.decodingTLV(aidTlv, "");
        if (!listTacOnline.isEmpty()) {
            aidEntity.setTacOnline(listTacOnline.get(0));
        }
        List<String> listTacDenial = TlvUtils.decodingTLV(aidTlv, "");
        if (!listTacDenial.isEmpty()) {
            aidEntity.setTacDenial(listTacDenial.get(0));
        }
        List<String> listFloorLimit = TlvUtils.decodingTLV(aidTlv, "");
        if (!listFloorLimit.isEmpty()) {
            aidEntity.setFloorLimit(Integer.parseInt(listFloorLimit.get(0), 16));
        }
        List<String> listThreshold = TlvUtils.decodingTLV(aidTlv, "");
        if (!listThreshold.isEmpty()) {
            aidEntity.setThreshold(Integer.parseInt(listThreshold.get(0), 16));
        }
        List<String> listMaxTarget = TlvUtils.decodingTLV(aidTlv, "");
        if (!listMaxTarget.isEmpty()) {
            aidEntity.setMaxTargetPercent(Integer.parseInt(listMaxTarget.get(0), 16));
        }
        List<String> listTarget = TlvUtils.decodingTLV(aidTlv, "");
        if (!listTarget.isEmpty()) {
            aidEntity.setTargetPercent(Integer.parseInt(listTarget.get(0), 16));
        }
        List<String> listDdol = TlvUtils.decodingTLV(aidTlv, "");
        if (!listDdol.isEmpty()) {
            aidEntity.setDDOL(listDdol.get(0));
        }
        List<String> listOnlinePinCap = TlvUtils.decodingTLV(aidTlv, "");
        if (!listOnlinePinCap.isEmpty()) {
            aidEntity.setOnlinePinCap(Integer.parseInt(listOnlinePinCap.get(0), 16));
        }
        List<String> listTransLimit = TlvUtils.decodingTLV(aidTlv, "");
        if (!listTransLimit.isEmpty()) {
            aidEntity.setTransLimit(Long.valueOf(listTransLimit.get(0)));
        }
        List<String> listCvmLimit = TlvUtils.decodingTLV(aidTlv, "");
        if (!listCvmLimit.isEmpty()) {
            aidEntity.setContactlessCvmLimit(Long.valueOf(listCvmLimit.get(0)));
        }
        List<String> listContactlessTransLimit = TlvUtils.decodingTLV(aidTlv, "");
        if (!listContactlessTransLimit.isEmpty()) {
            aidEntity.setContactlessTransLimit(Long.valueOf(listContactlessTransLimit.get(0)));
        }
        List<String> listContactlessFloorLimit = TlvUtils.decodingTLV(aidTlv, "");
        if (!listContactlessFloorLimit.isEmpty()) {
            aidEntity.setContactlessFloorLimit(Long.valueOf(listContactlessFloorLimit.get(0)));
        }
        return aidEntity;
    }

    /**
     * A null or empty kernel list both return null; otherwise every record is parsed by
     * tlvToCapkEntity.
     */
    @Override
    public synchronized List<CapkEntity> getCapkList() {
        List<CapkEntity> capkList = new ArrayList<>();

        List<byte[]> srcList = mEmvL2.getCapkList();
        if (srcList == null || srcList.size() == 0) {
            return null;
        }

        for (byte[] capkTemp : srcList) {
            capkList.add(tlvToCapkEntity(ByteUtils.byteArray2HexString(capkTemp)));
        }
        return capkList;
    }

    /**
     * Same lookup rule as tlvToAidEntity. Index, hash indicator and algorithm indicator are parsed
     * as hex integers; all other fields are kept as hex strings.
     */
    private CapkEntity tlvToCapkEntity(String capkTlv) {
        CapkEntity capkEntity = new CapkEntity();
        List<String> listRid = TlvUtils.decodingTLV(capkTlv, "");
        if (!listRid.isEmpty()) {
            capkEntity.setRid(listRid.get(0));
        }
        List<String> listCapkIdx = TlvUtils.decodingTLV(capkTlv, "");
        if (!listCapkIdx.isEmpty()) {
            capkEntity.setCapkIdx(Integer.parseInt(listCapkIdx.get(0), 16));
        }
        List<String> listExpireDate = TlvUtils.decodingTLV(capkTlv, "");
        if (!listExpireDate.isEmpty()) {
            capkEntity.setExpireDate(listExpireDate.get(0));
        }
        List<String> listHashInd = TlvUtils.decodingTLV(capkTlv, "");
        if (!listHashInd.isEmpty()) {
            capkEntity.setHashInd(Integer.parseInt(listHashInd.get(0), 16));
        }
        List<String> listArithInd = TlvUtils.decodingTLV(capkTlv, "");
        if (!listArithInd.isEmpty()) {
            capkEntity.setArithInd(Integer.parseInt(listArithInd.get(0), 16));
        }
        List<String> listModulus = TlvUtils.decodingTLV(capkTlv, "");
        if (!listModulus.isEmpty()) {
            capkEntity.setModulus(listModulus.get(0));
        }
        List<String> listExponent = TlvUtils.decodingTLV(capkTlv, "");
        if (!listExponent.isEmpty()) {
            capkEntity.setExponent(listExponent.get(0));
        }
        List<String> listCheckSum = TlvUtils.decodingTLV(capkTlv, "");
        if (!listCheckSum.isEmpty()) {
            capkEntity.setCheckSum(listCheckSum.get(0));
        }
        return capkEntity;
    }

    /**
     * Same element types, order and error codes as setAidParaList, but each record goes to the
     * kernel's newSetAid. The new* methods below mirror the older table methods one for one
     * through the kernel's new* calls.
     */
    @Override
    public synchronized <T> int newSetAidParaList(List<T> _aidList) {
        LogUtils.info("call newSetAidParaList");
        if (_aidList == null || _aidList.size() == 0) {
            return -2;
        }

        byte[] aidTmp;
        for (T aidPara : _aidList) {
            if (aidPara instanceof byte[]) {
                aidTmp = (byte[]) aidPara;
            } else if (aidPara instanceof AidEntity) {
                aidTmp = ByteUtils.hexString2ByteArray(aidEntityToTlv((AidEntity) aidPara));
            } else if (aidPara instanceof String) {
                aidTmp = ByteUtils.hexString2ByteArray((String) aidPara);
            } else {
                return -2;
            }

            if (mEmvL2.newSetAid(aidTmp, aidTmp.length) != 1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Same handling as setCAPKList, storing through newSetCapk.
     */
    @Override
    public synchronized <T> int newSetCAPKList(List<T> _capkList) {
        LogUtils.info("call newSetCAPKList");
        if (_capkList == null || _capkList.size() == 0) {
            return -2;
        }

        byte[] capkTemp;
        for (T capkPara : _capkList) {
            if (capkPara instanceof byte[]) {
                capkTemp = (byte[]) capkPara;
            } else if (capkPara instanceof CapkEntity) {
                capkTemp = ByteUtils.hexString2ByteArray(capkEntityToTlv((CapkEntity) capkPara));
            } else if (capkPara instanceof String) {
                capkTemp = ByteUtils.hexString2ByteArray((String) capkPara);
            } else {
                return -2;
            }
            if (mEmvL2.newSetCapk(capkTemp, capkTemp.length) != 1) {
                return -1;
            }
        }
        return 0;
    }


    @Override
    public synchronized void newDelAllAid() {
        LogUtils.info("call newDelAllAid");
        mEmvL2.newDelAllAid();
    }

    @Override
    public synchronized void newDelAllCapk() {
        LogUtils.info("call newDelAllCapk");
        mEmvL2.newDelAllCapk();
    }

    @Override
    public synchronized boolean newDelOneAid(byte[] _aid) {
        LogUtils.info("call newDelOneAid");
        return _aid != null && mEmvL2.newDelOneAid(_aid, _aid.length) == 1;
    }

    @Override
    public synchronized boolean newDelOneCapk(byte[] _rid, int _capkIndex) {
        LogUtils.info("call newDelOneCapk");
        return _rid != null && mEmvL2.newDelOneCapk(_rid, _capkIndex) == 1;
    }

    @Override
    public synchronized int newGetAidListNum() {
        return mEmvL2.newGetAidNum();
    }

    @Override
    public synchronized int newGetCapkListNum() {
        return mEmvL2.newGetCapkNum();
    }

    /**
     * A null list from newGetAidList returns null, and an empty one returns an empty list.
     */
    @Override
    public synchronized List<AidEntity> newGetAidList() {
        List<AidEntity> aidList = new ArrayList<>();
        List<byte[]> aidListSrc = mEmvL2.newGetAidList();

        if (aidListSrc == null) {
            return null;
        }

        for (byte[] aidTemp : aidListSrc) {
            aidList.add(tlvToAidEntity(ByteUtils.byteArray2HexString(aidTemp)));
        }
        return aidList;
    }

    /**
     * A null or empty list from newGetCapkList both return null.
     */
    @Override
    public synchronized List<CapkEntity> newGetCapkList() {
        List<CapkEntity> capkList = new ArrayList<>();

        List<byte[]> capkListTemp = mEmvL2.newGetCapkList();
        if (capkListTemp == null || capkListTemp.size() == 0) {
            return null;
        }

        for (byte[] capkTemp : capkListTemp) {
            capkList.add(tlvToCapkEntity(ByteUtils.byteArray2HexString(capkTemp)));
        }
        return capkList;
    }

    //判断当前选择的AID是否银联的
    private boolean isUnionPayAid() {
        // Reads the kernel value of tag 84, falls back to 9F06 when it is absent, and tests its
        // upper-case hex text. Only emvResultMapper calls this, for QPASS flows whose kernel code
        // would otherwise become -8019.
        byte[] dfName = getTlv(new byte[]{(byte) 0x84}, EmvDataSourceEnum.FROM_KERNEL);

        if (dfName == null) {
            dfName = getTlv(new byte[]{(byte) 0x9F, 0x06}, EmvDataSourceEnum.FROM_KERNEL);
        }
        return ByteUtils.byteArray2HexString(dfName).toUpperCase().contains("");
    }

    /*
     * 功能:过滤交易结果，业务无需关心
     * param 交易原始结果
     * param 本次交易是否支持电子现金
     * param 本次交易是否快速支付(QPASS)流程
     * return 映射后的结果码
     */
    private int emvResultMapper(int resultIn, boolean isEcTrans, boolean isQpassTrans) {
        // Kernel success codes (1, 202, 208-210, 212-214, 302, 305) become 0. Codes 201, 211 and
        // 301 become -8006 with isEcTrans, -8007 without, and -8002 in any QPASS flow. Codes 203
        // and 303 become -8019. Negative codes fold into shared codes in pairs or groups, and any
        // unlisted code becomes -1. Example: 201 with isEcTrans true gives -8006, but with
        // isQpassTrans also true gives -8002.
        int resultOut;
        switch (resultIn) {
            case 1:
            case 202:
            case 208:
            case 209:
            case 210:
            case 212:
            case 213:
            case 214:
            case 302:
            case 305:
                resultOut = 0;
                break;
            case 201:
            case 211:
            case 301:
                // The QPASS check runs after the EC choice, so it always wins.
                resultOut = isEcTrans ? -8006 : -8007;
                if (isQpassTrans) {
                    resultOut = -8002;
                }
                break;
            case 203:
            case 303:
                resultOut = -8019;
                // isUnionPayAid is queried only for QPASS flows, because && stops at a false
                // isQpassTrans.
                if (isQpassTrans && isUnionPayAid()) {
                    resultOut = -8003;
                }
                break;
            case -321:
            case -301:
            case -229:
            case -220:
            case -202:
                resultOut = -8025;
                break;
            case -319:
            case -223:
                resultOut = -8001;
                break;
            case -242:
            case -109:
            case 306:
                resultOut = -8027;
                break;
            case -231:
                resultOut = -8015;
                break;
            case -316:
            case -215:
                resultOut = -8024;
                break;
            case -315:
            case -214:
                resultOut = -8013;
                break;
            case -314:
            case -213:
                resultOut = -8014;
                break;
            case -313:
            case -212:
                resultOut = -8029;
                break;
            case -312:
            case -211:
                resultOut = -8010;
                break;
            case -311:
            case -210:
                resultOut = -8020;
                break;
            case -310:
            case -304:
            case -302:
            case -222:
            case -219:
            case -209:
            case -203:
                resultOut = -8021;
                break;
            case -308:
            case -207:
                resultOut = -8012;
                break;
            case -307:
            case -306:
            case -305:
            case -206:
            case -205:
            case -204:
                resultOut = -8009;
                break;
            case -303:
            case -221:
                resultOut = -8028;
                break;
            case -225:
                resultOut = -8017;
                break;
            case -224:
                resultOut = -8016;
                break;
            default:
                resultOut = -1;
                break;
        }

        LogUtils.debug("resultFliter in {} out {}", resultIn, resultOut);

        return resultOut;
    }

    //判断是否发卡行认证错误
    private boolean judgeIssuerAuthErr() {
        //1、判断TVR第5字节的0x40位是否为1
        //2、判断TSI第1字节的0x10位是否为1
        boolean retValue;
        // Returns true only when both bits are set; a missing TVR or TSI counts as no error, and
        // vtvr[4] needs a TVR of at least five bytes. onSetOnlineProcResponse uses the result to
        // replace the flow2 outcome with -8026 or -8022.
        byte[] vtvr = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        if (vtvr != null && 0x40 == (vtvr[4] & 0x40)) {
            retValue = true;
        } else {
            retValue = false;
        }

        if (retValue) {
            byte[] tsi = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            if (tsi != null && 0x10 == (tsi[0] & 0x10)) {
                retValue = true;
            } else {
                retValue = false;
            }
        }

        return retValue;
    }

    //根据TVR、TSI及脚本执行结果判断脚本是否执行成功
    private boolean judgeScriptResultOK(byte[] scriptResult) {
        // Success needs TVR byte 5 bit 0x10 clear and TSI byte 1 bit 0x04 set before any script
        // entry is examined. A result shorter than five bytes fails, because the loop never sets
        // retValue to true. For 20 00 00 00 00 the test gives 0x20 & 0xF0 = 0x20 and passes.
        LogUtils.debug("scriptResult {}", ByteUtils.byteArray2HexString(scriptResult));
        boolean retValue;
        byte[] vtvr = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        LogUtils.debug("95 {}", ByteUtils.byteArray2HexString(vtvr));
        if (vtvr != null && 0x10 != (vtvr[4] & 0x10)) {
            retValue = true;
        } else {
            retValue = false;
        }

        if (retValue) {
            byte[] tsi = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            LogUtils.debug("", ByteUtils.byteArray2HexString(tsi));
            if (tsi != null && 0x04 == (tsi[0] & 0x04)) {
                retValue = true;
            } else {
                retValue = false;
            }
        }

        if (retValue) {
            //每个脚本执行结果为5个字节，判断每条结果首字节的高4bit是否为2
            int index = 0;
            retValue = false;
            // Trailing bytes beyond a multiple of five are never examined, since i counts only
            // whole five-byte results.
            for (int i = 0; i < scriptResult.length / 5; ++i, index += 5) {
                if ((scriptResult[index] & 0xF0) != 0x20) {
                    retValue = false;
                    break;
                }
                retValue = true;
            }
        }
        return retValue;
    }

    //将交易参数转换为内核交易数据
    private EmvTransData innerEmvTransDataMapper(EmvTransDataEntity transDataEntity) {
        // Copies the request into the kernel's EmvTransData. As a side effect it sets
        // mTransAmount, mIsSupportUnionPayConactlessQps and mUnionPayConactlessQpsLimit, which
        // judgeUnionPayContactlessQpsFreePwd reads later. Request fields that are null or empty
        // leave EmvTransData's defaults in place.
        EmvTransData emvTransData = new EmvTransData();

        if (transDataEntity.getAlgType() != null) {
            // Any non-null algorithm type other than RSA is sent as 1.
            emvTransData.algType = (byte) (EmvAlgorithmTypeEnum.RSA.equals(transDataEntity.getAlgType()) ? 0 : 1);  //安全算法类型
        }


        if (transDataEntity.getProcType() != null) {
            // FULL maps to 0, SIMPLE to 1 and QPASS to 2; any other value falls back to 0, like
            // FULL.
            switch (transDataEntity.getProcType()) {
                case FULL:
                    emvTransData.procType = 0;
                    break;
                case SIMPLE:
                    emvTransData.procType = 1;
                    break;
                case QPASS:
                    emvTransData.procType = 2;
                    break;
                default:
                    emvTransData.procType = 0;
                    break;
            }
        }
        if (!TextUtils.isEmpty(transDataEntity.getTraceNo())) {
            // The trace number is padded to eight hex digits and decoded to four bytes: 123
            // becomes 00000123, which is bytes 00 00 01 23. The amounts below are sent as ASCII
            // digits instead.
            emvTransData.traceNo = ByteUtils.hexString2ByteArray(leftPad(transDataEntity.getTraceNo(), 8, '0'));  //交易流水号
        }
        if (!TextUtils.isEmpty(transDataEntity.getTransAmt())) {
            // The amount is sent as twelve ASCII digit bytes, so 100 becomes "000000000100".
            emvTransData.transAmt = leftPad(transDataEntity.getTransAmt(), 12, '0').getBytes(); //交易金额
            mTransAmount = leftPad(transDataEntity.getTransAmt(), 12, '0');//记录交易金额，有些情况下需要判断此字段
        }
        if (!TextUtils.isEmpty(transDataEntity.getCashbackAmt())) {
            emvTransData.cashbackAmt = leftPad(transDataEntity.getCashbackAmt(), 12, '0').getBytes();    //返现金额
        }
        if (!TextUtils.isEmpty(transDataEntity.getTransDate())) {
            // Date and time are each padded to six hex digits and decoded to three bytes.
            emvTransData.transDate = ByteUtils.hexString2ByteArray(leftPad(transDataEntity.getTransDate(), 6, '0'));  //交易日期
        }
        if (!TextUtils.isEmpty(transDataEntity.getTransTime())) {
            emvTransData.transTime = ByteUtils.hexString2ByteArray(leftPad(transDataEntity.getTransTime(), 6, '0'));  //交易时间
        }
        if (transDataEntity.getMerName() != null) {
            // The merchant name is cut to at most 40 bytes; a shorter name is copied whole.
            int destLen = Math.min(transDataEntity.getMerName().length, 40);  //商户名称
            emvTransData.merName = Arrays.copyOfRange(transDataEntity.getMerName(), 0, destLen);
        }
        if (!TextUtils.isEmpty(transDataEntity.getMerId())) {
            emvTransData.merId = leftPad(transDataEntity.getMerId(), 15, '0').getBytes();     //商户号，char型，定长，15位，左补0
        }
        if (!TextUtils.isEmpty(transDataEntity.getTermId())) {
            emvTransData.termId = leftPad(transDataEntity.getTermId(), 8, '0').getBytes();    //终端号，char型，定长8位，左补0
        }

        emvTransData.b9C = transDataEntity.getB9C();   //交易类型
        emvTransData.isSupportEC = (byte) (transDataEntity.isSupportEC() ? 1 : 0);  //是否支持电子现金 1:是  0:否
        // The channel enum's ordinal is sent as the channel code.
        emvTransData.channelType = (byte) transDataEntity.getChannelType().ordinal();  //交易通道类型
        emvTransData.isForceOnline = (byte) (transDataEntity.isForceOnline() ? 1 : 0);  //是否强制联机 1
        emvTransData.isDefaultEC = (byte) (transDataEntity.isDefaultEC() ? 1 : 0);     //电子现金是否默认开启第一账户
        emvTransData.isSupportCDCVM = (byte) (transDataEntity.isSupportCDCVM() ? 1 : 0);   //是否支持闪付PIN交易
        emvTransData.isSupportQpassFreePwd = (byte) (transDataEntity.isSupportQpassFreePwd() ? 1 : 0);   //是否支持闪付免密交易

        //支持的快速支付类型, 每一位代表一个类型，b1-QPBOC b2-PAYWAVE b3-PAYPASS b4-AMEX b5-DISCOVER b6-JCB
        emvTransData.supportQpassTypes = -1;
        emvTransData.isQpbocForGlobal = (byte) (transDataEntity.isQpbocForGlobal ? 1 : 0);

        // The default of -1 sets every bit, so all types are allowed when the request gives no
        // list. A list starts from 0 and ORs in each entry: QPBOC and PAYPASS give 0x01 | 0x04 =
        // 0x05, and an empty array leaves 0.
        QpassEnum[] qpassEnums = transDataEntity.getQpassSupport();
        if (qpassEnums != null) {
            emvTransData.supportQpassTypes = 0;
            for (QpassEnum qpassEnum : qpassEnums) {
                switch (qpassEnum) {
                    case QPBOC:
                        emvTransData.supportQpassTypes |= 0x01;
                        break;
                    case PAYWAVE:
                        emvTransData.supportQpassTypes |= (0x01 << 1);
                        break;
                    case PAYPASS:
                        emvTransData.supportQpassTypes |= (0x01 << 2);
                        break;
                    case AMEX:
                        emvTransData.supportQpassTypes |= (0x01 << 3);
                        break;
                    case DISCOVER:
                        emvTransData.supportQpassTypes |= (0x01 << 4);
                        break;
                    case JCB:
                        emvTransData.supportQpassTypes |= (0x01 << 5);
                        break;
                    default:
                        break;
                }
            }
        }
        emvTransData.isSupportMasterContactQPS = (byte) (transDataEntity.isSupportMasterContactQPS ? 1 : 0);
        emvTransData.isSupportVisaContactQPS = (byte) (transDataEntity.isSupportVisaContactQPS ? 1 : 0);
        if (!TextUtils.isEmpty(transDataEntity.getMasterContactNoCvmLimit())) {
            emvTransData.masterContactNoCvmLimit = leftPad(transDataEntity.getMasterContactNoCvmLimit(), 12, '0').getBytes();
        }
        if (!TextUtils.isEmpty(transDataEntity.getVisaContactNoCvmLimit())) {
            emvTransData.visaContactNoCvmLimit = leftPad(transDataEntity.getVisaContactNoCvmLimit(), 12, '0').getBytes();
        }

        //设置是否支持银联非接小额免密
        mIsSupportUnionPayConactlessQps = transDataEntity.isSupportUnionPayConactlessQps();
        // The limit is overwritten only when the request supplies one; otherwise the value reset
        // by emvProcess stays.
        if (!TextUtils.isEmpty(transDataEntity.getUnionPayConactlessQpsLimit())) {
            mUnionPayConactlessQpsLimit = leftPad(transDataEntity.getUnionPayConactlessQpsLimit(), 12, '0');
        }

        return emvTransData;
    }

    /**
     * Returns -2 when aidLen is below 5 or the array holds fewer than 5 bytes; otherwise the
     * kernel's result is returned unmapped.
     */
    @Override
    public int selectAidFirst(boolean containAid, byte aidLen, byte[] aid) {
        if ((aidLen < 5) || (aid == null) || (aid.length < 5)) {
            return -2;
        }
        return mEmvL2.selectAidFirst(containAid, aidLen, aid);
    }

    @Override
    public void setPureImplOptions(byte optionadlFlag) {
        mEmvL2.setPureImplOptions(optionadlFlag);
    }

    /**
     * capab must hold at least five bytes (-2 otherwise). The kernel's return value is logged and
     * returned unmapped.
     */
    @Override
    public int setPureKernelCapab(byte[] capab) {
        if ((capab == null) || (capab.length < 5)) {
            return -2;
        }

        int ret = mEmvL2.setPureKernelCapab(capab);
        LogUtils.info("EmvService setPureKernelCapab {}", ret);
        return ret;
    }

    /**
     * Unlike setPureKernelCapab, this passes the kernel result through emvResultMapper.
     */
    @Override
    public int setContactAAC() {
        int ret = mEmvL2.setContactAAC();
        LogUtils.info("EmvService setContactAAC {}", ret);
        return emvResultMapper(ret, false, false);
    }

    /**
     * Creates a new ExternalReader on every call. For OUTER it registers a bridge on EmvL2 that
     * sends the first apduLen bytes of each kernel APDU through that reader with a timeout of
     * 10000. Offline PIN requests through the bridge return 0 without further action. For any
     * other type no bridge is registered, and powerOff uses the built-in field.
     */
    @Override
    public void initReader(ReaderTypeEnum type) {
        mReaderTypeEnum = type;
        mExternalReader = new ExternalReader();
        if (type == ReaderTypeEnum.OUTER) {
            EmvL2.setEmvExternalDevice(new EmvL2.EmvSmartPosExternal() {

                @Override
                public int smartPosApdu(byte[] apdu, int apduLen, byte[] recvApdu, int[] recvApduLen) {
                    int ret = mExternalReader.exchangeApdu(Arrays.copyOf(apdu, apduLen), recvApdu, recvApduLen, 10000);
                    return ret;
                }

                @Override
                public int offlinePin(byte[] pinData, int pinDataLen) {
                    return 0;
                }

            });
        }
    }

    /**
     * Same argument checks as selectAidFirst; the kernel's result is returned unmapped.
     */
    @Override
    public int contactlessAppendPureAidIntoKernel(byte aidLen, byte[] aid) {
        if ((aidLen < 5) || (aid == null) || (aid.length < 5)) {
            return -2;
        }

        return mEmvL2.contactlessAppendPureAidIntoKernel(aidLen, aid);
    }

    @Override
    public void setMbContactlessCheckPpseResponse(boolean isMbCard) {
        EmvL2.setMbcardCertSupport(isMbCard);
    }

    /**
     * Expects exactly seven bytes from the kernel: the first five become tvr and the last two tsi.
     * Null or any other length returns null.
     */
    @Override
    public PayWaveResultEntity getPayWaveResult() {
        byte[] result = mEmvL2.getPayWaveResult();
        byte[] tvr = new byte[5];
        byte[] tsi = new byte[2];

        if ((result == null) || (result.length != 7)) {
            return null;
        }

        LogUtils.debug("getPayWaveResult result {}", ByteUtils.byteArray2HexString(result));
        PayWaveResultEntity payWaveResultEntity = new PayWaveResultEntity();
        System.arraycopy(result, 0, tvr, 0, tvr.length);
        System.arraycopy(result, tvr.length, tsi, 0, tsi.length);
        payWaveResultEntity.tvr = tvr;
        payWaveResultEntity.tsi = tsi;
        LogUtils.debug("getPayWaveResult tvr {}", ByteUtils.byteArray2HexString(payWaveResultEntity.tvr));
        LogUtils.debug("getPayWaveResult tsi {}", ByteUtils.byteArray2HexString(payWaveResultEntity.tsi));
        return payWaveResultEntity;
    }

    /**
     * A null entity is ignored.
     */
    @Override
    public void setRupayParameter(RupayParameterEntity entity) {
        if (entity != null) {
            mEmvL2.setRupayParameter(entity.getCardUnlockFlag(), entity.getForCertification());
        }
    }

    @Override
    public void setRupayTransType(RupayTransType rupayTransType) {
        mEmvL2.setRupayTransType(rupayTransType.getTranType());
    }

    //判断是否银联卡，非接，小额免密
    private boolean judgeUnionPayContactlessQpsFreePwd() {
        //判断是否银联非接小额免密
        if (!mIsRf) {
            // Decides whether onCardHolderInputPin may skip the PIN request. Contact cards, and
            // cards with no tag 4F value, never qualify. After the AID text test, a 9F27 first
            // byte of exactly 0x40 qualifies at once. Otherwise the request's flag must be on and
            // mTransAmount must not exceed mUnionPayConactlessQpsLimit.
            return false;
        }
        byte[] dfNameByte = mEmvL2.getIccReadTLV(new byte[]{0x4F}, false);
        if (dfNameByte == null) {
            //没有AID
            return false;
        }
        LogUtils.debug("", ByteUtils.byteArray2HexString(dfNameByte));
        LogUtils.debug("mTransAmount {}", mTransAmount);
        LogUtils.debug("mUnionPayConactlessQpsLimit {}", mUnionPayConactlessQpsLimit);
        LogUtils.debug("mIsSupportUnionPayConactlessQps {}", mIsSupportUnionPayConactlessQps);

        if (!ByteUtils.byteArray2HexString(dfNameByte).toUpperCase().contains("")) {
            return false;
        }

        //离线批准
        byte[] verifyResultByte = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x27}, false);
        // This test runs before the flag and amount checks, so it qualifies whatever the request's
        // setting.
        if (verifyResultByte != null && verifyResultByte[0] == 0x40) {
            LogUtils.debug("offline approve, do not need cvm ");
            return true;
        }

        //判断AID，且开启了银联非接小额免密模式，且交易金额不大于其限额
        if ((ByteUtils.byteArray2HexString(dfNameByte).toUpperCase().contains("")
                || ByteUtils.byteArray2HexString(dfNameByte).toUpperCase().contains(""))
                && mIsSupportUnionPayConactlessQps && (mTransAmount.compareToIgnoreCase(mUnionPayConactlessQpsLimit) <= 0)) {
            // Reached when both texts are twelve digits, so text order matches numeric order:
            // 000000005000 against a limit of 000000010000 passes, while 000000015000 does not.
            LogUtils.debug("");
            return true;
        }
        return false;
    }

    //获取2磁道数据，兼容非接MSD
    private String getTk2Ex() {
        // Supplies the track text for getEmvCardDataInfo. For contactless cards in MSD mode, it
        // picks a source tag according to the AID in 4F. If neither AID branch applies or the
        // chosen tag is missing, it falls back to tag 57 as upper-case hex, or returns null.
        LogUtils.info("");
        if (mIsRf && (getEmvContactlessMode() == EmvModeEnum.MSD)) {
            //根据AID选择二磁道数据的来源
            byte[] dfNameByte = getTlv(new byte[]{0x4F}, EmvDataSourceEnum.FROM_KERNEL);
            if (dfNameByte != null) {
                if (ByteUtils.byteArray2HexString(dfNameByte).toUpperCase().contains("")) {
                    byte[] track2Byte = getTlv(ByteUtils.hexString2ByteArray(""), EmvDataSourceEnum.FROM_KERNEL);
                    if (track2Byte != null) {
                        LogUtils.info("");
                        String cardSnStr = ByteUtils.byteArray2HexString(track2Byte).toUpperCase();
                        if (cardSnStr.endsWith("")) {
                            cardSnStr = cardSnStr.substring(0, cardSnStr.length() - 1);
                        }
                        return cardSnStr;
                    }
                } else if (ByteUtils.byteArray2HexString(dfNameByte).toUpperCase().contains("")) {
                    byte[] track2Byte = getTlv(ByteUtils.hexString2ByteArray(""), EmvDataSourceEnum.FROM_KERNEL);
                    if (track2Byte != null) {
                        LogUtils.info("");
                        // This source holds character data, so it is read with new String instead
                        // of being hex-encoded.
                        String cardSnStr = new String(track2Byte).toUpperCase();
                        cardSnStr = cardSnStr.replace(";", "");//去掉磁道开始标记
                        cardSnStr = cardSnStr.replace("?", "");//去掉磁道结束标记
                        cardSnStr = cardSnStr.replace("=", "");//去掉磁道分隔标记
                        if (cardSnStr.endsWith("")) {
                            cardSnStr = cardSnStr.substring(0, cardSnStr.length() - 1);
                        }
                        return cardSnStr;
                    }
                }
            }
        }

        byte[] cardSn = getTlv(new byte[]{0x57}, EmvDataSourceEnum.FROM_KERNEL);
        if (cardSn != null) {
            String cardSnStr = ByteUtils.byteArray2HexString(cardSn).toUpperCase();
            if (cardSnStr.endsWith("")) {
                cardSnStr = cardSnStr.substring(0, cardSnStr.length() - 1);
            }
            return cardSnStr;
        } else {
            return null;
        }
    }

    /**
     * Builds card data from kernel values after a flow. The slot comes from mIsRf, the CSN from
     * getCardSn, the track from getTk2Ex and the card number from that track. Service code and
     * expiry are added only while isP2PE is false, and setICC(true) is set for both channels.
     */
    @Override
    public CardInfoEntity getEmvCardDataInfo() {
        CardInfoEntity entity = new CardInfoEntity();
        if (mIsRf) {
            entity.setCardExistslot(CardSlotTypeEnum.RF);
        } else {
            entity.setCardExistslot(CardSlotTypeEnum.ICC1);
        }
        entity.setCsn(getCardSn());
        String tk2 = getTk2Ex();
        entity.setTk2(tk2);
        if (!isP2PE) {
            entity.setServiceCode(TrackUtils.getServiceCode(tk2));
            entity.setExpiredDate(TrackUtils.getExpiredDate(tk2));
        }
        entity.setICC(true);
        entity.setCardNo(TrackUtils.getCardNo(tk2));

        return entity;
    }

    /*
     * 功能:设置paywave快速支付类型的流程不处理项
     * param EmvTransDataEntity
     *
     */
    private void setPaywavePassProcessRestrict(EmvTransDataEntity transEntity) {
        // For each restriction flag set in the request, writes 01 through setTlv before
        // emvProcessFlow1 runs. The setTlv result is not checked, and a null request does nothing.
        if (transEntity != null) {
            if (transEntity.isPaywaveCashPassProcessRestrict()) {
                LogUtils.info("setPaywavePassProcessRestrict Cash");
                byte[] tag = ByteUtils.hexString2ByteArray("");
                byte[] value = ByteUtils.hexString2ByteArray("01");
                setTlv(tag, value);
            }
            if (transEntity.isPaywaveCashBackPassProcessRestrict()) {
                LogUtils.info("setPaywavePassProcessRestrict CashBack");
                byte[] tag = ByteUtils.hexString2ByteArray("");
                byte[] value = ByteUtils.hexString2ByteArray("01");
                setTlv(tag, value);
            }
        }
    }

}
