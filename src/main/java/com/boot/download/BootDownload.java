/*
 * Checks a server for pending updates to a robot's games, firmware and companion apps, downloads
 * and MD5-verifies the chosen file, then passes it to a bootloader library for flashing or unzips
 * it, and records the result on the server. startUpdateProcess runs checkUpdates, which walks the
 * robot's game list and picks one response; downloadFileAndUpdate fetches or reuses the file and
 * dispatches on its type; completion comes back through errorCallBack, which updates the server
 * record and reports to the BootCallback. The fields record, binFilePath, the update counters and
 * d_firstUpdate carry state between these steps, so record and binFilePath must be set before the
 * library reports back. Every server call uses Retrofit's blocking execute, so these methods block
 * the calling thread.
 */
package com.boot.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.rendato.arya.comm.utils.Log;
import com.rendato.arya.comm.utils.mikoProperties;
import com.example.bootloadertestf.BootCallback;
import com.example.bootloadertestf.BootloaderCallback;
import com.example.bootloadertestf.BootloaderLibrary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements BootloaderCallback so the library created in init reports flash progress and
 * completion back through progressStatusCallBack and errorCallBack.
 */
public class BootDownload  implements BootloaderCallback
{
	public static String SUCCESS_STATUS = "success";
	public static String ERROR_STATUS = "error";
	private static String TAG = "bootloader";

	/**
	 * Robot name handed to the bootloader when bluetooth_flag is set; NrobotName is the one sent
	 * in server record calls.
	 */
	private String OrobotName;
	private String NrobotName;
	UserDetails userDetails;
	/**
	 * Response currently being applied; downloadFileAndUpdate sets it and errorCallBack reads it
	 * back to update the server record.
	 */
	DownloadResponse record=null;
	Activity act;
	ApiInterface apiService;
	BootCallback callback;
	BootloaderLibrary bootloader;
	mikoProperties properties;	
	/**
	 * Path of the downloaded file, deleted by errorCallBack once the server record is updated.
	 */
	String binFilePath;
	/**
	 * Filled in checkUpdates only for a non-apk game whose type contains "firmware",
	 * case-insensitively.
	 */
	public String firmware_gameID = "";
	/**
	 * totalUpdates starts at 0 and is only raised to updateCount in startUpdateProcess; with
	 * currentUpdate it forms the "n of total" passed to every downloadStatus call.
	 */
	private int totalUpdates=0;
	private int currentUpdate=1;
	/**
	 * Number of updates found during a check with downloadProcessFlag set; reset to 0 after
	 * startUpdateProcess uses it.
	 */
	private int updateCount=0;
	/**
	 * While true, no update has been chosen in the current check; once false, checkUpdates returns
	 * d_firstUpdate instead of the last game's response.
	 */
	private boolean firstUpdateNotRecorded = true;
	DownloadResponse d_firstUpdate = new DownloadResponse();	
	/**
	 * True only while startUpdateProcess runs checkUpdates; then each found update is counted and
	 * only the first is kept, otherwise each found update overwrites d_firstUpdate so the last one
	 * wins.
	 */
	private boolean downloadProcessFlag=false; 
	/**
	 * Set when a game had no robot record and one was inserted; checkUpdates then returns
	 * d_firstUpdate and clears this flag.
	 */
	private boolean nullRecordMandatoryUpdateFlag=false;
	PackageInfo pinfo = null;
	public DownloadResponse firmwareDownloadResponse = null;
	public boolean bluetooth_flag=true;
	String packageVersionName;
	/**
	 * Event code sent through sendEventUnity just before the store is opened for an apk update.
	 */
	private int PLAY_STORE_NOTIFICATION=0x00000041;
	/**
	 * Seconds the calling thread sleeps between that event and launching the store.
	 */
	private int PLAY_STORE_NOTIFICATION_SLEEP_PERIOD=5; //In seconds

	/**
	 * Returns the sign of str2 minus str1, so a positive result means str2 is the newer version.
	 * Fields are first compared as text, then the first differing pair is parsed as integers.
	 * Example ("1.2", "1.10"): index 1 differs, 10 versus 2 gives +1. ("1.2", "1.2.0") gives +1
	 * from the length rule alone, and a differing non-numeric field throws NumberFormatException.
	 */
	public static int versionCompare(String str1, String str2) 
	{
		String[] vals1 = str1.split("\\.");
		String[] vals2 = str2.split("\\.");
		int i = 0;
		// set index to first non-equal ordinal or length of shortest version string
		while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) 
		{
			i++;
		}
		// compare first non-equal ordinal number
		if (i < vals1.length && i < vals2.length)
		{
			// Only this one field decides the result; ("01.5", "1.9") stops at index 0, parses 1
			// and 1, and returns 0 without looking at 5 and 9.
			int diff = Integer.valueOf(vals2[i]).compareTo(Integer.valueOf(vals1[i]));
			return Integer.signum(diff);
		} else {
			// the strings are equal or one string is a substring of the other
			// e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
			return Integer.signum(vals2.length - vals1.length);
		}
	}

	/**
	 * Asks the download API for one game's file details using the stored user's credentials. It
	 * returns the server body when it has a status other than "error"; every other outcome
	 * (offline, null body, missing status, exception) yields a response with download_flag false
	 * and status "error", so callers get a non-null object.
	 */
	public DownloadResponse gameUpdateDetails(String gameId,String robotId) //Gameid, robot id
	{
		DownloadResponse downloadResponse = new DownloadResponse();
		try

		{
			// The request always reports current version "0".
			String current_version= "0";
			Log.e("DOWNLOAD FILE",userDetails.getUsername()+"\t\t"+gameId); 
			boolean flag =false;
			Log.e(TAG,"Robot ID: "+robotId);
			Call<DownloadResponse> call = apiService.downloadfile(userDetails.getUsername(), userDetails.getPassword(), current_version,gameId,robotId);
			if(haveNetworkConnection())
			{
				Response<DownloadResponse> res = call.execute();
				Log.e("URL download file",call.request().url().url().toString());

				downloadResponse = res.body();				

				if(downloadResponse==null)				
				{
					// Replaced with an empty object so the error status can be set on it below
					// instead of returning null.
					downloadResponse= new DownloadResponse();
				}
				else
				{
					Log.e("result not null",downloadResponse.getAll());

					// A missing status is treated the same as an "error" status.
					if(downloadResponse.getStatus()!=null && !downloadResponse.getStatus().equals(ERROR_STATUS))
					{
						Log.e("Display","response:"+downloadResponse.getResponse()+"\tCurrent_version:"+downloadResponse.getVersion()+"\tHash_code:"+downloadResponse.getHash_code()+"\tdown_File:"+downloadResponse.getAll());
						flag=true;
					}
				}
			}
			if(flag)
			{
				return downloadResponse;
			}
			else
			{
				downloadResponse.download_flag =false;
				downloadResponse.setStatus(ERROR_STATUS);
			}				
		}

		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG,"error exception: "+e.getMessage());
			Log.e(TAG,"error in game update call");
			downloadResponse.download_flag =false;
			downloadResponse.setStatus(ERROR_STATUS);

		}
		return downloadResponse;
	}

	/**
	 * Stores the user and both robot names, runs checkUpdates without update counting, and returns
	 * true only when the result is not an error and has download_flag set.
	 */
	public boolean checkForUpdate(UserDetails user)
	{
		userDetails=user;
		boolean flag = true;
		Log.e(TAG,"In the check for update function..  "+userDetails.getNBotname());
		OrobotName=userDetails.getBotname();
		NrobotName=userDetails.getNBotname();
		DownloadResponse response = checkUpdates(userDetails.getNBotname());
		// Reset after the check so the next checkUpdates starts with no update chosen.
		firstUpdateNotRecorded = true;
		

		// check for the response 
		if(response==null || response.getStatus().equals(ERROR_STATUS))
		{
			
			Log.e(TAG,"Error in update ");			
			flag = false;
		}
		else 
		{
			if(response.download_flag)
			{
				Log.e(TAG,"ROBOT Update available");				
			}
			else
			{
				Log.e(TAG,"Robot already updated");
				flag = false;
			}
		}
		return flag;
	}
		

	/**
	 * Streams the file through MD5 in 8 KB chunks and returns 32 lowercase hex digits. It returns
	 * null when MD5 is unavailable, the file cannot be opened, a read fails or closing fails.
	 */
	public String checkHashMd5(File f) 
	{
		MessageDigest digest;
		try 
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e(TAG, "Exception while getting digest"+e.getMessage());
			return null;
		}

		InputStream is;
		try 
		{
			is = new FileInputStream(f);
		} 
		catch (FileNotFoundException e)
		{
			Log.e(TAG, "Exception while getting FileInputStream"+e.getMessage());            
			return null;
		}

		byte[] buffer = new byte[8192];
		int read = 0;
		String md5sum = null;
		try {
			while( (read = is.read(buffer)) > 0)
			{
				digest.update(buffer, 0, read);
			}
			byte[] md5Bytes = digest.digest();
			BigInteger bigInt = new BigInteger(1, md5Bytes);
			// BigInteger drops leading zero bytes, so a digest starting 0x00 0x1a yields 30 hex
			// digits; %32s pads with spaces on the left and replace turns them into the missing
			// "00".
			md5sum = String.format("%32s", bigInt.toString(16)).replace(' ', '0');
		}
		catch (IOException e) 
		{
			Log.e(TAG, "unable to process file for md5 "+e.getMessage());
		}
		finally
		{
			try 
			{
				is.close();
			}
			catch (IOException e) 
			{
				Log.e(TAG, "Exception on closing MD5 input stream" + e.getMessage());
				return null;
			}
		}
		return md5sum;
	}

	/**
	 * Returns false only when the server answers success with a non-null flag other than "1"; flag
	 * null, a non-success status, no network, a null body or an exception all give true. Example:
	 * flag "0" gives false, flag "1" gives true.
	 */
	public boolean getTutorial(String name)
	{
		boolean flag =true;
		try
		{
			Call<TutorialResponse> call = ApiClient.createService(TutorialGet.class).get(name); 
			if(haveNetworkConnection())
			{
				Log.e(TAG,"starting executing call attempt: ");
				Response<TutorialResponse> res = call.execute();
				Log.e(TAG,"Completed executing call ");
				TutorialResponse tutorial_flag_response = res.body();
				Log.e(TAG,"processing the response");
				if(tutorial_flag_response!=null)
				{
					if(tutorial_flag_response.getStatus().equals(SUCCESS_STATUS))
					{
						String tutorial_flag = tutorial_flag_response.getFlag();
						
						if(tutorial_flag!=null)
						{
							if(tutorial_flag.equals("1"))
							{
								flag =true;
							}
							else
							{
								flag = false;
							}
						}
						else
						{
							flag=true;
						}
						Log.e(TAG, "user found "+flag);
					}
					else 
					{
						Log.e(TAG, "user doesn't exist");
					}
				}		
				else
				{
					Log.e(TAG,"error in tutorial api 2");

				}
			}		
			else
			{
				Log.e(TAG,"error in tutorial api");

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "Error in executing api call");
			flag = true;
		}
		return flag;
	}



	/**
	 * Makes up to three attempts, but only a thrown exception leads to another one: any pass that
	 * completes returns flag, which is false when offline, when the body is null or when the
	 * status is not success. After three exceptions it returns true.
	 */
	public boolean updateTutorial(String name)
	{
		int count =3;
		boolean flag = false;
		while(count>0)
		{
			Call<TutorialResponse> call = ApiClient.createService(TutorialUpdate.class).update(name); 
			try
			{
				if(haveNetworkConnection())
				{
					Log.e(TAG,"starting executing call");
					Response<TutorialResponse> res = call.execute();
					Log.e(TAG,"Completed executing call");
					TutorialResponse update_flag = res.body();
					Log.e(TAG,"processing the response");
					if(update_flag!=null)
					{
						if(update_flag.getStatus().equals(SUCCESS_STATUS))
						{
							Log.e(TAG,"tutorial update successful");
							flag = true;
						}
						else
						{
							Log.e(TAG,"error in tutorial update");
							flag  =false;
						}
					}
				}
				return flag;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Log.e(TAG, "Error in executing api call");
			}
			count--;
		}
		return true;
	}

	/**
	 * Compares the server's version for a package with the installed one. It returns 1 when the
	 * installed version is newer, 0 when the server's is newer and -1 when they are equal or the
	 * server lookup failed. Example: server "2.0", installed "1.9" gives versionCompare -1 and so
	 * result 0.
	 */
	public int getVersion(String p_name)
	{
		boolean flag = false;
		String version_Server="1";

		AppVersionGet service = ApiClient.createService(AppVersionGet.class);
		Log.e(TAG,"AAAAAAAAAAAAAAAA");

		Call<AppVersionReponse> call = service.get(p_name);		
		Log.e(TAG,"BBBBBBBBBBBBBBBBBBBBB");

		// A package that is not installed reads as "2100" here.
		String version_current =getPackageVersionName(p_name);
		Log.e(TAG,"CCCCCCCCCCCCCCCCCCCCCC");

		Log.e(TAG,"starting executing call attempt: 11" + version_current + ":" + version_current);
		int result=1;
		try
		{
			if(haveNetworkConnection())
			{
				Log.e(TAG,"starting executing call attempt: 11");
				Response<AppVersionReponse> res = call.execute();
				Log.e(TAG,"Completed executing call 22");
				AppVersionReponse version_response = res.body();
				Log.e(TAG,"processing the response 33 ");
				if(version_response!=null)
				{
					if(version_response.getStatus().equals(SUCCESS_STATUS))
					{
						version_Server= version_response.getVersion();		
						flag = true;
						Log.e(TAG, "user found 44"+flag);
					}
					else 
					{
						Log.e(TAG, "user doesn't exist 55 ");
					}
				}		
				else
				{
					Log.e(TAG,"error in tutorial api 2");
				}
			}
			else
			{
				Log.e(TAG,"error in tutorial api");
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "Error in executing api call");
			result = -1;
		}

		if(flag ==true)
		{
			Log.e(TAG, "versions to be compared are "+version_Server+":"+version_current);

			// Arguments are (server, installed), so a positive result means the installed version
			// is ahead.
			int version = versionCompare(version_Server.trim(),version_current.trim());

			if(version>0)
			{
				Log.e(TAG, "versions is beta are "+version_Server+":"+version_current);
				result = 1;
			}
			else if(version<0)
			{
				Log.e(TAG, "versions update are "+version_Server+":"+version_current);
				result = 0;
			}
			else
			{
				Log.e(TAG, "versions are equal setting flag to true"+version_Server+":"+version_current);
				result =-1;
			}

		}
		else 
		{
			Log.e(TAG,"error in api,setting flag to true");
			result = -1;
		}

		return result;

	}

	/**
	 * True if any network whose type name is WIFI or MOBILE reports connected; networks of other
	 * type names are ignored. Needs act, which the constructor sets.
	 */
	public boolean haveNetworkConnection()
	{
		Log.e(TAG, "Checking for network connection...");
		boolean wifiConnected = false;
		boolean mobileConnected = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] infoAvailableNetworks = connectivityManager.getAllNetworkInfo();
		for (NetworkInfo network : infoAvailableNetworks)
		{ 
			if (network.getTypeName().equalsIgnoreCase("WIFI") && network.isConnected())
			{ 
				wifiConnected = true;
			} 
			if (network.getTypeName().equalsIgnoreCase("MOBILE") && network.isConnected())
			{ 
				mobileConnected = true;
			}

		} 

		Log.e("TT", "checking network connection "+wifiConnected+":"+mobileConnected);
		return wifiConnected || mobileConnected;


	}


	/**
	 * Returns the installed versionName, or "2100" when the package is not found; with that value
	 * checkUpdates sees no apk update unless the server version's first field is above 2100.
	 */
	public String getPackageVersionName(String packageName) 
	{
		String PackageVersionName = null;
		try 
		{
			PackageInfo pinfo = act.getPackageManager().getPackageInfo(packageName,0);
			PackageVersionName=pinfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
			Log.e(TAG, "package "+packageName+" not found");
			PackageVersionName="2100";
		}
		return PackageVersionName;
	}

	/**
	 * setHost runs before getClient, so apiService is created after the host from the properties
	 * is applied; init then creates the bootloader. Any exception is logged and the object keeps
	 * whatever fields were set before it.
	 */
	public BootDownload(Activity activity,BootCallback bootCallback)
	{
		try
		{
			act= activity;
			properties = mikoProperties.getInstance(act);
			ApiClient.setHost(properties.getNetURL());
			Log.e(TAG, "BootDownload class initialized! "+properties.getBaseURL());								
			apiService = ApiClient.getClient().create(ApiInterface.class);
			callback=bootCallback;
			init();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "Error in boot download");
		}
	}

	/**
	 * Creates a robot game record on the server; true only when online, the body is non-null and
	 * its status is success.
	 */
	public boolean insertGameRecord(String Nrob,String id,String ver,String gamedownload,String bootloader,int min,int max,String imagename, int imagecount)
	{
		Call<RobotRecordGameInsertResponse> call = ApiClient.createService(RobotRecordGameInsert.class).downloadfile(Nrob,id,ver,gamedownload,bootloader,min,max,imagename, imagecount); 

		boolean flag=false;
		try
		{
			if(haveNetworkConnection())
			{
				Log.e(TAG,"starting executing call");
				Response<RobotRecordGameInsertResponse> res = call.execute();
				Log.e(TAG,"Completed executing call");
				RobotRecordGameInsertResponse result = res.body();
				Log.e(TAG,"processing the response");
				if(result!=null)
				{
					if(result.getStatus().equals(SUCCESS_STATUS))
					{
						Log.e(TAG,"update record successful");
						flag = true;
					}
					else
					{
						Log.e(TAG,"error in record update");
						flag  =false;
					}
				}

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "Error in executing api call");
		}

		if(flag)
			Log.e(TAG,"bootloader update successful");
		else
			Log.e(TAG,"error in bootloader update");
		return flag;
	}

	/**
	 * Note the argument order sent to the service: gamedownload before ver, then the constant "1",
	 * unlike insertGameRecord which sends ver before gamedownload. True only when online with a
	 * non-null success body.
	 */
	public boolean updateRecord(String Nrob,String id,String ver,String gamedownload,int min,int max)
	{
		Log.e("zz","IN update Record "+Nrob+":"+id+":"+gamedownload+":"+min+":"+max);
		Call<RobotInsertResponse> call = ApiClient.createService(RobotInserRecord.class).downloadfile(Nrob,id,gamedownload,ver,"1",min,max); 

		boolean flag=false;
		try
		{
			if(haveNetworkConnection())
			{
				Log.e(TAG,"starting executing call");
				Response<RobotInsertResponse> res = call.execute();
				Log.e(TAG,"Completed executing call");
				RobotInsertResponse result = res.body();
				Log.e(TAG,"processing the response");
				if(result!=null)
				{
					if(result.getStatus().equals(SUCCESS_STATUS))
					{
						Log.e(TAG,"update record successful");
						flag = true;
					}
					else
					{
						Log.e(TAG,"error in record update");
						flag  =false;
					}
				}

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "Error in executing api call");
		}

		if(flag)
			Log.e(TAG,"bootloader update successful");
		else
			Log.e(TAG,"error in bootloader update");


		return flag;
	}

	/**
	 * Compares versions as whole integers; true only when both parse and the new one is larger.
	 * Example ("5", "4") gives true, while "1.2" fails to parse and gives false.
	 */
	public boolean reqUpdate(String new_version,String old_version)
	{	
		try
		{
			int new_ver = Integer.parseInt(new_version);
			int old_ver = Integer.parseInt(old_version);

			if(new_ver>old_ver)
				return true;
			else
				return false;
		}
		catch(Exception e)
		{			
			return false;		
		}
	}

	/**
	 * Walks the robot's game list and decides which update, if any, to apply. A game with no robot
	 * record gets one inserted and marks a mandatory update; a game with flag "0" needs an update
	 * whenever its details load; otherwise apk games compare the installed package version and
	 * other types compare integer versions. It returns d_firstUpdate once an update was chosen,
	 * else the response of the last game handled; null bodies, server errors, no network,
	 * exceptions and a failed detail fetch for a flag "0" game return an error response at once.
	 */
	public DownloadResponse checkUpdates(String Nrobot)
	{
		
		DownloadResponse downloadResponse =new  DownloadResponse();

		Log.e(TAG,"Check for Updates function");		
		try
		{
			Call<GameStatusResponse> call = ApiClient.createService(GameStatusAPI.class).downloadfile(Nrobot); 
			if(haveNetworkConnection())
			{
				Log.e(TAG,"starting executing call for "+Nrobot);
				Response<GameStatusResponse> res = call.execute();
				Log.e(TAG,"Completed executing call");
				GameStatusResponse result = res.body();

				if(result==null)
				{
					
					downloadResponse.download_flag = false;
					downloadResponse.setStatus("error");
					Log.e(TAG,"download response is null");
					return downloadResponse;
				}
				Log.e(TAG,"processing the response "+result.getBotname()+":"+result.getStatus()+":"+result.getMessage());
				if(result.getStatus().equals(ERROR_STATUS))
				{
					Log.e(TAG,"Bot not found "+result.getMessage());
					
					downloadResponse.download_flag = false;
					downloadResponse.setStatus("error");
					return downloadResponse;
				}
				else  
				{
					// downloadResponse is reassigned for each game below, so an earlier game's
					// result survives only if it was captured in d_firstUpdate.
					ArrayList<GameStatusResponse.GameDetails> listofGames = result.getGames();
					Log.e("Display","response:"+result.getBotname()+":"+listofGames.size());

					for(int i =0;i<listofGames.size();i++)
					{
						GameStatusResponse.GameDetails game = listofGames.get(i);

						if(game!=null)
						{
							Log.e(TAG,"checking game "+game.getGameName());
							GameStatusResponse.RobotGameRecord row = game.getRobotStatus();
							if(row==null)
							{
								Log.e(TAG, "robot status is null,not present in parent game table,inserting record and processing "+game.getGameName());
								// Inserts the record with "1", "1", range 0..0, image name
								// "Initialization" and count 0, then treats the game as needing an
								// update.
								boolean update_status = insertGameRecord(result.getBotname(),game.getId(),game.getGameVersion(),"1","1",0,0,"Initialization",0);
								Log.e(TAG, "insertGame Record "+update_status);
								downloadResponse.download_flag =true;
								if(update_status)
								{	
									Log.e(TAG,"Mandatory update enabled");
									nullRecordMandatoryUpdateFlag = true;
									// d_firstUpdate points at the same object whose status is set
									// on the next line, so it also becomes "success".
									d_firstUpdate = downloadResponse;
									downloadResponse.setStatus("success");
								}
								else
								{
									downloadResponse.setStatus("error");
								}

							}
							else
							{
								Log.e(TAG,"Updating game details...");
								// Details are fetched before the flag test because both branches
								// below read the returned type, hash and ids.
								downloadResponse =gameUpdateDetails(game.getId(), Nrobot);
								// Written as "0".equals so a null flag falls to the version check
								// instead of throwing.
								if("0".equals(game.getFlag()))
								{
									Log.e(TAG,"update required ");

									if(downloadResponse.getStatus().equals(ERROR_STATUS))
									{
										Log.e(TAG,"Error in getting the file ");
										downloadResponse.download_flag = false;
										downloadResponse.setStatus("error");
										return downloadResponse;
									}
									else
									{
										Log.e(TAG,"got the file for download ");
										downloadResponse.download_flag =true;
										downloadResponse.setStatus("success");

										if(downloadProcessFlag)
										{
											updateCount++;
											Log.e(TAG,"Update count: "+updateCount);											
											
											// Keeps only the first qualifying game while
											// updateCount keeps counting the rest.
											if(firstUpdateNotRecorded)//Will be executed only once
											{
												Log.e(TAG,"First update recorded");
												d_firstUpdate = downloadResponse;
												firstUpdateNotRecorded = false;
											}
											
										}
										else
										{
											// Outside a download run each qualifying game
											// overwrites d_firstUpdate, so the last one is
											// returned.
											d_firstUpdate = downloadResponse;	
											firstUpdateNotRecorded = false;
										}
									}
								}
								else
								{
												/*
								 check the version
								 */

									Log.e(TAG,"check the version of "+game.getGameName()+":"+game.getiVersion()+":"+row.getiVersion());
									Log.e(TAG, "Game type: "+downloadResponse.getType());

									if(downloadResponse.getType()!=null)
									{
										if(downloadResponse.getType().equals("apk"))
										{
											Log.e(TAG,"Check for apk update..."); 
											Log.e(TAG,"Package name to be checked: "+downloadResponse.getDescription());
											packageVersionName = getPackageVersionName(downloadResponse.getDescription());

											Log.e(TAG,"Current app version: "+packageVersionName);
											Log.e(TAG,"Update app version: "+game.getiVersion());

											// Arguments are (installed, server), so a positive
											// result means the server version is newer. Example:
											// installed "1.2", server "1.3" gives 1 and an update.
											int version = versionCompare(packageVersionName,game.getiVersion());

											Log.e(TAG,"Version Diff: "+version);

											
											if(version>0)
											{
												Log.e(TAG, "App update available!");
												downloadResponse.download_flag = true;
												downloadResponse.setStatus("success");
												if(downloadProcessFlag)
												{
													updateCount++;
													Log.e(TAG,"Update count: "+updateCount);
													
													if(firstUpdateNotRecorded)//Will be executed only once
													{	
														Log.e(TAG,"First update recorded");
														d_firstUpdate = downloadResponse;
														firstUpdateNotRecorded = false;
													}
												}
												else
												{
													d_firstUpdate = downloadResponse;
													firstUpdateNotRecorded = false;
												}
											}
											else 
											{
										
												Log.e(TAG, "no update required");
												downloadResponse.download_flag = false;
												downloadResponse.setStatus("success");
												if(row.getiVersion()!=packageVersionName)
												{
													// Reports the installed app version back to the
													// server record with range 0..0.
													updateRecord(getNRobotName(),row.getiGameId(),packageVersionName,row.getGameVersion(),0,0);
												}
											}

										}
										else
										{
											boolean updateRequired=false;
											Log.e("UPDATES","TYPE="+downloadResponse.getType()+":"+downloadResponse.getiGameId());

											if(downloadResponse.getType().toLowerCase().contains("firmware"))
												firmware_gameID=  downloadResponse.getiGameId();

											Log.e("UPDATES","TYPE="+firmware_gameID);

											// Non-numeric versions make reqUpdate return false, so
											// such games are treated as already up to date.
											updateRequired=reqUpdate(game.getiVersion(),row.getiVersion());

											if(updateRequired)
											{
												Log.e(TAG, "update required");
												downloadResponse.download_flag = true;
												downloadResponse.setStatus("success");
												if(downloadProcessFlag)
												{
													updateCount++;
													Log.e(TAG,"Update count: "+updateCount);
													
													if(firstUpdateNotRecorded) //Will be executed only once
													{
														Log.e(TAG,"First update recorded");
														d_firstUpdate = downloadResponse;
													
														firstUpdateNotRecorded = false;
													}
												}
												else
												{
													d_firstUpdate  = downloadResponse;
													firstUpdateNotRecorded = false;
												}
											}
											else 
											{
												Log.e(TAG, "no update required");
												downloadResponse.download_flag = false;
												downloadResponse.setStatus("success");
											}
										}
									}
									else
									{
										// A missing type marks this response as an error, but the
										// loop still goes on to the next game.
										downloadResponse.download_flag = false;
										downloadResponse.setStatus("error");
									}
								}
							}
						}
						else
						{
							downloadResponse.download_flag = false;
							downloadResponse.setStatus("error");
						}
					}
				}

			}
			else
			{
				downloadResponse.download_flag = false;
				downloadResponse.setStatus("error");
				Toast.makeText(act, "You are not connected to Internet....", Toast.LENGTH_SHORT).show();
				return downloadResponse;
			}
		}
		catch(Exception e)
		{
			downloadResponse.download_flag = false;
			downloadResponse.setStatus("error");
			e.printStackTrace();
			Log.e(TAG, "Error in call execution message:"+e.getMessage());
			return downloadResponse;
		}
		
		// A mandatory insert takes priority; the flag is cleared here so it does not carry into
		// the next check.
		if(nullRecordMandatoryUpdateFlag)
		{
			nullRecordMandatoryUpdateFlag=false;
			return d_firstUpdate;
		}
		else if(!firstUpdateNotRecorded)
		{
			return d_firstUpdate;
		}
		else
		{

		// No update was chosen, so this is the response of the last game handled.
		return downloadResponse;
		}
		
	}

	/**
	 * Convenience overload that discards the boolean result.
	 */
	public void unzip(String source, String target) 
	{
		Log.e(TAG, "calling "+source+":"+target);
		unzip(new File(source), new File(target));
	}

	/**
	 * Extracts every entry under targetDirectory. The ZipFile is opened only to count entries; the
	 * data is read through the ZipInputStream. Returns false if a needed directory cannot be
	 * created; any exception deletes the archive itself and returns false.
	 */
	public boolean unzip(File zipFile, File targetDirectory) 
	{

		boolean flag = true;
		if(!targetDirectory.exists())
		{
			Log.e(TAG,"creating the target directory");
			// mkdir creates only the last path level.
			targetDirectory.mkdir();
		}
		Log.e(TAG,"zip file is "+zipFile.getAbsolutePath());
		int totalfiles=0;
		int curfiles=0;
		try(ZipFile zip = new ZipFile(zipFile);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile))))
		{
			totalfiles = zip.size();
			ZipEntry ze;
			int size;
			int old_progress=0;
			byte[] buffer = new byte[1024*1000];
			String targetPath = targetDirectory.getCanonicalPath();
			while ((ze = zis.getNextEntry()) != null) 
			{
				Log.e(TAG,"file being processed is "+ze.getName());
				Log.e(TAG,"process file size: "+ze.getSize());
				File file = new File(targetDirectory, ze.getName());
				String filePath = file.getCanonicalPath();
				// Canonical paths resolve ".." parts, so an entry named "../x" lands outside
				// targetPath and is rejected with an IOException, which the catch below handles.
				if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator))
				{
					throw new IOException("Zip entry outside target directory: " + ze.getName());
				}
				// For a file entry only its parent directory is created, since the file itself is
				// written below.
				File dir = ze.isDirectory() ? file : file.getParentFile();
				if (!dir.isDirectory() && !dir.mkdirs())
				{	
					Log.e("Failed to ensure dir", dir.getAbsolutePath());  
					return false;
				}

				if (ze.isDirectory())
				{
				}
				else
				{	
				
						curfiles++;
						int progress = (100*curfiles)/totalfiles;
						if(Math.abs(old_progress - progress) > 10)
						{
						}
						old_progress = progress;

					FileOutputStream fout = new FileOutputStream(file);
					// getSize returns -1 when the size is unknown, which still gives a valid
					// 99-byte buffer.
					BufferedOutputStream bos = new BufferedOutputStream(fout, (int)ze.getSize()+100);
					try 
					{
						while ((size = zis.read(buffer, 0, buffer.length)) != -1) 
						{
							bos.write(buffer, 0, size);
						}
					}
					finally
					{
						bos.close();
					}
				}

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Removing the archive means the next downloadFileAndUpdate finds no cached file and
			// downloads it again.
			this.deleteRecursive(zipFile);

			flag = false;
		}

		return flag;

	}

	/**
	 * Deletes children depth-first before the entry itself, since a non-empty directory cannot be
	 * deleted.
	 */
	public void deleteRecursive(File fileOrDirectory)

	{
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		fileOrDirectory.delete();
	}

	public void init()
	{
		bootloader = new BootloaderLibrary();
		// Registers this object as the library's callback.
		bootloader.init(this,act);
	}

	public String getRobotName()
	{
		return OrobotName;
	}

	public String getNRobotName()
	{
		return NrobotName;
	}

	public void setRecord(DownloadResponse resp)
	{
		record=resp;
	}

	public DownloadResponse getRecord()
	{
		return record;
	}

	/**
	 * Reuses a cached file in the base directory when its MD5 matches, otherwise downloads it from
	 * res.getResponse() and verifies it. The download fills 0–50 of the progress bar, and
	 * progressStatusCallBack adds 50 to flash progress. Firmware and game types start a library
	 * flash whose outcome arrives later in errorCallBack, "download" unzips and calls
	 * errorCallBack directly, and any other type reports failure. Returns true once the flash or
	 * unzip step has been started.
	 */
	public boolean downloadFileAndUpdate(DownloadResponse res)
	{
		// begin of file download
		boolean result=false;
		try
		{

			// Only logged; files go under the base directory from the properties.
			File file = Environment.getExternalStorageDirectory();
			Log.e(TAG,"path to external storage directory is "+file.getAbsolutePath());
			File BASE_DIR=properties.getBaseDIR();
			Log.e(TAG,"checking if the directory exists "+BASE_DIR.getAbsolutePath());
			if(!BASE_DIR.exists())
			{
				Log.e(TAG,"creating directory "+BASE_DIR.getAbsolutePath());
				BASE_DIR.mkdir();
			}
			else
			{
				Log.e(TAG," directory exists "+BASE_DIR.getAbsolutePath());				
			}

			// Cache key from game id and version, e.g. id "7" and version "3" give "7_v3", so a
			// new version never matches an old file.
			String filepath = res.getiGameId()+"_v"+res.getiVersion(); 
			Log.e(TAG, "Bin file name: "+filepath);

			File binFile = new File(BASE_DIR, filepath );

			boolean downbinfile=false;
			Log.e(TAG, "Bin file path: "+binFile.getAbsolutePath());
			if(binFile.exists())
			{
				Log.e(TAG, "bin file exists on the filesystem,checking the hash");
				String hash = checkHashMd5(binFile);
				Log.e(TAG, "Hash code (Received, File): "+res.getHash_code()+" : "+hash);
				if(!hash.equals(res.getHash_code()))
				{
					Log.e(TAG, "hash mismatch");
					downbinfile=false;

				}
				else
				{
					Log.e(TAG, "file already downloaded");
					downbinfile=true;
					// Cached file verified, so progress jumps straight to the end of the download
					// half.
					callback.downloadStatus(totalUpdates, currentUpdate, 50);
				}
			}
			else
			{
				Log.e(TAG, "Bin file does not exist");  
			} 

			if(!downbinfile)
			{
				callback.downloadStatus(totalUpdates, currentUpdate, 0);
				Log.e(TAG,"starting with file download and writing to the file "+res.getResponse());
				OutputStream output = new FileOutputStream(binFile);
				InputStream input = null;
				try
				{
					URL url = new URL(res.getResponse());
					// Data is read through url.openStream(), which opens its own connection.
					URLConnection conn = url.openConnection();
					conn.connect();
					// download the file
					input = new BufferedInputStream(url.openStream(), 8192);

					byte dataBuffer[] = new byte[1024*1000];
					long total = 0;
					int count;
					int progress=0;
					while ((count = input.read(dataBuffer, 0, 1024*1000)) != -1)
					{
						total += count;
						output.write(dataBuffer, 0, count);

						// Percent of res.getSize(), halved for the callback. Example: size
						// 4,096,000 and a first chunk of 1,024,000 gives 25, more than 10 above 0,
						// so 12 is reported. A size of 0 throws ArithmeticException, which the
						// outer catch turns into bootCallback(false).
						long curr_progress = total * 100 / res.getSize();
						if (Math.abs(progress- curr_progress) > 10)
						{
							Log.e(TAG, "download progress is " + (total * 100) / res.getSize()+" %");
							progress=(int) ((total * 100) / res.getSize());
							callback.downloadStatus(totalUpdates, currentUpdate, progress/2);
						}
					}

					output.flush();
				}
				finally
				{
					output.close();
					if(input!=null) input.close();
				}

				// verify the downloaded bin file
				String hash = checkHashMd5(binFile);
				Log.e(TAG, "Hash code (Received, File): "+res.getHash_code()+" : "+hash);
				// The mismatching file stays on disk; its hash will not match on the next run
				// either, so it is downloaded again.
				if(!hash.equals(res.getHash_code()))
				{		
					Log.e(TAG,"Hash mismatch! Exiting the process...");
					callback.bootCallback(false);
					return false;
				}
				else
				{
					callback.downloadStatus(totalUpdates, currentUpdate, 50);
				}

			}
			
			Log.e(TAG, "Record type: "+res.getType());
			// Set before flashing because errorCallBack reads both record and path when the
			// library reports completion.
			setRecord(res);
			setBinFilePath(binFile.getAbsolutePath());
			
			Log.e(TAG, "Downloaded file size: "+ binFile.length());
			
			if(res.getType().equals("firmware"))
			{
				Log.e(TAG,"Updating firmware..");
				// With bluetooth_flag the robot name is passed to the library; otherwise null is
				// passed.
				if(bluetooth_flag)				
					bootloader.start_program_flash(binFile.getAbsolutePath(), (int) binFile.length(), getRobotName());
				else
					bootloader.start_program_flash(binFile.getAbsolutePath(), (int) binFile.length(), null);
			}
			else if(res.getType().equals("game"))
			{
				Log.e(TAG,"flashing images for "+res.getvName()+":"+res.getGameRangeMin()+":"+res.getvImage());

				if(bluetooth_flag)				
					bootloader.start_image_flash(binFile.getAbsolutePath(), (int) binFile.length(), getRobotName(), res.getGameRangeMin(), res.getvImage());	
				else
					bootloader.start_image_flash(binFile.getAbsolutePath(), (int) binFile.length(), null, res.getGameRangeMin(), res.getvImage());
			}
			else if(res.getType().equals("download")){
				
				boolean isUnzip = false;
				String location = res.getDescription();
				Log.e(TAG, "Description field: "+location);
				
				File targetDirectory = properties.getBaseDIR();
				Log.e(TAG,"checking if the directory exists "+targetDirectory.getAbsolutePath());
				if(!targetDirectory.exists())
				{
					Log.e(TAG,"creating directory "+targetDirectory.getAbsolutePath());
					targetDirectory.mkdir();
				}
				else
				{
					Log.e(TAG," directory exists "+targetDirectory.getAbsolutePath());				
				}

				// Extracts into the same base directory that holds the downloaded archive.
				isUnzip = unzip(binFile, targetDirectory);
				if(isUnzip)
				{
					Log.e(TAG, "Unzipped successfully!");
					callback.downloadStatus(totalUpdates, currentUpdate, 100);
					// No library step follows an unzip, so completion is reported here directly.
					this.errorCallBack(true);

				}
				else
				{
					Log.e(TAG, "Unzip failure!");
					this.errorCallBack(false);
				}
			}

			else
			{
				// Unknown types stop here and report failure.
				callback.bootCallback(false);
				return false;
			}
			result=true;
		}
		catch(Exception e)
		{			
			e.printStackTrace();
			callback.bootCallback(false);
			result=false;	
			Log.e(TAG, "Error: "+e.getMessage());
		}

		return result;
	}

	/**
	 * Applies at most one update per call. checkUpdates runs with counting enabled so updateCount
	 * holds the number of pending updates; the chosen response is then opened in the store (apk)
	 * or downloaded and applied.
	 */
	public void startUpdateProcess(String robotName,String Nrobot)	
	{

		OrobotName=robotName;
		NrobotName=Nrobot;

		downloadProcessFlag=true;
		DownloadResponse res = checkUpdates(Nrobot);
		downloadProcessFlag=false;

		// Reset so the next check can choose a new first update.
		firstUpdateNotRecorded = true;

		if(res==null)
			this.errorCallBack(false);
		else
		{			
			Log.e(TAG, "Download response location: "+res.getLocation());
			Log.e(TAG, "Download response gameId: "+res.getiGameId());
			Log.e(TAG, "Download response description: "+res.getDescription());
			Log.e(TAG, "Download response Status: "+res.getStatus());

				if(!res.getStatus().equals(ERROR_STATUS)) // Load successful
			{
				if(res.download_flag) //Have a valid update
				{
					Log.e(TAG,"ROBOT Update available");
					boolean result=false;
					
					//To set the update count.
					
					//In case update count is greater than the total updates available.
					if(updateCount>totalUpdates)
						totalUpdates = updateCount;
					
					// Example: a first run finds 3 updates, so total becomes 3 and current 1; a
					// later run finds 2, giving 3 - 2 + 1 = 2.
					currentUpdate = totalUpdates-updateCount+1;
					updateCount = 0;
					Log.e("TAG","Current update count: "+currentUpdate);
					Log.e("TAG","Total updates available: "+totalUpdates);

					if(res.getType().equals("apk"))
					{
						final String appPackageName = res.getDescription();
						Intent launchStore = new Intent(Intent.ACTION_VIEW);
						Log.e(TAG, "Package name in Location field: "+res.getDescription());
						String appName = res.getDescription();
						Log.e(TAG, "Package name: "+appName);

						launchStore.setData(Uri.parse("market://details?id=" +appPackageName));
						callback.sendEventUnity(PLAY_STORE_NOTIFICATION);
						try 
						{
							// Blocks the calling thread for the delay before the store is opened.
							Thread.sleep(PLAY_STORE_NOTIFICATION_SLEEP_PERIOD*1000);//Will give unity time to show Play store notification.
						} catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
						act.startActivity(launchStore); 
						// Success is reported once the store is opened, without waiting for the
						// app to be installed.
						callback.bootCallback(true);
						result = true;

					}
					else if(res.getType().equals("download"))
					{
						result= downloadFileAndUpdate(res);
					}
					else
					{
						result = downloadFileAndUpdate(res); 
					}

					// check if the update is successfull or not
					if(result)
					{
						Log.e(TAG,"file download and update record successful");						
					}
					else
					{
						Log.e(TAG,"file download and update record failure");
					}
				}
				else
				{
					Log.e(TAG,"No Update Available");				
					callback.bootCallback(false);
				}

			}
			else
			{
				Log.e(TAG,"Error in update ");
				callback.bootCallback(false);
			}
		}

		
	}

	/**
	 * Completion handler for both library flashes and unzip. On success it writes the record's
	 * version, range min and image count to the server and deletes the downloaded file if that
	 * works; on failure it reports false. Requires record to have been set by
	 * downloadFileAndUpdate.
	 */
	@Override
	public void errorCallBack(boolean status) 
	{	
		boolean flag=true;
		DownloadResponse res=getRecord();

		if(status)
		{
			Log.e(TAG,"completed file download successfully");

			if(res.getType()!="apk")
			{
				flag = updateRecord(getNRobotName(),res.getiGameId(),res.getiVersion(),res.getVersion(),res.getGameRangeMin(),res.getvImage());	

				if(flag)
				{
					Log.e(TAG,"robot update successfully");
					if(res.getType()!="apk")
					{
						Log.e(TAG, "Deleting files...");
						String filePath=getBinFilePath();
						Log.e(TAG, "File path: "+filePath);
						// Only the downloaded file is removed; for "download" updates the
						// extracted contents stay.
						deleteRecursive(new File(filePath));

					}
				}
				else
				{
					flag=false;
					Log.e(TAG,"error in updating record");
				}	
				// Reports the server update result, so a completed flash with a failed record
				// update still reports false.
				callback.bootCallback(flag);		
			}
			else
				callback.bootCallback(true);
		}
		else
		{
			flag = false;
			Log.e(TAG,"error in updating the robot");
			callback.bootCallback(flag);
		}		
	}

	@Override
	public void progressStatusCallBack(int progress) 
	{
		// Adds 50 so flash progress continues after the download half; e.g. 30 is shown as 80.
		callback.downloadStatus(totalUpdates, currentUpdate, progress+50);		
	}

	@Override
	public void updateProgramCallback() 
	{
	}

	@Override
	public void updateImagecallback() 
	{
	}

	@Override
	public void connectSuccess() 
	{

	}

	public void setBinFilePath(String path)
	{
		binFilePath=path;
	}

	public String getBinFilePath()
	{
		return binFilePath;
	}
}
