/*
 * Compares the controller's bootloader and firmware versions with text lists fetched over HTTP and
 * downloads the newest images, reporting each outcome as EventBus events. The first system-data
 * update of each connection runs the version check. A load request updates the bootloader first
 * when a newer one is listed, and the firmware step starts only once a save with reset is reported
 * for it, or at once if no bootloader update is needed. All downloads share one
 * ThinDownloadManager with this object as listener, and their temp file names tell them apart.
 * With no firmware on the device, erasing lines are put in front of the firmware lines.
 */
package en.ensotech.swaveapp;

import android.net.Uri;
import android.util.Log;

import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import en.ensotech.swaveapp.BusEvents.ControllerDataUpdatingEvent;
import en.ensotech.swaveapp.BusEvents.ControllerStateChangedEvent;
import en.ensotech.swaveapp.BusEvents.FirmwareLoadingEvent;
import en.ensotech.swaveapp.BusEvents.FirmwareLoadingEvent.FIRMWARE_STATE;
import en.ensotech.swaveapp.BusEvents.FirmwareLoadingEvent.LOADING_TYPE;
import en.ensotech.swaveapp.BusEvents.ProgressChangedEvent;
import en.ensotech.swaveapp.Communication.ControllerData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class FirmwareLoader implements DownloadStatusListenerV1 {
    /**
     * List and image paths below are appended to this base; each list page is read as plain text,
     * with its first body text node split into one entry per line.
     */
    private final String BASE_URL = "https://updates.example/firmwares";
    private final String BL_LIST_URL = "/swave_bls.txt";
    private final String BL_TEST_LIST_URL = "/swave_test_bls.txt";
    private final String FW_LIST_URL = "/swave_fws.txt";
    private final String FW_TEST_LIST_URL = "/swave_test_fws.txt";
    private final String TEST_CODE_LIST_URL = "/swave_test_codes.txt";
    private final String ERASING_URL = "/swaveE_fwcln.hex";
    /**
     * The three temp names serve both as download destinations in the external cache dir and as
     * the keys by which onDownloadComplete and onDownloadFailed pick a branch, through contains on
     * the destination path, so no name may contain another.
     */
    private final String BL_TEMP_FILE_NAME = "/temp_bootloader.hex";
    private final String FW_TEMP_FILE_NAME = "/temp_firmware.hex";
    private final String ERASING_TEMP_FILE_NAME = "/temp_erasing.hex";

    private static final String TAG = "FirmwareLoader";
    /**
     * Set once a version check has run for the current connection and cleared on DISCONNECTED, so
     * later system-data updates don't fetch the lists again.
     */
    private boolean mVersionsChecked;
    /**
     * True from queuing a bootloader download until the next reset report; that report then leads
     * on to the firmware step instead of ending the chain.
     */
    private boolean mBootloaderUpdating;
    /**
     * Chooses the test firmware list for the firmware step, including the one that runs after a
     * bootloader reset.
     */
    private boolean mTestingFirmwareRequested;
    /**
     * Set by eraseFirmware; while true, a finished firmware download is held until the erasing
     * lines can be put in front of it.
     */
    private boolean mFirmwareErasing;
    private ThinDownloadManager mDownloadManager;
    private ArrayList<String> mFirmwareList;
    private ArrayList<String> mBootloaderList;
    private ArrayList<String> mTestingCodeList;
    private ArrayList<String> mErasingContentList;
    // Erasing content arrived; a firmware downloaded before it waits in mWaitingFirmwareList
    private boolean mErasingLoaded;
    /**
     * Holds a firmware download that finished before the erasing content, null otherwise;
     * eraseFirmware clears it each time erasing starts.
     */
    private ArrayList<String> mWaitingFirmwareList;


    public FirmwareLoader() {
        mDownloadManager = new ThinDownloadManager();
        mFirmwareList = new ArrayList<>();
        mBootloaderList = new ArrayList<>();
        mTestingCodeList = new ArrayList<>();
        mErasingContentList = new ArrayList<>();
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onControllerStateChangedEvent(ControllerStateChangedEvent event) {
        if (event.getState() == ControllerStateChangedEvent.CONTROLLER_STATE.DISCONNECTED) {
            // Makes the next connection's first system-data update run a fresh version check.
            mVersionsChecked = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSystemDataUpdatedEvent(ControllerDataUpdatingEvent.SystemDataUpdatedEvent event) {
        if (!mVersionsChecked) {
            mTestingFirmwareRequested = false;
            ControllerData.InitRegion initRegion = Model.getInstance().getDeviceInitData();
            // 65535 means no firmware is present on the controller
            if (initRegion.FirmwareVersion == ControllerData.NO_FIRMWARE) {
                EventBus.getDefault().post(new FirmwareLoadingEvent.FirmwareCheckedEvent(FIRMWARE_STATE.FW_STATE_ABSENT));
            } else if (loadBootloaderList(BL_LIST_URL) && loadFirmwareList(FW_LIST_URL)) {
                // Out of date when either newest listed version is greater than the device's. For
                // example, device bootloader 3 and firmware 12 against newest listed 3 and 14
                // gives FW_STATE_OLD. An empty list yields 0, which never counts as newer.
                boolean oldVersion = getLastBootloaderVersion() > initRegion.BootloaderVersion ||
                        getLastFirmwareVersion() > initRegion.FirmwareVersion;
                EventBus.getDefault().post(new FirmwareLoadingEvent.FirmwareCheckedEvent(oldVersion ?
                        FIRMWARE_STATE.FW_STATE_OLD : FIRMWARE_STATE.FW_STATE_OK));
            }
            mVersionsChecked = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onLoadLastFirmwareEvent(FirmwareLoadingEvent.LoadLastFirmwareEvent event) {
        // Clears any earlier test request so the firmware step after the bootloader uses the main
        // list.
        mTestingFirmwareRequested = false;
        updateBootloader(BL_LIST_URL);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onLoadTestFirmwareEvent(FirmwareLoadingEvent.LoadTestFirmwareEvent event) {
        // Trimmed so surrounding whitespace in the entered code doesn't break the exact match
        // against list lines.
        String testingCode = event.getCode().trim();
        if (testingCode.isEmpty()) {
            EventBus.getDefault().postSticky(new FirmwareLoadingEvent.TestingCodeCheckedEvent(false));
        } else if (loadTestingCodeList()) {
            if (!mTestingCodeList.contains(testingCode)) {
                EventBus.getDefault().postSticky(new FirmwareLoadingEvent.TestingCodeCheckedEvent(false));
            } else {
                EventBus.getDefault().postSticky(new FirmwareLoadingEvent.TestingCodeCheckedEvent(true));
                // Set before updateBootloader so both its immediate firmware step and the one
                // after a reset use the test firmware list.
                mTestingFirmwareRequested = true;
                updateBootloader(BL_TEST_LIST_URL);
            }
        } else {
            EventBus.getDefault().postSticky(new FirmwareLoadingEvent.FirmwareErrorEvent(LOADING_TYPE.CODE_LIST));
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFirmwareDataSavedEvent(ControllerDataUpdatingEvent.FirmwareDataSavedEvent event) {
        // Only a save followed by a device reset counts as finished; other save reports are
        // ignored.
        if (event.isResetPerformed()) {
            if (mBootloaderUpdating) {
                EventBus.getDefault().postSticky(new FirmwareLoadingEvent.FirmwareUpdatedEvent(LOADING_TYPE.BOOTLOADER));
                // Cleared before updateFirmware so the reset that follows the firmware write is
                // reported as FIRMWARE and ends the chain.
                mBootloaderUpdating = false;
                updateFirmware(mTestingFirmwareRequested ? FW_TEST_LIST_URL : FW_LIST_URL);
            } else {
                EventBus.getDefault().postSticky(new FirmwareLoadingEvent.FirmwareUpdatedEvent(LOADING_TYPE.FIRMWARE));
            }
        }
    }

    /**
     * Starts the chain for a load request. If the device bootloader is at least the newest listed
     * one, it goes straight to the firmware step; otherwise it posts the list and downloads the
     * newest bootloader, and the firmware step waits for the reset handled in
     * onFirmwareDataSavedEvent.
     */
    private void updateBootloader(String blListUrl) {
        // Downloading bootloader list
        if (loadBootloaderList(blListUrl)) {
            ControllerData.InitRegion initRegion = Model.getInstance().getDeviceInitData();
            // Device bootloader 5 against newest listed 5 skips the download, while newest 6
            // starts it. An empty list gives 0, so any device version skips.
            if (initRegion.BootloaderVersion >= getLastBootloaderVersion()) {
                updateFirmware(mTestingFirmwareRequested ? FW_TEST_LIST_URL : FW_LIST_URL);
            } else {
                // Set before the download is queued so the reset after writing this bootloader is
                // routed to the firmware step.
                mBootloaderUpdating = true;
                // Posting sticky event with the bootloader list
                EventBus.getDefault().postSticky(new FirmwareLoadingEvent.FirmwareLoadedEvent
                        (LOADING_TYPE.BOOTLOADER_LIST, mBootloaderList));
                // Starting loading bootloader
                String lastBootloaderUrl = getLastBootloaderUrl();
                // Empty when no entry parsed to a version above 0.
                if (!lastBootloaderUrl.isEmpty()) {
                    // Fixed name in the external cache dir; onDownloadComplete reads it back and
                    // deletes it.
                    Uri destinationUri = Uri.parse(SwaveApplication.getAppContext()
                            .getExternalCacheDir().toString() + BL_TEMP_FILE_NAME);
                    DownloadRequest downloadRequest = new DownloadRequest(Uri
                            .parse(BASE_URL + lastBootloaderUrl))
                            .setRetryPolicy(new DefaultRetryPolicy())
                            .setPriority(DownloadRequest.Priority.HIGH)
                            .setDestinationURI(destinationUri)
                            .setStatusListener(this);
                    mDownloadManager.add(downloadRequest);
                } else {
                    Log.w(TAG, "Incorrect bootloader url");
                    EventBus.getDefault().postSticky(new FirmwareLoadingEvent
                            .FirmwareErrorEvent(LOADING_TYPE.BOOTLOADER));
                }
            }
        } else {
            // Failed to download bootloader list
            EventBus.getDefault().postSticky(new FirmwareLoadingEvent.FirmwareErrorEvent
                    (LOADING_TYPE.BOOTLOADER_LIST));
        }
    }

    /**
     * Fetches the chosen firmware list, posts it and downloads the newest image. When the device
     * reports no firmware, the erasing download is queued first, and the two completions are
     * joined in onDownloadComplete in whichever order they finish.
     */
    private void updateFirmware(String fwListUrl) {
        ControllerData.InitRegion initRegion = Model.getInstance().getDeviceInitData();
        if (initRegion.FirmwareVersion == ControllerData.NO_FIRMWARE) {
            // Queued before the list fetch, so the erasing download may run while the list is
            // still loading.
            eraseFirmware();
        }
        // Downloading firmware list
        if (loadFirmwareList(fwListUrl)) {
            // Posting sticky event with the firmware list
            EventBus.getDefault().postSticky(new FirmwareLoadingEvent.FirmwareLoadedEvent
                    (LOADING_TYPE.FIRMWARE_LIST, mFirmwareList));
            // Starting loading firmware
            String lastFirmwareUrl = getLastFirmwareUrl();
            // Empty when no entry parsed to a version above 0, which includes an empty list.
            if (!lastFirmwareUrl.isEmpty()) {
                Uri destinationUri = Uri.parse(SwaveApplication.getAppContext()
                        .getExternalCacheDir().toString() + FW_TEMP_FILE_NAME);
                DownloadRequest downloadRequest = new DownloadRequest(Uri
                        .parse(BASE_URL + lastFirmwareUrl))
                        .setRetryPolicy(new DefaultRetryPolicy())
                        .setPriority(DownloadRequest.Priority.HIGH)
                        .setDestinationURI(destinationUri)
                        .setStatusListener(this);
                mDownloadManager.add(downloadRequest);
            } else {
                Log.w(TAG, "Incorrect firmware url");
                EventBus.getDefault().postSticky(new FirmwareLoadingEvent
                        .FirmwareErrorEvent(LOADING_TYPE.FIRMWARE));
            }
        } else {
            // Failed to download firmware list
            EventBus.getDefault().postSticky(new FirmwareLoadingEvent.FirmwareErrorEvent
                    (LOADING_TYPE.FIRMWARE_LIST));
        }
    }

    /**
     * Resets the join state before queuing, so lines left from an earlier erase can't be put in
     * front of this firmware.
     */
    private void eraseFirmware() {
        mErasingContentList.clear();
        mErasingLoaded = false;
        mWaitingFirmwareList = null;
        mFirmwareErasing = true;
        Uri destinationUri = Uri.parse(SwaveApplication.getAppContext()
                .getExternalCacheDir().toString() + ERASING_TEMP_FILE_NAME);
        DownloadRequest downloadRequest = new DownloadRequest(Uri.parse(BASE_URL + ERASING_URL))
                .setRetryPolicy(new DefaultRetryPolicy())
                .setPriority(DownloadRequest.Priority.HIGH)
                .setDestinationURI(destinationUri)
                .setStatusListener(this);
        mDownloadManager.add(downloadRequest);
    }

    /**
     * Returns false only when the page can't be fetched. For the test list, an empty result falls
     * back to the main list, whose call clears and refills mBootloaderList, so the test request
     * then works from the main bootloaders.
     */
    private boolean loadBootloaderList(String blListUrl) {
        boolean ret_val;
        mBootloaderList.clear();
        Document doc = null;
        try {
            // Blocking network call; an IOException leaves doc null.
            doc = Jsoup.connect(BASE_URL + blListUrl).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (doc != null) {
            Elements elements = doc.getElementsByTag("body");
            if (!elements.isEmpty()) {
                Element element = elements.first();
                // Only the first text node is read, so body text split by markup into several
                // nodes keeps just its first part.
                List<TextNode> textNodes = element.textNodes();
                if (!textNodes.isEmpty()) {
                    String blString = textNodes.get(0).getWholeText();
                    mBootloaderList.addAll(Arrays.asList(blString.split("\n")));
                }
            }
            // Short-circuit: a non-test URL gives true even with an empty list; a test URL gives
            // true if it has entries, else the result of fetching the main list.
            ret_val = !blListUrl.equals(BL_TEST_LIST_URL) ||
                    !mBootloaderList.isEmpty() ||
                    loadBootloaderList(BL_LIST_URL);
        } else {
            Log.w(TAG, "Loading bootloader list failed");
            ret_val = false;
        }
        return ret_val;
    }

    /**
     * Uses the same fetch, line split and test-list fallback as loadBootloaderList, applied to
     * mFirmwareList with the firmware test and main lists.
     */
    private boolean loadFirmwareList(String fwListUrl) {
        boolean ret_val;
        mFirmwareList.clear();
        Document doc = null;
        try {
            doc = Jsoup.connect(BASE_URL + fwListUrl).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (doc != null) {
            Elements elements = doc.getElementsByTag("body");
            if (!elements.isEmpty()) {
                Element element = elements.first();
                List<TextNode> textNodes = element.textNodes();
                if (!textNodes.isEmpty()) {
                    String fwString = textNodes.get(0).getWholeText();
                    mFirmwareList.addAll(Arrays.asList(fwString.split("\n")));
                }
            }
            ret_val = !fwListUrl.equals(FW_TEST_LIST_URL) ||
                    !mFirmwareList.isEmpty() ||
                    loadFirmwareList(FW_LIST_URL);
        } else {
            Log.w(TAG, "Loading firmware list failed");
            ret_val = false;
        }
        return ret_val;
    }

    /**
     * Has no fallback list; true means the page was fetched, even if it held no codes.
     */
    private boolean loadTestingCodeList() {
        boolean ret_val = false;
        mTestingCodeList.clear();
        Document doc = null;
        try {
            doc = Jsoup.connect(BASE_URL + TEST_CODE_LIST_URL).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (doc != null) {
            Elements elements = doc.getElementsByTag("body");
            if (!elements.isEmpty()) {
                Element element = elements.first();
                List<TextNode> textNodes = element.textNodes();
                if (!textNodes.isEmpty()) {
                    String codeString = textNodes.get(0).getWholeText();
                    mTestingCodeList.addAll(Arrays.asList(codeString.split("\n")));
                }
            }
            ret_val = true;
        } else {
            Log.w(TAG, "Loading testing code list failed");
        }
        return ret_val;
    }

    /**
     * Highest parsed version, or 0 if the list is empty or no entry matches.
     */
    private int getLastBootloaderVersion() {
        int ret_val = 0;
        for (String entry : mBootloaderList) {
            int version = parseBootloaderVersion(entry);
            if (ret_val < version)
                ret_val = version;
        }
        return ret_val;
    }

    private int getLastFirmwareVersion() {
        int ret_val = 0;
        for (String entry : mFirmwareList) {
            int version = parseFirmwareVersion(entry);
            if (ret_val < version)
                ret_val = version;
        }
        return ret_val;
    }

    /**
     * Returns the entry with the highest version, with a slash in front, to append to BASE_URL.
     * The strict comparison keeps the first of equal versions and never picks an entry parsing to
     * 0; for example, entries ending _bl_v2.hex and _bl_v4.hex give the second.
     */
    private String getLastBootloaderUrl() {
        String ret_str = "";
        int lastVersion = 0;
        for (String entry : mBootloaderList) {
            int version = parseBootloaderVersion(entry);
            if (lastVersion < version) {
                lastVersion = version;
                ret_str = "/" + entry;
            }
        }
        return ret_str;
    }

    /**
     * Picks the firmware URL by the same rule as getLastBootloaderUrl, so an empty or unmatched
     * list gives an empty string.
     */
    private String getLastFirmwareUrl() {
        String ret_str = "";
        int lastVersion = 0;
        for (String entry : mFirmwareList) {
            int version = parseFirmwareVersion(entry);
            if (lastVersion < version) {
                lastVersion = version;
                ret_str = "/" + entry;
            }
        }
        return ret_str;
    }

    /**
     * Takes the digits after _bl_v and before the hex suffix; for example, an entry ending
     * _bl_v17.hex gives 17. A non-matching entry gives 0, and a digit run too long for int makes
     * parseInt throw.
     */
    private int parseBootloaderVersion(String bootloaderString) {
        int ret_val = 0;
        Pattern pattern = Pattern.compile("swave.+_bl_v(\\d+).hex");
        Matcher matcher = pattern.matcher(bootloaderString);
        if (matcher.find()) {
            ret_val = Integer.parseInt(matcher.group(1));
        }
        return ret_val;
    }

    /**
     * Same as parseBootloaderVersion without the _bl part, so an entry ending _v9.hex gives 9.
     */
    private int parseFirmwareVersion(String firmwareString) {
        int ret_val = 0;
        Pattern pattern = Pattern.compile("swave.+_v(\\d+).hex");
        Matcher matcher = pattern.matcher(firmwareString);
        if (matcher.find()) {
            ret_val = Integer.parseInt(matcher.group(1));
        }
        return ret_val;
    }

    /**
     * Reads the downloaded temp file line by line, then routes the lines by destination name.
     * Bootloader lines are posted as they are, erasing lines are stored for joining, and firmware
     * lines are posted, with the erasing lines in front while erasing is active.
     */
    @Override
    public void onDownloadComplete(DownloadRequest downloadRequest) {
        ArrayList<String> contentList = new ArrayList<>();
        String destinationPath = downloadRequest.getDestinationURI().getPath();
        File file = new File(destinationPath);
        try (FileInputStream fis = new FileInputStream(file)) {
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String line = bufferedReader.readLine();
            while (line != null) {
                contentList.add(line);
                line = bufferedReader.readLine();
            }
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            // An unread or partly read image is not posted
            EventBus.getDefault().postSticky(new FirmwareLoadingEvent.FirmwareErrorEvent(
                    destinationPath.contains(BL_TEMP_FILE_NAME) ? LOADING_TYPE.BOOTLOADER : LOADING_TYPE.FIRMWARE));
            return;
        } finally {
            // Runs on success and on failure alike, so each temp file is deleted once its
            // completion is handled.
            file.delete();
        }
        if (destinationPath.contains(BL_TEMP_FILE_NAME)) {
            // Loading bootloader complete, post sticky event
            EventBus.getDefault().postSticky(new FirmwareLoadingEvent.FirmwareLoadedEvent
                    (LOADING_TYPE.BOOTLOADER, contentList));
        } else if (destinationPath.contains(ERASING_TEMP_FILE_NAME)) {
            // Kept after joining, so a firmware that arrives later can still take these lines from
            // here.
            mErasingContentList.addAll(contentList);
            mErasingLoaded = true;
            // A firmware downloaded first is posted now, behind the erasing content
            if (mWaitingFirmwareList != null) {
                // For example, 3 erasing lines and a waiting 100-line firmware give a 103-line
                // image, with the erasing lines first.
                mWaitingFirmwareList.addAll(0, mErasingContentList);
                mFirmwareErasing = false;
                EventBus.getDefault().postSticky(new FirmwareLoadingEvent.FirmwareLoadedEvent
                        (LOADING_TYPE.FIRMWARE, mWaitingFirmwareList));
                mWaitingFirmwareList = null;
            }
        } else if (destinationPath.contains(FW_TEMP_FILE_NAME)) {
            if (mFirmwareErasing) {
                // Without the erasing content in front, the firmware waits for it; if that fails,
                // an error is posted instead
                if (!mErasingLoaded) {
                    mWaitingFirmwareList = contentList;
                    return;
                }
                // Joins the lines the other way round from the waiting case: the erasing content
                // is already here, so it goes in front of the firmware just read.
                contentList.addAll(0, mErasingContentList);
                mFirmwareErasing = false;
            }
            // Loading firmware complete, post sticky event
            EventBus.getDefault().postSticky(new FirmwareLoadingEvent.FirmwareLoadedEvent
                    (LOADING_TYPE.FIRMWARE, contentList));
        }
    }

    @Override
    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
        // Failures are routed by the same temp names; an erasing failure is reported as a FIRMWARE
        // error.
        String destinationPath = downloadRequest.getDestinationURI().getPath();
        if (destinationPath.contains(BL_TEMP_FILE_NAME)) {
            Log.w(TAG, "Loading bootloader failed, error code " + errorCode + ": " + errorMessage);
            // Loading bootloader failed
            EventBus.getDefault().postSticky(new FirmwareLoadingEvent
                    .FirmwareErrorEvent(LOADING_TYPE.BOOTLOADER));
        } else if (destinationPath.contains(FW_TEMP_FILE_NAME)) {
            Log.w(TAG, "Loading firmware failed, error code " + errorCode + ": " + errorMessage);
            // Loading firmware failed
            EventBus.getDefault().postSticky(new FirmwareLoadingEvent
                    .FirmwareErrorEvent(LOADING_TYPE.FIRMWARE));

        } else if (destinationPath.contains(ERASING_TEMP_FILE_NAME)) {
            Log.w(TAG, "Loading erasing content failed, error code " + errorCode + ": " + errorMessage);
            // The firmware is not sent without it
            EventBus.getDefault().postSticky(new FirmwareLoadingEvent
                    .FirmwareErrorEvent(LOADING_TYPE.FIRMWARE));
        }
    }

    @Override
    public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
        // Sent for every queued download alike, and posted non-sticky, so only current subscribers
        // receive it.
        EventBus.getDefault().post(new ProgressChangedEvent(progress));
    }
}
