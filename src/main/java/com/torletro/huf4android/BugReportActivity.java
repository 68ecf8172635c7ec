/*
 * Screen for gathering diagnostics. Its toggle saves the log-cache preference and starts the
 * logcat recorder or destroys that recorder's process. Its send button first asks for storage
 * permission. A background task then writes every value of six preference stores to
 * SharedPreference.txt in the log directory and zips that whole directory into CL_PMP_DATA.zip
 * beside it. Back on the main thread the zip is shared through a FileProvider URI and a chooser.
 * The fields at the end carry state between the listeners, the task and the UI callback.
 */
package com.torletro.huf4android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.torletro.media2.util.FileUtils;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionHelper;
import com.torletro.util.permission.PermissionType;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.AudioPreferences;
import com.torletro.wonton.BasePreferences;
import com.torletro.wonton.CloudPreferences;
import com.torletro.wonton.LogcatRecorder;
import com.torletro.wonton.MusicPreferences;
import com.torletro.wonton.UpnpPreferences;
import com.torletro.wonton.VideoPositionPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BugReportActivity extends HufHost
{
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_bug_report );

		// Kept as a field so the anonymous listeners and the background task can reach this
		// screen.
		activity = this;
		// The toggle's first state comes from the saved preference, not from whether the recorder
		// is running.
		debugModeEnabled = ApplicationPreferences.getInstance(activity).isEnableLogCache();
		findViewById( R.id.DebugModeEnable ).setSelected( debugModeEnabled );
		findViewById( R.id.TopBackButton ).setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				finish();
			} // onClick
		} );
		findViewById( R.id.DebugModeEnable ).setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// The new state is the inverse of the view's current selection, and it is saved so
				// App.onCreate applies it on the next launch.
				debugModeEnabled = !v.isSelected();
				v.setSelected( debugModeEnabled );
				ApplicationPreferences.getInstance( activity ).setEnableLogCache( debugModeEnabled );
				if ( debugModeEnabled )
				{
					LogcatRecorder.getInstance(activity).startLogcatProcess();					
				}
				else
				{
					// Stopping destroys the recorder's process directly; when it is null there is
					// nothing to stop, and failures are only logged.
					LogcatRecorder recorder = LogcatRecorder.getInstance(activity);
					Log.d( recorder.logTag, "stopLogcatProcess" );
					try
					{
						if ( recorder.logcatProcess != null )
						{
							recorder.logcatProcess.destroy();
						}
					}
					catch ( Exception e )
					{
						Log.e( recorder.logTag, "stop logcat process error" );
						e.printStackTrace();
					}
				}
				Log.d( tag, "DebugModeEnable=" + debugModeEnabled );
			} // onClick
		} );

		findViewById(R.id.SendMail).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PermissionHelper.requestPermissionIfNeeded(PermissionType.STORAGE, new PermissionCallback()
				{
					@Override
					public void onPermissionGranted()
					{
						// An indeterminate dialog is shown on the main thread before the task
						// starts and is dismissed in onPostExecute.
						final ProgressDialog progressDialog = ProgressDialog.show(activity, "", getString(R.string.processing), true);

						new AsyncTask<Void, Void, Void>()
						{
							@Override
							protected Void doInBackground(Void... params)
							{
								//Save preferences
								if (activity != null)
								{
									// The list is filled only while it is empty, so later sends
									// reuse the same six stores and add no duplicates.
									if (collectedPreferences == null || collectedPreferences.size() <= 0)
									{
										collectedPreferences.add(ApplicationPreferences.getInstance(activity));
										collectedPreferences.add(AudioPreferences.getInstance(activity));
										collectedPreferences.add(MusicPreferences.getInstance(activity));
										collectedPreferences.add(CloudPreferences.getInstance(activity));
										collectedPreferences.add(UpnpPreferences.getInstance(activity));
										collectedPreferences.add(VideoPositionPreferences.getInstance(activity));
									}
									FileWriter writer = null;
									try
									{
										// FileWriter opens without append, so each send overwrites
										// the previous dump.
										File sharedPreference = new File(LogcatRecorder.getInstance(BugReportActivity.this).logDirectory + SEPARATOR + "SharedPreference.txt");
										writer = new FileWriter(sharedPreference);
										for (BasePreferences pref : collectedPreferences)
										{
											if (pref != null)
											{
												Map<String, ?> prefValues = pref.getAll();
												// Each store is written as its class name, a rule
												// line and then key=value lines, all ending in CRLF.
												writer.write("\r\n" + pref.getClass().getSimpleName() + "\r\n");
												writer.write("=========================================================================================" + "\r\n");
												for (Map.Entry<String, ?> entry : prefValues.entrySet())
												{
													Log.d(tag, "  ApplicationPreference map values" + entry.getKey() + ": " + entry.getValue().toString());
													writer.write(entry.getKey() + "=" + entry.getValue().toString() + "\r\n");
												}
											}
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
									finally
									{
										if (writer != null)
										{
											try
											{
												writer.close();
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}
										}
									}
								}
								// The zip goes in the log directory's parent, so it is not part of
								// the tree being zipped; for a log directory /x/logs it is
								// /x/CL_PMP_DATA.zip.
								File logDir = new File(LogcatRecorder.getInstance(BugReportActivity.this).logDirectory);
								File sdcard = new File(logDir.getParent() + SEPARATOR + "CL_PMP_DATA.zip");
								// Set before any writing, so onPostExecute takes the share branch
								// whenever this line runs.
								logZipPath = sdcard.getAbsolutePath();

								FileOutputStream fos = null;
								ZipOutputStream zos = null;
								try
								{
									if (!logDir.isDirectory())
									{
										logDir.mkdir();
									}
									// An old zip is deleted first so the new stream starts from an
									// empty file.
									if (sdcard.exists())
									{
										sdcard.delete();
									}
									fos = new FileOutputStream(sdcard);
									zos = new ZipOutputStream(fos);
									if (logDir.isDirectory())
									{
										// Entry names are relative to this parent folder: for
										// /x/logs/a/b.txt the file's parent /x/logs/a loses "/x/"
										// and gives "logs/a", so the entry is "logs/a/b.txt".
										String parentFolder = logDir.getCanonicalFile().getParent();
										ArrayList<File> files = listFilesRecursive(logDir);
										for (File file : files)
										{
											String logFolderPath = file.getCanonicalFile().getParent();
											// The +1 drops the separator that follows the parent
											// folder path.
											String partialFolderPath = logFolderPath.substring(parentFolder.length() + 1, logFolderPath.length());
											Log.d(tag, "file=" + file.getPath());
											Log.d(tag, "partialFolderPath=" + partialFolderPath);
											Log.d(tag, "logFolderPath=" + logFolderPath);
											addFileToZip(file, partialFolderPath, zos);
										}
									}
								}
								catch (FileNotFoundException e)
								{
									e.printStackTrace();
								}
								catch (IOException | SecurityException e)
								{
									e.printStackTrace();
								}
								finally
								{
									try
									{
										// The zip stream is closed before the file stream, because
										// closing it writes the zip's central directory into the
										// file.
										if (zos != null)
										{
											zos.close();
										}
										if (fos != null)
										{
											fos.close();
										}
									}
									catch (IOException e)
									{
										e.printStackTrace();
									}
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result)
							{
								// The UI is touched only while this screen is alive; isDestroyed
								// exists from API 17, so older versions check isFinishing alone.
								if (!isFinishing()
										&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()))
								{
									if (progressDialog.isShowing())
									{
										progressDialog.dismiss();
									}
									if (FileUtils.isEmpty(logZipPath))
									{
										Log.d(tag, "Not find log files");
										App.showToast(R.string.not_find_zip);
									}
									else
									{
										File log = new File(logZipPath);
										// The authority must match the FileProvider declared for
										// this package, or getUriForFile throws.
										String authority = getPackageName() + ".fileprovider";
										Uri uri = FileProvider.getUriForFile(activity, authority, log);
										Intent intent = new Intent(Intent.ACTION_SEND);
										intent.putExtra(Intent.EXTRA_SUBJECT, "PMP log data")
												.putExtra(Intent.EXTRA_TEXT, "Collected PMP log data in a zip file.")
												.setType("application/zip")
												.putExtra(Intent.EXTRA_STREAM, uri);

										// The chooser lets the user pick which app sends the zip.
										startActivity(Intent.createChooser(
												intent,
												"Send PMP log data via..."
										));
									}
								}
							}
						}.execute();
					}

					@Override
					public void onPermissionResult(boolean permanently)
					{
						App.showToast(R.string.permission_denied);
					}
				}, activity);
			}
		});
	} // onCreate

	@Override
	public void onBackPressed()
	{
		finish();
	}

	@Override
	protected void onHeadsetChanged() {}

	@Override
	protected void onVolumeChanged()
	{}

	@Override
	protected int getContentViewId()
	{
		return R.layout.activity_bug_report;
	}

	@Override
	protected String getWebPageUrl()
	{
		return null;
	}

	/**
	 * Depth-first list of plain files only; directories are not listed themselves, so empty
	 * folders never reach the zip, and a path that is neither file nor directory gives an empty
	 * list.
	 */
	final ArrayList<File> listFilesRecursive(File directory)
	{
		ArrayList<File> list = new ArrayList<File>();
		if(directory.isFile())
		{
			list.add(directory);
		}
		else if (directory.isDirectory())
		{
			File[] files = directory.listFiles();
			for (File f : files)
			{
				list.addAll(listFilesRecursive(f));
			}
		}
		return list;
	}

	/**
	 * Each call starts a new entry named folderName/fileName, or the bare file name when
	 * folderName is null, then copies the file in 1 KB chunks; the next putNextEntry or close
	 * finishes the entry.
	 */
	public static void addFileToZip(File file, String folderName, ZipOutputStream zos) throws IOException
	{
		byte[] buffer = new byte[1024];
		FileInputStream in = new FileInputStream(file);
		if(folderName!=null){
			zos.putNextEntry(new ZipEntry(folderName + "/" + file.getName()));
		}else{
			zos.putNextEntry(new ZipEntry(file.getName()));
		}
		int len;
		while ((len = in.read(buffer)) > 0) {
			zos.write(buffer, 0, len);
		}
		in.close();
	}

	final static String SEPARATOR = File.separator;
	/**
	 * Written by the background task and read in onPostExecute, which runs after it.
	 */
	String logZipPath;
	String tag = this.getClass().getSimpleName();
	boolean debugModeEnabled = false;
	HufHost activity = null;
	/**
	 * Filled once by the first send and reused after that.
	 */
	List<BasePreferences> collectedPreferences = new ArrayList<BasePreferences>();
}
