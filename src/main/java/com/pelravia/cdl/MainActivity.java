/*
 * On start, this records the package name and copies each bundled asset under www/data into the
 * app's databases directory, unless a database file of that name already exists. It then deletes
 * database files of other versions there. When no file named after DB_VERSION existed in that
 * directory before the copy, it also copies the bundled images into a cache folder under the files
 * directory. Only after all that does it load the launch page.
 */
package com.pelravia.cdl;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CordovaActivity;

@SuppressLint("SdCardPath")
public class MainActivity extends CordovaActivity
{
	public final static String DB_VERSION = "1.1.8";
	public final static String user_data = "userdata.sqlite";
	public final static String userinfo_data = "userinfo.sqlite";
	public static String packageName = "";
	
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before prepareDatabase, whose paths are built from it.
        packageName = getPackageName();
        prepareDatabase(); 
        loadUrl(launchUrl);
    }
	
	public void prepareDatabase()
	{
		Log.w("tag", "prepareDatabase");
				
		String dbPath = "/data/data/" + packageName + "/databases/";
  		File file = new File(dbPath + DB_VERSION);
  		// Read before copying, so files copied on this start do not change it.
  		boolean firstRun = !file.exists();
  		
  		// Always check the database
		copyFileOrDir( "www/data", dbPath, true);
			
		String path = getFilesDir().getPath();
		// A files directory on external storage takes the Android/data cache path; otherwise
		// "/files/cache/" is appended, so "/data/data/pkg/files" becomes
		// "/data/data/pkg/files/files/cache/multimedia/images/".
		if (path.contains("sdcard")){
			path = path + "/Android/data/" + packageName + "/cache/";
		} else {
			path = path + "/files/cache/";
		}
		path = path + "multimedia/images/";
			
		// Copy images to local device only for initial installations
		if(firstRun){
			copyFileOrDir("www/multimedia/images", path, false);
	    }
	}

	public void copyFileOrDir(String fromPath, String toPath, boolean delete)
	{
		AssetManager assetManager = this.getAssets();
		
		try {
			String[] assets = assetManager.list(fromPath);
			Log.w("tag", "assets.length: " + assets.length);   
 
	        // An empty listing copies and deletes nothing.
	        if (assets.length > 0)
	        {
	        	File dir = new File(toPath);
	        	if(!dir.exists()){
	        		dir.mkdirs();
	        	}
	        	for (int i = 0; i < assets.length; i++)
	        	{
	        		// The lookup is always in the app's database directory, whatever toPath is,
	        		// including the images folder.
	        		File dbFile = this.getDatabasePath(assets[i]);
	        		
	        		// Copy the asset only if no database file of that name exists yet
		            if(!dbFile.exists()) {
		            	copyFile(fromPath + "/" + assets[i],toPath);
		            } else {
		            	Log.w("tag","dbFile.exists()");
		            }

	            }
	            
		        // copyFile logs failures instead of throwing, so cleanup still runs after a failed
		        // copy.
		        if(delete) removeOldFiles(dir);
	            
	        }
        } catch (IOException ex) {
            Log.e("tag", "I/O Exception", ex);
        }
	}
	
	// Deletes database files of other versions, keeping the user data files
	private void removeOldFiles(File file) {
		if(!file.isDirectory()) return;
	    File[] files = file.listFiles(); 
	    for(File child : files) {
	    	String name = child.getName();
        	// With DB_VERSION 1.1.8, "content_1.1.8.sqlite" and "userdata.sqlite" stay and
        	// "content_1.1.7.db" is deleted. "notes.txt" also stays, because only .sqlite and .db
        	// names are candidates.
        	if(!name.contains(DB_VERSION) && !name.equals(user_data) && !name.equals(userinfo_data) && (name.endsWith(".sqlite") || name.endsWith(".db"))) {
				child.delete();
			}
	    }
	}

	private void copyFile(String filename, String toPath)
    {
		Log.w("tag", "copyFile: " + filename + " to: " + toPath);
		
	    AssetManager assetManager = this.getAssets();
	    
	    InputStream in = null;
	    OutputStream out = null;
	    String newFileName = null;
	    
	    try {	      
	        in = assetManager.open(filename);
	        
	        if (filename.contains("/")) {
				// "www/data/a.sqlite" becomes toPath + "a.sqlite"; toPath is joined without a
				// separator, so it must end with "/".
				newFileName = toPath + filename.substring(filename.lastIndexOf("/")+1);
	        }
	        else {
	        	newFileName = toPath + filename;
	        }
	        
	        out = new FileOutputStream(newFileName);

	        byte[] buffer = new byte[1024];
	        int read;
	        // Only the count read is written, so the last short chunk is not padded.
	        while ((read = in.read(buffer)) != -1) {
	          out.write(buffer, 0, read);
	        }
	        in.close();
	        out.flush();
	        out.close();
	    } catch (Exception e) {
	        Log.e("tag", e.getMessage());
	        try {
	        	if (in != null) in.close();
	        	if (out != null) out.close();
	        } catch (IOException closeFailed) {
	        }
	        // A partial copy would pass for the whole file on later starts
	        if (out != null) new File(newFileName).delete();
	    } 
	}
}
