/*
 * Drives the device search and device-list screens. showSearchResults lists discovered devices in
 * a checkable dialog, and its item, confirm and cancel listeners share this object's devices,
 * checked and searchResults fields. refreshDeviceList rebuilds the main list in AppState with
 * thumbnails and online state, and the duplicate checks warn by toast about devices already saved.
 * It also maps touch offsets to eight pan/tilt sectors and sends moves, validates IPv4 strings,
 * asks the media scanner to index saved pictures and videos, and starts recording into a
 * per-device folder after checking storage. showSearchResults must run before any dialog listener
 * fires, because the listeners index the arrays it allocates.
 */
package com.jallevan.control;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jallevan.client.DeviceListAdapter;
import com.jallevan.db.DevListDao;
import com.jallevan.db.DevListDbHelper;
import com.jallevan.db.ImagePathDao;
import com.jallevan.db.VideoPathDao;
import com.jallevan.db.VideoPathDbHelper;
import com.jallevan.model.DeviceInfo;
import com.jallevan.newipc.sevenlinks.R;
import com.jallevan.newipc.sevenlinks.VideoMain;
import com.jallevan.sdk.DevInfo;
import com.jallevan.sdk.FSApi;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;

public class DeviceSearchManager
{
    /**
     * Devices from the last showSearchResults call; index i here matches checked[i] and
     * searchResults.get(i).
     */
    DevInfo[] devices;
    Context context;
    /**
     * One map per dialog row with keys name, ip and state, read by the SimpleAdapter; the item
     * listener rewrites state, and the confirm and cancel listeners null this list.
     */
    ArrayList searchResults = null;
    SimpleAdapter searchAdapter = null;
    /**
     * Row selection flags, toggled by SearchItemClickListener and read by SearchConfirmListener to
     * decide which devices to save.
     */
    boolean checked[];
    /**
     * The DAO fields are reopened for each operation and closed right after it, so none of them
     * stays open between calls.
     */
    DevListDao deviceDao;
    ImagePathDao ipDao;
    VideoPathDao videoDirDao;
    /**
     * Used in this class only to show toasts.
     */
    DeviceConnector toaster;

    public DeviceSearchManager(Context context)
    {
        this.context = context;
        toaster = new DeviceConnector(this.context);
    }

    /**
     * Builds one row per discovered device, shows the rows in a custom dialog and wires the row
     * and button listeners. With an empty array the dialog still opens, but no adapter or listener
     * is set, so its buttons do nothing.
     */
    public void showSearchResults(DevInfo[] resultDevices)
    {
        devices = resultDevices;
        searchResults = new ArrayList();
        checked = new boolean[devices.length];
        Dialog deviceDialog = new AlertDialog.Builder(context).create();
        // The dialog is shown before its content is set, so the search layout set next replaces
        // the layout AlertDialog installs when it is created.
        deviceDialog.show();
        Window window = deviceDialog.getWindow();
        window.setContentView(R.layout.search_dialog);
        ListView deviceListView = (ListView)window.findViewById(R.id.search_dialog_list_view);
        Button confirmButton = (Button) window.findViewById(R.id.bt_search_ok);
        Button cancelButton = (Button) window.findViewById(R.id.bt_search_cancle);
        if (devices.length > 0) {
            for (int i = 0; i < devices.length; i++)
            {
                checked[i] = false;
                HashMap searchResult = new HashMap();
                searchResult.put("name", resultDevices[i].devName);

                // The UID is shown in preference to the IP; the IP is used only when the UID is
                // null or empty.
                if (devices[i].uid != null && !devices[i].uid.equals(""))
                {
                    searchResult.put("ip", devices[i].uid);
                }
                else
                {
                    searchResult.put("ip", devices[i].ip);
                }
                // Every row starts with the unchecked image, matching checked[i] = false.
                searchResult.put("state", R.drawable.list_checkbox_no);
                searchResults.add(searchResult);
            }

            searchAdapter = new SimpleAdapter(context, searchResults, R.layout.search_show_list_item,
                    new String[]{"name", "ip", "state"},
                    new int[]{R.id.show_list_name, R.id.show_list_ip, R.id.show_list_state});
            deviceListView.setAdapter(searchAdapter);
            // Rows are added in array order, so the clicked position is also the index into
            // devices and checked.
            deviceListView.setOnItemClickListener(new SearchItemClickListener(this));
            confirmButton.setOnClickListener(new SearchConfirmListener(this, deviceDialog));
            cancelButton.setOnClickListener(new SearchCancelListener(this, deviceDialog));
        }
    }

    /**
     * Rebuilds AppState.deviceList from refreshedDevs and installs a new adapter each time. Passing
     * null, or an empty array, leaves the list empty.
     */
    public void refreshDeviceList(ListView devListView, DeviceInfo[] refreshedDevs)
    {
        if (refreshedDevs == null)
        {
            AppState.deviceList.clear();
            AppState.deviceListAdapter = new DeviceListAdapter(context, AppState.deviceList);
            devListView.setAdapter(AppState.deviceListAdapter);
        }
        else
        {
            AppState.deviceList.clear();
            if (refreshedDevs.length > 0)
            {
                for (int i = 0; i < refreshedDevs.length; i++)
                {
                    HashMap clientEvent = new HashMap();

                    // Each saved frame is compared with the device. A match copies that frame's
                    // drawable and sets j to the list size to end the loop. A non-match writes the
                    // default icon, which a later match overwrites.
                    if (AppState.frameList.size() > 0)
                    {
                        for (int j = 0; j < AppState.frameList.size(); j++)
                        {
                            HashMap log = (HashMap) AppState.frameList.get(j);
                            DeviceInfo info = (DeviceInfo) log.get("frame_info");

                            // A device with an empty ip is identified by UID, so only frames whose
                            // own ip is empty are compared by uid. A null ip goes to the address
                            // branch below, which then never matches.
                            if (refreshedDevs[i].ip != null && refreshedDevs[i].ip.equals(""))
                            {
                                if (info.ip.equals(""))
                                {
                                    if(info.uid.equals(refreshedDevs[i].uid))
                                    {
                                        clientEvent.put("dev_frame", (Drawable)log.get("frame_draw"));
                                        j = AppState.frameList.size();
                                    }
                                }
                                else
                                {
                                    clientEvent.put("dev_frame", context.getResources().getDrawable(R.drawable.icon_about_2));
                                }
                            }
                            else if(info.ip.equals(refreshedDevs[i].ip) && info.webPort == refreshedDevs[i].webPort)
                            {
                                // Devices with an address match a frame only when both ip and
                                // webPort are equal.
                                clientEvent.put("dev_frame", (Drawable)log.get("frame_draw"));
                                j = AppState.frameList.size();
                            }
                            else
                            {
                                clientEvent.put("dev_frame", context.getResources().getDrawable(R.drawable.icon_about_2));
                            }
                        }
                    }
                    else
                    {
                        // With no saved frames at all, every device gets the default icon.
                        clientEvent.put("dev_frame", context.getResources().getDrawable(R.drawable.icon_about_2));
                    }
                    clientEvent.put("dev_name", refreshedDevs[i].devName);

                    // Same UID-first rule as the search dialog rows.
                    if (refreshedDevs[i].uid != null && !refreshedDevs[i].uid.equals(""))
                    {
                        clientEvent.put("dev_ip", refreshedDevs[i].uid);
                    }
                    else
                    {
                        clientEvent.put("dev_ip", refreshedDevs[i].ip);
                    }

                    // The full DeviceInfo rides along in the row map for later use by whoever
                    // reads AppState.deviceList.
                    clientEvent.put("dev_info", refreshedDevs[i]);

                    // Checks the four connection slots. A slot matching ip, uid and webPort sets
                    // online or connecting and breaks before the offline put below, so offline
                    // remains only when no slot matches. For example, a match in slot 2 overwrites
                    // the offline values written while checking slots 0 and 1.
                    for (int m = 0; m < 4; m++)
                    {
                        if (null != AppState.deviceConfigs[m])
                        {
                            if (AppState.deviceConfigs[m].ip.equals(refreshedDevs[i].ip)
                                    && AppState.deviceConfigs[m].uid.equals(refreshedDevs[i].uid)
                                    && AppState.deviceConfigs[m].webPort == refreshedDevs[i].webPort)
                            {
                                // A slot whose login is still running shows the connecting icon
                                // instead of online.
                                if (!AppState.isLoggingIn[m])
                                {
                                    clientEvent.put("dev_state", R.drawable.icon_online);
                                }
                                else
                                {
                                    clientEvent.put("dev_state", R.drawable.icon_connecting);
                                }
                                break;
                            }
                        }
                        clientEvent.put("dev_state", R.drawable.icon_offline);
                    }
                    AppState.deviceList.add(clientEvent);
                }
            }
            // A new adapter is created on every refresh rather than notifying the old one of
            // changes.
            AppState.deviceListAdapter = new DeviceListAdapter(context, AppState.deviceList);
            devListView.setAdapter(AppState.deviceListAdapter);
        }
    }

    /**
     * Called after a device insert fails. It reloads the saved devices and toasts about the first
     * record that matches, checking uid first and then ip together with webPort. A saved record
     * with an empty uid or ip is skipped for that comparison. It returns after the first toast, so
     * at most one message appears. The ip message is used when the address is a literal IPv4, and
     * the DDNS message otherwise.
     */
    void checkDuplicateDevice(DevInfo info)
    {
        deviceDao = new DevListDao(DevListDbHelper.getInstance(context).getWritableDatabase());
        DeviceInfo[] devs = deviceDao.getAllDevs();
        deviceDao.close();
        if (devs != null)
        {
            for(int k = 0; k < devs.length; k++)
            {
                if (info.uid != null && !devs[k].uid.equals(""))
                {
                    if(devs[k].uid.equals(info.uid))
                    {
                        toaster.showLongToast(context, info.devName + "   " + context.getString(R.string.s_search_dev_uid_exist));
                        return;
                    }
                }
                if(info.ip != null && !devs[k].ip.equals(""))
                {
                    if(devs[k].ip.equals(info.ip) && devs[k].webPort == info.webPort)
                    {
                        if(isValidIp(info.ip))
                        {
                            toaster.showLongToast(context, info.devName + "   " + context.getString(R.string.s_search_dev_ip_exist));
                        }
                        else
                        {
                            toaster.showLongToast(context, info.devName + "   " + context.getString(R.string.s_search_dev_ddns_exist));
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Same duplicate rule as checkDuplicateDevice, for a DeviceInfo. Here the saved record's ip,
     * which equals dev.ip at that point, decides between the IP and DDNS messages.
     */
    public void checkDuplicateRecord(DeviceInfo dev)
    {
        deviceDao = new DevListDao(DevListDbHelper.getInstance(context).getWritableDatabase());
        DeviceInfo[] devs = deviceDao.getAllDevs();
        deviceDao.close();
        if (devs != null)
        {
            for (int i = 0; i < devs.length; i++)
            {
                if (null != dev.uid && !devs[i].uid.equals(""))
                {
                    if (devs[i].uid.equals(dev.uid))
                    {
                        toaster.showLongToast(context, dev.devName + "   " + context.getString(R.string.s_search_dev_uid_exist));
                        return;
                    }
                }
                if (null != dev.ip && !devs[i].ip.equals(""))
                {
                    if (devs[i].ip.equals(dev.ip) && devs[i].webPort == dev.webPort)
                    {
                        if (isValidIp(devs[i].ip))
                        {
                            toaster.showLongToast(context, dev.devName + "   " + context.getString(R.string.s_search_dev_ip_exist));
                        }
                        else
                        {
                            toaster.showLongToast(context, dev.devName + "   " + context.getString(R.string.s_search_dev_ddns_exist));
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns false, and shows a short network-error toast, when there is no active network or it
     * is not connected.
     */
    public boolean isNetworkConnected(Context currentContext)
    {
        ConnectivityManager connService = (ConnectivityManager) currentContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connService.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected())
        {
            toaster.showShortToast(currentContext, this.context.getString(R.string.s_net_error));
            return false;
        }
        return true;
    }

    /**
     * Maps a finger offset from the centre to a sector 0..7, the same range ptzMove takes. The
     * angle from the horizontal is asin(|y|/r) in degrees, so it lies in 0..90. For example, (10,
     * -10) gives 45°, with y<=0 and x>0, so the result is 1. (3, 4) gives 53.13°, so the result is
     * 3. (0, 5) gives 90° with x not above 0, so the result is 4.
     */
    public int getDirectionSector(float fingerX, float fingerY)
    {
        int sector = 0;
        float radius = (float)Math.sqrt(fingerX * fingerX + fingerY * fingerY);
        float angle = (float)(180 * (float)Math.asin(Math.abs(fingerY)/radius) / 3.1415926);

        // With y<=0, no branch handles angles above 60, so steep offsets fall through to 0. (0, 0)
        // also gives 0, because the radius is 0 and the NaN angle fails every comparison.
        if (fingerY <= 0)
        {
            if (fingerX > 0)
            {
                if (angle >= 0 && angle < 30)
                {
                    return 2;
                }
                else if(angle >= 30 && angle <= 60)
                {
                    return 1;
                }
            }
            else
            {
                if(angle >= 0 && angle < 30)
                {
                    return 6;
                }
                else if(angle >= 30 && angle <= 60)
                {
                    return 7;
                }
            }
        }
        else
        {
            if(fingerX > 0)
            {
                if(angle >= 0 && angle < 30)
                {
                    return 2;
                }
                else if (angle >= 30 && angle <= 60)
                {
                    return 3;
                }
                else if (angle > 60 && angle <= 90)
                {
                    return 4;
                }
            }
            else
            {
                if(angle >= 0 && angle < 30)
                    return 6;
                else if(angle >= 30 && angle <= 60)
                    return 5;
                else if(angle > 60 && angle <= 90)
                    return 4;
            }
        }
        return sector;
    }

    /**
     * Sends one move to the camera at AppState.activeChannel. A permission of "0" suppresses every
     * move, and indices outside 0..7 do nothing.
     */
    public void ptzMove(int sectorIndex)
    {
        if (!AppState.deviceInfos[AppState.activeChannel].permission.equals("0"))
        {
            // Even cases are the four axis moves (0 down, 2 left, 4 up, 6 right), and odd cases
            // are the diagonals between them.
            switch (sectorIndex)
            {
                case 0:
                {
                    FSApi.ptzMoveDown(AppState.activeChannel);
                    break;
                }
                case 1:
                {
                    FSApi.ptzMoveBottomLeft(AppState.activeChannel);
                    break;

                }
                case 2:
                {
                    FSApi.ptzMoveLeft(AppState.activeChannel);
                    break;
                }
                case 3:
                {
                    FSApi.ptzMoveTopLeft(AppState.activeChannel);
                    break;
                }
                case 4:
                {
                    FSApi.ptzMoveUp(AppState.activeChannel);
                    break;
                }
                case 5:
                {
                    FSApi.ptzMoveTopRight(AppState.activeChannel);
                    break;
                }
                case 6:
                {
                    FSApi.ptzMoveRight(AppState.activeChannel);
                    break;
                }
                case 7:
                {
                    FSApi.ptzMoveBottomRight(AppState.activeChannel);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Shows the no-device message in the file-error layout; the layout's single button closes the
     * dialog through AlertDismissListener.
     */
    public void showNoDeviceDialog()
    {
        AlertDialog noDeviceDialog = new AlertDialog.Builder(context).create();
        noDeviceDialog.show();
        Window window = noDeviceDialog.getWindow();
        window.setContentView(R.layout.file_error_layout);
        TextView tv_file = (TextView) window.findViewById(R.id.text_file_error);
        tv_file.setText(R.string.s_info_have_no_device);
        Button createButton = (Button) window.findViewById(R.id.bt_file_dialog);
        createButton.setOnClickListener(new AlertDismissListener(this, noDeviceDialog));
    }

    public boolean isValidIp(String ip)
    {
        boolean isValid = false;
        try
        {
            if (null == ip || ip.equals(""))
            {
                return isValid;
            }
            String regex = "^("
                    +"(((2[0-4]\\d)|(25[0-5]))|(1\\d{2})|([1-9]\\d)|(\\d))[.]"
                    +"(((2[0-4]\\d)|(25[0-5]))|(1\\d{2})|([1-9]\\d)|(\\d))[.]"
                    +"(((2[0-4]\\d)|(25[0-5]))|(1\\d{2})|([1-9]\\d)|(\\d))[.]"
                    +"(((2[0-4]\\d)|(25[0-5]))|(1\\d{2})|([1-9]\\d)|(\\d))"
                    +")$";
            if (Pattern.compile(regex).matcher(ip).matches())
            {
                int ipVal = 0;
                String[] ipFields = ip.split("\\.");
                for (int i = 0; i < ipFields.length; i++)
                {
                    ipVal = (ipVal << 8) | Integer.parseInt(ipFields[i]);
                }
                // reject 0.0.0.0, 255.255.255.255 and the multicast range 224.0.0.0 - 239.255.255.255
                if (ipVal == 0 || ipVal == -1)
                {
                    isValid = false;
                }
                else if (ipVal >= 0xE0000000 && ipVal <= 0xEFFFFFFF)
                {
                    isValid = false;
                }
                else
                {
                    isValid = true;
                }
            }
        }
        catch(Exception e){}

        // Any exception thrown inside the try leaves isValid false.
        return isValid;
    }

    public void notifyMediaScanner(String filePath)
    {
        Uri uri = Uri.parse("file://" + filePath);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    /**
     * Walks the tree recursively and sends a scan request for each file whose name contains ".jpg"
     * or ".avi" anywhere in it, so "a.jpg.tmp" also counts. A path that is not a directory does
     * nothing.
     */
    public void scanDirectory(String directoryPath)
    {
        File dir = new File(directoryPath);
        if (dir.isDirectory())
        {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                File file = files[i];
                if (file.isFile())
                {
                    String fileName = file.getName();
                    if (fileName.contains(".jpg") || fileName.contains(".avi"))
                    {
                        notifyMediaScanner(file.getAbsolutePath());
                    }
                }
                else
                {
                    scanDirectory(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Starts recording for slot channel into its per-device video folder. If storage is not
     * mounted, the handler gets 108; if less than 256 MB is free, it gets 109. In both cases isRecording
     * is cleared for the slot and recording is stopped.
     */
    public void startRecording(int channel)
    {
        String status = Environment.getExternalStorageState();
        if (!status.equals(Environment.MEDIA_MOUNTED))
        {
            Message message = new Message();
            message.obj = 108;
            VideoMain.handler.sendMessage(message);
            AppState.isRecording[channel] = false;

            FSApi.StopRecord(channel);
        }
        else
        {
            // Recording needs at least 256 MB free; otherwise code 109 is posted and recording is
            // stopped.
            long available = getAvailableSpaceMb();
            if (available >= 256)
            {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                String strMonth = month + "";
                if (strMonth.length() == 1)
                {
                    strMonth = "0" + strMonth;
                }
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);
                // Only the month is zero-padded; day, hour, minute and second are not. For
                // example, month 3, day 5, 09:07:03 gives YYYY-03-5-9-7-3.avi.
                String fileName = year + "-" + strMonth + "-" + day + "-" + hour + "-" + minute + "-" + second + ".avi";
                String directoryPath = "";

                videoDirDao = new VideoPathDao(VideoPathDbHelper.getInstance(context).getWritableDatabase());
                // The saved folder name for this device is looked up by its ip and uid pair.
                String videoPath = videoDirDao.getVideoPath(AppState.deviceConfigs[channel].ip, AppState.deviceConfigs[channel].uid);
                // With no saved folder, the IP names the folder when the device has an ip and an
                // empty uid, and the UID names it otherwise. The pair is then stored, so the next
                // recording takes the branch below.
                if (videoPath == null)
                {
                    if (AppState.deviceConfigs[channel] != null)
                    {
                        if (!AppState.deviceConfigs[channel].ip.equals("")
                                && AppState.deviceConfigs[channel].uid.equals(""))
                        {
                            directoryPath = AppState.savePath + "/Video/" + AppState.deviceConfigs[channel].ip + "/";
                            videoDirDao.insertVideoPath(AppState.deviceConfigs[channel].ip, AppState.deviceConfigs[channel].uid);
                        }
                        else
                        {
                            directoryPath = AppState.savePath + "/Video/" + AppState.deviceConfigs[channel].uid + "/";
                            videoDirDao.insertVideoPath(AppState.deviceConfigs[channel].ip, AppState.deviceConfigs[channel].uid);
                        }
                    }
                }
                else
                {
                    directoryPath = AppState.savePath + "/Video/" + videoDirDao.getVideoPath(AppState.deviceConfigs[channel].ip, AppState.deviceConfigs[channel].uid) + "/";
                }
                videoDirDao.close();

                File imagePath = new File(directoryPath);
                // Makes up to three attempts to create the folder, skipping any attempt once it
                // exists.
                for (int m = 0; m < 3; m++)
                {
                    if (!imagePath.exists())
                    {
                        imagePath.mkdirs();
                    }
                }

                // The folder path, with its trailing slash, and the file name are passed
                // separately.
                FSApi.StartRecord(directoryPath, fileName, channel);
            }
            else
            {
                Message message = new Message();
                message.obj = 109;
                VideoMain.handler.sendMessage(message);
                AppState.isRecording[channel] = false;

                FSApi.StopRecord(channel);
            }
        }
    }

    /**
     * Multiplies free blocks by block size in long arithmetic and integer-divides the result down
     * to MB. For example, 100000 blocks × 4096 bytes = 409600000 bytes, which gives 390.
     */
    private long getAvailableSpaceMb()
    {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks*blockSize/1024/1024;
    }
}
