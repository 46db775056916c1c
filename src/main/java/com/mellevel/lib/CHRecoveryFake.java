/*
 * Simulates file recovery by downloading six fixed remote images into the "epoch" folder under the
 * recovery directory. After each download it reports the file to the registered delegate with a
 * fixed size label, then pauses two seconds. Only file recovery and setDelegate have any effect;
 * the other interface operations are empty. download is static and streams one URL into one local
 * file.
 */
package com.mellevel.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

public class CHRecoveryFake implements ICHRecovery {
	
	CHRecoveryDelegate delegate = null;
	/**
	 * This is computed when the instance is built, so CHRecoveryManager must already hold a
	 * context; otherwise getRecoveryPath returns null and the string becomes "null/epoch".
	 */
	String recoveryPath = CHRecoveryManager.getRecoveryPath() + "/epoch";
	
	@Override
	public void recoverFileFromSDCard(String fileType) {
		// fileType is not consulted, so every call produces the same six images under new names.
		Random r = new Random();
		try {
			// The name is the absolute value of a random int plus ".jpg". The path passed to the
			// delegate is joined with "/" exactly as download joins it.
			String fileName = Math.abs(r.nextInt()) +".jpg";
			download("http://cdn2.image.apk.gfan.com/asdf/PImages/2013/2/23/501243_2a30cfab1-72d6-42e3-86e4-bb86bb86ee44.jpg", fileName, recoveryPath);
			// The delegate is told only after the whole download finished. The size text is a
			// fixed label, not measured from the file.
			if (delegate != null)
				delegate.fileDidRecovered(recoveryPath+"/"+fileName, "216KB");
			// Each sleep blocks the calling thread, so one call spends at least ten seconds
			// sleeping on top of six downloads.
			Thread.sleep(2000);
			fileName = Math.abs(r.nextInt()) +".jpg";
			download("http://cdn2.image.apk.gfan.com/asdf/PImages/2014/2/21/501243_2a7336be1-c25c-4ade-9a9e-810ed1fed5bc.jpg", fileName, recoveryPath);
			if (delegate != null)
				delegate.fileDidRecovered(recoveryPath+"/"+fileName, "70KB");
			Thread.sleep(2000);
			fileName = Math.abs(r.nextInt()) +".jpg";
			download("http://c11.eoemarket.com/upload/apps/2013/0328/125925/screenshots/f1e20641-49eb-4626-d1ad-00405fa469c6.jpg", fileName, recoveryPath);
			if (delegate != null)
				delegate.fileDidRecovered(recoveryPath+"/"+fileName, "36KB");
			Thread.sleep(2000);
			fileName = Math.abs(r.nextInt()) +".jpg";
			download("http://cdn2.image.apk.gfan.com/asdf/PImages/2013/6/21/585309_291f4e115-76dd-40e4-8c5d-0db23eea780d.jpg", fileName, recoveryPath);
			if (delegate != null)
				delegate.fileDidRecovered(recoveryPath+"/"+fileName, "44KB");
			Thread.sleep(2000);
			fileName = Math.abs(r.nextInt()) +".jpg";
			download("http://cdns2.freepik.com/free-photo/fresh-android-market-bag-icon-psd_54-3886.jpg", fileName, recoveryPath);
			if (delegate != null)
				delegate.fileDidRecovered(recoveryPath+"/"+fileName, "26KB");
			Thread.sleep(2000);
			fileName = Math.abs(r.nextInt()) +".jpg";
			download("http://img.xiaba.cvimage.cn/4e8d6fdbe568834c5c001934.jpg", fileName, recoveryPath);
			if (delegate != null)
				delegate.fileDidRecovered(recoveryPath+"/"+fileName, "6KB");
		}
		catch (Exception e) {
			// Any exception, such as a failed download or an interrupted sleep, ends the run here.
			// Files already reported stay on disk, and later ones are never fetched.
			e.printStackTrace();
		}
	}

	@Override
	public void setDelegate(CHRecoveryDelegate delegate) {
		// clearDelegate below does nothing in this class, so a delegate set here stays until
		// replaced.
		this.delegate = delegate;
	}

	@Override
	public void clearDelegate() {

	}

	@Override
	public void interruptFileRecovery() {

	}

	@Override
	public void recoverSMS() {

	}

	@Override
	public void interruptSMSRecovery() {

	}

	@Override
	public void setSMSDBPath(String path) {
		
	}
	
	/**
	 * 远程下载文件
	 * @param urlString 下载文件路径
	 * @param filename 下载后文件保持在本地的名字
	 * @param savePath 下载后文件在本地的位置
	 * @throws Exception 
	 */
	public static void download(String urlString, String filename,String savePath) throws Exception {
		// 构造URL
		URL url = new URL(urlString);
		// 打开连接
		URLConnection con = url.openConnection();
		//设置请求超时为5s
	    con.setConnectTimeout(5*1000);
		// 输入流
		InputStream is = con.getInputStream();
		// The input stream is opened before the try, so the finally still closes it if creating
		// the directory or file fails. os stays null in that case and is skipped.
		OutputStream os = null;
		try {
			// 1K的数据缓冲
			byte[] bs = new byte[1024];
			// 读取到的数据长度
			int len;
			// 输出的文件流
			File sf=new File(savePath);
			if(!sf.exists()){
				sf.mkdirs();
			}
			// An existing file with the same name is overwritten.
			os = new FileOutputStream(sf.getPath()+"/"+filename);
			// 开始读取
			while ((len = is.read(bs)) != -1) {
				os.write(bs, 0, len);
			}
		} finally {
			// 完毕或出错，关闭所有链接
			if (os != null) {
				os.close();
			}
			is.close();
		}
	}

}
