/*
 * Copies bundled assets into the app's folder under external storage, Android/data/<package>,
 * keeping asset paths and skipping files that already exist. copyFolderFromAssets handles the
 * files directly inside one asset folder, while copyFolderRecursivelyFromAssets walks nested
 * folders through copyFileOrDirRecursively and the path-based copyFile. Errors are printed and do
 * not propagate.
 */
package com.bradavan.ar.recognition;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Commons {
	
	/**
	 * Copies in 1 KB chunks until read returns -1; the caller closes both streams.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			
		  out.write(buffer, 0, read);
		}
	}
	
	public static void copyFolderFromAssets(String sourceFolder, Context app_context){
		
		AssetManager am = app_context.getAssets();
		
		File esdcard = new File(Environment.getExternalStorageDirectory().toString(),"/Android/data");
		File apppath = new File(esdcard, app_context.getPackageName());
	    File path = new File(apppath, sourceFolder);		
		
	    // mkdirs creates missing parents and leaves existing folders as they are.
	    apppath.mkdirs();
		path.mkdirs();
		
		try
		{
			String assets[] = am.list(sourceFolder);
		
			// Only direct entries are handled; an IOException on any entry, such as opening a
			// subfolder as a file, skips the remaining entries.
			for (String filename : assets) {	
				
				File outFile = new File(path, filename);
				// Existing files are kept, so changed assets are not written over them.
				if(!outFile.exists()){
					String assetPath=sourceFolder+"/"+filename;
					InputStream in = am.open(assetPath);
					OutputStream out = new FileOutputStream(outFile);
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
				}
			}   
		}
		catch(IOException e)
	    {
			e.printStackTrace();
	    }
		
	}
	
	
	public static void copyFolderRecursivelyFromAssets(String assetFolder, Context app_context){
		
		File esdcard = new File(Environment.getExternalStorageDirectory().toString(),"/Android/data");
		File apppath = new File(esdcard, app_context.getPackageName());
	    
		// Creates the package folder so the top-level mkdir in copyFileOrDirRecursively has a
		// parent.
		apppath.mkdirs();
			
		copyFileOrDirRecursively(assetFolder, app_context);
					
	}
	
	
	private static void copyFileOrDirRecursively(String path, Context app_context) {
		
		AssetManager am = app_context.getAssets();
		
		try {
			String assets[] = am.list(path);
			// an asset path without entries is treated as a file
			if(assets.length == 0)
			
				copyFile(path,app_context);
			
			else{
			    File dir = new File(Environment.getExternalStorageDirectory().toString()+"/Android/data/"+app_context.getPackageName()+"/"+path);
			    // mkdir makes one level; parents exist because each folder is created before its
			    // entries are visited.
			    if (!dir.exists())
			        dir.mkdir();
				for (String concatPath : assets) {
					
					
					copyFileOrDirRecursively(path+"/"+ concatPath , app_context);
					
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	private static boolean copyFile(String filePath, Context app_context) {
		
		AssetManager am = app_context.getAssets();
		
	    File outFile = new File(Environment.getExternalStorageDirectory().toString()+"/Android/data/"+app_context.getPackageName()+"/"+filePath);
   	
		// Returns false only when the target exists; every other path, including a caught
		// exception, returns true.
		if(outFile.exists())
			return false; 
		
		try {
			
			InputStream in = am.open(filePath);
			OutputStream out = new FileOutputStream(outFile);
			
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
			  out.write(buffer, 0, read);
			}
			in.close();
			out.flush();
			out.close();
			
		} catch(FileNotFoundException fnfe1) {			     
		} catch (IOException e) {			
			e.printStackTrace();
		}
		return true;
	}
	

}
