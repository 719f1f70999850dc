package com.rendato.arya.comm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class mikoProperties {

	private static String TAG = "mikoProperties";
	private static String LOCATION = "";
	private static String OUTPUT_LOCATION = "";

	Activity act;
	public boolean first = false;

	static mikoProperties properties = null;
	Properties p = null;
	SecretKey yourKey;
	final static String algorithm = "AES";


	public mikoProperties(Activity act) {
		this.act = act;

		Log.e(TAG, "creating properties file");

		Context context = null;

		try
		{
			context = act.createPackageContext("com.miko.parent", Context.CONTEXT_IGNORE_SECURITY);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}


		LOCATION =  context.getFilesDir().getAbsolutePath() + "/.klug/";
		Log.e(TAG, "APP DIRECTORY IS" + " " + LOCATION);
	}

	public static String getFileContent(File f) {
		String fc = "";
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(f));
			String line;

			while ((line = br.readLine()) != null) {
				fc += line + '$' + '!' + '!' + '$';
			}
			br.close();
			return fc;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getFileContentDecryption(File f) {
		String fc = "";
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(f));
			String line;

			while ((line = br.readLine()) != null) {
				fc += line;
			}
			br.close();
			return fc;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static mikoProperties getInstance(Activity act) {
		if (properties == null) {
			Log.e(TAG, "Creating miko properties");
			properties = new mikoProperties(act);
			properties.init();
		}
		return properties;
	}

	private String getSharedUserId() {
		String shared = null;
		try {
			PackageInfo info = act.getPackageManager().getPackageInfo(
					act.getPackageName(), 0);
			shared = info.sharedUserId;

		} catch (PackageManager.NameNotFoundException e) {
		}

		return shared;
	}

	// rail fencing
	String DecryptionRailFencing(String cipher, int rails) {
		int i, j, colum, k = 0;
		colum = cipher.length() / rails;
		char[][] mat = new char[rails][colum];
		String message = "";

		for (i = 0; i < rails; ++i)
			for (j = 0; j < colum; ++j)
				mat[i][j] = cipher.charAt(k++);

		for (i = 0; i < colum; ++i)
			for (j = 0; j < rails; ++j)
				message += mat[j][i];
		return message;
	}

	// rail fencing

	String EncryptionRailFencing(String message, int rails) {
		int i, j, colum, k = 0;
		int len = message.length();
		colum = len / rails;
		char[][] mat = new char[rails][colum];
		String cipher = "";

		for (i = 0; i < colum; ++i)
			for (j = 0; j < rails; ++j) {
				if (k != len)
					mat[j][i] = message.charAt(k++);
				else
					mat[j][i] = 'X';
			}

		for (i = 0; i < rails; ++i)
			for (j = 0; j < colum; ++j)
				cipher += mat[i][j];
		return cipher;
	}

	// copies miko.properties from the assets to external storage if it is not there yet

	public boolean checkPropertiesFileExternal() {
		File klug = new File(getBaseDIR().getAbsolutePath() + "/miko.properties");
		if (!klug.exists()) {
			if (!getBaseDIR().exists()) {
				getBaseDIR().mkdir();
			}
			Log.e("zz", "miko.properties does not exists.....");
			AssetManager am = this.act.getAssets();
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(am.open("klug/miko.properties")));
				String s = getFileContent(br);
				Log.e("zz", "Content : " + s);
				if (s.contains("error:")) {
					Log.e("zz", "Error in reading miko.properties from assets" + s);
					return false;
				}
				writeFile(klug, s.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			Log.e("zz", "miko.properties already exists.....");
		}
		return true;
	}

	public String getFileContent(BufferedReader br) {
		String fc = "";
		String line;
		try {
			while ((line = br.readLine()) != null) {
				fc += line + '\n';
			}
			br.close();

		} catch (IOException e) {
			e.printStackTrace();
			fc = "error: " + e.getMessage();
		}
		return fc;
	}

	public byte[] decrypt(final SecretKey secret, final byte[] data) {
		try {
			Cipher dcipher = Cipher.getInstance(algorithm);
			dcipher.init(Cipher.DECRYPT_MODE, secret);
			return dcipher.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Properties decryptFile(File f) {
		String s = getFileContentDecryption(f);
		byte[] decrypt = decrypt(yourKey, Base64.decode(s, Base64.DEFAULT));

		String os = new String(decrypt).replace('$' + "" + '!' + "" + '!' + "" + '$', "\n");
		// Creating an InputStream which includes the string.
		InputStream input = new ByteArrayInputStream(os.getBytes());
		Properties config = new Properties();
		try {
			config.load(input);
		} catch (IOException e) {
			config = null;
		}
		return config;
	}

	/**
	 * Delete recursively
	 *
	 * @param fileOrDirectory
	 */
	public void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}

	public boolean enableAttribution() {
		boolean b = false;
		if (p.getProperty("ATTRIBUTION") != null) {
			b = p.getProperty("ATTRIBUTION").equalsIgnoreCase("ON");
		}
		return b;
	}

	public void encrypt(File encypted, byte[] dataBytes) {
		String dir_id = this.getSharedUserId();
		String encrypted_id = EncryptionRailFencing(dir_id, 5);

		getSecretKey(encrypted_id);
		encryptFile(encypted, dataBytes);
	}

	/**
	 * @param secret    - secret key used for encryption
	 * @param cleartext - clear text to be encrypted
	 * @return cipherbytes - encrypted bytes
	 */
	public byte[] encrypt(final SecretKey secret, final byte[] cleartext) {
		byte[] data = null;
		byte[] encoded_key = secret.getEncoded();
		try {
			SecretKey key = new SecretKeySpec(encoded_key, 0, encoded_key.length, algorithm);
			Cipher ecipher = Cipher.getInstance(algorithm);
			ecipher.init(Cipher.ENCRYPT_MODE, secret);

			data = ecipher.doFinal(cleartext);

		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		return data;
	}

	public void encryptFile(File encypted, byte[] dataBytes) {
		byte[] bytes = encrypt(yourKey, dataBytes);
		String base64String = Base64.encodeToString(bytes, Base64.DEFAULT);
		Log.e(TAG, "writing to file " + encypted.getAbsolutePath());
		writeFile(encypted, base64String.getBytes());
	}

	public boolean getA2DP() {
		boolean b = true;
		if (p.getProperty("A2DP") != null) {
			b = p.getProperty("A2DP").equals("ON");
		}
		return b;
	}

	public File getAudioDIR() {
		return new File(Environment.getExternalStorageDirectory() + "/.klug/audio/");
	}

	public boolean getAudioHideMode() {
		boolean ret_hide = true;

		if (p.getProperty("AUDIOHIDE") != null) {
			ret_hide = p.getProperty("AUDIOHIDE").toLowerCase().equals("on");
		}

		return ret_hide;
	}

	public boolean getAudioUpload() {
		boolean ret_upload = true;

		if (p.getProperty("AUDIOUPLOAD") != null) {
			ret_upload = p.getProperty("AUDIOUPLOAD").toLowerCase().equals("off");
		}

		return ret_upload;
	}

	public File getBaseDIR() {
		return new File(Environment.getExternalStorageDirectory() + "/.klug/");
	}

	public String getBaseURL() {
		String baseUrl = "http://203.0.113.11/graphapi/game/WS/";
		if (p.getProperty("BASE_URL") != null) {
			baseUrl = p.getProperty("BASE_URL");
		}
		return baseUrl;
	}

	public boolean getBluetooth() {
		boolean ret_bluetooth = true;

		if (p.getProperty("BLUETOOTH") != null) {
			ret_bluetooth = p.getProperty("BLUETOOTH").toLowerCase().equals("on");
		}

		return ret_bluetooth;
	}

	public boolean getChat1() {
		boolean b = false;
		if (p.getProperty("CHAT1") != null) {
			b = p.getProperty("CHAT1").equalsIgnoreCase("ON");
		}
		return b;
	}

	public String getCity() {
		String s = null;
		if (p.getProperty("CITY") != null) {
			s = p.getProperty("CITY");
		}
		return s;

	}


	public String getGame() {
		String s = "Miko";
		if (p.getProperty("GAME") != null) {
			s = p.getProperty("GAME");
		}
		return s;
	}

	public String getKey1() {
		String s;
		if (p.getProperty("KEY1") != null) {
			s = p.getProperty("KEY1");
		} else {
			init();
			s = p.getProperty("KEY1");
		}
		return s;
	}

	public String getKey2() {
		return p.getProperty("KEY2");
	}

	public String getWebURL() {
		return p.getProperty("WEB_URL");
	}

	public String getNetURL() {
		String s;
		if (p.getProperty("NET_URL") != null) {
			s = p.getProperty("NET_URL");
		} else {
			init();
			s = p.getProperty("NET_URL");
		}
		return s;
	}

	public String getKeywordThreshold() {
		String s = null;
		if (p.getProperty("THRESHOLD") != null) {
			s = p.getProperty("THRESHOLD");
		}
		return s;
	}

	public boolean getNotification() {
		boolean b = true;
		if (p.getProperty("NOTIFICATION") != null) {
			b = p.getProperty("NOTIFICATION").equals("ON");
		}
		return b;
	}

	public File getObbFile() {
		File ret = null;

		try {
			PackageInfo info = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
			int version = info.versionCode;
			String pack = info.packageName;

			Log.e("OBB", "Package Name = " + pack);

			if (version >= 82) {
				ret = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/Android/obb/" + pack + "/main." + 82 + "." + pack + ".obb");
				Log.e(TAG, "downloading the contents" + " " + ret);
			} else {
				ret = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/Android/obb/" + pack + "/main." + 69 + "." + pack + ".obb");
				Log.e(TAG, "downloading the contents" + " " + ret);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public boolean getOnlineImage() {
		boolean ret_mode = false;
		if (p.getProperty("ONLINE_IMAGE") != null) {
			ret_mode = p.getProperty("ONLINE_IMAGE").equals("ON");
		}
		return ret_mode;
	}

	public boolean getPOPUP() {
		boolean popupOff = false;
		if (p.getProperty("POPUP") != null) {
			popupOff = p.getProperty("POPUP").equalsIgnoreCase("OFF");
		}
		return popupOff;
	}

	public boolean getPathTracker() {
		boolean isPath = false;
		if (p.getProperty("PATHTRACKER") != null) {
			isPath = p.getProperty("PATHTRACKER").equals("ON");
		}
		return isPath;
	}

	public boolean getProfanity() {
		boolean mode = false;
		if (p.getProperty("PROFANITY") != null) {
			mode = p.getProperty("PROFANITY").equals("ON");
		}
		return mode;
	}

	public boolean getRecommendation() {
		boolean mode = true;
		if (p.getProperty("RECOMMENDATION") != null) {
			mode = p.getProperty("RECOMMENDATION").equals("ON");
		}
		return mode;
	}

	public boolean getSandBoxMode() {
		boolean ret_sand = false;

		if (p.getProperty("SANDBOX") != null) {
			ret_sand = p.getProperty("SANDBOX").equals("ON");
		}

		return ret_sand;
	}

	public void getSecretKey(String secret) {
		try {
			byte[] key = (secret).getBytes();

			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			key = sha.digest(key);
			key = Arrays.copyOf(key, 16); // use only first 128 bit
			yourKey = new SecretKeySpec(key, "AES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	public int getShape() {
		int shape = 100;
		if (p.getProperty("SHAPE") != null) {

			shape = Integer.parseInt(p.getProperty("SHAPE"));
		}
		return shape;
	}

	public int getSpeechMode() {
		int speech_mode = 0;

		if (p.getProperty("SPEECH") != null) {
			speech_mode = Integer.parseInt(p.getProperty("SPEECH"));
		}

		return speech_mode;
	}

	public boolean isSilentMode() {
		boolean b = false;
		if (p.getProperty("SILENT") != null) {
			b = p.getProperty("SILENT").toLowerCase().equals("on");
		}

		return b;
	}

	public int getSpeed() {
		int speed = 80;

		if (p.getProperty("SPEED") != null) {
			speed = Integer.parseInt(p.getProperty("SPEED"));
		}

		return speed;
	}


	public boolean getTTSAudio() {
		boolean b = false;
		if (p.getProperty("TTSAudio") != null) {
			b = p.getProperty("TTSAudio").equalsIgnoreCase("ON");
		}
		return b;
	}

	public String getTimeZone() {
		String s = null;
		if (p.getProperty("TIMEZONE") != null) {
			s = p.getProperty("TIMEZONE");
		}
		return s;
	}

	public File getVOICE_DIR() {
		return new File(Environment.getExternalStorageDirectory() + "/.klug/voices/");
	}

	public String getVersion() {
		String vi = null;
		if (p != null) {
			vi = p.getProperty("VERSION");
		}
		if (vi == null) {
			vi = null;
		}
		return vi;
	}

	public int getVolumeRatio() {
		int ratio = 80;
		if (p.getProperty("VOLUMERATIO") != null) {
			ratio = Integer.parseInt(p.getProperty("VOLUMERATIO"));
		}
		return ratio;
	}

	public boolean getWaterMark() {
		boolean b = true;
		if (p.getProperty("WATERMARK") != null) {
			b = p.getProperty("WATERMARK").equalsIgnoreCase("ON");
		}

		return b;
	}

	public String getpropVal(String mProp) {
		String ret = "";

		if (p.getProperty(mProp) != null) {
			ret = p.getProperty(mProp);
		}

		return ret;
	}

	public void init() {
		File propFile = new File(getBaseDIR() + "/" + "miko.properties");
		p = new Properties();
		if (propFile.exists()) {
			Log.e(TAG, "miko.properties file exists "+propFile.getAbsolutePath());
			checkPropertiesFileExternal();

				FileInputStream fis = null;
				try {
					fis = new FileInputStream(propFile);
					Log.e(TAG,"writeFile :" );
					MediaScannerConnection.scanFile(act, new String[]{propFile.getAbsolutePath()}, null, null);
					Log.e(TAG, "file does exists 1"+ propFile.getAbsolutePath());
					p.load(fis);
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, "error in writing to the file");
				}


		}else {
			Log.e(TAG, "miko.properties does not exists taking from assets folder");
			AssetManager amm = act.getAssets();
			InputStream ins = null;
			try {
					ins = amm.open("klug/miko.properties");
					MediaScannerConnection.scanFile(act, new String[]{propFile.getAbsolutePath()}, null, null);
					Log.e(TAG, "miko.properties file does not exists reading from assets" );
					p.load(ins);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "error in writing to the file");
			}

		}

	}

	public void init1() {
		File propFile = new File(getBaseDIR() + "/" + "miko.properties");
		p = new Properties();
		if (propFile.exists()) {
		}
		Log.e(TAG, "file does no exists "+ propFile.getAbsolutePath());
		AssetManager amm = act.getAssets();
		InputStream ins = null;
		try {
			ins = amm.open("klug/miko.properties");
			Log.e(TAG,"writeFile :" );
			MediaScannerConnection.scanFile(act, new String[]{propFile.getAbsolutePath()}, null, null);
			Log.e(TAG, "file does exists 1"+ propFile.getAbsolutePath());
			p.load(ins);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "error in writing to the file");
		}

		if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.klug1").exists()) {
			Log.e(TAG, " The external storage directory is not present");
			checkPropertiesFileExternal();
		}else {
			Log.e(TAG, " The external storage directory is present");
		}

	}

	public void init_reload() {
		init();
	}

	public boolean moveAssetToStorageDir(String fromAssetPath) {

		File sd_main = Environment.getExternalStorageDirectory();
		String directory = fromAssetPath;
		if (first == false) {
			directory = "." + directory;
		}

		String dirPath = sd_main.getPath() + "/" + directory;
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		try {
			String[] list = act.getAssets().list(fromAssetPath);

			Log.e(TAG, "checking the directory " + " " + list.length + ":"+ fromAssetPath);
			for (int i = 0; i < list.length; ++i) {
				String file = list[i];
				int comp = file.indexOf(".");
				if (comp == -1) // Directory
				{
					File dir1 = new File(dirPath + "/" + file);
					Log.e(TAG, "checking the directory " + " " + " " + dir1.getAbsolutePath());
					if (!dir1.exists()) {
						dir1.mkdirs();
					}
					String temp_path = fromAssetPath + "/" + file;
					moveAssetToStorageDir(temp_path);
				} else // File
				{
					Log.e(TAG, "checking the file" + "/" + file);

					File out_file = null;
					InputStream in = null;

					if (fromAssetPath.length() == 0) {
						out_file = new File(dirPath + "/" + file);
						in = act.getAssets().open(file);
					} else {
						out_file = new File(dirPath + "/" + file);
						in = act.getAssets().open(fromAssetPath + "/" + file);
					}

					if (!out_file.exists()) {
						Log.e(TAG, "creating new file");
						out_file.createNewFile();
						FileOutputStream fout = new FileOutputStream(out_file);
						int size = in.available();
						byte[] buffer = new byte[size];
						in.read(buffer);
						fout.write(buffer);
						fout.close();
						in.close();
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public boolean onboaring() {
		boolean onBoard = true;
		if (p.getProperty("ONBOARD_SCREEN") != null) {
			onBoard = p.getProperty("ONBOARD_SCREEN").equals("ON");
		}
		return onBoard;
	}

	public void readConfigFile() {
	}

	public void setGame(String game) {
		if (p != null) {
			p.setProperty("GAME", game);
		}
	}

	public boolean versionInfo() {
		boolean vi = true;
		if (p.getProperty("VERSION_INFO") != null) {
			vi = p.getProperty("VERSION_INFO").equals("ON");
		}
		return vi;
	}

	public void writeFile(File update, byte[] bytes) {
		try {
			OutputStream os = new FileOutputStream(update);
			os.write(bytes);
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
