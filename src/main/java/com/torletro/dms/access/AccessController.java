package com.torletro.dms.access;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import android.app.Activity;

import com.torletro.bridge.JsBridge;
import com.torletro.dms.spark.util.Logger;

/**
 * Grants LAN clients access by MAC address, persisting entries as "mac expiry" lines in a private
 * app file and caching ARP lookups per instance.
 */
public final class AccessController {

    static JsBridge host = null;

    private static com.torletro.dms.spark.util.SettingsStore settings;

    private static boolean autoAllow = false;

    /**
     * Writes to settings only when the flag actually changes; settings is null until a constructor
     * has run, so calling this earlier fails.
     */
    public static void setAutoAllow(boolean autoAllow) {
        if (autoAllow != AccessController.autoAllow) {
            AccessController.autoAllow = autoAllow;
            settings.putBoolean("AutoAllow", AccessController.autoAllow);
            settings.save();
        }
    }

    public static boolean isAutoAllow() {
        return autoAllow;
    }

    /**
     * Loads the access list before settings exist, and always resets autoAllow to false rather
     * than reading the stored value.
     */
    public AccessController(JsBridge jsbridge) {
        host = jsbridge;
        this.accessList = loadAccessList();
        settings = new com.torletro.dms.spark.util.SettingsStore(host.getActivity(), "DMS-Setting");
        autoAllow = false;
    }

    /**
     * cache for arp addr
     */
    HashMap arpCache = new HashMap<String, String>();

    /**
     * obtain the mac address of the device at the specified ip address
     * 
     * @param ipAddr
     *            The ip address of the device
     * @return The mac address, or an empty string if it is not found
     * @remarks Mac is read from the system's ARP table in the file
     *          "/proc/net/arp" and found the line based on requested IP
     */
    public final String getMacAddress(String ipAddr) {
        // A cached empty or missing value forces a full reread of the ARP table, so unknown IPs
        // cost a file read on every call.
        String strAddr = (String) arpCache.get(ipAddr);

        if (strAddr == null || strAddr.length() == 0) {

            // The cache is rebuilt from scratch so stale IP-to-MAC pairs from an earlier read do
            // not survive.
            arpCache.clear();

            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"));
                // Skips the header row of the ARP table.
                bufferedReader.readLine();
                for (;;) {
                    String strLine = bufferedReader.readLine();

                    if (strLine == null) {
                        break;
                    }

                    // Columns are separated by runs of spaces; column 0 is the IP and column 3 the
                    // hardware address.
                    String[] splitted = strLine.split(" +");

                    if (splitted == null || splitted.length < 4) {
                        continue;
                    }

                    arpCache.put(splitted[0], splitted[3]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bufferedReader != null)
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

            // On a read failure the cache stays empty and this yields the empty string.
            strAddr = (String) arpCache.get(ipAddr);

            if (strAddr == null) {
                strAddr = "";
            }
        }

        return strAddr;
    }

    /**
     * A list of access entry
     */
    AccessList accessList = new AccessList();

    /**
     * allow the client by mac
     * 
     * @param mac
     *            The mac address of the host to allow
     * @remarks The default access lifetime is one week
     */
    public final void allow(String mac) {
        // An existing entry keeps its original expiry; allowing again does not extend it.
        if (!accessList.containsName(mac)) {
            long ntv = System.currentTimeMillis();
            // a week
            long lifetime = 1000 * 60 * 60 * 24 * 7;

            AccessEntry ae = new AccessEntry(mac, ntv + lifetime);
            accessList.add(ae);

            saveAccessList(accessList);
        } 
    }

    /**
     * block the client by mac
     */
    public final void deny(String mac) {
        accessList.removeName(mac);
        saveAccessList(accessList);
    }

    public final void clearAccessList() {
        accessList.clear();
        saveAccessList(accessList);
    }

    /**
     * the mac addresses of the allowed clients
     */
    public final String[] getAccessList() {
        String[] names = new String[accessList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = accessList.get(i).name;
        }
        return names;
    }

    private final static String OutputFilePath = "AccessControl";

    /**
     * reads the persisted access control entries
     */
    private static AccessList loadAccessList() {

        AccessList list = new AccessList();

        if (com.torletro.dms.spark.util.StorageHelper.fileExists(host.getActivity(), OutputFilePath) == false)
            return list;

        BufferedReader streamReader = null;

        try {
            FileInputStream aclFile = com.torletro.dms.spark.util.StorageHelper.openFile(host.getActivity(), OutputFilePath);
            streamReader = new BufferedReader(new FileReader(aclFile.getFD()));
            // An empty or not-yet-readable file yields an empty list.
            if (!streamReader.ready())
                return list;

            String textLine = streamReader.readLine();

            while (textLine != null) {
                // Expects exactly "mac expiry" separated by a single space, the format
                // saveAccessList writes.
                String[] digest = textLine.split(" ");

                // Skip malformed entries and entries with an invalid mac address
                if (digest.length == 2 && digest[0].matches("..:..:..:..:..:..")) {
                    String hwAddr = digest[0];
                    String expire = digest[1];

                    // A non-numeric expiry throws NumberFormatException, which the IOException
                    // handler does not catch.
                    AccessEntry entry = new AccessEntry(hwAddr, Long.parseLong(expire));

                    list.add(entry);
                }

                textLine = streamReader.readLine();
            }
        } catch (IOException e) {
            Logger.error("AccessControl", "[readAccessControlFile] Read AccessControl file fail.");
        } finally {
            if (streamReader != null)
                try {
                    streamReader.close();
                } catch (IOException ec) {
                    ec.printStackTrace();
                }
        }

        return list;
    }

    static void saveAccessList(AccessList list) {
        // An empty list is written as an empty file, so removals down to zero are persisted.
        if (list == null)
            return;

        BufferedWriter streamWriter = null;

        try { // Overwrite previous AccessControl list.

            // Opening in private mode truncates the file, so every save rewrites the whole list.
            FileOutputStream aclFile = host.getActivity().openFileOutput(OutputFilePath, Activity.MODE_PRIVATE);
            streamWriter = new BufferedWriter(new FileWriter(aclFile.getFD()));

            for (int i = 0; i < list.size(); i++) {
                StringBuilder sb = new StringBuilder();
                sb.setLength(0);
                sb.append(list.get(i).name).append(" ").append(list.get(i).expiry);
                streamWriter.write(sb.toString());
                streamWriter.newLine();
            }

        } catch (FileNotFoundException ec) {
            Logger.error("AccessControl", "[saveAccessControlFile] FileNotFoundException.");
        } catch (IOException ec) {
            Logger.error("AccessControl", "[saveAccessControlFile] IOException.");
        } finally {
            if (streamWriter != null)
                try {
                    streamWriter.close();
                } catch (IOException ec) {
                    ec.printStackTrace();
                }
        }
    }
}
