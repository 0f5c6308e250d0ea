/*
 * Shows the server's notice list and caches it in a private file. onCreate reads the cached count
 * from the "account" preferences. With a count it starts check_notice, which sends that count to
 * the server and then either rebuilds the list from the cached file or hands off to get_notices.
 * With no count it starts get_notices directly. Both workers run on background threads, fill the
 * shared notice_arrats list and post a code to notice_he on the main thread. There, codes 22 and
 * 25 swap the spinner for the list, and code 28 shows a dialog that closes the activity.
 */
package com.seltelio.syervpnv2;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends AppCompatActivity {
private ImageView back;
/**
 * Built by whichever worker succeeds and read by the adapter on the main thread. It is created
 * only when null, and rows are then appended to it.
 */
private ArrayList<Notice_item> notice_arrats=null;
private SharedPreferences save;
private  SharedPreferences.Editor save_edit;
/**
 * Raw notice array, taken either from the server reply or from the cached "notice" file, from
 * which notice_arrats is built.
 */
private JSONArray notice_array;
private ListView list;
private ProgressBar pros;
/**
 * Cached notice count read from "notice_up". check_notice sends it to the server as "pointer".
 */
private int pointer;
/**
 * Shown on code 28. Its only button finishes the activity.
 */
private BlueAlertDialog net_alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        // Insets handling runs only on API level 35 and up, where the window is drawn edge to
        // edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            // Sizes the top bar view to the status bar height, so the content below it starts
            // under the status bar. Returning the insets unconsumed leaves them available to other
            // views.
            ViewCompat.setOnApplyWindowInsetsListener(
                    findViewById(R.id.notice_bars_top),
                    (v, insets) -> {
                        Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());

                        ViewGroup.LayoutParams lp = v.getLayoutParams();
                        lp.height = statusInsets.top;
                        v.setLayoutParams(lp);

                        return insets;
                    }
            );




        // 与页面任意 View 可均可
        View decor = getWindow().getDecorView();

        // 暗底白字（深色顶部）
        WindowInsetsControllerCompat ctrl = WindowCompat.getInsetsController(getWindow(), decor);
        // With false, the status bar icons are drawn light so they stay readable on the dark top.
        if (ctrl != null) ctrl.setAppearanceLightStatusBars(false);
    }
    back = findViewById(R.id.notice_back);
       list = findViewById(R.id.list_notice);
       pros = findViewById(R.id.notice_loadsf);
       save = getSharedPreferences("account",MODE_PRIVATE);
       // pointer is the notice count saved after the last full fetch. With 0, nothing is cached, so
       // the full download runs.
       pointer =save.getInt("notice_up",0);
       if(pointer>0){
        new Thread(check_notice).start();
       }else{
           new Thread(get_notices).start();
       }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The workers start before this dialog is built. Their messages are handled on the main
        // thread only after onCreate returns, so net_alert is set by the time code 28 arrives.
        net_alert=new BlueAlertDialog(NoticeActivity.this, R.style.BlueAlertDialog);
        net_alert.setAlertTitle("通知");
        net_alert.setAlertMessage("加载通知超时");
        net_alert.setKnowListener("知道了",new BlueAlertDialog.onKnowOnclickListener() {
            @Override
            public void onKnow() {
                finish();
            }
        });
        // Back and outside taps cannot dismiss the dialog, so the button, which finishes the
        // activity, is the only way out.
        net_alert.setCancelable(false);
    }

    /**
     * Downloads every notice, caches the list and its count, then posts 22. It stops on success,
     * on the third failure (then it posts 28), or when the activity goes away.
     */
    private Runnable get_notices=new Runnable() {
        @Override
        public void run() {

            // The key is read from its file once and reused for every retry.
            String key = load("key");
            int times=0;
            // This is checked before each attempt. If the activity is finishing, the loop ends and
            // no message is posted.
            while (!(isDestroyed()|isFinishing())) {

                Socket socket = null;
                try {
                    // A silent server raises IOException after 4 s instead of blocking the read.
                    socket = new Socket(Config.server_host,26030);
                    socket.setSoTimeout(4000);
                    JSONObject notice = new JSONObject();
                    notice.put("type", "notice_get");

                    String data = RsaTools.encrypt(notice.toString(), key);
                    socket.getOutputStream().write((data + "\n").getBytes());
                    InputStream inputStream = socket.getInputStream();

                    // The reply must fit in 838656 bytes. A longer reply makes put throw
                    // BufferOverflowException, which the generic catch counts as a failure.
                    ByteBuffer buffer = ByteBuffer.allocate(838656);
                    buffer.clear();
                    byte[] tmpbuffer = new byte[1500];
                    int readLength = 0;
                    // 读到换行结尾或流结束为止
                    while (readLength != -1) {
                        readLength = inputStream.read(tmpbuffer);
                        // A read of 0 is skipped. A read of -1 also reaches continue, and the
                        // while test then ends the loop.
                        if(readLength<=0)
                        continue;
                        buffer.put(tmpbuffer, 0, readLength);
                        // Only the last byte of each chunk is checked. The reply counts as
                        // complete once a chunk ends with byte 10, a newline.
                        if (tmpbuffer[readLength - 1] == 10)
                        break;
                    }
                    // flip sets the limit to the number of bytes written, so the string covers
                    // only the reply. It is decoded with the platform default charset.
                    buffer.flip();
                    String notice_string = new String(buffer.array(),0,buffer.limit());
                    // A reply that is not a JSON array throws JSONException, which takes the retry
                    // path.
                    notice_array=new JSONArray(notice_string);
                    save= NoticeActivity.this.getSharedPreferences("account", MODE_PRIVATE);
                    save_edit = save.edit();
                  int notice_count = notice_array.length();   //通知总数量
                    // The raw list goes to a file and its count to the preferences. The next
                    // launch reads that count back as pointer.
                    save("notice",notice_array.toString());
                    save_edit.putInt("notice_up",notice_count);
                    save_edit.commit();
                    if(NoticeActivity.this.notice_arrats==null){
                    NoticeActivity.this.notice_arrats=new ArrayList<Notice_item>();
                    }
                    for(int i=0;i<notice_count;i++) {
                        JSONObject item = notice_array.getJSONObject(i);
                        Notice_item notice_item = new Notice_item();
                         // The id arrives as a string. A non-numeric id throws
                         // NumberFormatException, which the generic catch counts as a failure.
                         notice_item.setNoticeId(Integer.parseInt(item.getString("id")));
                        notice_item.setTitle(item.getString("title"));
                        notice_item.setMessage(item.getString("content"));
                        notice_item.setUpTime(item.getString("uptime"));
                         notice_arrats.add(notice_item);
                    }
                    // Reversal puts the server's last element first. For example, ids 1,2,3 in the
                    // reply show as 3,2,1.
                    Collections.reverse(NoticeActivity.this.notice_arrats);
                    Message msg = new Message();
                    msg.what = 22;
                    notice_he.sendMessage(msg);
                    break;
                } catch (IOException ioException) {
                    // Every failure counts. The third one (times > 2) ends the loop.
                    times++;
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException closeException) {
                        }
                    }
                    if (times > 2) {
                        break;
                    }
                } catch (JSONException e1) {
                    // Malformed replies are retried in the same way as network errors, up to the
                    // same limit of three failures.
                    times++;
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException closeException) {
                        }
                    }
                    if (times > 2) {
                       break;
                    }

                } catch (Exception exception){
                  times++;
                  if(socket!=null){
                   try{
                    socket.close();
                   }catch (IOException closeException){
                   }
                  }
                  if(times>2){
                  break;
                  }
                }
                finally {
                    // This close runs on every path, including the success path that breaks out of
                    // the loop.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException closeException) {

                        }
                    }
                }
            }
            // 三次失败后显示超时对话框
            if (times > 2) {
                // This is reached only after three failures. A loop ended because the activity
                // finished posts nothing.
                Message msg = new Message();
                msg.what = 28;
                notice_he.sendMessage(msg);
            }

        }
    };

    /**
     * Asks the server whether notices changed since the cached count. It either starts a full
     * download or rebuilds the list from the cached file and posts 25.
     */
    private Runnable check_notice=new Runnable() {
        @Override
        public void run() {
            String key = load("key");
            int times = 0;
        while (!(isDestroyed()|isFinishing())) {
            Socket socket =  null;
               try{
              // The connect gives up after 2.5 s, and each read times out after 4 s. Both raise
              // IOException, which counts as a failure.
              InetSocketAddress address = new InetSocketAddress(Config.server_host,26030);
             socket = new Socket();
              socket.setSoTimeout(4000);
              socket.connect(address,2500);
            JSONObject request = new JSONObject();
            request.put("type","notice_id");
            // The cached count goes in the request. For example, with 5 notices cached the request
            // carries "pointer":5.
            request.put("pointer",pointer);
            String data = RsaTools.encrypt(request.toString(),key);
            socket.getOutputStream().write((data+"\n").getBytes());
             InputStream inputStream = socket.getInputStream();
             ByteBuffer buffer = ByteBuffer.allocate(838656);
               buffer.clear();
             byte[] tmpbuffer = new byte[1500];
             int readLength = 0;
               // 读到换行结尾或流结束为止
               while (readLength != -1) {
                  readLength = inputStream.read(tmpbuffer);
                 if(readLength<=0)
                  continue;
                  buffer.put(tmpbuffer, 0, readLength);
                 if (tmpbuffer[readLength - 1] == 10)
                  break;
               }
                    buffer.flip();
                    String notice_msg = new String(buffer.array(),0,buffer.limit());
                    JSONObject reply= new JSONObject(notice_msg);
              // When the server reports an update, get_notices runs on a new thread and this loop
              // ends. That thread then posts 22 or 28.
              if(reply.getBoolean("notice_up")){
          new Thread(get_notices).start();
            System.out.println("更新是");
                    break;
              }
              else{
             // The cached array written by get_notices is parsed into rows the same way as a fresh
             // download.
             String localnotice = load("notice");
                  NoticeActivity.this.notice_array=new JSONArray(localnotice);
              if(NoticeActivity.this.notice_arrats==null){
                       NoticeActivity.this.notice_arrats=new ArrayList<Notice_item>();
                 }
              int notice_count = NoticeActivity.this.notice_array.length();   //通知总数量
               for(int i=0;i<notice_count;i++) {
                   JSONObject item = notice_array.getJSONObject(i);
                       Notice_item notice_item = new Notice_item();
                       notice_item.setNoticeId(Integer.parseInt(item.getString("id")));
                       notice_item.setTitle(item.getString("title"));
                       notice_item.setMessage(item.getString("content"));
                       notice_item.setUpTime(item.getString("uptime"));
                       notice_arrats.add(notice_item);
                 }
               // Same reversal as get_notices, so the last cached element is shown first.
               Collections.reverse(NoticeActivity.this.notice_arrats);
              Message msg = new Message();
              msg.what=25;
              notice_he.sendMessage(msg);
              break;
              }
            }catch(IOException ioException){
                 // Here the socket is closed only in finally, and the loop simply tries again.
                 times++;

             }catch (JSONException e){
              times++;
             }catch (Exception e){  // 捕获所有未预料的异常
              times++;
              }
                   finally {
                  if (socket != null) {
                      try {
                          socket.close();
                      } catch (IOException e) {
                      }
                  }
              }
                  // This is checked after each failed attempt. Failures 1 to 3 retry, and the
                  // fourth posts 28 and stops, one more try than get_notices allows.
                  if (times > 3) {
                      Message msg = new Message();
                      msg.what=28;  // 网络故障
                      notice_he.sendMessage(msg);
                      break;
              }
           }
        }
    };


    /**
     * Bound to the main looper, so handleMessage runs on the UI thread, where the views and dialog
     * may be touched.
     */
    Handler notice_he = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 22:
                // The non-short-circuit & evaluates both checks. UI work is skipped once the
                // activity is destroyed or finishing.
                if(!isDestroyed()&!isFinishing()){
                    pros.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                    // Code 22 follows a full download. It binds notice_arrats through a fresh
                    // adapter and the notice_name row layout.
                    NoticeAdapter adapter = new NoticeAdapter(NoticeActivity.this,notice_arrats,R.layout.notice_name);
                     System.out.println("通知列"+notice_arrats.size());
                    list.setAdapter(adapter);
                }
                break;
                // Code 25 follows a rebuild from the cached file, and its handling matches code
                // 22.
                case 25:
                if(!isDestroyed()&!isFinishing()){
                pros.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                NoticeAdapter adapter = new NoticeAdapter(NoticeActivity.this,notice_arrats,R.layout.notice_name);
                 System.out.println("通知列"+notice_arrats.size());
                list.setAdapter(adapter);
                }
                break;
                // Code 28 is posted by either worker after its retry limit. The dialog it opens
                // finishes the activity.
                case 28:
                    if(!isDestroyed()&!isFinishing()){
                       net_alert.show();
                    }
                break;
            }
        }
    };


	/**
	 * Writes msg as the whole content of a private file and replaces whatever was there. I/O
	 * errors are ignored.
	 */
	public void save(String filename,String msg){
		FileOutputStream out = null;
		BufferedWriter writer = null;
		try{
			out=openFileOutput(filename, MODE_PRIVATE);
			writer = new BufferedWriter(new OutputStreamWriter(out));
			writer.write(msg);
			writer.close();
			out.close();
		}catch (IOException e){}finally{
			if(writer!=null){
				try{
					writer.close();
					out.close();
				}catch (IOException e){}
			}
		}
	}

	/**
	 * Reads a private file line by line and joins the lines without line breaks. If the file
	 * cannot be opened, the result is empty. A read error returns whatever was read up to that
	 * point.
	 */
	public String load(String filename){
		FileInputStream in = null;
		BufferedReader reader = null;
		StringBuilder content = new StringBuilder();
		try{
			in=openFileInput(filename);
			reader=new BufferedReader(new InputStreamReader(in));
		 String line = "";
			while ((line=reader.readLine())!=null){
				content.append(line);
			}
		}catch (IOException e){}
		finally {
			if (reader!=null){
				try{
					reader.close();
					in.close();
				}catch (IOException e){}
			}
		}
		return content.toString();
	}
}
