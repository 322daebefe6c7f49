/*
 * Downloads the files listed in a local request file from a remote base URL into a local
 * directory, resuming partly written files and keeping a per-file status that is persisted to a
 * status file. A client binds through LocalBinder, sets the base URL and local path, optionally
 * registers an ICallback, then calls startDownload. The background task reloads requests and
 * statuses, walks the requests in name order, streams each missing byte range to disk, and hands
 * files with a hash to Md5Verifier threads whose results are gathered as they finish and joined at
 * the end. Every status change rewrites the status file, and the callback receives progress and
 * the final error status.
 */
package com.zalvovan.revolutionthm;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class DownloadService extends Service
{
	/**
	 * Returned from onBind so that clients in the same process can reach this instance through
	 * LocalBinder.getService.
	 */
	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder
	{
		DownloadService getService()
		{
			return DownloadService.this;
		}
	}

	/**
	 * Implemented by the client; both methods are invoked from the AsyncTask's progress and
	 * post-execute hooks, not from the download thread.
	 */
	public interface ICallback
	{
		public void onProgressUpdate(long totalDownloadedSize, long totalDownloadSize);
		public void onDownloadFinished(DownloadFileStatus.Status errorCode);
	}
	/**
	 * Null means no notifications are sent; registerCallback replaces any earlier callback.
	 */
	private ICallback callback = null;
	
	/**
	 * Keyed by remote file name, which is the entry's name field, and iterated in sorted key order
	 * when saving or computing aggregates.
	 */
	Map<String, DownloadFileStatus>		fileStatuses = new TreeMap<String, DownloadFileStatus>();
	String baseUrl;
	String localPath;
	public void SetDownloadBaseUrl(final String url)
	{
		// baseUrl 끝에 '/'가 있으면 제거
		String newUrl = url;
		if (newUrl.length() > 0 && newUrl.charAt(newUrl.length() - 1) == '/')
			newUrl = newUrl.substring(0, newUrl.length() - 1);
		baseUrl = newUrl;
	}
	/**
	 * Must be called before any load, save or download, because localPathFor prepends localPath to
	 * every file path.
	 */
	public void SetLocalPath(final String path)
	{
		// localPath 끝에 '/'가 있으면 제거
		String newPath = path;
		if (newPath.length() > 0 && newPath.charAt(newPath.length() - 1) == '/')
		{
			newPath = newPath.substring(0, newPath.length() - 1);
		}
		localPath = newPath;
	}
	String localPathFor(final String localFileName)
	{
		return localPath + "/" + localFileName;
	}
	String remoteUrlFor(final String remoteFileName)
	{
		return baseUrl + "/" + remoteFileName;
	}

	/**
	 * Keyed by entry name in sorted order, which fixes the order in which files are downloaded; a
	 * repeated name in the request file replaces the earlier entry.
	 */
	Map<String, DownloadEntry>			downloadRequests = new TreeMap<String, DownloadEntry>();
	void loadDownloadRequests()
	{
		Log.i("L2DownloadService", "LoadDownloadRequest()");
		downloadRequests.clear();
		String requestFilePath = localPathFor("downloadRequest.txt");
		File requestFile = new File(requestFilePath);
		if (!requestFile.exists())
			return;
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(requestFile));
			String line;
			while((line=reader.readLine()) != null)
			{
				Log.i("L2DownloadService", "LoadDownloadRequest line : " + line);
				// The bar is escaped because split takes a regular expression. Lines with three or
				// four fields are both handed to DownloadEntry.parse, and any other line is only
				// logged.
				String[] parts = line.split("\\|");
				if (parts.length == 4)
				{
					DownloadEntry need = new DownloadEntry();
					need.parse(parts);
					downloadRequests.put(need.name, need);
				}
				else if (parts.length == 3)
				{
					DownloadEntry need = new DownloadEntry();
					need.parse(parts);
					downloadRequests.put(need.name, need);
				}
				else
				{
					Log.i("L2DownloadService", "LoadDownloadRequest unrecognized line : " + line);
				}
			}
		}
		catch (IOException e)
		{
			Log.e("L2DownloadService", "LoadDownloadRequest Error : " + e.getMessage());
		}
		finally {
			if (reader != null) {
				try {
					reader.close();} 
				catch (IOException e) {
					Log.e("L2DownloadService", "reader close fail: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Replaces the in-memory statuses with the saved "name|Status" lines. A status name that the
	 * enum lacks makes valueOf throw IllegalArgumentException, which propagates to the caller.
	 */
	void loadDownloadStatus()
	{
		Log.i("L2DownloadService", "LoadDownloadStatus()");
		fileStatuses.clear();
		String statusFilePath = localPathFor("downloadStatus.txt");
		File statusFile = new File(statusFilePath);
		if (!statusFile.exists())
			return;
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(statusFile));
			String line;
			while((line=reader.readLine()) != null)
			{
				Log.i("L2DownloadService", "LoadDownloadStatus line : " + line);
				String[] parts = line.split("\\|");
				if (parts.length == 2)
				{
					DownloadFileStatus stat = new DownloadFileStatus();
					stat.status = DownloadFileStatus.Status.valueOf(parts[1]);
					fileStatuses.put(parts[0], stat);
				}
				else
				{
					Log.i("L2DownloadService", "LoadDownloadStatus unrecognized line : " + line);
				}
			}
		}
		catch (IOException e)
		{
			Log.e("L2DownloadService", "LoadDownloadStatus Error : " + e.getMessage());
		}
		finally {
			if (reader != null) {
				try {
					reader.close();} 
				catch (IOException e) {
					Log.e("L2DownloadService", "LoadDownloadStatus reader close error : " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Rewrites the whole file on every call rather than appending, using the same "name|Status"
	 * layout that loadDownloadStatus reads back.
	 */
	void saveDownloadStatus()
	{
		String statusFilePath = localPathFor("downloadStatus.txt");
		File statusFile = new File(statusFilePath);
		BufferedWriter writer = null;
		
		try
		{
			writer = new BufferedWriter(new FileWriter(statusFilePath, false));
			for (Entry<String, DownloadFileStatus> e : fileStatuses.entrySet())
			{
				writer.write(String.format("%s|%s\n", e.getKey(), e.getValue().status.toString()));
			}
			writer.flush();
		}
		catch (IOException e)
		{
			Log.e("L2DownloadService", "SaveDownloadStatus Error : " + e.getMessage());
		}
		finally {
			if (writer != null) {
				try {
					writer.close();} 
				catch (IOException e) {
					Log.e("L2DownloadService", "SaveDownloadStatus writer close error : " + e.getMessage());
				}
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		return binder;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	public void registerCallback(ICallback cb)
	{
		callback = cb;
	}
	
	/**
	 * Each startDownload call creates and executes a new task and keeps only the latest reference
	 * here.
	 */
	DownloadTask downloadTask;

	public void startDownload()
	{
		Log.i("L2DownloadService", "startDownload()");
		downloadTask = new DownloadTask();
		downloadTask.execute();
	}

	private class DownloadTask extends AsyncTask<String, Long, Long>
	{
		/**
		 * Sum of every requested size, including files already complete, so progress is measured
		 * against the full set.
		 */
		private long totalSize = 0;
		private boolean cancelled = false;

		@Override
		protected Long doInBackground(String... params)
		{
			Log.i("L2DownloadService", "doInBackground Start");
			Map<String, Md5Verifier> md5Verifiers = new TreeMap<String, Md5Verifier>();
			PowerManager.WakeLock wl = null;
			String updateDisplayFileName = "";
			InputStream in = null;
			FileOutputStream fo = null;
			
			try
			{
				loadDownloadRequests();
				loadDownloadStatus();
				// Requests must be loaded before the total size and before the status-based
				// downloaded size, because both read downloadRequests.
				totalSize = getTotalDownloadSize();

				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "L2BackgroundDownloadWakeLock");
				// 제한 시간 20분
				wl.acquire(20*60*1000);
				// Starts from the bytes already on disk, so a resumed run reports progress from
				// where the earlier run stopped.
				long downloadedSize = getDownloadedSize();
				publishProgress(downloadedSize, totalSize);
				{
					final byte[] buffer = new byte[8192];
					for (DownloadEntry i : downloadRequests.values())
					{
						final String remoteFileName = i.name;
						updateDisplayFileName = remoteFileName;
						String remoteUrl = remoteUrlFor(remoteFileName);
						// The entry's url field is used as the local file name under localPath,
						// while name builds the remote URL.
						String localFileName = i.url;
						final String downloadFilePath = localPathFor(localFileName);

						final DownloadFileStatus.Status prevStatus = getDownloadStatus(remoteFileName);
						Log.i("L2DownloadService", "downloading.. filename: " + remoteFileName + " / status : " + prevStatus.toString());
						Log.i("L2DownloadService", "downloading.. url: " + remoteUrl + " / localPath : " + downloadFilePath);
						// Only Complete skips a file; DownloadComplete (bytes written but not yet
						// verified) goes through the size check and the hash check again.
						if (prevStatus == DownloadFileStatus.Status.Complete)
							continue;
							
						// 만약 MD5 Error이면 기존에 존재했던 파일이므로 삭제하고 다시 다운로드
						if (prevStatus == DownloadFileStatus.Status.ErrorMD5Mismatch)
						{
							new File(downloadFilePath).delete();
						}

						HttpURLConnection httpConn = (HttpURLConnection)(new URL(remoteUrl)).openConnection();
						httpConn.setConnectTimeout(5000);
						httpConn.setReadTimeout(5000);

						// 먼저 directory를 만들어야 한다. 안 그러면 FileOutputStream이 FileNotFoundException을 냄
						File f = new File(downloadFilePath);
						String fileDirPath = f.getParent();
						if(fileDirPath != null) {
							File fileDir = new File(fileDirPath);
							if (!fileDir.exists())
								fileDir.mkdirs();
						}

						long fileSize = 0;
						if(f.exists()) {
							fileSize = f.length();
							Log.i("L2DownloadService", "file exist download from " + fileSize);
						}

						// A local file at or beyond the requested size gets no request at all but
						// still goes on to the hash check below.
						if (fileSize >= i.size) {
							// already fully downloaded
						}
						else {
							setDownloadStatus(remoteFileName, DownloadFileStatus.Status.Downloading);
							if(fileSize != 0) {
								// Asks for only the missing tail. Example: 3000 bytes on disk,
								// size 10000, header "bytes=3000-10000".
								httpConn.setRequestProperty("Range", "bytes="+fileSize+"-"+i.size);
							}

							httpConn.connect();
							in = new BufferedInputStream(httpConn.getInputStream());
							// Appends when the file exists so that resumed bytes follow the ones
							// already saved.
							if(!f.exists()) fo = new FileOutputStream(f);
							else fo = new FileOutputStream(f, true);
							{
								// Any 2xx code is accepted, including 206 for a ranged reply. A
								// 4xx reply usually makes getInputStream throw
								// FileNotFoundException first, and that is recorded as
								// ErrorNotFound.
								int resultCode = httpConn.getResponseCode();
								if (resultCode / 100 != 2)
									throw new DownloadException(remoteFileName, DownloadFileStatus.Status.ErrorNetworkError);
								int readBytes = 0;
								
								// This counts only the bytes still owed for this file. The loop
								// stops when it reaches zero, so a server that sends extra bytes
								// never makes the file grow beyond i.size. An early end of the
								// stream is treated as a network error.
								long expectedReadBytes = i.size - fileSize;
								while (true)
								{
									// Reads at most one buffer and never more than is still owed.
									// Example: 20000 bytes owed gives reads of 8192, 8192, then
									// 3616, then the loop breaks at zero.
									long readLength = expectedReadBytes;
									if(expectedReadBytes > buffer.length)
										readLength = buffer.length;
									if(readLength <= 0)
										break;
									readBytes = in.read(buffer, 0, (int)readLength);
									if (readBytes == -1)
										throw new DownloadException(remoteFileName, DownloadFileStatus.Status.ErrorNetworkError);
									fo.write(buffer, 0, readBytes);
									expectedReadBytes -= readBytes;
									downloadedSize += readBytes;
									publishProgress(downloadedSize, totalSize);

									// The flag is set by onCancelled; this records ErrorCancelled
									// for the current file after each chunk while it is set.
									if (cancelled)
									{
										setDownloadStatus(remoteFileName, DownloadFileStatus.Status.ErrorCancelled);
									}
								}
								
								fo.flush();
								// This is reached only when the expected bytes have been read.
								setDownloadStatus(remoteFileName, DownloadFileStatus.Status.DownloadComplete);
							}
							// Closing here and nulling the fields keeps the finally block from
							// closing the same streams again and frees the variables for the next
							// file.
							try {
								fo.close();
								fo = null;
								in.close();
								in = null;
							} catch (IOException e) {
								Log.e("L2DownloadService", "close failed: " + e.getMessage());
							}
						}
						
						// MD5 해싱을 병렬화 하기 위해, 다운로드 후 별도의 스레드를 생성
						if (i.hash != null && i.hash != "")
						{
							// Hashing runs on its own thread while the next file downloads; the
							// verifier is keyed by remote name so its result can be matched back
							// to the file.
							Md5Verifier m = new Md5Verifier(remoteFileName, downloadFilePath, i.hash);
							md5Verifiers.put(remoteFileName, m);
							m.start();
						}
						else
						{
							setDownloadStatus(remoteFileName, DownloadFileStatus.Status.Complete);
						}
			
						// Polls verifiers that have already finished after each file. A stored
						// error or a mismatch is thrown, which ends the whole download loop, and
						// the matching catch records the status.
						List<String> removeKeys = new ArrayList<String>();
						for (Entry<String, Md5Verifier> e : md5Verifiers.entrySet())
						{
							Md5Verifier v = e.getValue();
							if (!v.isAlive()) {
								if (v.error != null) {
									throw v.error;
								}
								else if (v.isMatched())
								{
									setDownloadStatus(v.fileName, DownloadFileStatus.Status.Complete);
								}
								else
								{
									throw new DownloadException(v.fileName, DownloadFileStatus.Status.ErrorMD5Mismatch);
								}
								
								// map에서 remove 하면 for-each 사용이 불가능하므로, key를 저장해 둔 후 나중에 삭제.
								removeKeys.add(e.getKey());
							}
						}
						for (String key : removeKeys)
						{
							md5Verifiers.remove(key);
						}
						
						if (cancelled)
						{
							// Once cancellation is seen, the file just handled is marked
							// ErrorCancelled after each pass.
							setDownloadStatus(updateDisplayFileName, DownloadFileStatus.Status.ErrorCancelled);
						}
					}
				}
			}
			catch (SocketException se)
			{
				Log.e("L2DownloadService", "doInBackground throws SocketException");
				// updateDisplayFileName holds the file being handled when the failure occurred, so
				// the error is recorded against that file.
				setDownloadStatus(updateDisplayFileName, DownloadFileStatus.Status.ErrorNetworkError);
			}
			catch (FileNotFoundException fnfe)
			{
				Log.e("L2DownloadService", "doInBackground  FileNotFoundException");
				setDownloadStatus(updateDisplayFileName, DownloadFileStatus.Status.ErrorNotFound);
			}
			catch (DownloadException de)
			{
				Log.e("L2DownloadService", "doInBackground throws DownloadException: " + de.status);
				// DownloadException carries its own file name, which may be a verifier's file
				// rather than the one being downloaded.
				setDownloadStatus(de.fileName, de.status);
			}
			catch (Exception e)
			{
				Log.e("L2DownloadService", "doInBackground throws exception : " + e.getMessage());
				setDownloadStatus(updateDisplayFileName, DownloadFileStatus.Status.ErrorUnknown);
			}
			finally
			{
				// The wake lock and any open streams are released whether the loop finished or was
				// aborted.
				if (wl != null) {
					try {
						wl.release();
					} catch (Exception e) {
						Log.e("L2DownloadService", "WakeLock.release() throws exception : " + e.getMessage());
					}
				}
				try {
					if (fo != null)
						fo.close();
					if (in != null)
						in.close();
				} catch (IOException e) {
					Log.e("L2DownloadService", "close failed: " + e.getMessage());
				}
			}
			
			// Waits for every verifier still in the map, so no hashing thread outlives the task. A
			// mismatch here is recorded without stopping, but a stored error ends the remaining
			// joins and marks that file ErrorUnknown.
			try
			{
				for (Entry<String, Md5Verifier> e : md5Verifiers.entrySet())
				{
					Md5Verifier v = e.getValue();
					updateDisplayFileName = v.fileName;
					v.join();
					if (v.error != null) {
						throw v.error;
					}
					else if (v.isMatched())
					{
						setDownloadStatus(v.fileName, DownloadFileStatus.Status.Complete);
					}
					else
					{
						setDownloadStatus(v.fileName, DownloadFileStatus.Status.ErrorMD5Mismatch);
					}
				}
			}
			catch (Exception e)
			{
				Log.e("L2DownloadService", "exception thrown while md5 checking : " + e.getMessage());
				setDownloadStatus(updateDisplayFileName, DownloadFileStatus.Status.ErrorUnknown);
			}
			
			Log.i("L2DownloadService", "Download Finished");
			
			// The value is not used; onPostExecute reports the outcome from the saved statuses
			// instead.
			return 0L;
		}
		
		@Override
		protected void onProgressUpdate(Long... progress)
		{
			// progress[0] is bytes downloaded so far and progress[1] the total, matching the
			// argument order given to publishProgress.
			if (callback != null)
				callback.onProgressUpdate(progress[0], progress[1]);
		}
		
		@Override
		protected void onPostExecute(Long result)
		{
			// Reports the aggregate status after all statuses for this run have been written.
			if (callback != null)
				callback.onDownloadFinished(getErrorStatus());
		}
		
		@Override
		protected void onPreExecute()
		{
			cancelled = false;
		}
		
		@Override
		protected void onCancelled()
		{
			cancelled = true;
		}
	}

	/**
	 * Sums the on-disk lengths of every file that has a status, skipping MD5-mismatched files and
	 * statuses with no matching request; a missing file counts as zero because File.length returns
	 * 0.
	 */
	long getDownloadedSize()
	{
		Log.i("L2DownloadService", "GetDownloadedSize()");
		long m = 0;
		
		for (Entry<String, DownloadFileStatus> e : fileStatuses.entrySet())
		{
			if (e.getValue().status == DownloadFileStatus.Status.ErrorMD5Mismatch)
				continue;
			else
			{
				String filename = getLocalFilename(e.getKey());
				if(filename == "")
				{
					Log.i("L2DownloadService", "no matching local filename. key: " + e.getKey());
					continue;
				}
				String downloadFilePath = localPathFor(filename);
				m += new File(downloadFilePath).length();
			}
		}
		return m;
	}
	
	/**
	 * Returns the last status in key order for which IsError is true, or Complete when none is;
	 * earlier errors are overwritten by later ones.
	 */
	DownloadFileStatus.Status getErrorStatus()
	{
		DownloadFileStatus.Status errorStatus = DownloadFileStatus.Status.Complete;
		for (DownloadFileStatus e : fileStatuses.values())
		{
			if (e.status.IsError())
				errorStatus = e.status;
		}
		return errorStatus;
	}
	
	long getTotalDownloadSize()
	{
		long s = 0;
		for (DownloadEntry f : downloadRequests.values())
		{
			s += f.size;
		}
		Log.i("L2DownloadService", "GetTotalDownloadSize: " + s);

		return s;
	}

	/**
	 * Creates the entry on first use and saves the full status file on every call, so statuses
	 * survive a restart of the service.
	 */
	void setDownloadStatus(final String remoteFileName, final DownloadFileStatus.Status newStatus)
	{
		Log.i("L2DownloadService", "SetDownloadStatus : " + remoteFileName + " / " + newStatus.toString());

		DownloadFileStatus f = fileStatuses.get(remoteFileName);
		if (f == null)
		{
			f = new DownloadFileStatus();
			fileStatuses.put(remoteFileName, f);
		}
		f.status = newStatus;
		saveDownloadStatus();
	}

	/**
	 * A file never seen before counts as NotStarted.
	 */
	DownloadFileStatus.Status getDownloadStatus(String remoteFileName)
	{
		DownloadFileStatus f = fileStatuses.get(remoteFileName);
		if (f != null) {
			return f.status;
		}
		
		return DownloadFileStatus.Status.NotStarted;
	}
	
	/**
	 * Maps a remote name to the entry's url field, which serves as the local file name; an empty
	 * string means there is no such request.
	 */
	String getLocalFilename(String remoteFileName)
	{
		Log.i("L2DownloadService", "getLocalFilenameByRemoteFileName for : " + remoteFileName);
		DownloadEntry f = downloadRequests.get(remoteFileName);
		if (f != null) {
			Log.i("L2DownloadService", "getLocalFilenameByRemoteFileName is : " + f.url);
			return f.url;
		}
		return "";
	}
}
