/*
 * Measures a directory's total byte size on its own thread and writes both the raw count and a
 * readable form into the given DowFile.
 */
package com.zalberia.droidoverwifi;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class RunnableDir extends Thread {

	File file;
	DowFile dowFile;

	public RunnableDir(DowFile dowFile, File file){
		this.file = file;
		this.dowFile = dowFile;		
	}

	@Override
	public void run() {
		// The reset also covers a null, unreadable or non-directory path, which skips measuring.
		dowFile.isize = 0L;
		dowFile.size = FileUtils.byteCountToDisplaySize(dowFile.isize);

		if(file != null && file.canRead() && file.isDirectory()){
			try{
				dowFile.isize = FileUtils.sizeOfDirectory(file);
				dowFile.size = FileUtils.byteCountToDisplaySize(dowFile.isize);
			}catch(Exception e){
				// size stays at zero if the directory can't be measured
			}
		}
	}
}
