/*
 * Builds and caches the terminal's device, card and EMV service objects behind the DeviceEngine
 * interface. Each getter loads an implementation class by name and constructs it through
 * reflection with the stored application context, plus a port number, card slot or app name where
 * one is passed. The result is kept in a static field or map, so every DeviceEngineImpl instance
 * shares the same objects. The class's static initialiser brings up the native Ddi layer once per
 * class load. A constructor must have supplied a non-null context before the EMV, scanner, face
 * and clock methods are used, or they throw IllegalStateException. The class also assembles
 * DeviceInfo from native calls, system properties and /proc/version, and runs app install and
 * uninstall on a shared executor.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.DesfireHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1PlusCardHandler;
import com.dorvovan.oaf.apiv3.card.ntag.NTAGCardHandler;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightEV1CardHandler;
import com.dorvovan.oaf.apiv3.device.beeper.Beeper;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.dorvovan.oaf.apiv3.device.led.LEDDriver;
import com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioDriver;
import com.dorvovan.oaf.apiv3.device.mdb.led.MdbLEDDriver;
import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriver;
import com.dorvovan.oaf.apiv3.device.numberkeyborad.NumberKeyborad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.printer.QueuePrinter;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner2;
import com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriver;
import com.dorvovan.oaf.apiv3.device.usbserial.UsbSerial;
import com.dorvovan.oaf.apiv3.emv.EmvHandler;
import com.dorvovan.oaf.apiv3.emv.EmvHandler2;
import com.dorvovan.oaf.apiv3.executor.ExecutorFactory;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;
import com.dorvovan.oaf.apiv3.jni.SmartPOSJni;
import com.dorvovan.oaf.apiv3.platform.Platform;
import com.xinguodu.ddiinterface.Ddi;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * All caches are static, so a second DeviceEngineImpl reuses the objects the first one built; each
 * getter locks on its own instance, not on the class.
 */
class DeviceEngineImpl implements DeviceEngine {

	/**
	 * One serial driver per port number; an entry is created on the first request for that port.
	 */
	private static Map<Integer, SerialPortDriver> sSerialPortDriverMap;
	/**
	 * One CPU card handler per slot; a null slot is rejected before this map is touched.
	 */
	private static Map<CardSlotTypeEnum, CPUCardHandler> sCpuCardHandlerMap;
	private static Map<CardSlotTypeEnum, MemoryCardHandler> sMemoryCardHandlerMap;
	/**
	 * EMV handlers keyed by app name, so each app name gets its own instance.
	 */
	private static Map <String, EmvHandler> sEmvHandlerMap;
	/**
	 * Kept apart from sEmvHandlerMap, so the same app name can hold one EmvHandler and one
	 * EmvHandler2 at the same time.
	 */
	private static Map <String, EmvHandler2> sEmvHandlerMap2;
	
	/**
	 * Each of these stays null until its getter first builds an instance successfully; a failed
	 * attempt leaves it null, so the next call tries again.
	 */
	private static Beeper sBeeper;
	private static LEDDriver sLedDriver;
	private static Printer sPrinter;
	private static QueuePrinter sQueuePrinter;
	private static CardReader sCardReader;
	private static M1CardHandler sM1CardHandler;
	private static DesfireHandler sDesfireHandler;
	private static PinPad sPinPad;
	private static NumberKeyborad sNumberKeyborad;
	private static Scanner sScanner;
	private static Scanner2 sScanner2;
	private static FaceDevice sFaceDevice;
	private static HSMDevice sHsmDevice;
	private static UltralightCCardHandler sUltralightCCardHandler;
	private static Rf15693CardHandler sRf15693CardHandler;
	private static Platform sPlatform;
	private static UsbSerial sUsbSerial;
	private static UltralightEV1CardHandler sUltralightEV1CardHandler;
	private static NTAGCardHandler sNTAGCardHandler;
	private static MdbLEDDriver sMdbLEDDriver;
	private static MdbSerialPortDriver sMdbSerialPortDriver;
	private static M1PlusCardHandler sM1PlusCardHandler;
	private static GpioDriver sGpioDriver;
	private static ExtPinPad sExtPinPad;
	/**
	 * Application context shared by all instances; a constructor given null leaves any context
	 * stored by an earlier instance in place.
	 */
	private static Context mContext;
	
	
	static {
		// Native system init and the timeout run once, when the class is first loaded, before any
		// constructor or getter can reach a device.
		Ddi.ddi_ddi_sys_init();
		Ddi.ddi_sys_set_timeout(30000);

		// Called only to create the JNI singleton early; the returned instance is not kept here.
		SmartPOSJni.getInstance();
		
		// Creates the shared executor early; installApp and uninstallApp later submit their work
		// to it.
		ExecutorFactory.getInstance();
		
		// The maps are created here rather than at declaration, in the same block that starts the
		// native layer.
		sSerialPortDriverMap = new HashMap<>();
		sCpuCardHandlerMap = new HashMap<>();
		sMemoryCardHandlerMap = new HashMap<>();
		sEmvHandlerMap = new HashMap<>();
		sEmvHandlerMap2 = new HashMap<>();
		mContext = null;
	}
	
	/**
	 * Stores the application context rather than the passed one, so cached device objects do not
	 * hold an Activity.
	 */
	public DeviceEngineImpl(Context context) {
		if (context != null) {
			mContext = context.getApplicationContext();
			// Receives the context as passed; setSystemClock later reaches the system manager
			// through this helper.
			SystemServiceHelper.getInstance().init(context);
			final String packageName = mContext.getPackageName();
			LogUtils.debug("Package name:{}", packageName);

			// Records the package name and SDK version on a separate thread so the constructor
			// returns without waiting for that write.
			new Thread(new Runnable() {
				@Override
				public void run() {
					DorvovanSdkVersion dorvovanSdkVersion = new DorvovanSdkVersion();

					DorvovanSdkVersion.SmartSDKInfo info = new DorvovanSdkVersion.SmartSDKInfo();

					info.setpName(packageName);
					info.setsVersion(dorvovanSdkVersion.getSdkVersion());

					dorvovanSdkVersion.getDorvovanPackageUtil().writeSdkInfo(info);
				}
			}).start();
		} else {
			// No context is stored in this case; getters that check mContext will throw unless an
			// earlier instance supplied one.
			LogUtils.error("Context is null");
		}
	}
	/**
	 * Looks up the constructor whose parameter types exactly match classes and calls it with
	 * object; returns null if it is missing or throws, after printing the stack trace.
	 */
	@SuppressWarnings("unchecked")
	private <T> T newInstance(Class<T> targetClass, Class<?>[] classes, Object[] object) {
		Constructor<T> constructor;
		T instance = null;
		try {
			// The match is exact, so a primitive parameter must be given as int.class and not
			// Integer.class.
			constructor = targetClass.getDeclaredConstructor(classes);
			// Lets non-public constructors of the implementation classes be invoked; access is
			// switched off again only when construction succeeds.
			constructor.setAccessible(true);
			instance = targetClass.cast(constructor.newInstance(object));
			constructor.setAccessible(false);
		} catch (IllegalAccessException | InstantiationException
				| NoSuchMethodException | InvocationTargetException e) {
			e.printStackTrace();
		}
		return instance;
	}

	/**
	 * Lazily builds the Beeper implementation with the stored context; each single-object getter
	 * below follows the same load, construct, cast and cache steps.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Beeper getBeeper() {
		synchronized (this) {
			if (sBeeper == null) {
				try {
					Class targetClass = Class
							.forName("com.dorvovan.oaf.apiv3.device.beeper.BeeperImpl");
					// Class.cast accepts null, so when newInstance fails the field stays null and
					// the next call repeats the attempt.
					sBeeper = Beeper.class.cast(newInstance(targetClass,
							new Class[] { Context.class },
							new Context[] { mContext }));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return sBeeper;
	}

	/**
	 * Same lazy build-and-cache steps as getBeeper; a missing class is ignored and null is
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public LEDDriver getLEDDriver() {
		synchronized (this) {
			if (sLedDriver == null) {
				try {
					Class targetClass = Class
							.forName("com.dorvovan.oaf.apiv3.device.led.LEDDriverImpl");
					sLedDriver = LEDDriver.class.cast(newInstance(targetClass,
							new Class[] { Context.class },
							new Context[] { mContext }));
				} catch (ClassNotFoundException e) {
				}
			}
		}
		return sLedDriver;
	}

	/**
	 * Lazily creates and caches the printer; failure leaves null and is retried on the next call.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Printer getPrinter() {
		synchronized (this) {
			if (sPrinter == null) {
				try {
					Class targetClass = Class
							.forName("com.dorvovan.oaf.apiv3.device.printer.PrinterImpl");
					sPrinter = Printer.class.cast(newInstance(targetClass,
							new Class[] { Context.class },
							new Context[] { mContext }));
				} catch (ClassNotFoundException e) {
				}
			}
		}
		return sPrinter;
	}

	/**
	 * Lazily creates and caches the queued printer, separate from the object returned by
	 * getPrinter.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public QueuePrinter getQueuePrinter() {
		synchronized (this) {
			if (sQueuePrinter == null) {
				try {
					Class targetClass = Class
							.forName("com.dorvovan.oaf.apiv3.device.printer.QueuePrinterImpl");
					sQueuePrinter = QueuePrinter.class.cast(newInstance(targetClass,
							new Class[] { Context.class },
							new Context[] { mContext }));
				} catch (ClassNotFoundException e) {
				}
			}
		}
		return sQueuePrinter;
	}

	/**
	 * Returns the driver for serialPortNo, creating one on first use; the port number is boxed as
	 * the map key and passed to a constructor taking (Context, int).
	 */
	@SuppressWarnings("unchecked")
	@Override
	public SerialPortDriver getSerialPortDriver(int serialPortNo) {
		synchronized (this) {
			// A failed construction stores null under the key, which this check treats as absent,
			// so the next call tries again.
			if (sSerialPortDriverMap.get(serialPortNo) == null) {
				try {
					Class targetClass = Class
							.forName("com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriverImpl");
					SerialPortDriver serailPortDriver = SerialPortDriver.class
							.cast(newInstance(targetClass, new Class[] {
											Context.class, int.class },
									new Object[] { mContext, serialPortNo }));
					sSerialPortDriverMap.put(serialPortNo, serailPortDriver);
				} catch (ClassNotFoundException e) {
				}
			}
		}
		// Read after the lock is released; returns null if the class could not be loaded or
		// constructed.
		return sSerialPortDriverMap.get(serialPortNo);
	}

	/**
	 * Lazily creates and caches the card reader.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public CardReader getCardReader() {
		synchronized (this) {
			if (sCardReader == null) {
				try {
					Class targetClass = Class
							.forName("com.dorvovan.oaf.apiv3.device.reader.CardReaderImpl");
					sCardReader = CardReader.class.cast(newInstance(targetClass,
							new Class[] { Context.class },
							new Context[] { mContext }));
				} catch (ClassNotFoundException e) {
				}
			}
		}
		return sCardReader;
	}

	/**
	 * Returns one CPU card handler per slot type, built with a (Context, CardSlotTypeEnum)
	 * constructor.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public CPUCardHandler getCPUCardHandler(CardSlotTypeEnum slotType) {
		synchronized (this) {
			// A null slot returns null at once and is never used as a map key.
			if (slotType == null) {
				return null;
			}
			if (sCpuCardHandlerMap.get(slotType) == null) {
				try {
					Class targetClass = Class
							.forName("com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandlerImpl");
					CPUCardHandler cpuCardHandler = CPUCardHandler.class
							.cast(newInstance(targetClass, new Class[] {
											Context.class, CardSlotTypeEnum.class },
									new Object[] { mContext, slotType }));
					sCpuCardHandlerMap.put(slotType, cpuCardHandler);
				} catch (ClassNotFoundException e) {
				}
			}
		}
		return sCpuCardHandlerMap.get(slotType);
	}

	/**
	 * Lazily creates and caches the M1 handler.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public M1CardHandler getM1CardHandler() {
		synchronized (this) {
			if (sM1CardHandler == null) {
				try {
					Class targetClass = Class
							.forName("com.dorvovan.oaf.apiv3.card.mifare.M1CardHandlerImpl");
					sM1CardHandler = M1CardHandler.class.cast(newInstance(targetClass,
							new Class[] { Context.class },
							new Context[] { mContext }));
				} catch (ClassNotFoundException e) {
				}
			}
		}
		return sM1CardHandler;
	}

	/**
	 * Same per-slot scheme as getCPUCardHandler, using the memory card implementation and its own
	 * map.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public MemoryCardHandler getMemoryCardHandler(CardSlotTypeEnum slotType) {
		synchronized (this) {
			// A null slot returns null without building anything.
			if (slotType == null) {
				return null;
			}
			if (sMemoryCardHandlerMap.get(slotType) == null) {
				try {
					Class targetClass = Class
							.forName("com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandlerImpl");
					MemoryCardHandler memoryCardHandler = MemoryCardHandler.class
							.cast(newInstance(targetClass, new Class[] {
							Context.class, CardSlotTypeEnum.class },
							new Object[] { mContext, slotType }));
					sMemoryCardHandlerMap.put(slotType, memoryCardHandler);
				} catch (ClassNotFoundException e) {
				}
			}
		}
		return sMemoryCardHandlerMap.get(slotType);
	}

	/**
	 * Lazily creates and caches the Desfire handler.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public DesfireHandler getDesfireHandler() {
		synchronized (this) {
			if (sDesfireHandler == null) {
				try {
					Class targetClass = Class
							.forName("com.dorvovan.oaf.apiv3.card.mifare.DesfireHandlerImpl");
					sDesfireHandler = DesfireHandler.class.cast(newInstance(
							targetClass, new Class[] { Context.class },
							new Context[] { mContext }));
				} catch (ClassNotFoundException e) {
				}
			}
		}
		return sDesfireHandler;
	}

	/**
	 * Lazily creates and caches the PIN pad.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public PinPad getPinPad() {
		synchronized (this) {
			if (sPinPad == null) {
				try {
					Class targetClass = Class
							.forName("com.dorvovan.oaf.apiv3.device.pinpad.PinPadImpl");
					sPinPad = PinPad.class.cast(newInstance(targetClass,
							new Class[] { Context.class },
							new Context[] { mContext }));
				} catch (ClassNotFoundException e) {
				}
			}
		}
		return sPinPad;
	}

	/**
	 * Logs at error level on every call, then lazily creates the keyboard; a missing class is
	 * logged as well as printed.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public NumberKeyborad getNumberKeyborad() {
		LogUtils.error("getNumberKeyborad");
		synchronized (this) {
			if (sNumberKeyborad == null) {
				try {
					Class targetClass = Class
							.forName("com.dorvovan.oaf.apiv3.device.numberkeyborad.NumberKeyboradImpl");
					sNumberKeyborad = NumberKeyborad.class.cast(newInstance(
							targetClass, new Class[] { Context.class },
							new Context[] { mContext }));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					LogUtils.error("ClassNotFoundException");
				}
			}
		}
		return sNumberKeyborad;
	}

	/**
	 * Returns the EmvHandler for appName, creating one on first use with a (Context, String)
	 * constructor.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public EmvHandler getEmvHandler(String appName) {
		LogUtils.error("getEmvHandler");
		synchronized(this){
			// Throws when no constructor has yet stored a non-null context, instead of building a
			// handler without one.
			if (null == mContext)
				throw new IllegalStateException(
						"you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
			else {
				// Null or empty app names return null and never become map keys.
				if (TextUtils.isEmpty(appName)){
					return null;
                }else {
                    // Null from a failed construction is stored, so a later call with the same
                    // name retries.
                    if (null == sEmvHandlerMap.get(appName)) {
                        try {
                            Class targetClass = Class.forName("com.dorvovan.oaf.apiv3.emv.EmvHandlerImpl");
                            EmvHandler emvCardHandler = EmvHandler.class.cast(newInstance(targetClass,
                                    new Class[]{Context.class, String.class},
                                    new Object[]{mContext, appName}));
                            sEmvHandlerMap.put(appName, emvCardHandler);
                        } catch (ClassNotFoundException e) {

                        }
                    }
                }
			}
		}
		return sEmvHandlerMap.get(appName);
	}

	/**
	 * Same as getEmvHandler but with the EmvHandler2 implementation and its own map; it also logs
	 * each time a new instance is about to be built.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public EmvHandler2 getEmvHandler2(String appName) {
		LogUtils.error("getEmvHandler2");
		synchronized(this){
			if (null == mContext)
				throw new IllegalStateException(
						"you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
			else {
				if (TextUtils.isEmpty(appName)){
					return null;
                }else {
                    if (null == sEmvHandlerMap2.get(appName)) {
                        LogUtils.error("====new EmvHandler2=====");
                        try {
                            Class targetClass = Class.forName("com.dorvovan.oaf.apiv3.emv.EmvHandler2Impl");
                            EmvHandler2 emvCardHandler = EmvHandler2.class.cast(newInstance(targetClass,
                                    new Class[]{Context.class, String.class},
                                    new Object[]{mContext, appName}));
                            sEmvHandlerMap2.put(appName, emvCardHandler);
                        } catch (ClassNotFoundException e) {

                        }
                    }
                }
			}
		}
		return sEmvHandlerMap2.get(appName);
	}

	/**
	 * Requires a stored context, then lazily creates and caches the scanner.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Scanner getScanner() {
		synchronized (this){
			if (null == mContext)
				throw new IllegalStateException(
						"you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
			else{
				if (sScanner == null){
					try {
						Class targetClass = Class.forName("com.dorvovan.oaf.apiv3.device.scanner.ScannerImpl");
						sScanner = Scanner.class.cast(newInstance(targetClass,
								new Class[]{Context.class}, new Context[]{mContext}));
					}catch (ClassNotFoundException e){

					}
				}
			}

		}
		return sScanner;
	}

	/**
	 * Same as getScanner with the Scanner2 implementation, cached in its own field.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Scanner2 getScanner2() {
		synchronized (this){
			if (null == mContext)
				throw new IllegalStateException(
						"you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
			else{
				if (sScanner2 == null){
					try {
						Class targetClass = Class.forName("com.dorvovan.oaf.apiv3.device.scanner.Scanner2Impl");
						sScanner2 = Scanner2.class.cast(newInstance(targetClass,
								new Class[]{Context.class}, new Context[]{mContext}));
					}catch (ClassNotFoundException e){

					}
				}
			}

		}
		return sScanner2;
	}

	/**
	 * Requires a stored context, then lazily creates and caches the face device.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public FaceDevice getFaceDevice() {
		synchronized (this){
			if (null == mContext)
				throw new IllegalStateException(
						"you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
			else{
				if (sFaceDevice == null){
					try {
						Class targetClass = Class.forName("com.dorvovan.oaf.apiv3.facedetect.FaceDeviceImpl");
						sFaceDevice = FaceDevice.class.cast(newInstance(targetClass,
								new Class[]{Context.class}, new Context[]{mContext}));
					}catch (ClassNotFoundException e){

					}
				}
			}

		}
		return sFaceDevice;
	}

	/**
	 * Unlike the scanner and EMV getters, this does not check mContext and passes whatever context
	 * is stored.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public HSMDevice getHSMDevice() {
		synchronized(this){
			if (sHsmDevice == null){
				try {
					Class targetClass = Class.forName("com.dorvovan.oaf.apiv3.hsm.HSMDeviceImpl");
					sHsmDevice = HSMDevice.class.cast(newInstance(targetClass,
							new Class[]{Context.class}, new Context[]{mContext}));
				}catch (ClassNotFoundException e){

				}
			}
		}
		return sHsmDevice;
	}

	/**
	 * Sets the system time through the system manager service; requires a stored context.
	 */
	@Override
	public void setSystemClock(String time) {
		if (null == mContext)
			throw new IllegalStateException(
					"you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
		else {
			// Null or shorter than 14 characters returns without any change or error, e.g. a
			// 13-character string is ignored while a 14-character one is passed on.
			if (time == null || time.length() < 14) {
				return;
			}
			try {
				// Any exception from the service is printed and logged, not rethrown, so the
				// caller cannot tell whether the clock changed.
				SystemServiceHelper.getInstance().getSystemManager().setSysTime(time);
			}catch (Exception e){
				e.printStackTrace();
				LogUtils.error("setSystemClock service error");
			}
		}
	}

	/**
	 * Returns -2 for an empty path or a null listener; otherwise returns 0 once the work is
	 * queued, and the listener later gets 0 on success or -1 on failure.
	 */
	@Override
	public int installApp(final String appFilePath, final OnAppOperatListener listener) {
		if (TextUtils.isEmpty(appFilePath) || listener == null){
			return -2;
		}
		// Runs on the shared executor thread, so the listener is called on that thread and not on
		// the caller's.
		ExecutorFactory.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				boolean result = AppOpHideMgr.installHideApp(mContext,appFilePath);
				listener.onOperatResult(result ? 0 : -1);
			}
		});
		return 0;
	}

	/**
	 * Same contract as installApp: -2 for bad arguments, 0 once queued, and the outcome of the
	 * removal (0 or -1) delivered to the listener.
	 */
	@Override
	public int uninstallApp(final String packageName, final OnAppOperatListener listener) {
		if (TextUtils.isEmpty(packageName) || listener == null){
			return -2;
		}
		ExecutorFactory.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				boolean result = AppOpHideMgr.unInstallHideApp(mContext,packageName);
				listener.onOperatResult(result ? 0 : -1);
			}
		});
		return 0;
	}

	/**
	 * Fills DeviceInfo from native calls, system properties and /proc/version; a value that cannot
	 * be read is left empty instead of failing the whole call.
	 */
	@Override
	public DeviceInfo getDeviceInfo() {
		DeviceInfo deviceInfo = new DeviceInfo();
		// Stays empty unless the native serial read returns 0.
		String sn = "";
		String osVersion = Build.VERSION.RELEASE;
		// The model is read once here and reused below to pick the EMV kernel version strings.
		String model = getModel();
		int ret = 0;
		byte[] dsn = new byte[64];
		// The 64-byte buffer is turned into a string only when the call succeeds.
		ret = Ddi.ddi_sys_read_dsn(dsn);
		if(ret == 0){
			sn = ByteUtils.asciiByteArray2String(dsn);
		}
		
		String ksn = KsnUtils.getKSN();
		String firmWareVer = Utils.getProperty("ro.product.firmware");
		String kernelVer = getKernelVersion();
		
		deviceInfo.sn = sn;
		deviceInfo.ksn = ksn;
		deviceInfo.osVer = osVersion;//Android os version.
		deviceInfo.model = model;//Dorvovan product model
		deviceInfo.firmWareVer = firmWareVer;//Dorvovan firmware version
		deviceInfo.kernelVer = kernelVer;
		deviceInfo.sdkVer = "3.08.002";
		deviceInfo.vendor = "dorvovan";
		// Core version is read from firmware index 2 and boot version from index 0; each retries
		// once after 200 ms if the first call returns -2.
		deviceInfo.spCoreVersion = getK21CoreVersion();
		deviceInfo.spBootVersion = getK21BootVersion();
		try{
			// isSupportGM is true only when this read returns 0; if the native library lacks the
			// function, the NoSuchMethodError is caught and the field is not assigned here.
			ret = Ddi.ddi_thk88_read_version(new byte[64],64);
			if(ret == 0){
				deviceInfo.isSupportGM = true;
			}else{
				deviceInfo.isSupportGM = false;
			}
		}catch (Exception e){

		} catch (NoSuchMethodError e) {

		}
		// Null when the model is empty or not among the models listed in getEmvKernelVersion.
		deviceInfo.emvKernelVersionInfo = getEmvKernelVersion(model);
		deviceInfo.firmWareFullVersion = getFirmwareFullVersion();
		return deviceInfo;
	}

	/**
	 * Lazily creates and caches the Ultralight C handler.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public UltralightCCardHandler getUltralightCCardHandler() {
		synchronized(this){
			if(sUltralightCCardHandler == null){
				try{
					Class targetClass = Class
							.forName("com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandlerImpl");
					sUltralightCCardHandler = UltralightCCardHandler.class.cast(newInstance(targetClass, new Class[]{Context.class}, new Context[]{mContext}));
				}catch (ClassNotFoundException e){

				}
			}
		}
		return sUltralightCCardHandler;
	}

	/**
	 * Lazily creates and caches the 15693 card handler.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Rf15693CardHandler getRf15693CardHandler() {
		synchronized(this){
			if (sRf15693CardHandler == null){
				try{
					Class targetClass = Class
							.forName("com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandlerImpl");
					sRf15693CardHandler = Rf15693CardHandler.class.cast(newInstance(targetClass, new Class[]{Context.class}, new Context[]{mContext}));
				}catch (ClassNotFoundException e){

				}
			}
		}
		return sRf15693CardHandler;
	}

	/**
	 * Lazily creates and caches the platform object.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Platform getPlatform() {
		synchronized (this){
			if (sPlatform == null){
				try {
					Class targetClass = Class.forName("com.dorvovan.oaf.apiv3.platform.PlatformImpl");
					sPlatform = Platform.class.cast(newInstance(targetClass,new Class[]{Context.class},new Context[]{mContext}));
				}catch (ClassNotFoundException e){

				}
			}
		}
		return sPlatform;
	}

	/**
	 * Lazily creates and caches the USB serial object.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public UsbSerial getUsbSerial() {
		synchronized (this){
			if (sUsbSerial == null){
				try{
					Class targetClass = Class.forName("com.dorvovan.oaf.apiv3.device.usbserial.UsbSerialImpl");
					sUsbSerial = UsbSerial.class.cast(newInstance(targetClass,new Class[]{Context.class},new Context[]{mContext}));
				}catch (ClassNotFoundException e){

				}
			}
		}
		return sUsbSerial;
	}

	/**
	 * Lazily creates and caches the Ultralight EV1 handler.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public UltralightEV1CardHandler getUltralightEV1CardHandler() {
		synchronized (this){
			if (sUltralightEV1CardHandler == null){
				try{
					Class targetClass = Class.forName("com.dorvovan.oaf.apiv3.card.ultralight.UltralightEV1CardHandlerImpl");
					sUltralightEV1CardHandler = UltralightEV1CardHandler.class.cast(newInstance(targetClass,new Class[]{Context.class},new Context[]{mContext}));
				}catch (ClassNotFoundException e){

				}
			}
		}
		return sUltralightEV1CardHandler;
	}

	/**
	 * Lazily creates and caches the NTAG handler.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public NTAGCardHandler getNTAGCardHandler() {
		synchronized (this){
			if (sNTAGCardHandler == null){
				try{
					Class targetClass = Class.forName("com.dorvovan.oaf.apiv3.card.ntag.NTAGCardHandlerImpl");
					sNTAGCardHandler = NTAGCardHandler.class.cast(newInstance(targetClass,new Class[]{Context.class},new Context[]{mContext}));
				}catch (ClassNotFoundException e){

				}
			}
		}
		return sNTAGCardHandler;
	}

	/**
	 * Lazily creates and caches the MDB LED driver.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public MdbLEDDriver getMdbLEDDriver() {
		synchronized (this){
			if (sMdbLEDDriver == null){
				try {
					Class targetClass = Class.forName("com.dorvovan.oaf.apiv3.device.mdb.led.MdbLEDDriverImpl");
					sMdbLEDDriver = MdbLEDDriver.class.cast(newInstance(targetClass,new Class[]{Context.class},new Context[]{mContext}));
				}catch (ClassNotFoundException e){

				}
			}
		}
		return sMdbLEDDriver;
	}

	/**
	 * Lazily creates and caches the MDB serial port driver.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public MdbSerialPortDriver getMdbSerialPortDriver() {
		synchronized (this){
			if (sMdbSerialPortDriver == null){
				try {
					Class targetClass = Class.forName("com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriverImpl");
					sMdbSerialPortDriver = MdbSerialPortDriver.class.cast(newInstance(targetClass,new Class[]{Context.class},new Context[]{mContext}));
				}catch (ClassNotFoundException e){

				}
			}
		}
		return sMdbSerialPortDriver;
	}

	/**
	 * Lazily creates and caches the M1 Plus handler.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public M1PlusCardHandler getM1PlusCardHandler() {
		synchronized (this){
			if (sM1PlusCardHandler == null){
				try{
					Class targetClass = Class.forName("com.dorvovan.oaf.apiv3.card.mifare.M1PlusCardHandlerImpl");
					sM1PlusCardHandler = M1PlusCardHandler.class.cast(newInstance(targetClass,new Class[]{Context.class},new Context[]{mContext}));
				}catch (ClassNotFoundException e){

				}
			}
		}
		return sM1PlusCardHandler;
	}

	/**
	 * Lazily creates and caches the GPIO driver.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public GpioDriver getGpioDriver() {
		synchronized (this){
			if (sGpioDriver == null){
				try{
					Class targetClass = Class.forName("com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioDriverImpl");
					sGpioDriver = GpioDriver.class.cast(newInstance(targetClass,new Class[]{Context.class},new Context[]{mContext}));
				}catch (ClassNotFoundException e){

				}
			}
		}
		return sGpioDriver;
	}

	/**
	 * Lazily creates and caches the external PIN pad.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ExtPinPad getExtPinPad() {
		synchronized (this){
			if (sExtPinPad == null){
				try {
					Class targetClass = Class.forName("com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl");
					sExtPinPad = ExtPinPad.class.cast(newInstance(targetClass, new Class[]{Context.class}, new Context[]{mContext}));
				}catch (ClassNotFoundException e){

				}
			}
		}
		return sExtPinPad;
	}

	/**
	 * Returns the first space-delimited token after "version " in /proc/version, e.g. "Linux
	 * version 4.9.118 (build@host) ..." gives "4.9.118"; returns "" if the file cannot be opened
	 * or read.
	 */
	private String getKernelVersion() {
		String kernelVerion = "";
		FileInputStream inputStream;
		try {
			inputStream = new FileInputStream("/proc/version");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8 * 1024);
		String info = "";
		try {
			String line = "";
			while ((line = reader.readLine()) != null) {
				// Lines are joined without separators; /proc/version is normally a single line, so
				// the token search is unaffected.
				info += line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the reader also closes the stream beneath it; the second close is then a
			// repeat on an already closed stream.
			try {
				reader.close();
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			// Empty content skips parsing and leaves the result "".
			if (!TextUtils.isEmpty(info)) {
				String start = "version ";
				int indexStart = info.indexOf(start);
				String temp = info.substring(indexStart + start.length());
				int indexEnd = temp.indexOf(" ");
				// If no space follows the token, indexOf gives -1, substring throws
				// IndexOutOfBoundsException, and the caught exception leaves the result "".
				kernelVerion = temp.substring(0, indexEnd);
			}

		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();

		}
		return kernelVerion;
	}

	/**
	 * Reads firmware entry 0 into a 50-byte buffer and returns it up to the first zero byte.
	 */
	private String getK21BootVersion() {
		int ret;
		byte firmWareVercharacter[] = new byte[50];
		ret = Ddi.ddi_sys_get_firmwarever(firmWareVercharacter, 0);
		// On -2 the call is repeated once after 200 ms; the buffer is converted whatever the
		// second call returns.
		if(ret == -2){
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				LogUtils.error("getk21BootVersion error", e);
				// Restores the interrupt flag so callers higher up can still see the interruption.
				Thread.currentThread().interrupt();
			}
			Ddi.ddi_sys_get_firmwarever(firmWareVercharacter, 0);
		}
		
		String k21BootVersion = bytearrayToCharString(firmWareVercharacter);
		LogUtils.debug("k21BootVersion:{}", k21BootVersion);
		
		return k21BootVersion;
	}

	
	/**
	 * Same as getK21BootVersion but reads firmware entry 2.
	 */
	private String getK21CoreVersion() {
		int ret;
		byte firmWareVercharacter[] = new byte[50];
		ret = Ddi.ddi_sys_get_firmwarever(firmWareVercharacter, 2);
		if(ret == -2){
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				LogUtils.error("getK21CoreVersion error", e);
				Thread.currentThread().interrupt();
			}
			Ddi.ddi_sys_get_firmwarever(firmWareVercharacter, 2);
		}
		
		String k21CoreVersion = bytearrayToCharString(firmWareVercharacter);
		LogUtils.debug("k21CoreVersion:{}", k21CoreVersion);
		
		return k21CoreVersion;
	}

	
	/**
	 * Copies bytes until the first zero, e.g. {0x41, 0x42, 0x00, 0x43} gives "AB"; a buffer with
	 * no zero is copied in full.
	 */
	private String bytearrayToCharString(byte[] bytearr){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < bytearr.length; i++){
			if(0x00 == bytearr[i])
				break;
			// Casting a byte sign-extends, so only bytes below 0x80 map to the matching ASCII
			// character.
			sb.append((char)bytearr[i]);
		}
		
		return sb.toString();
	}
	
	/**
	 * Maps the model name, ignoring case, to fixed EMV kernel version strings; empty or unlisted
	 * models give null.
	 */
	private EmvKernelVersionInfo getEmvKernelVersion(String model){
		if(TextUtils.isEmpty(model)){
			return null;
		}
		EmvKernelVersionInfo info = new EmvKernelVersionInfo();
		// Model pairs share one entry; getModel has already folded any model containing "N5" into
		// "N5" and "N6S" into "N6", so those reach the matching branches.
		if(model.equalsIgnoreCase("N3") || model.equalsIgnoreCase("CM3")){
			info.emvContactL1KernelVersion = "N3-IFM Version V1.0";
			info.emvContactlessL1KernelVersion = "N3-PCD Version V1.0";
			info.emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
			info.emvPayPassKernelVersion = "MCLKERNEL V3.1.1";
			info.emvPayWaveKernelVersion = "XGDVCPS Version 1.0";
			// An empty string here means no version string is reported for that kernel on this
			// model.
			info.emvJcbKernelVersion = "";
			info.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
			info.emvDiscoverKernelVersion = "XGD-DPAS";
			info.emvUnionPayKernelVersion = "XGD qpboc L2";
			info.emvRupayKernelVersion = "";
			info.emvPureKernelVersion = "";
			info.emvMirKernelVersion = "XGDN3SW V1.0";
		}else if(model.equalsIgnoreCase("N5") || model.equalsIgnoreCase("CM5")){
			info.emvContactL1KernelVersion = "N5-IFM Version V1.0";
			info.emvContactlessL1KernelVersion = "N5 PCD Version V1.0";
			info.emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
			info.emvPayPassKernelVersion = "XGD-MCL V3.1";
			info.emvPayWaveKernelVersion = "XGDVCPS V1.0";
			info.emvJcbKernelVersion = "XGD-J/Speedy";
			info.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
			info.emvDiscoverKernelVersion = "XGD-DPAS";
			info.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
			info.emvRupayKernelVersion = "XGD qSPARC";
			info.emvPureKernelVersion = "PURE CL v1.0";
			info.emvMirKernelVersion = "XGDN5SW V1.0";
		}else if(model.equalsIgnoreCase("N6") || model.equalsIgnoreCase("CM5-x")){
			info.emvContactL1KernelVersion = "N6-IFM Version V1.0";
			info.emvContactlessL1KernelVersion = "N6-PCD Version V1.0";
			info.emvContactKernelVersion = "XGD-EMVCT Version V4.3f";
			info.emvPayPassKernelVersion = "XGD-MCL V3.1";
			info.emvPayWaveKernelVersion = "XGDVCPS V1.0";
			info.emvJcbKernelVersion = "XGD-J/Speedy";
			info.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
			info.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
			info.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
			info.emvRupayKernelVersion = "";
			info.emvPureKernelVersion = "XGD-PURE V1.0";
			info.emvMirKernelVersion = "";
		}else if(model.equalsIgnoreCase("N86")){
			info.emvContactL1KernelVersion = "N86 V1.0";
			info.emvContactlessL1KernelVersion = "N86 V1.0";
			info.emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
			info.emvPayPassKernelVersion = "XGD-MCL V3.1";
			info.emvPayWaveKernelVersion = "XGDVCPS 1.0";
			info.emvJcbKernelVersion = "XGD-J/Speedy";
			info.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
			info.emvDiscoverKernelVersion = "XGDN86SWV10 V1.0";
			info.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
			info.emvRupayKernelVersion = "";
			info.emvPureKernelVersion = "XGD-PURE V1.0";
			info.emvMirKernelVersion = "";
		}else if(model.equalsIgnoreCase("UN20")){
			info.emvContactL1KernelVersion = "UN20 V1.0";
			info.emvContactlessL1KernelVersion = "UN20-PCD V1.0";
			info.emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
			info.emvPayPassKernelVersion = "XGD-MCL V3.1";
			info.emvPayWaveKernelVersion = "XGDVCPS V1.0";
			info.emvJcbKernelVersion = "XGD-J/Speedy";
			info.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
			info.emvDiscoverKernelVersion = "XGDUN20SW-PCD V1.0";
			info.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
			info.emvRupayKernelVersion = "";
			info.emvPureKernelVersion = "XGD-PURE V1.0";
			info.emvMirKernelVersion = "";
		}else if(model.equalsIgnoreCase("N82")){
			info.emvContactL1KernelVersion = "N82 V1.0";
			info.emvContactlessL1KernelVersion = "N82-PCD V1.0";
			info.emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
			info.emvPayPassKernelVersion = "XGD-MCL V3.1";
			info.emvPayWaveKernelVersion = "XGDVCPS V1.0";
			info.emvJcbKernelVersion = "XGD-J/Speedy";
			info.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
			info.emvDiscoverKernelVersion = "XGDN82SW-PCD V1.0";
			info.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
			info.emvRupayKernelVersion = "";
			info.emvPureKernelVersion = "XGD-PURE V1.0";
			info.emvMirKernelVersion = "";
		}else if(model.equalsIgnoreCase("N96")){
			info.emvContactL1KernelVersion = "N96-IFM V1.0";
			info.emvContactlessL1KernelVersion = "N96-PCD V1.0";
			info.emvContactKernelVersion = "XGD-EMVCT Version V4.4";
			info.emvPayPassKernelVersion = "XGD-MCL V3.2";
			info.emvPayWaveKernelVersion = "XGDVCPS V1.0";
			info.emvJcbKernelVersion = "XGD-J/Speedy";
			info.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
			info.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
			info.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
			info.emvRupayKernelVersion = "";
			info.emvPureKernelVersion = "XGD-PURE V1.0";
			info.emvMirKernelVersion = "";
		}else if(model.equalsIgnoreCase("N62")){
			info.emvContactL1KernelVersion = "N62-IFM V1.0";
			info.emvContactlessL1KernelVersion = "N62-PCD V1.0";
			info.emvContactKernelVersion = "XGD-EMVCT Version V4.4";
			info.emvPayPassKernelVersion = "XGD-MCL V3.2";
			info.emvPayWaveKernelVersion = "XGDVCPS V1.0";
			info.emvJcbKernelVersion = "XGD-J/Speedy";
			info.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
			info.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
			info.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
			info.emvRupayKernelVersion = "";
			info.emvPureKernelVersion = "XGD-PURE V1.0";
			info.emvMirKernelVersion = "";
		}else{
			// Unknown models give null rather than an object with empty fields.
			info = null;
		}
		return info;
	}
	
	/**
	 * Prefers the ro.xgd.type property and falls back to Build.MODEL when it is empty, then
	 * normalises a few names.
	 */
	private String getModel() {
		String model = Utils.getProperty("ro.xgd.type");
		LogUtils.debug("getModel model = {}", model);
		if(TextUtils.isEmpty(model)){
			model = Build.MODEL;
			LogUtils.debug("getModel ro.xgd.type == null");
		}
		// Substring test: "N5X" or "xn5" both become "N5", and this runs before the N6 check.
		if(model.toUpperCase().contains("N5")){
			model = "N5";
		}
		// Exact, case-insensitive match only, so "N6S" becomes "N6" while "N6X" stays unchanged.
		if(model.equalsIgnoreCase("N6") || model.equalsIgnoreCase("N6S")){
			model = "N6";
		}
		LogUtils.debug("getModel model = {}", model);
		return model;
	}
	
	/**
	 * Joins firmware version, "_", customer name and custom version, using "v1.0.0", the model and
	 * "000001" for empty properties.
	 */
	private String getFirmwareFullVersion(){
		String firmwareVersion = Utils.getProperty("ro.product.firmware");
		String custName = Utils.getProperty("ro.xgd.custom.name");
		String customVersion = Utils.getProperty("ro.custom.version");
		StringBuilder sb = new StringBuilder();
		// There is no separator between the last two parts; e.g. firmware "v2.1", empty customer
		// name, model N5 and empty custom version give "v2.1_N5000001".
		sb.append(TextUtils.isEmpty(firmwareVersion) ? "v1.0.0":firmwareVersion).append("_")
				.append(TextUtils.isEmpty(custName) ? getModel():custName)
				.append(TextUtils.isEmpty(customVersion) ? "000001":customVersion);
		LogUtils.debug("getFirmwareFullVersion firmware version = {}",sb.toString());
		return sb.toString();
	}

}
