/*
 * Gathers build and firmware version strings from three sources: the whole text of per-partition
 * version files, a modem version list in sysfs with one line per image, and read-only system
 * properties. getVerFromFile serves the partition getters. getModemVer(int) rereads the list on
 * every call, stores it in mVersionNames and picks one line by a file_type_t ordinal;
 * getModemVer() then reads that field back to build a filtered list. A failed read gives
 * READ_ERROR_STR in place of content rather than an exception from the read.
 */
package com.android.versionapi;

import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class VersionAPI {

	private String LOG_TAG = "VersionAPI";

	/**
	 * Buffer size, in characters, for the BufferedReader in both file readers.
	 */
	private int ModemVerBuffer = 256;
	private String BootVerFile = "boot.ver";
	private String SystemVerFile = "/system/system.ver";
	private String UserdataVerFile = "/data/userdata.ver";
	private String CustpackVerFile = "/custpack/custpack.ver";
	private String ModemDevVerFile = "/sys/devices/system/soc/soc0/jrd_ver";
	private String RecoveryVerFile = "/etc/recovery.ver";

	/**
	 * Returned in place of content whenever a version file cannot be opened or read.
	 */
	private String READ_ERROR_STR = "????????";

	/**
	 * Holds the last list read by getModemVer(int), with one line per image, and is overwritten on
	 * each call; getModemVer() relies on it right after calling getModemVer(0).
	 */
	private String mVersionNames = null;

	public VersionAPI() {
		Log.i(LOG_TAG, "VersionAPI Service Created Successfully");
	}

	private String getVerFromFile(String FileName) {

		String Output = "";
		Log.i(LOG_TAG, "opening file:" + FileName);

		BufferedReader reader = null;
		try {
			// FileNotFoundException is caught on its own here so reader stays null, the read block
			// is skipped and the marker is returned.
			reader = new BufferedReader(new FileReader(FileName),
					ModemVerBuffer);
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "cannot open file" + FileName);
			Output = READ_ERROR_STR;
		}

		if (reader != null) {
			try {
				String Input = "";
				// Lines are appended with no separator, so a file holding "1.0" and "B2" on two
				// lines returns "1.0B2"; an empty file returns "".
				do {
					Input = reader.readLine();
					Output += (Input == null ? "" : Input);
				} while (Input != null);

			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, "cannot open file" + FileName);
				Output = READ_ERROR_STR;
			} catch (IOException e) {
				Log.e(LOG_TAG, "file read error");
				Output = READ_ERROR_STR;
			} finally {
				try {
					// Errors from close are ignored, so the text already read is still returned.
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		return Output;
	}

	public String getPTABLEVer() {
		// Each of these getters rereads the whole sysfs list just to return one line.
		return getModemVer(file_type_t.PARTITION.ordinal());
	}

	public String getAMSSHDVer() {
		return getModemVer(file_type_t.AMSSHD.ordinal());
	}

	public String getAMSSVer() {
		return getModemVer(file_type_t.AMSS.ordinal());
	}

	public String getJRDParttionsVer() {
		String result = getModemVer(file_type_t.STUDY_PARA.ordinal()) + "\n";
		result += getModemVer(file_type_t.TUNING_PARA.ordinal()) + "\n";
		result += getModemVer(file_type_t.SIMLOCK.ordinal()) + "\n";
		return result;
	}

	/**
	 * Reads the modem's version list, one line per file_type_t ordinal, into mVersionNames and
	 * returns the line of bintype; a list that cannot be read yields READ_ERROR_STR.
	 */
	private String getModemVer(int bintype) throws RuntimeException {
		// Reset first so that lines from an earlier call do not pile up in the field.
		mVersionNames = "";
		try (BufferedReader reader = new BufferedReader(new FileReader(ModemDevVerFile),
				ModemVerBuffer)) {
			String Input;
			while ((Input = reader.readLine()) != null) {
				mVersionNames += Input + "\n";
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "cannot read file" + ModemDevVerFile);
			// Storing the marker lets getModemVer() produce READ_ERROR_STR plus a newline, because
			// index 0 is never skipped there.
			mVersionNames = READ_ERROR_STR;
			return READ_ERROR_STR;
		}
		// split drops trailing empty strings, so the final "\n" after the last line adds no extra
		// element.
		return mVersionNames.split("\n")[bintype];
	}

	public String getModemVer() throws RuntimeException {
		getModemVer(0);
		String result = "";
		// getModemVer(0) has just read the list into mVersionNames.
		String[] VersionListNames = mVersionNames.split("\n");
		for (int i = 0; i < VersionListNames.length; i++) {
			// Skips indices 1 to 4, 7 and 8 (the SBL and app bootloader entries and their headers)
			// and keeps 0, 5, 6 and 9 onward; a 13-line list gives 7 lines.
			if (i == file_type_t.APPSBOOTHD.ordinal()
					|| i == file_type_t.APPSBOOT.ordinal()
					|| i == file_type_t.OEMSBL.ordinal()
					|| i == file_type_t.OEMSBLHD.ordinal()
					|| i == file_type_t.QCSBL.ordinal()
					|| i == file_type_t.QCSBLHD.ordinal()) {
				continue;
			}
			result += VersionListNames[i];
			result += "\n";
		}

		return result;
	}

	public String getBootVer() throws RuntimeException {
		return getVerFromFile(BootVerFile);
	}

	public String getSystemVer() throws RuntimeException {
		return getVerFromFile(SystemVerFile);
	}

	public String getUserdataVer() throws RuntimeException {
		return getVerFromFile(UserdataVerFile);
	}

	public String getCustpackVer() throws RuntimeException {
		return getVerFromFile(CustpackVerFile);
	}

	public String getRecoveryVer() throws RuntimeException {
		return getVerFromFile(RecoveryVerFile);
	}

	public String getBootloaderVer() {
		return SystemProperties.get("ro.bootloader");
	}

	public String getBootloaderHdVer() {
		// The header version differs from the bootloader version in its sixth character
		char[] ch = SystemProperties.get("ro.bootloader").toCharArray();
		// A value shorter than six characters is returned unchanged; "ABCDEFG" becomes "ABCDEHG".
		if (ch.length > 5) {
			ch[5] = 'H';
		}
		return new String(ch);
	}

	public String getQCSBLVer() {
		return SystemProperties.get("ro.qcsbl");
	}

	public String getQCSBLHDVer() {
		return SystemProperties.get("ro.qcsblhd");
	}

	public String getOEMSBLVer() {
		return SystemProperties.get("ro.oemsbl");
	}

	public String getOEMSBLHDVer() {
		return SystemProperties.get("ro.oemsblhd");
	}

	/**
	 * Ordinals double as line indices into the sysfs list, so declaration order must match the
	 * list's line order; adding a constant shifts every later index.
	 */
	enum file_type_t {

	    PARTITION,

	    // SBL1
	    QCSBL,
	    QCSBLHD,
	    // OEM SBL
	    OEMSBL,
	    OEMSBLHD,
	    // Modem
	    AMSS,
	    AMSSHD,
	    // App Bootloader
	    APPSBOOT,
	    APPSBOOTHD,
	    // Master Study Paramters (MSP)
	    STUDY_PARA,
	    // TUNING Filess
	    TUNING_PARA,
	    // PERSO
	    PERSO,
	    // Simlock
	    SIMLOCK,
	    FILE_TYPE_MAX

	}
}
