/*
 * Holds one notice parsed from the server's JSON: its id, title, content and update time.
 * NoticeActivity fills it through the setters, and NoticeAdapter reads it for display.
 */
package com.seltelio.syervpnv2;

public class Notice_item {
private int notice_id;
private String title;
private String content;
private String update;

   public void setTitle(String noticeTitle){
    title = noticeTitle;

   }
  public void setMessage(String noticeMessage){
    content = noticeMessage;

  }
  public void setUpTime(String noticeUpdate) {
   update = noticeUpdate;
  }
  public void setNoticeId(int id){
   notice_id = id;
  }
  public String getTitle(){
    return  title;
  }
  public  String getMessage(){
   return  content;
  }
  public  String getUpdate(){
   return  update;
  }
  public int  getNoticeID(){
   return notice_id;
  }
}
