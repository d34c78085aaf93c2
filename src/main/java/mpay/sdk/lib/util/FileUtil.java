package mpay.sdk.lib.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtil {
	//建立MPAY存放的資料夾
	public static void makeRootDirectory(String path) {
		File f = null;
		try {
			f = new File(path);
			if (f.exists()) {
				return;// file is existed.
			} else {
				// mkdirs creates the missing parent levels too. If it fails, or any exception
				// occurs, nothing is reported.
				f.mkdirs();
			}
		} catch (Exception e) {
		} 
	}
	
	/**
	 * 檢查所需目錄是否存在.<br>
	 * 若不存在則新增此目錄
	 * @param path 欲存放檔案之目錄路徑, ex: "arm/temp/apmis2/
	 * */
	public static File getFilePath(String path, String filename){
		makeRootDirectory(path);
		File f = null;
		try {
			// The path and the filename are joined without a separator, so the path must end with
			// one.
			f = new File(path + filename);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return f;
	}
	
	/**
	 * append data into the file.
	 * 
	 * @param Text
	 *            The log text data.
	 */
	@SuppressWarnings("unused")
	public static void appendLog(String Text){
		// The path is relative to the working directory. The file is reopened in append mode on
		// every call, and each Text is written on its own line.
		File logFile = new File("sdcard/MPay/MPay_log.txt");
		
		if (!logFile.exists()){
			try{
				logFile.createNewFile();
			}catch (IOException e){
				e.printStackTrace();
			}
		}
		
		try{
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
			buf.append(Text);
			buf.newLine();
			buf.close();
			
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
}
