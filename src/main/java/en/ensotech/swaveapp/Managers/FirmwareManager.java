/*
 * Drives firmware checks and updates of a connected Swave device from EventBus events. After a
 * connection, the first status update compares the newest bootloader and firmware versions listed
 * in the repository's device data with those the controller reports, and posts a sticky event when
 * either is older. An update request downloads one file into the app cache: the newest bootloader,
 * or if that is current, the firmware, preceded by a cleaner file when the device reports no
 * firmware. Each file's lines are read on a single-thread executor and handed to
 * CommunicationController. Each reset reported after a save moves the sequence on, and
 * mBootloaderUpdated tells whether the bootloader or the firmware was just written.
 */
package en.ensotech.swaveapp.Managers;

import android.net.Uri;
import android.util.Log;

import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import en.ensotech.swaveapp.BusEvents.ControllerDataUpdatingEvent;
import en.ensotech.swaveapp.BusEvents.FirmwareUpdatingEvent;
import en.ensotech.swaveapp.BusEvents.ProgressChangedEvent;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.Controllers.CommunicationController;
import en.ensotech.swaveapp.Controllers.StatisticsController;
import en.ensotech.swaveapp.Constants;
import en.ensotech.swaveapp.EscCommunicator;
import en.ensotech.swaveapp.Formatter;
import en.ensotech.swaveapp.Repository;
import en.ensotech.swaveapp.RestApi.Incoming.DeviceData;
import en.ensotech.swaveapp.RestApi.Incoming.DeviceTypeData;
import en.ensotech.swaveapp.RestApi.Incoming.FileData;
import en.ensotech.swaveapp.RestApi.Incoming.FirmwareData;
import en.ensotech.swaveapp.SwaveApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers itself as the status listener of every download it queues, so onDownloadComplete,
 * onDownloadFailed and onProgress receive bootloader, cleaner and firmware downloads alike and
 * tell them apart only by the file path.
 */
public class FirmwareManager implements DownloadStatusListenerV1 {
    private static final String TAG = "FirmwareManager";

    // Default source of all firmware elements; the system property Constants.PROPERTY_SERVER_URL
    // replaces it
    private static final String HTTP_PROTOCOL_PREFIX = "https://";
    /**
     * Joined with HTTP_PROTOCOL_PREFIX only when the server URL property is not set; the file's
     * relative URL from FileData is appended to whichever base is used.
     */
    private static final String FIRMWARE_HOST = "firmware.example";

    // File name prefixes
    private static final String PATH_BOOTLOADER_PREFIX = "/bootloader_";
    /**
     * The leading slash places each prefix directly after the cache directory; parseFirmwareFile
     * and onDownloadFailed recover the file kind by searching the full path for these strings.
     */
    private static final String PATH_CLEANER_PREFIX = "/cleaner_";
    private static final String PATH_FIRMWARE_PREFIX = "/firmware_";

    /**
     * Kinds passed to loadFirmware to choose the path prefix; any value other than the bootloader
     * or cleaner kind gets the firmware prefix.
     */
    private static final String DOWNLOAD_TYPE_BOOTLOADER = "Bootloader";
    private static final String DOWNLOAD_TYPE_CLEANER = "Firmware Cleaner";
    private static final String DOWNLOAD_TYPE_FIRMWARE = "Firmware";

    // Ids of the files loaded during the current update of Swave device
    private List<String> mUpdatingFirmwareIdList;

    /**
     * Downloads run asynchronously; results come back through the DownloadStatusListenerV1 methods
     * of this class rather than as return values.
     */
    private ThinDownloadManager mDownloadManager;

    // Executor for parsing and uploading firmware files
    private ExecutorService mExecutor;

    // List where the downloaded firmware cleaner file lines stored
    private LinkedList<String> mCleanerDataList;

    // Firmware to load once the firmware cleaner is parsed
    private FirmwareData mCleanedFirmware;

    // Tracking of any connection to Swave device
    private boolean mHasConnection;

    // Device data to determine available firmware file names
    private DeviceData mDeviceData;

    // Whether the bootloader is already up to date during the current update
    private boolean mBootloaderUpdated;

    // Tracking of the first firmware versions comparison
    private boolean mCheckExecuted;

    public FirmwareManager() {
        // A single worker means file reads queue up and run one after another; a parse that starts
        // another load from inside the worker only queues the next parse behind itself.
        mExecutor = Executors.newSingleThreadExecutor();

        mDownloadManager = new ThinDownloadManager();

        mCleanerDataList = new LinkedList<>();

        mUpdatingFirmwareIdList = new ArrayList<>();

        // Registering here activates the four @Subscribe handlers below, each delivered on an
        // EventBus background thread.
        EventBus.getDefault().register(this);
    }

    /**
     * Acts only when the connection flag changes, so repeated events with the same state are
     * ignored. Connecting reports device start statistics; disconnecting reports stop and clears
     * mCheckExecuted, so the first status update after a reconnect checks versions again.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onControllerStateChangedEvent(StateChangedEvent.ControllerStateChangedEvent event) {
        boolean isConnected = event.isConnected();

        // Process the event only when the connection state changed
        if (mHasConnection != isConnected) {
            mHasConnection = isConnected;

            // Device data is requested with the new connection flag; when it is null the
            // statistics calls are skipped, but the flag itself is still updated.
            DeviceData deviceData = Repository.getInstance().getDeviceData(mHasConnection);

            StatisticsController statsController = StatisticsController.getInstance();

            if (mHasConnection) {
                // Check device properties and report device start
                if (deviceData != null) {
                    statsController.checkDeviceProperties(deviceData.getId());
                    statsController.sendDeviceStartMessage(deviceData.getId());
                }
            } else {
                // Report device disconnected and reset compare flag
                if (deviceData != null) {
                    statsController.sendDeviceStopMessage(deviceData.getId());
                }

                // Cleared even when no device data was available, so the version check is never
                // skipped after reconnecting.
                mCheckExecuted = false;
            }
        }
    }

    /**
     * Checks versions on the first status update of a connection only. The flag is set before
     * checking, so an early return inside compareVersions, such as one caused by missing device
     * data, is not retried until a disconnect resets it.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onStatusDataUpdatedEvent(ControllerDataUpdatingEvent.StatusDataUpdatedEvent event) {
        // Compare versions only once per connection
        if (!mCheckExecuted) {
            Log.i(TAG, "Checking connected device firmware...");

            mCheckExecuted = true;

            ControllerData.InitRegion initData = EscCommunicator.getInstance().getEscInitData();

            // Device may have no valid firmware, so report it
            if (initData.FirmwareVersion == ControllerData.NO_FIRMWARE) {
                Log.w(TAG, "Device firmware is broken or absent");

                // Posted sticky, so subscribers registering later still receive the absent state;
                // compareVersions is skipped in this case.
                EventBus.getDefault().postSticky(new FirmwareUpdatingEvent.FirmwareCheckedEvent(FirmwareUpdatingEvent.FIRMWARE_STATE.FIRMWARE_STATE_ABSENT));
            } else {
                compareVersions();
            }
        }
    }

    /**
     * Starts an update from scratch: the list of file ids loaded during this update is emptied
     * before loadLastVersions adds the first download.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUpdateFirmwareEvent(FirmwareUpdatingEvent.UpdateFirmwareEvent event) {
        Log.i(TAG, "Received request to update connected device firmware");

        mUpdatingFirmwareIdList.clear();

        loadLastVersions();
    }

    /**
     * Advances the update after the controller has written data and reset; events without a reset
     * are ignored. With mBootloaderUpdated false, the reset follows a bootloader save, so it posts
     * FirmwareUpdatedEvent(true) and loads the cleaner or the firmware. With the flag true, the
     * firmware was written, so it posts FirmwareUpdatedEvent(false) and reports each file id
     * collected during the update.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFirmwareDataSavedEvent(ControllerDataUpdatingEvent.FirmwareDataSavedEvent event) {
        // Check the device data when device reset performed
        if (event.isResetPerformed()) {
            // Read again after the reset instead of reusing values from before the bootloader
            // save.
            ControllerData.InitRegion initData = EscCommunicator.getInstance().getEscInitData();

            // Bootloader updated firstly, so the new firmware can be saved too
            if (!mBootloaderUpdated) {
                Log.i(TAG, "Device bootloader updated");

                EventBus.getDefault().postSticky(new FirmwareUpdatingEvent.FirmwareUpdatedEvent(true));

                // Set before loading, so the reset that follows the firmware save takes the else
                // branch below.
                mBootloaderUpdated = true;

                // Clean previously downloaded cleaner data list
                mCleanerDataList.clear();

                // Check the firmware cleaner data first
                FirmwareData firmwareCleaner = getFirmwareCleaner(initData.DeviceType);

                // Continue with the actual firmware
                FirmwareData firmwareData = getLastFirmware(initData.DeviceType);

                // The firmware entry is needed in both branches, so its absence ends the update
                // with an error even when a cleaner exists.
                if (firmwareData == null) {
                    EventBus.getDefault().postSticky(new FirmwareUpdatingEvent.FirmwareUpdatingErrorEvent());
                } else if ((initData.FirmwareVersion == ControllerData.NO_FIRMWARE) && (firmwareCleaner != null)) {
                    Log.i(TAG, "Device firmware is broken or absent, loading firmware cleaner...");

                    // The firmware is loaded when the cleaner is parsed
                    mCleanedFirmware = firmwareData;

                    // mCleanedFirmware holds the firmware that parseFirmwareFile loads once it has
                    // stored the cleaner lines.
                    loadFirmware(DOWNLOAD_TYPE_CLEANER, firmwareCleaner);
                } else {
                    Log.i(TAG, "Trying to load the last firmware version...");

                    loadFirmware(DOWNLOAD_TYPE_FIRMWARE, firmwareData);
                }
            } else {
                Log.i(TAG, "Device firmware updated");

                EventBus.getDefault().postSticky(new FirmwareUpdatingEvent.FirmwareUpdatedEvent(false));

                // Report each file installed during the update
                for (String firmwareId : mUpdatingFirmwareIdList) {
                    Log.i(TAG, String.format("Installed firmware: %s", firmwareId));

                    // The model number depends only on the device type, so it is the same for
                    // every id in the loop.
                    String deviceModelNumber = Formatter.deviceTypeToSerialNumber(initData.DeviceType);

                    // mDeviceData is the instance stored by loadLastVersions at the start of this
                    // update; the list holds every file id passed to loadFirmware in load order,
                    // bootloader and cleaner included.
                    StatisticsController.getInstance().sendFirmwareUpdateMessage(mDeviceData.getId(), firmwareId, deviceModelNumber);
                }
            }
        }
    }

    /**
     * Posts FIRMWARE_STATE_OLD when either listed version is higher than the device's. For
     * example, a listed bootloader 3 against device bootloader 2 posts it even when the firmware
     * matches. Nothing is posted when data is missing or both are current.
     */
    private void compareVersions() {
        // Stored in the field because getLastBootloader, getLastFirmware and getFirmwareCleaner
        // read mDeviceData rather than taking it as a parameter.
        mDeviceData = Repository.getInstance().getDeviceData(false);
        if (mDeviceData == null) {
            Log.w(TAG, "Can't check device firmware: no device data available");

            return;
        }

        ControllerData.InitRegion initData = EscCommunicator.getInstance().getEscInitData();

        // Firmware files may be up to date or updating needed
        FirmwareData bootloader = getLastBootloader(initData.DeviceType);
        FirmwareData firmware = getLastFirmware(initData.DeviceType);
        if ((bootloader == null) || (firmware == null)) {
            Log.w(TAG, "Can't check device firmware: no firmware available");

            return;
        }

        if ((bootloader.getVersion() <= initData.BootloaderVersion) && (firmware.getVersion() <= initData.FirmwareVersion)) {
            Log.i(TAG, "Device firmware is up to date");
        } else {
            Log.i(TAG, "Device firmware is not up to date");

            EventBus.getDefault().postSticky(new FirmwareUpdatingEvent.FirmwareCheckedEvent(FirmwareUpdatingEvent.FIRMWARE_STATE.FIRMWARE_STATE_OLD));
        }
    }

    /**
     * Starts an update. Missing device data or versions post an error event; otherwise it confirms
     * that device data loaded and queues the first download. Only one file is loaded per call; the
     * rest follows from onFirmwareDataSavedEvent and parseFirmwareFile.
     */
    private void loadLastVersions() {
        mDeviceData = Repository.getInstance().getDeviceData(false);
        if (mDeviceData == null) {
            Log.w(TAG, "Can't update device firmware: no device data available");

            EventBus.getDefault().postSticky(new FirmwareUpdatingEvent.FirmwareUpdatingErrorEvent());

            return;
        }

        ControllerData.InitRegion initData = EscCommunicator.getInstance().getEscInitData();

        // Firmware files may be up to date or updating needed
        FirmwareData bootloader = getLastBootloader(initData.DeviceType);
        FirmwareData firmware = getLastFirmware(initData.DeviceType);
        if ((bootloader == null) || (firmware == null)) {
            Log.w(TAG, "Can't update device firmware: no firmware available");

            EventBus.getDefault().postSticky(new FirmwareUpdatingEvent.FirmwareUpdatingErrorEvent());

            return;
        }

        // Notify app about successful device data loading
        EventBus.getDefault().postSticky(new FirmwareUpdatingEvent.FirmwareDataLoadedEvent(FirmwareUpdatingEvent.LOADED_TYPE.DEVICE_DATA));

        // An outdated bootloader has to be updated before the firmware
        if (bootloader.getVersion() > initData.BootloaderVersion) {
            Log.i(TAG, "Device bootloader is not up to date, trying to load the last version...");

            // False makes the reset after the bootloader save continue with the firmware in
            // onFirmwareDataSavedEvent.
            mBootloaderUpdated = false;

            // Load only the bootloader first
            loadFirmware(DOWNLOAD_TYPE_BOOTLOADER, bootloader);
        } else {
            // True means the next reset ends the update. The cleaner list is emptied next because
            // parseFirmwareFile prepends any lines still in it to the firmware.
            mBootloaderUpdated = true;

            // Clean previously downloaded cleaner data list
            mCleanerDataList.clear();

            // Bootloader is up to date, so check the firmware cleaner data
            FirmwareData firmwareCleaner = getFirmwareCleaner(initData.DeviceType);

            // The cleaner is used only when the device reports NO_FIRMWARE and a cleaner entry
            // exists; otherwise the firmware is loaded directly without cleaner lines.
            if ((initData.FirmwareVersion == ControllerData.NO_FIRMWARE) && (firmwareCleaner != null)) {
                Log.i(TAG, "Device firmware is broken or absent, loading firmware cleaner...");

                // The firmware is loaded when the cleaner is parsed
                mCleanedFirmware = firmware;

                loadFirmware(DOWNLOAD_TYPE_CLEANER, firmwareCleaner);
            } else {
                // Continue with the actual firmware
                Log.i(TAG, "Trying to load the last firmware version...");

                loadFirmware(DOWNLOAD_TYPE_FIRMWARE, firmware);
            }
        }
    }

    /**
     * Maps the device type to its bootloader type name, finds that entry in mDeviceData and
     * returns its highest-version file. The search starts from 0, so versions of 0 or below are
     * never chosen; with versions 2, 5 and 4 the 5 entry wins, and among equal highest versions
     * the first listed wins. Returns null when no entry matches or none has a positive version;
     * mDeviceData must be set first.
     */
    private FirmwareData getLastBootloader(ControllerData.DEVICE_TYPE deviceType) {
        String bootloaderTypeName = "";

        switch (deviceType) {
            case SWAVE_E2:
                bootloaderTypeName = "Swave_E2_BL";

                break;

            case SWAVE_E:
                bootloaderTypeName = "Swave_E_BL";

                break;

            case SWAVE_W2:
                bootloaderTypeName = "Swave_W2_BL";

                break;

            case SWAVE_W:
                bootloaderTypeName = "Swave_W_BL";

                break;
        }

        // Retrieve bootloader element from loaded device data
        DeviceTypeData bootloader = null;
        // Only the first entry with a matching name is used.
        DeviceTypeData[] deviceTypes = mDeviceData.getDeviceTypes();
        if (deviceTypes != null) {
            for (DeviceTypeData deviceTypeData : deviceTypes) {
                if (deviceTypeData.getName().equals(bootloaderTypeName)) {
                    bootloader = deviceTypeData;

                    break;
                }
            }
        }

        if (bootloader == null) {
            Log.w(TAG, "Bootloader data not available");

            return null;
        }

        // Determine the latest version element
        FirmwareData lastVersionData = null;
        int lastBootloaderVersion = 0;
        FirmwareData[] firmwares = bootloader.getFirmwares();
        if (firmwares != null) {
            for (FirmwareData firmwareData : firmwares) {
                if (firmwareData.getVersion() > lastBootloaderVersion) {
                    lastBootloaderVersion = firmwareData.getVersion();

                    lastVersionData = firmwareData;
                }
            }
        }

        if (lastVersionData == null) {
            Log.w(TAG, "No bootloader version available");

            return null;
        }

        Log.i(TAG, String.format("Available bootloader version: %s", lastBootloaderVersion));

        return lastVersionData;
    }

    /**
     * Same search as getLastBootloader over the firmware type names: the first entry with the
     * matching name is taken, its highest positive version is returned with the first of equal
     * versions winning, and null is returned when nothing matches.
     */
    private FirmwareData getLastFirmware(ControllerData.DEVICE_TYPE deviceType) {
        String firmwareTypeName = "";

        switch (deviceType) {
            case SWAVE_E2:
                firmwareTypeName = "Swave_E2_FW";

                break;

            case SWAVE_E:
                firmwareTypeName = "Swave_E_FW";

                break;

            case SWAVE_W2:
                firmwareTypeName = "Swave_W2_FW";

                break;

            case SWAVE_W:
                firmwareTypeName = "Swave_W_FW";

                break;
        }

        // Retrieve firmware element from loaded device data
        DeviceTypeData firmware = null;
        DeviceTypeData[] deviceTypes = mDeviceData.getDeviceTypes();
        if (deviceTypes != null) {
            for (DeviceTypeData deviceTypeData : deviceTypes) {
                if (deviceTypeData.getName().equals(firmwareTypeName)) {
                    firmware = deviceTypeData;

                    break;
                }
            }
        }

        if (firmware == null) {
            Log.w(TAG, "Firmware data not available");

            return null;
        }

        // Determine the latest version element
        FirmwareData lastVersionData = null;
        int lastFirmwareVersion = 0;
        FirmwareData[] firmwares = firmware.getFirmwares();
        if (firmwares != null) {
            for (FirmwareData firmwareData : firmwares) {
                if (firmwareData.getVersion() > lastFirmwareVersion) {
                    lastFirmwareVersion = firmwareData.getVersion();

                    lastVersionData = firmwareData;
                }
            }
        }

        if (lastVersionData == null) {
            Log.w(TAG, "No firmware version available");

            return null;
        }

        Log.i(TAG, String.format("Available firmware version: %s", lastFirmwareVersion));

        return lastVersionData;
    }

    /**
     * Unlike the bootloader and firmware lookups, this returns the first listed cleaner version,
     * not the highest. Only SWAVE_E is given a cleaner type name; the result is null when no entry
     * matches or the entry lists no versions.
     */
    private FirmwareData getFirmwareCleaner(ControllerData.DEVICE_TYPE deviceType) {
        String firmwareCleanerTypeName = deviceType == ControllerData.DEVICE_TYPE.SWAVE_E ? "Swave_E_CLR" : "";

        // Retrieve firmware cleaner element from loaded device data
        DeviceTypeData firmwareCleaner = null;
        DeviceTypeData[] deviceTypes = mDeviceData.getDeviceTypes();
        if (deviceTypes != null) {
            for (DeviceTypeData deviceTypeData : deviceTypes) {
                if (deviceTypeData.getName().equals(firmwareCleanerTypeName)) {
                    firmwareCleaner = deviceTypeData;

                    break;
                }
            }
        }

        if (firmwareCleaner == null) {
            Log.w(TAG, "Firmware cleaner data not available");

            return null;
        }

        // Take the first available cleaner version
        FirmwareData cleanerVersionData = null;
        // Both the null check and the length check are needed before reading element 0 of the
        // array.
        if ((firmwareCleaner.getFirmwares() != null) && (firmwareCleaner.getFirmwares().length > 0)) {
            cleanerVersionData = firmwareCleaner.getFirmwares()[0];
        }

        if (cleanerVersionData == null) {
            Log.w(TAG, "No firmware cleaner version available");

            return null;
        }

        Log.i(TAG, String.format("Available firmware cleaner version: %s", cleanerVersionData.getVersion()));

        return cleanerVersionData;
    }

    /**
     * Resolves the cache file for one version and either parses it at once, when a file with that
     * name already exists, or queues a download that ends in onDownloadComplete or
     * onDownloadFailed. The file id is recorded once the cache directory is found, before any
     * download or parse starts.
     */
    private void loadFirmware(final String fileType, FirmwareData versionData) {
        FileData fileData = versionData.getFile();
        if (fileData == null) {
            Log.w(TAG, "Can't load device firmware: no file data available");

            EventBus.getDefault().postSticky(new FirmwareUpdatingEvent.FirmwareUpdatingErrorEvent());

            return;
        }

        Log.i(TAG, String.format("Received download request, file id: %s, firmware version: %d", fileData.getId(), versionData.getVersion()));

        final File cacheDir = SwaveApplication.getAppContext().getCacheDir();
        if (cacheDir == null) {
            Log.w(TAG, "Can't load device firmware: no cache storage available");

            EventBus.getDefault().postSticky(new FirmwareUpdatingEvent.FirmwareUpdatingErrorEvent());

            return;
        }

        // Add to updating firmware list
        mUpdatingFirmwareIdList.add(fileData.getId());

        // Determine file type for location
        String filePathPrefix = "";
        // fileType selects only the name prefix; parseFirmwareFile and onDownloadFailed later read
        // the kind back from the path.
        switch (fileType) {
            case DOWNLOAD_TYPE_BOOTLOADER:
                filePathPrefix = PATH_BOOTLOADER_PREFIX;

                break;

            case DOWNLOAD_TYPE_CLEANER:
                filePathPrefix = PATH_CLEANER_PREFIX;

                break;

            default:
                filePathPrefix = PATH_FIRMWARE_PREFIX;

                break;
        }

        // Let the file name contain update timestamp
        final String filePath = cacheDir.toString() + filePathPrefix + fileData.getId() + "_" + fileData.getTs() + ".hex";

        // The name joins the cache directory, prefix, file id, an underscore, the timestamp and
        // .hex, so id abc with timestamp 17 gives <cacheDir>/firmware_abc_17.hex for firmware. A
        // changed timestamp gives a new name and a fresh download, while an existing name skips
        // the download.
        final File file = new File(filePath);
        if (file.exists()) {
            Log.i(TAG, "Firmware file found, loading not needed");

            // Parse downloaded firmware loaded into storage
            parseFirmwareFile(file);
        } else {
            Log.i(TAG, "Firmware file not found, start loading...");

            // A set server URL property replaces the default base; the file's URL is appended
            // without adding a separator.
            Uri downloadUri = Uri.parse(System.getProperty(Constants.PROPERTY_SERVER_URL,
                    HTTP_PROTOCOL_PREFIX + FIRMWARE_HOST) + fileData.getUrl());
            // The download target is the plain cache path, which onDownloadComplete turns back
            // into a File through getPath.
            Uri destinationUri = Uri.parse(filePath);

            DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                    .setRetryPolicy(new DefaultRetryPolicy())
                    .setPriority(DownloadRequest.Priority.HIGH)
                    .setDestinationURI(destinationUri)
                    .setStatusListener(this);

            // The stored session cookie, when present, is sent with the download request.
            String cookie = Repository.getInstance().getCookie();
            if (cookie != null) {
                downloadRequest.addCustomHeader("Cookie", cookie);
            }

            // Queued without waiting, so this method returns before the file arrives.
            mDownloadManager.add(downloadRequest);
        }
    }

    /**
     * Called after the download has finished; parsing goes ahead only if the target file exists,
     * otherwise the update ends with an error event.
     */
    @Override
    public void onDownloadComplete(DownloadRequest downloadRequest) {
        File file = new File(downloadRequest.getDestinationURI().getPath());
        if (file.exists()) {
            parseFirmwareFile(file);
        } else {
            Log.w(TAG, "Can't load device firmware: no file access");

            EventBus.getDefault().postSticky(new FirmwareUpdatingEvent.FirmwareUpdatingErrorEvent());
        }
    }

    /**
     * The path only chooses the log message: every failure, whatever the file kind and even with a
     * null path, posts the same sticky error event. A path matching none of the prefixes logs
     * nothing.
     */
    @Override
    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String message) {
        String filePath = downloadRequest.getDestinationURI().getPath();
        if (filePath == null) {
            Log.w(TAG, "Loading firmware failed, error code " + errorCode + ": " + message);
        } else if (filePath.contains(PATH_FIRMWARE_PREFIX)) {
            Log.w(TAG, "Loading firmware failed, error code " + errorCode + ": " + message);
        } else if (filePath.contains(PATH_BOOTLOADER_PREFIX)) {
            Log.w(TAG, "Loading bootloader failed, error code " + errorCode + ": " + message);
        } else if (filePath.contains(PATH_CLEANER_PREFIX)) {
            Log.w(TAG, "Loading firmware cleaner failed, error code " + errorCode + ": " + message);
        }

        EventBus.getDefault().postSticky(new FirmwareUpdatingEvent.FirmwareUpdatingErrorEvent());
    }

    /**
     * Posted without stickiness, so only subscribers registered at that moment receive each
     * progress value.
     */
    @Override
    public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
        EventBus.getDefault().post(new ProgressChangedEvent(progress));
    }

    // Parse downloaded firmware content on background
    private void parseFirmwareFile(final File file) {
        // Runs on the single executor thread, so only one file is read at a time. It reads every
        // line into a fresh list; a read error posts an error event and stops before anything is
        // uploaded. The kind is then taken from the path, checked as firmware, then bootloader,
        // then cleaner; a path with none of the prefixes is read and not used.
        mExecutor.execute(() -> {
            LinkedList<String> firmwareData = new LinkedList<>();

            try {
                FileInputStream fis = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader reader = new BufferedReader(isr);

                String firmwareLine = reader.readLine();

                // Fill the list with data lines
                while (firmwareLine != null) {
                    firmwareData.add(firmwareLine);

                    firmwareLine = reader.readLine();
                }

                reader.close();
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();

                // An unread or partly read file is not uploaded
                Log.w(TAG, "Can't load device firmware: file not readable");

                EventBus.getDefault().postSticky(new FirmwareUpdatingEvent.FirmwareUpdatingErrorEvent());

                return;
            }

            // Add the parsed firmware data to Swave device
            if (file.getPath().contains(PATH_FIRMWARE_PREFIX)) {
                Log.i(TAG, "Firmware data parsed, uploading to device...");

                // Firmware cleaner must be added
                if (!mCleanerDataList.isEmpty()) {
                    // Cleaner lines go in front of the firmware lines, so the controller receives
                    // one list with the cleaner first. The cleaner list stays filled until the
                    // next update clears it.
                    firmwareData.addAll(0, mCleanerDataList);
                }

                // Posted before the save starts, marking the firmware as loaded from its file.
                EventBus.getDefault().postSticky(new FirmwareUpdatingEvent.FirmwareDataLoadedEvent(FirmwareUpdatingEvent.LOADED_TYPE.FIRMWARE));

                // Passed false here and true for the bootloader below; onFirmwareDataSavedEvent
                // continues the sequence once a reset is reported.
                CommunicationController.getInstance().saveFirmware(firmwareData, false);
            } else if (file.getPath().contains(PATH_BOOTLOADER_PREFIX)) {
                Log.i(TAG, "Bootloader data parsed, uploading to device...");

                EventBus.getDefault().postSticky(new FirmwareUpdatingEvent.FirmwareDataLoadedEvent(FirmwareUpdatingEvent.LOADED_TYPE.BOOTLOADER));

                CommunicationController.getInstance().saveFirmware(firmwareData, true);
            } else if (file.getPath().contains(PATH_CLEANER_PREFIX)) {
                Log.i(TAG, "Firmware cleaner data parsed");

                // Save the downloaded firmware cleaner to add it with the firmware data
                mCleanerDataList.addAll(firmwareData);

                // Continue with the actual firmware
                Log.i(TAG, "Trying to load the last firmware version...");

                // Runs on the executor thread; mCleanedFirmware was set just before the cleaner
                // load. If the firmware file is already cached, its parse is queued behind this
                // task and sees the cleaner lines added above.
                loadFirmware(DOWNLOAD_TYPE_FIRMWARE, mCleanedFirmware);
            }
        });
    }
}
