/*
 * Runs a started Android service that downloads every row of the download table whose status is
 * 'downloading'. Each start queues one job on a shared single-thread executor. The job first sums
 * the remote sizes, in kilobytes, of the pending tracks and their album art to set the progress
 * bar maximum. It then loops: it reads one pending row, picks an external or app-private folder
 * from PurchaseChecker's answer, downloads the art and the track with FileFetcher, and marks the
 * row done. The loop ends when no pending row is left or when a step fails, and then the service
 * stops itself.
 */
package com.example.ztherest.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.example.d.database.DatabaseManager;
import com.example.ztherest.AppConfig;
import com.example.ztherest.purchase.PurchaseChecker;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;

public class DownloadService extends Service {
	private FileFetcher fetcher;
	private File outputDir;
	/**
	 * Set by FileFetcher when a file is larger than the free storage, and cleared at each start.
	 */
	public static boolean sizeExceeded = false;
	public static boolean paused = false;
	private String itemId;
	private String filePath;
	private String itemType;
	private String songTitle;
	private String artist;
	private String album;
	/**
	 * Count of the tracks handled in the current run, shown as the current number. It is reset to
	 * 0 when the run ends or the service is destroyed.
	 */
	private int trackIndex = 0;
	/**
	 * Id of the item whose album art was fetched last, so that consecutive tracks of one item
	 * download the art only once. It is not reset between runs.
	 */
	private int lastItemId = -1;
	public static boolean serviceRunning = false;
	/**
	 * Static, so every start of the service shares one worker thread and runs execute one after
	 * another.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("DOWNLOAD", "SERVICE CREATED");
	}

	private static String escape(String value){
		// Doubles single quotes so the value can sit inside a quoted SQL literal. A null value
		// passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	private static boolean isWithin(File base, File target){
		try{
			// Both paths are canonicalized, which resolves '..' and symlinks. The trailing
			// separator stops a sibling such as 'music2' from matching the base 'music'. An
			// IOException counts as outside the base.
			String basePath = base.getCanonicalPath();
			if(!basePath.endsWith(File.separator))
				basePath += File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		}catch(IOException e){
			return false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d("DOWNLOAD", "SERVICE START");
		serviceRunning = true;
		// Shows 0 of 0 until the sizing pass posts the real maximum.
		ProgressTracker.resetProgress(0, 0);
		sizeExceeded = false;
		// One run at a time: a start while a run goes on waits for it, then finds the rows still pending
		worker.execute(new Runnable(){
			@Override
			public void run() {
				// The column order (id, file, item_type, is_free, artist, album, song) fixes the
				// indices 0 to 6 used below.
				ArrayList<ArrayList<NameValuePair>> pendingRows = DatabaseManager.queryRows("select id,file,item_type,is_free,artist,album,song from download where status='downloading'");
				int previousId = -1;
				Log.d("DOWNLOAD","ALL DATA SIZE "+pendingRows.size());
				int totalSize = 0;
				try {
					if(pendingRows.size() > 0){
						ProgressTracker.hideContainer();
						ProgressTracker.setCurrent(trackIndex);
						ProgressTracker.updateText();
						Log.d("DOWNLOAD","CALCULATING..");
						for(ArrayList<NameValuePair> row : pendingRows){
							Log.d("DOWNLOAD","D SIZE IS "+row.size());
							if(row.size() > 0){
								Log.d("DOWNLOAD","CALCULATING 2");
								int id = Integer.parseInt(row.get(0).getValue());
								// Spaces are turned into %20 only for this size request.
								String file = row.get(1).getValue().replaceAll(" ", "%20");
								URL url = new URL(AppConfig.siteUrl+file);
								Log.d("DOWNLOAD","URL IS "+url.toString());
								// An unknown length of -1 becomes 0 under integer division by
								// 1024, so it adds nothing to the total.
								totalSize += (FileSizes.getFileSize(url)/1024);
								Log.d("DOWNLOAD","TOTAL SIZE "+totalSize);
								// Art is counted once for each run of consecutive rows with the
								// same id, the same rule the art download below follows. For
								// example, three rows with id 5 and then one with id 7 count the
								// art twice.
								if(id != previousId){
									String smallArt = new File(file).getParent()+"/albumart_small.jpg";
									String mediumArt = new File(file).getParent()+"/albumart_medium.jpg";
									String largeArt = new File(file).getParent()+"/albumart.jpg";
									Log.d("DOWNLOAD","URL1 IS "+AppConfig.siteUrl+smallArt);
									Log.d("DOWNLOAD","URL2 IS "+AppConfig.siteUrl+mediumArt);
									Log.d("DOWNLOAD","URL3 IS "+AppConfig.siteUrl+largeArt);
									totalSize += (FileSizes.getFileSize(new URL(AppConfig.siteUrl+smallArt))/1024);
									totalSize += (FileSizes.getFileSize(new URL(AppConfig.siteUrl+mediumArt))/1024);
									totalSize += (FileSizes.getFileSize(new URL(AppConfig.siteUrl+largeArt))/1024);
									Log.d("DOWNLOAD","TOTAL SIZE FINAL "+totalSize);
								}
								previousId = id;
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					// Calling onDestroy directly cancels the fetcher, hides the container and
					// clears serviceRunning, but the download loop below still runs.
					onDestroy();
				}
				// FileFetcher adds one unit per buffer read, about one per kilobyte. A 3,000 KB
				// total therefore gives a maximum of 3,200.
				ProgressTracker.setMax(totalSize + 200);
				Log.d("DOWNLOAD","MAXiPROGRESS IS "+ProgressTracker.getMax());
				ArrayList<ArrayList<NameValuePair>> rows = null;
				// On the first pass rows is null, so only the query at the bottom runs. Each later
				// pass handles the single row that query returned, and a row leaves the pending
				// set only through the 'done' update.
				do{
					if(rows != null){
						trackIndex++;
						ProgressTracker.setCurrent(trackIndex);
						ProgressTracker.updateText();
						ArrayList<NameValuePair> nextRow = rows.get(0);
						itemId = nextRow.get(0).getValue();
						filePath = nextRow.get(1).getValue();
						itemType = nextRow.get(2).getValue();
						artist = nextRow.get(4).getValue();
						album = nextRow.get(5).getValue();
						songTitle = nextRow.get(6).getValue();
						Log.d("PURCHASE","ID: "+itemId+" TYPE: "+itemType+" FREE: "+PurchaseChecker.isFree(itemId,itemType));
						// Items that are not free go to shared external storage under
						// downloadPath/artist/album. Free items go to the app-private 'zim'
						// directory.
						if(PurchaseChecker.isFree(itemId,itemType) == false){
							outputDir = new File(Environment.getExternalStorageDirectory(), AppConfig.downloadPath+"/"+artist+"/"+album);
							// An artist or album value containing '..' or separators could place
							// the folder outside downloadPath. Such a row ends the run and stays
							// pending.
							if(!isWithin(new File(Environment.getExternalStorageDirectory(), AppConfig.downloadPath), outputDir)){
								break;
							}
							if(!outputDir.exists()){
								outputDir.mkdirs();
							}
							Log.d("PUBLIC FOLDER", "dir exists "+outputDir.exists());
							Log.d("PUBLIC FOLDER",outputDir.getAbsolutePath());
						}else{
							outputDir = new File(DownloadService.this.getDir("zim", Context.MODE_PRIVATE), AppConfig.downloadPath+"/"+artist+"/"+album);
							if(!isWithin(new File(DownloadService.this.getDir("zim", Context.MODE_PRIVATE), AppConfig.downloadPath), outputDir)){
								break;
							}
							if(!outputDir.exists()){
								outputDir.mkdirs();
							}
							Log.d("PRIVATE FOLDER", "dir exists "+outputDir.exists());
							Log.d("PRIVATE FOLDER",outputDir.getAbsolutePath());
						}
						fetcher = new FileFetcher();
						// Art is fetched only when this item id differs from the last one whose
						// art was fetched.
						if(lastItemId != Integer.parseInt(itemId)){
							Log.d("DOWNLOAD",AppConfig.siteUrl+new File(filePath).getParent()+"/albumart_small.jpg");
							Log.d("DOWNLOAD",outputDir+"/albumart_small.jpg");
							String url = "";
							try{
								// Each segment of the parent path is encoded on its own, so '/'
								// stays a separator, and the '+' that URLEncoder makes for a space
								// becomes %20. For example, '/Artist Name/Album/a.mp3' gives
								// 'Artist%20Name/Album/'.
								String[] segments = new File(filePath).getParent().replaceFirst("/", "").split("/");
								if(segments.length > 0){
									for(String segment : segments){
										if(!segment.equals(""))
											url += URLEncoder.encode(segment,"utf-8").replace("+","%20")+"/";
									}
								}
							}catch(Exception e){
								break;
							}
							// A failed album art download does not stop the track download
							fetcher.downloadFile(AppConfig.baseUrl+url+"albumart_small.jpg", outputDir+"/albumart_small.jpg");
							fetcher.downloadFile(AppConfig.baseUrl+url+"albumart_medium.jpg", outputDir+"/albumart_medium.jpg");
							fetcher.downloadFile(AppConfig.baseUrl+url+"albumart.jpg", outputDir+"/albumart.jpg");
							// Recorded after the three attempts whether or not they succeeded.
							lastItemId = Integer.parseInt(itemId);
						}
						File file = new File(filePath);
						Log.d("DOWNLOAD",AppConfig.siteUrl+file.getAbsolutePath());
						Log.d("DOWNLOAD",outputDir+"/"+file.getName());
						String url = "";
						try {
							// The whole path is encoded the same way. The final slash is then
							// removed so the URL ends with the file name.
							String[] segments = file.getAbsolutePath().replaceFirst("/", "").split("/");
							if(segments.length > 0){
								for(String segment : segments){
									if(!segment.equals(""))
										url += URLEncoder.encode(segment,"utf-8").replace("+","%20")+"/";
								}
								StringBuilder sb = new StringBuilder(url);
								url = sb.deleteCharAt(sb.length()-1).toString();
							}
						}catch (Exception e) {
							break;
						}
						// The song title becomes the file name, so a title containing '..' or '/'
						// must still resolve inside outputDir.
						if(!isWithin(outputDir, new File(outputDir+"/"+songTitle+".mp3"))){
							break;
						}
						// downloadFile returns 200 on success, 0 on short storage or an unexpected
						// error, and -1 when the resource is missing. Any value that is not
						// positive ends the run and leaves the row pending for the next start.
						if(fetcher.downloadFile(AppConfig.baseUrl+url, outputDir+"/"+songTitle+".mp3") <= 0){
							break;
						}
						Log.d("DOWNLOAD","DONE FILE "+filePath);
						// Matches on the file path, so every row that shares this file is marked
						// done.
						DatabaseManager.execute("update download set status='done' where file='"+escape(filePath)+"'");
						Log.d("DOWNLOAD",""+DatabaseManager.queryRows("select * from download where status = 'done'").size());
						DownloadsFragment.active = true;
					}
					// Only the next pending row is needed, because the loop handles one row per
					// pass.
					rows = DatabaseManager.queryRows("select id,file,item_type,is_free,artist,album,song from download where status='downloading' limit 1");
				}while(rows != null && rows.size() > 0);
				trackIndex = 0;
				// stopSelf(startId) stops the service only if no newer start has arrived. A later
				// start runs its own queued job.
				DownloadService.this.stopSelf(startId);
			}
		});
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(fetcher != null){
			fetcher.cancel();
		}
		Log.d("DOWNLOAD", "SERVICE DESTROYED");
		ProgressTracker.hideContainer();
		trackIndex = 0;
		serviceRunning = false;
	}

}
