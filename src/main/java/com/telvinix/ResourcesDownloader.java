/*
 * Brings a local resource folder up to date from a server or, in expansion mode, fetches the
 * expansion files and unpacks the main one. In normal mode it fetches a version list and compares
 * its name and md5 pairs with the local list. It then downloads and unpacks each changed zip
 * archive and records each new md5. Last, it downloads the resource pack, checks its MD5 and
 * renames the pack and the list into place. Each finished download re-enters downloadComplete,
 * which uses three flags to pick the next step and starts the next download itself. A shared queue
 * holds pairs of entries, and cancel sets a flag that the download, unpack and check steps read.
 */
package com.telvinix;

import com.telvinix.apkexpansion.ApkExpansionFiles;
import com.telvinix.apkexpansion.ApkExpansionFilesCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ResourcesDownloader {
	/**
	 * Holds pairs of strings: name then md5 in normal mode, URL then file name in expansion mode.
	 * Items are always added and removed two at a time. It is static, so every instance uses the
	 * same queue.
	 */
	private static ArrayList<String> filesToDownload = new ArrayList<String>();
	private FileDownload fileDownloader;
	/**
	 * These three flags mark which stage has finished: the version list, the changed archives and
	 * the resource pack. downloadComplete reads them to tell which download has just ended.
	 */
	private boolean versionDownloaded;
	private boolean filesDownloaded;
	private boolean packDownloaded;
	private boolean useExpansion;
	private String resourcesFile;
	private File versionFile;
	private File filesDir;
	private File obbFilesDir;
	private String downloadLink;
	private ResourcesDownloadState callback;
	/**
	 * Set by cancel and read between blocks in unpackZip and OnFinishDownload and at several
	 * points in downloadComplete.
	 */
	private volatile boolean stopUnpacking;
	private final String GAME_PACK = "game.pack";
	/**
	 * Set when the fetched list carries the same pack md5 as the local one, so OnFinishDownload
	 * skips hashing and only moves the fetched list into place.
	 */
	private boolean packDownloadNotNeed = false;
	
	/**
	 * Progress and result hooks for the caller. checkingComplete is the success signal at the end
	 * of both modes, and onError reports any failure as a message.
	 */
	public interface ResourcesDownloadState {
		public void startDownload(long size);
		public void downloadProgress(long currentProgress, long maxProgress);
		public void downloadComplete();
		
		public void startChecking(long size);
		public void checkingProgress(long currentProgress, long maxProgress);
		public void checkingComplete();

		public void startUnpacking(long size);
		public void unpackingProgress(long currentProgress, long maxProgress);
		
		public void onError(String message);
	}

	private ResourcesDownloader (String resourcesFile, File versionFile, File filesDir, String downloadLink, ResourcesDownloadState callback) {
		this.resourcesFile = resourcesFile;
		this.versionFile = versionFile;
		this.filesDir = filesDir;
		this.downloadLink = downloadLink;
		this.callback = callback;
	}
	
	public static ResourcesDownloader downloadResources(String resourcesFile, File versionFile, File filesDir, String downloadLink, ResourcesDownloadState callback) {
		ResourcesDownloader downloader = new ResourcesDownloader(resourcesFile, versionFile, filesDir, downloadLink, callback);
		downloader.start();
		return downloader;
	}
	
	/**
	 * In expansion mode the work starts at once when checkSuccessed returns 1. Otherwise it waits
	 * for the registered callback, which either starts it or reports that the license could not be
	 * checked.
	 */
	public static ResourcesDownloader downloadResources(String resourcesFile, File versionFile, File filesDir, String downloadLink, ResourcesDownloadState callback,  boolean useExpansionFiles) {
		ResourcesDownloader downloader = new ResourcesDownloader(resourcesFile, versionFile, filesDir, downloadLink, callback);
		downloader.useExpansion = useExpansionFiles;
		downloader.obbFilesDir = new File(ApkExpansionFiles.getExpansionFilesDir());
	
		if (ApkExpansionFiles.checkSuccessed() == 1) {
			downloader.start();
		} else {
			ApkExpansionFiles.setCallback(new ApkExpansionFilesCallback() {

				@Override
				public void onSuccess() {
					downloader.start();
				}

				@Override
				public void onError(int error_code) {
					downloader.callback.onError("Can't check the license");
				}
			});
		}
		
		return downloader;
	}
	
	/**
	 * Stops work in progress by setting the flag and cancelling the current download. The unpack
	 * and check loops and downloadComplete test the flag before going on.
	 */
	public void cancel() {
		synchronized (this) {
			stopUnpacking = true;
		}
		if (fileDownloader != null) {
			fileDownloader.cancel();
		}
	}
	
	/**
	 * Resets the stage flags and starts the first download; downloadComplete drives the rest of
	 * the sequence. OnFinishDownload also calls this after an MD5 mismatch, which begins again
	 * from the version list.
	 */
	private void start() {
		if (!this.useExpansion) {
			try {
	    		if (this.downloadLink == null) {
					callback.onError("download link is absent");	    			
	    		} else {
			    	packDownloaded = false;
			    	versionDownloaded = false;
			    	filesDownloaded = false;
		    		// Only the version list is fetched here; what follows depends on comparing it
		    		// with the local copy.
		    		fileDownloader = FileDownload.startDownload(downloadLink + "/" + versionFile.getName(), filesDir, downloadState, false);
	    		}
			} catch (IOException e) {
				callback.onError(e.getMessage());
			}
		} else {
			// get list of files to download
			try {
				// Each expansion file adds its URL and then its file name, so index 0 is the URL
				// to fetch and index 1 is the name it is saved under in obbFilesDir.
				filesToDownload.clear();
				
				for(int i=0; i<ApkExpansionFiles.getExpansionFilesCount(); i++) {
					String url = ApkExpansionFiles.getExpansionURL(i);
					if (url == null) {
						callback.onError("download link is absent");	    			
						return;
					}
					filesToDownload.add(url);
					
					String filename = ApkExpansionFiles.getExpansionFileName(i);
					filesToDownload.add(filename);
					
					ApkExpansionFiles.deleteOldVersion(filename);
				}
				
				if (filesToDownload.size() == 0) {
					callback.onError("can't get list of expansion files");	    			
					return;
				}
				
				ApkExpansionFiles.deleteResourcesOnFileSystem();
				packDownloaded = false;
		    	versionDownloaded = false;
		    	filesDownloaded = false;
		    	fileDownloader = FileDownload.startDownload(filesToDownload.get(0), obbFilesDir, downloadState, false, obbFilesDir.getPath() + "/" + filesToDownload.get(1));
			} catch (IOException e) {
				callback.onError(e.getMessage());
			}
		    	
		}
	}
	
	/**
	 * Receives the downloader's events. It passes progress and errors straight to the caller and
	 * moves the update on each time a download completes.
	 */
	FileDownload.DownloadState downloadState = new FileDownload.DownloadState() {
		
		@Override
		public void startDownload(long size) {
			callback.startDownload(size);
		}
		
		@Override
		public void downloadProgress(long currentProgress, long maxProgress) {
			callback.downloadProgress(currentProgress, maxProgress);
		}
		
		@Override
		public void downloadError(String message) {
			callback.onError(message);
		}
		
		@Override
		public void downloadComplete() {
	    	try {
		    	if (useExpansion) {
		    		if (!stopUnpacking) {
			    		// Drops the pair just fetched, so the head of the queue becomes the next
			    		// URL and file name.
			    		filesToDownload.remove(0);
			    		filesToDownload.remove(0);
		    		} else {
		    			// When cancelled, the partly written expansion file is deleted, its pair
		    			// stays at the head of the queue and nothing more is started.
		    			File f = new File(obbFilesDir.getPath() + "/" + filesToDownload.get(1));
				    	f.delete();
				    	return;
		    		}
		    		
		    		if(filesToDownload.size() != 0) { 
			    		fileDownloader = FileDownload.startDownload(filesToDownload.get(0), obbFilesDir, downloadState, false, obbFilesDir.getPath() + "/" + filesToDownload.get(1));
		    		} else {
		    			// unpack single file
		    			try {
		    				// Once every expansion file is present, only the main one is unpacked
		    				// into filesDir.
		    				File singleFile = ApkExpansionFiles.getMajorExpansionFile();
		    				if (singleFile == null) {
		    					throw new IOException("expansion file is absent");
		    				}
		    				Utils.unpackSingleFile(singleFile.getCanonicalPath(), filesDir.toString(), versionFile.getName());
		    			} catch (IOException e) {
		    				callback.onError(e.getMessage());
		    				return;
		    			}
		    			
		    			callback.checkingComplete();
		    		}
		    	} else {
			    	
					// The first completion after start() is the version list. Because start()
					// cleared filesDownloaded, archives are fetched when the comparison found any.
					// Otherwise an unchanged pack ends the update, and a changed pack is
					// downloaded next with the archive stage marked done.
					if (!versionDownloaded) {
						versionDownloaded = true;
						String versionFileName = versionFile.getName();
						// The fetched list is read from the version file name with its last
						// character replaced by an underscore; for example, version.txt becomes
						// version.tx_.
						getFilesList(filesDir + "/" + versionFileName, filesDir + "/" + versionFileName.substring(0,versionFileName.length()-1) + "_");
						
						if (filesDownloaded || !filesToDownload.isEmpty()) {
							fileDownloader = FileDownload.startDownload(downloadLink + "/" + filesToDownload.get(0), filesDir, downloadState, true);
						} else if (packDownloaded) {
							filesDownloaded = true;
							OnFinishDownload();
						} else {
							filesDownloaded = true;
			    	    	fileDownloader = FileDownload.startDownload(downloadLink + "/" + resourcesFile, filesDir, downloadState, true);							
						}
					} else if (!filesDownloaded) {
						if (!filesToDownload.isEmpty()) {
							boolean err = false;
							try 
							{
								// Unpacking deletes the archive on success. On failure the partial
								// archive is deleted here, so the requeued entry is downloaded
								// again.
								unpackZip(filesDir + "/" + filesToDownload.get(0), filesDir.toString(), true);
							} catch (IOException e) {
								err = true;
								File f = new File(filesDir + "/" + filesToDownload.get(0));
								f.delete();
							}
							if (!err && !stopUnpacking) {
								// Writing the new md5 into the local list right after each archive
								// means a later run skips archives already applied, even if this
								// run stops before the end.
								replaceMd5(filesDir + "/" + versionFile.getName(), filesDir + "/version.tmp", filesToDownload.get(0), filesToDownload.get(1));
							} else {
								// A failed or cancelled archive is moved to the end of the queue,
								// name and md5 together. A failed one is then retried after the
								// others; a cancel ends the update here.
								filesToDownload.add(filesToDownload.get(0));
								filesToDownload.add(filesToDownload.get(1));
							}
							filesToDownload.remove(0);
							filesToDownload.remove(0);
							if (stopUnpacking) {
								return;
							}
							
							// With the queue empty, the pack is fetched next unless getFilesList
							// found its md5 unchanged.
							if(filesToDownload.isEmpty()) {
								filesDownloaded = true;
								if (packDownloaded) {
									OnFinishDownload();
								} else {
				    	    	fileDownloader = FileDownload.startDownload(downloadLink + "/" + resourcesFile, filesDir, downloadState, true);
								}
							} else {
								fileDownloader = FileDownload.startDownload(downloadLink + "/" + filesToDownload.get(0), filesDir, downloadState, true);								
							}
						} else {
							filesDownloaded = true;
							if (packDownloaded) {
								OnFinishDownload();
							}
			    	    	fileDownloader = FileDownload.startDownload(downloadLink + "/" + resourcesFile, filesDir, downloadState, true);
						}
					} else if (!packDownloaded) {
						packDownloaded = true;
						OnFinishDownload();
					} else {
						OnFinishDownload();
					}
		    	}
	    	} catch (Exception e) {
	    		// A cancel can make a running step throw, and that case is not reported as an
	    		// error.
	    		if (!stopUnpacking) {
	    			callback.onError(e.getMessage());
	    		}
	    	}
		}
	};
	
	/**
	 * Builds the queue of archives to fetch. Both lists share one layout: a first line that is
	 * skipped, the pack md5, then alternating name and md5 lines. Each pair in the new list whose
	 * md5 is missing from the old list, or differs from it, is queued, and an IOException while
	 * reading is ignored. For example, old a.zip/111, b.zip/222 against new a.zip/111, b.zip/333,
	 * c.zip/444 queues b.zip, 333, c.zip, 444.
	 */
	private void getFilesList(String oldVersionFile, String newVersionFile) {
		filesToDownload.clear();
		String name = "";
		String md5 = "";
		String gamepackmd5 = "";
		String resourcepackmd5 = "";
		String exmd5;
		Map<String,String> existingVersions = new HashMap<String,String>();

		File oldVersion = new File(oldVersionFile);
    	if (oldVersion.exists()) {
    		try {
    			FileInputStream fin = new FileInputStream(oldVersion);
	        	try {
		            Scanner scanner = new Scanner(fin);
		            if (scanner.hasNextLine()) {
		            	scanner.nextLine();
		            }
		            if (scanner.hasNextLine()) {
		            	gamepackmd5 = scanner.nextLine();
		            }

		            while (scanner.hasNextLine()) {
	            		name = scanner.nextLine();
	            		if (scanner.hasNextLine()) {
	            			md5 = scanner.nextLine();
	            		}
	            		// Pairs with an empty name or md5 are not stored.
	            		if (name != null && md5 != null && name.length() > 0 && md5.length() > 0) {
		            		existingVersions.put(name, md5);
		            		name = "";
		            		md5 = "";
	            		}
		            }
		            scanner.close();
	        	} finally {
	        		fin.close();
	        	}
    		} catch(IOException e) {}
    	}
		File newVersion = new File(newVersionFile);
		md5 = "";
    	if (newVersion.exists()) {
    		try {
    			FileInputStream fin = new FileInputStream(newVersion);
	        	try {
		            Scanner scanner = new Scanner(fin);
		            if (scanner.hasNextLine()) {
		            	scanner.nextLine();
		            }
		            if (scanner.hasNextLine()) {
		            	resourcepackmd5 = scanner.nextLine();
		            }
		            // Equal non-empty pack md5 values in both lists mean the pack need not be
		            // fetched again.
		            if (resourcepackmd5 != null && gamepackmd5 != null && gamepackmd5.length() > 0 && resourcepackmd5.length() > 0 && gamepackmd5.equals(resourcepackmd5)) {
		            	packDownloaded = true;
		            	packDownloadNotNeed = true;
		            }
		            while (scanner.hasNextLine()) {
	            		name = scanner.nextLine();
	            		if (scanner.hasNextLine()) {
	            			md5 = scanner.nextLine();
	            		}
	            		if (name != null && md5 != null && name.length() > 0 && md5.length() > 0) {
		            		exmd5 = existingVersions.get(name);
		            		if (exmd5 == null || !exmd5.equals(md5)) {
		            			filesToDownload.add(name);
	            				filesToDownload.add(md5);
		            		}
		            		name = "";
		            		md5 = "";
	            		}
		            }
		            scanner.close();
	        	} finally {
	        		fin.close();
	        	}
    		} catch(IOException e) {}
    	}
	}

    /**
     * Sets the md5 stored for one archive in the local list by writing a temporary copy and
     * renaming it over the original. A matching name line is written with the new md5 in place of
     * the line after it, and an unknown name is appended; for example, a.zip/111 with new md5 222
     * becomes a.zip/222. A missing list gets two placeholder lines of 0 first, so the skipped line
     * and the pack md5 line of the layout keep their places. An IOException returns before the
     * rename.
     */
    private void replaceMd5(String oldVersionFile, String newVersionFile, String zipName, String zipMd5) {
    	File oldVersion = new File(oldVersionFile);
    	File newVersion = new File(newVersionFile);
    	
    	boolean isFirstDownload = false;
    	boolean isWritten = false;
        String separator = System.getProperty("line.separator");
    	
    	if(!oldVersion.exists()) {
    		isFirstDownload = true;
    		try {
    			oldVersion.createNewFile();
    		} catch (IOException e) {
    			return;
    		}
    	}
		try {
			BufferedReader fin = new BufferedReader(new FileReader(oldVersion));
          	BufferedWriter fout = new BufferedWriter(new FileWriter(newVersion));
          	
          	if (isFirstDownload) {
          		fout.write("0" + separator);
          		fout.write("0" + separator);
          		fout.write(zipName + separator);
          		fout.write(zipMd5 + separator);
          		fin.close();
          		fout.close();
          	} else {
          		try {
              	String str = fin.readLine();
              	
              	while(str != null) {
              		if (str.equals(zipName)) {
            			fout.write(str + separator);
            			// The old md5 line is consumed here and replaced by the new one.
            			str = fin.readLine();
            			fout.write(zipMd5 + separator);
            			isWritten = true;
                	} else {
                		fout.write(str + separator);
                	}

              		str = fin.readLine();
              	}
              	
          		if(!isWritten) {
        			fout.write(zipName + separator);
        			fout.write(zipMd5 + separator);
          		}
          		} finally {
                	fin.close();
                	fout.close();
          		}          		
          	}
    	} catch (IOException e) {
    		return;
    	}
    	newVersion.renameTo(oldVersion);
    }
    
    /**
     * Finishes the update. When the pack is unchanged it only moves the fetched list onto
     * versionFile. Otherwise it hashes the pack with MD5 and compares the result with the second
     * token of the fetched list, read as hexadecimal. Both are compared as positive BigIntegers,
     * so leading zeros in the hex text do not matter. On a match the pack is renamed to game.pack
     * and the list to versionFile. On a mismatch both are deleted, and start() runs the whole
     * update again.
     */
    public void  OnFinishDownload() throws Exception {
    	String fetchedListName = versionFile.getName().substring(0,versionFile.getName().length()-1) + "_";

    	if (packDownloadNotNeed) {
	    	File f = new File(filesDir + "/" + fetchedListName);
			f.renameTo(versionFile);
			callback.checkingComplete();
			return;
    	}
    	
		File game_pack = new File(filesDir, resourcesFile);
    	FileInputStream in = new FileInputStream(game_pack);
    	
    	try {
	    	MessageDigest digester = MessageDigest.getInstance("MD5");
	        byte[] bytes = new byte[8192];
	        int byteCount;
	        long progress = 0;
	        int maxProgress = (int)game_pack.length();
	        
	        callback.startChecking(maxProgress);
	        while ((byteCount = in.read(bytes)) > 0) {
	            digester.update(bytes, 0, byteCount);
	            progress += byteCount;
	            callback.checkingProgress(progress, maxProgress);
	            // Cancel is checked after each block of up to 8192 bytes and ends the check with
	            // an exception.
	            if (this.stopUnpacking) {
	            	throw new Exception("user canceled");
	            }
	        }
	        byte[] digest = digester.digest();
	        BigInteger digestValue = new BigInteger(1, digest);
	
	        Scanner scanner = new Scanner(new FileInputStream(new File(filesDir + "/" + fetchedListName)));
	        try {
		        scanner.nextLong();
		        BigInteger md5 = scanner.nextBigInteger(16);
		        
		    	if (!md5.equals(digestValue)) {
		    		game_pack.delete();
		    		File f = new File(filesDir + "/" + fetchedListName);
					f.delete();
					start();
		    	} else {
					game_pack.renameTo(new File(filesDir, GAME_PACK));
					File f = new File(filesDir + "/" + fetchedListName);
					f.renameTo(versionFile);
					callback.checkingComplete();
		    	}
	        } finally {
	        	scanner.close();
	        }
    	} catch (Exception e) {
    		// Any failure, cancel included, deletes the fetched list and is passed on. The next run
    		// then fetches the list again instead of trusting a partial state.
    		File f = new File(filesDir + "/" + fetchedListName);
			f.delete();
			throw e;
    	} finally {
    		in.close();
    	}
    }

    /**
     * Extracts every file entry of the zip under dir_to and reports progress as bytes written
     * against the sum of the entry sizes. A first pass creates the directory entries and collects
     * the files, and a second pass copies them. A cancel closes the streams and returns early
     * without deleting the archive.
     */
    private void unpackZip(String path, String dir_to, boolean deleteZip) throws IOException
    {
      InputStream in;
      OutputStream out;
      ZipFile zip = new ZipFile(path);
      Enumeration<? extends ZipEntry> entries = zip.entries();
      ZipEntry entry;
      LinkedList<ZipEntry> zfiles = new LinkedList<ZipEntry>();
      
      long progress = 0;
      long maxProgress = 0; 

      while (entries.hasMoreElements())
      {
        entry = entries.nextElement();
        if (entry.isDirectory())
        {
          // Assume directories are stored parents first then children.
          entryFile(dir_to, entry.getName()).mkdir();
        } else {
            zfiles.add(entry);
            maxProgress += entry.getSize();
        }
      }
      
      callback.startUnpacking(maxProgress);
      for (ZipEntry z : zfiles) {
      	in = zip.getInputStream(z);
      	File target = entryFile(dir_to, z.getName());
      	// An archive may hold no entries for its folders, so each file's folder is made here.
      	target.getParentFile().mkdirs();
      	out = new FileOutputStream(target);

      	byte[] buffer = new byte[4096];
        while (true)  {
      	  	int len = in.read(buffer);
      	  	if (len < 0) {
      	  		break;
      	  	}
            if (this.stopUnpacking) {
            	in.close();
            	out.close();
            	zip.close();
            	return;
            }
      	  	out.write(buffer, 0, len);
          	progress += len;
          	callback.unpackingProgress(progress, maxProgress);
        }
      	in.close();
      	out.close();
      }
      zip.close();
      if (deleteZip) {
      	File f = new File(path);
      	f.delete();
      }
    }

    /**
     * Resolves an entry name under dir_to and rejects any name whose canonical path leaves that
     * directory. For dir_to /data/res, the name a/b.png gives /data/res/a/b.png, while ../x gives
     * /data/x and throws. The separator in the prefix test keeps /data/res2 from counting as
     * inside /data/res.
     */
    static File entryFile(String dir_to, String name) throws IOException
    {
      File base = new File(dir_to).getCanonicalFile();
      File target = new File(dir_to, name).getCanonicalFile();
      if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
        throw new IOException("Zip entry is outside the target directory: " + name);
      }
      return target;
    }
}
