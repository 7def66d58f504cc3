/*
 * Runs a background NTRIP client that feeds correction data to the UI through a Handler.
 * GmouseStart opens DiffDb, builds one profile from preferences and constants, stores it, then
 * starts a thread that connects over TCP, sends an HTTP/1.0 GET for the mount point with optional
 * Basic auth and posts each received chunk as MSG_NETWORK_GOT_DATA. SetGGA, called from elsewhere,
 * replaces the latest GGA sentence, which the read loop sends to the caster and reports as
 * MSG_NETWORK_SEND_DATA. The shared m_bRtcmRun flag is the only stop signal: GmouseStop clears it
 * and closes the database, and the thread exits at its next loop check.
 */
package com.lannerix.rtktest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.lannerix.diff.DiffDb;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class NtripService {

	Context mContext;
	Handler mHandler;//界面更新
	private Socket mSocket;//RTCM SOCK
	private Thread diffThread;
	private NetworkClientRunnable diffRunnable;
	/**
	 * Read by both loops of the worker thread and cleared by GmouseStop.
	 */
	boolean m_bRtcmRun = true;
	
	DiffDb mDiffDb;//关联数据库
	String DiffConnectStr;
	HashMap<String, Object> DiffHashMap = null;
	
	HashMap<String, Object> NmeaHashMap = new HashMap<String, Object>();
	
	/**
	 * Stays null until the first SetGGA, so nothing is sent upstream before then.
	 */
	String newGGA = null;
	
	SharedPreferences Allprefs;
	public NtripService(Context c, Handler h){
		mContext = c;
		mHandler = h;
		Allprefs = PreferenceManager.getDefaultSharedPreferences(c);
	}
    
    public void GmouseStart(){
    	m_bRtcmRun = true;
    	InitDb();//初始化数据库
    	// The braces form a plain block, so ConnectRtcm always runs; it returns early when
    	// DiffHashMap is null.
    	InitDiffConn();{//获取差分连接
    		ConnectRtcm();
    	}
    }
    
    public void GmouseStop(){
    	m_bRtcmRun = false;
    	mDiffDb.Close();
    }
    
    private void InitDb(){
    	Log.e("rtktest", "Ntrip InitDb");
    	mDiffDb = new DiffDb(mContext);
    	mDiffDb.Open();
    }
    
    private void InitDiffConn(){
    	Log.e("rtktest", "Ntrip InitDiffConn");
    	// UsrId is a fixed string, so the else branch runs and each GmouseStart adds another row
    	// to the table.
    	String UsrId = "h";
    	if(UsrId == null)
    		SendMsg(RTK.MSG_NETWORK_NO_DIFF);//发送需要登录消息
    	else{
    		DiffHashMap = new HashMap<String, Object>();
    		DiffHashMap.put(mDiffDb.TABLE_DIFF_NAME, "i");
    		DiffHashMap.put(mDiffDb.TABLE_KEY, "NTRIP_PASSWORD");
    		// Host and port come from default preferences under the same column letters, with
    		// built-in fallbacks when unset.
    		DiffHashMap.put(mDiffDb.TABLE_PORT, Allprefs.getString(DiffDb.TABLE_PORT, "35019"));
    		DiffHashMap.put(mDiffDb.TABLE_URL, Allprefs.getString(DiffDb.TABLE_URL, "203.0.113.10"));
    		DiffHashMap.put(mDiffDb.TABLE_USR, "NTRIP_USER");
    		DiffHashMap.put(mDiffDb.TABLE_ACCESS, "RTCM32_GGB");
    		mDiffDb.AddDiff(DiffHashMap);
    		Log.e("rtktest", "InitDiffConn Add into DB");
    		//初始化一个基准站，直接加入
    	}
    }
    
    private void ConnectRtcm(){
    	if(DiffHashMap == null) return;
		try{
			Log.e("rtktest", "ConnectRtcm");
			// A non-numeric port makes Integer.valueOf throw NumberFormatException, which the
			// empty catch absorbs, so no thread starts.
			diffRunnable = new NetworkClientRunnable(	
                					(String)DiffHashMap.get(DiffDb.TABLE_URL),
									Integer.valueOf((String)DiffHashMap.get(DiffDb.TABLE_PORT)), 
									(String)DiffHashMap.get(DiffDb.TABLE_ACCESS), 
									(String)DiffHashMap.get(DiffDb.TABLE_USR), 
									(String)DiffHashMap.get(DiffDb.TABLE_KEY));
			diffThread = new Thread(diffRunnable);
			diffThread.start();
		}catch(Exception e){}
    }

	private class NetworkClientRunnable implements Runnable {
		String nServerIP = "";
		int nPort = 10000;
		String nMountpoint = "";
		String nUsername = "";
		String nPassword = "";
		InputStream is;
		OutputStream os;
		
		private NetworkClientRunnable(String svrip, int port, String mountpoint, String username, String password){
			this.nServerIP = svrip;
			this.nPort = port;
			this.nMountpoint = mountpoint;
			this.nUsername = username;
			this.nPassword = password;
		}

		public void run() {
			// Each pass is one connection attempt; after an exception or a break from the read
			// loop, the finally block closes everything and the thread waits one second before
			// retrying.
			while (m_bRtcmRun) {
				try{
					Log.d("mSocket状态", "mSocket准备连接");
					SocketAddress sockaddr = new InetSocketAddress(nServerIP, nPort);
					mSocket = new Socket();
					mSocket.setReuseAddress(true);
					mSocket.setSoLinger(true, 2);
					mSocket.setTcpNoDelay(true);
					// Reads block at most 2000 ms and the connect at most 1000 ms.
					mSocket.setSoTimeout(2000);
					mSocket.setSendBufferSize(64*1024);
					mSocket.setReceiveBufferSize(64*1024);
					mSocket.connect(sockaddr, 1000);
					
					if(mSocket.isConnected()) {
						Log.d("mSocket状态", "mSocket已连接");
						is = mSocket.getInputStream();
						os = mSocket.getOutputStream();
						int nSecCnt = 0;
						
						// ntrip request
						String requestmsg = "GET /" + nMountpoint + " HTTP/1.0\r\n";
						requestmsg += "User-Agent: NTRIP LefebureAndroidNTRIPClient/20121216\r\n";
						requestmsg += "Accept: */*\r\n";
						requestmsg += "Connection: close\r\n";
						if(nUsername.length()>0) {
							// ToBase64 uses the CRLF flag, which ends the encoded value with CR LF
							// and so ends this header line; "u:p" becomes "dTpw" plus CR LF.
							requestmsg += "Authorization: Basic " + ToBase64(nUsername + ":" + nPassword);
						}
						// This blank line closes the header block.
						requestmsg += "\r\n";
						
						os.write(requestmsg.getBytes());
						os.flush();
						// Gives the caster 500 ms to answer before polling begins.
						Thread.sleep(500);
						
						byte[] buffer;
						int willread = 0, read = 0, nWillReadCnt = 0;
						while (m_bRtcmRun) {
							willread = is.available();
							// Polls up to 101 times, 10 ms apart, roughly one second, before
							// falling through with willread at 0.
							if(willread <= 0 && nWillReadCnt <= 100) {
								nWillReadCnt++;
								Thread.sleep(10);
								continue;
							}
							
							// send GGA to the caster and report it
							if( newGGA != null ){
								SendDataToNetwork(newGGA + "\r\n", os);
								SendMsg(RTK.MSG_NETWORK_SEND_DATA, newGGA);
							}
							
							if(willread > 0) {
								nSecCnt = 0;
								// The buffer is sized to available(), and the copy hands the
								// Handler an array exactly as long as the bytes actually read.
								buffer = new byte[willread];
								read = is.read(buffer, 0, willread);
								if(read > 0){
									// pass the received bytes on
									byte[] received = new byte[read];
									System.arraycopy(buffer, 0, received, 0, read);
									SendMsg(RTK.MSG_NETWORK_GOT_DATA, received);
								} else
									Thread.sleep(1000);
							} else {
								// Counts consecutive idle passes of about two seconds each (one
								// second of polling plus this sleep), so ten of them, about 20 s
								// of silence, trigger a reconnect.
								nSecCnt += 1;
								Thread.sleep(1000);
							}
							// isConnected stays true once a connection was made, so the idle
							// counter is what ends a silent session.
							if( !mSocket.isConnected() || nSecCnt >= 10) break;
							nWillReadCnt = 0;
						}
					}else
						Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
					StringWriter sw = new StringWriter();
					e.printStackTrace( new PrintWriter(sw, true) );
				} finally {
					// Nulling the streams and socket makes the next pass start fresh, and
					// SendDataToNetwork skips writes in the meantime.
					try {
						if(is != null) is.close();
						if(os != null) os.close();
						is = null;
						os = null;
						if(mSocket != null){ mSocket.close(); mSocket = null; }
					} catch (IOException e) {
						StringWriter sw = new StringWriter();
						e.printStackTrace( new PrintWriter(sw, true) );
						sw.toString();
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}		
	}	

	private String ToBase64(String in){
		// Encodes with the platform default charset; see the header note on the trailing CR LF.
		return Base64.encodeToString(in.getBytes(),Base64.CRLF);
	}
	
	/**
	 * The write is skipped while the socket is missing or closed, and write errors are ignored.
	 */
	public void SendDataToNetwork(String cmd, OutputStream os){
		try {
			if (mSocket != null && mSocket.isConnected() && !mSocket.isClosed()) {
				os.write(cmd.getBytes());
			}
		} catch (Exception e) {}
	}
    
    /**
	 * Handler通信
	 */
	protected void SendMsg(int what, Object obj){
		// Takes a pooled message, while the overload below allocates one; both reach the same
		// Handler.
		Message msg = mHandler.obtainMessage();
		msg.obj = obj;
		msg.what = what;
		mHandler.sendMessage(msg);
	}
	
	protected void SendMsg(int what){
		Message msg = new Message();
		msg.what = what;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Removes CR, LF and spaces; the worker appends one CR LF when sending.
	 */
	public void SetGGA(String GGAStr){
    	GGAStr = GGAStr.replaceAll("\r", "");
    	GGAStr = GGAStr.replaceAll("\n", "");
    	GGAStr = GGAStr.replaceAll(" ", "");
    	newGGA = GGAStr;
	}
	
	private void SaveToSd(String GGA, String Path) {
		GGA = GGA.replaceAll("\r", "");
    	GGA = GGA.replaceAll("\n", "");
    	GGA = GGA.replaceAll(" ", "");
		GGA += "\r\n";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		String FileName = formatter.format(date) + ".txt";
		File root = Environment.getExternalStorageDirectory();
		// 只有外部存储已挂载时才能进行读写操作
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) { // 判断是否存在SD卡
			// 文件路径
			File vPath = new File(root + Path);
			File vPath1 = new File(root + Path + "/" + FileName);
			if (!vPath1.exists()){
				vPath.mkdirs();
			}
			BufferedWriter out = null;
			try {
				out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(root + Path + "/" + FileName, true)));
				out.write(GGA);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null) out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
