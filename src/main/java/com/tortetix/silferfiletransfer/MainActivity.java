/*
 * Main screen of the app: it hosts a three-tab ViewPager with a custom tab bar, a navigation
 * drawer, hidden per-peer chat panels and a single ad view. onCreate may send the user to the
 * welcome or beginner screens, and it handles files passed in a "files" extra and notification
 * extras. The rest of the wiring is done once, 500 ms after the first onStart, and includes
 * starting the two services. Static fields (mainActivityRef, pendingFiles, notificationManager,
 * exitPending, suppressFlag) and static helpers such as showDialog and hideKeyboard are shared
 * with other classes. prepareAds, showAds and updateAdVisibility work together so that at most one
 * ad view, with id adView in rl_root, exists at a time, and it is shown only while the fragment
 * back stack is empty.
 */
package com.tortetix.silferfiletransfer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends android.support.v7.app.AppCompatActivity {
  /**
   * Assigned in the one-time setup run from onStart, and onBackPressed calls cancelAll on it when
   * the user exits.
   */
  static NotificationManager notificationManager;
  /**
   * Points at the latest instance, set in onCreate and in both onRestoreInstanceState overloads.
   * showDialog falls back to it when given no activity, hideKeyboard reads its focus, and
   * isActivityAlive tests it.
   */
  public static WeakReference<MainActivity> mainActivityRef;
  /**
   * Static, so a list set by an earlier instance survives until a newer "files" extra replaces it.
   * While it is non-null, onCreate either shows the mm77 dialog or starts the beginner animation
   * with these names.
   */
  static ArrayList<String> pendingFiles=null;
  /**
   * Stays null until onCreate reaches the pager lookup. The background thread started in onCreate
   * polls for it, and showAds retries later only once it is set.
   */
  public WeakReference<ViewPager> pagerRef;
  static ClientConnector clientConnector;
  /**
   * Gates the fragment transaction in bringFragment. onSaveInstanceState clears it, and
   * onPostResume, onResumeFragments and the delayed onStart task set it again.
   */
  boolean resumed;
  View easyModeButton;
  /**
   * onPause pauses every entry that is still playing. A null list or null entries are skipped.
   */
  List<MediaPlayer> mediaPlayers;
  
  /**
   * Arms the two-press exit in onBackPressed, which a 5 s timer clears again. onCreate resets it,
   * and the kill thread started by a second press checks it.
   */
  static boolean exitPending=false;
  LinearLayout drawerPane;
  private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
  private DrawerLayout drawerLayout;
  /*package*/ LinearLayout connectTab,networkTab,friendsTab;
  /**
   * Set by the delayed onStart task. startChooser refuses to open the folder chooser, with a
   * toast, until then.
   */
  boolean ready;
  /**
   * Besides detecting drawer taps, it marks the one-time onStart setup as done: that setup runs
   * only while this is null.
   */
  GestureDetector gestureDetector;
  public GridView gridView;
  /**
   * Built once at the end of the onStart setup and reused for every Google loadAd call.
   */
  AdRequest adRequest;
  /**
   * prepareAds nulls all three ad fields and then creates at most one of them, so the branches
   * below test them in this order.
   */
  com.google.android.gms.ads.NativeExpressAdView googleBanner=null;
  com.google.android.gms.ads.AdView googleBannerView=null;
  com.facebook.ads.AdView facebookAd=null;
  /**
   * Counts ad opens and clicks. Once it exceeds 2, the ad is hidden and showAds no longer loads
   * one.
   */
  int adFailCount=0;
  boolean adLoaded=false;
  /*package*/ boolean adVisible=false;
  /**
   * Set to null on the second back press of an exit.
   */
  static Boolean pendingExit;
  /**
   * clearSuppressFlag resets it to false 2 s after being called.
   */
  static boolean suppressFlag=false;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Every failure in onCreate lands in the outer catch and is reported with the tag
    // "MainActivity onCreat". The activity then stays with whatever was built before the failure.
    try{
      super.onCreate(savedInstanceState);
      
      AppUtils.applyLanguage(this);
      // A new instance starts the two-press exit from scratch. This also stops a pending kill from
      // an earlier exit if it runs within that exit's 1 s delay.
      exitPending=false;
      SharedPreferences pres=getSharedPreferences("user_preference", MODE_PRIVATE);
      // "welcome" defaults to true, so on a first run this instance opens A_welcome and finishes
      // before any layout or service setup.
      if(pres.getBoolean("welcome", true)){
        startActivity(new Intent(getApplicationContext(),A_welcome.class));
        finish();
        return;
      }
      boolean easyMode=pres.getBoolean("bm_default",false);
      // A new "files" extra replaces the static list. When the extra is absent, a list left by an
      // earlier instance is kept and handled again below.
      ArrayList<String> tempExtra = getIntent().getStringArrayListExtra("files");
      if(tempExtra !=null) pendingFiles=tempExtra;
      if(pendingFiles !=null){
        // Normal mode: the layout does not exist yet, so a thread waits, polling every 500 ms,
        // until pagerRef is set further down. After another 1 s on the main thread, mm77 is shown
        // only if AppUtils.getVisibleItemCount() is 0. It goes to the foreground activity when one
        // is alive, otherwise to this one.
        if(easyMode == false ){
          new Thread(new Runnable() {
            @Override
            public void run() {
              while(pagerRef == null ){
                try{ Thread.sleep(500);}catch(Exception e){}
              }
                AppUtils.runOnMainThreadDelayed(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      if(AppUtils.getVisibleItemCount() == 0 )
                        MainActivity.showDialog(AppUtils.getResourceString(R.string.mm77), (MyApplication.foregroundActivity != null&& MyApplication.foregroundActivity.get() != null ?MyApplication.foregroundActivity.get() :MainActivity.this)); 
                    }catch(Exception e){}
                  }
                }, 1000);
            }
          }).start();
        }else {
          // Easy mode: the beginner animation gets "send" true and the pending names as a String
          // array under "files".
          Intent intent = new Intent(this, A_beginner_animation.class);
          intent.putExtra("send", true);
          String[] namesArray= new String[pendingFiles.size()];
          namesArray=pendingFiles.toArray(namesArray);
          intent.putExtra("files",namesArray);
          startActivity(intent);
        }
      }
      // This inner try keeps a bad notification extra, such as a missing "a1", from aborting the
      // rest of onCreate.
      try{
        if(getIntent() != null){
          Bundle extras = getIntent().getExtras();
          if(extras != null){
          // "a0" selects the action. Only "update" and "news" are handled, and any other value is
          // ignored.
          if(extras.containsKey("a0")){
            final String action = extras.get("a0").toString();
          // For "update", "a1" names the app whose store page AppUtils.visitPlayStore opens.
          if (action.equals("update")) 
            AppUtils.visitPlayStore(extras.get("a1").toString(), this);
          else if (action.equals("news")) {
              // "news" waits 3 s, then polls every 500 ms for a foreground activity. It then shows
              // "a1", a blank line and "a2" there.
              new Thread(new Runnable() {
                @Override
                public void run() {
                  try{
                    Thread.sleep(3000);
                    while(MyApplication.foregroundActivity.get() == null)
                      Thread.sleep(500);
                    MainActivity.showDialog(extras.get("a1").toString() + "\n\n" + extras.get("a2"), MyApplication.foregroundActivity.get());
                    }catch(Exception e){} 
                }
              }).start();
            }
          }
        }
        }
    }catch(Exception e){}
    // An intent carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT, such as the self-intent sent by
    // bringFragment and startChooser, makes this instance finish here. That happens before the
    // layout is set and before mainActivityRef is replaced.
    if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
        finish();return;
    }
    // Easy mode opens A_beginner_mode on top only when no new "files" extra arrived, because that
    // case already launched the beginner animation.
    if(Build.VERSION.SDK_INT >= 11 ){
    if(easyMode == true && tempExtra == null  )
      startActivity(new Intent(this, A_beginner_mode.class));
    }
    setContentView(R.layout.a_main);
    MyApplication.trackScreen("MainActivity");
    // From here on, static helpers use this instance.
    mainActivityRef=new WeakReference<MainActivity>(this);
    final View customTab = findViewById(R.id.customtab);
      // Setting this unblocks the polling thread started above for pending files.
      pagerRef=new WeakReference<ViewPager>((ViewPager)findViewById(R.id.pager));
      MainPagerAdapter tad=new MainPagerAdapter(getSupportFragmentManager());
      pagerRef.get().setAdapter(tad);
      // Keeps up to three pages on each side of the current one alive, so switching tabs does not
      // recreate their fragments.
      pagerRef.get().setOffscreenPageLimit(3);
      connectTab=(LinearLayout)customTab.findViewById(R.id.tb_connect);
      networkTab=(LinearLayout)customTab.findViewById(R.id.tb_rede);
      friendsTab=(LinearLayout)customTab.findViewById(R.id.tb_amigos);

      drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
      drawerPane = (LinearLayout) findViewById(R.id.drawerPane);
      
      drawerPane.setVisibility(View.VISIBLE);
      drawerPane.setEnabled(true);
      // Initialize the drawer toggle
      drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            invalidateOptionsMenu();
        }
        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            invalidateOptionsMenu(); 
        }
    };
      drawerLayout.setDrawerListener(drawerToggle);
      drawerToggle.setDrawerIndicatorEnabled(true);
      // The my_menu view and any options item, through onOptionsItemSelected, both open the
      // drawer.
      findViewById(R.id.my_menu).setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          drawerLayout.openDrawer(drawerPane);
        }
      });
      easyModeButton=findViewById(R.id.btt_easy_mode);
      // Beginner mode needs API 11, so below that the button is hidden instead of wired.
      if(Build.VERSION.SDK_INT >= 11 )
      easyModeButton.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          Intent intent=new Intent(MainActivity.this,A_beginner_mode.class);
          startActivity(intent);
          MyApplication.trackEvent("Btt_clikec", "btt_easy_mode", "MainActivity", 0);
        }
      });
      else easyModeButton.setVisibility(View.GONE);
    }catch (Exception e) {
      e.printStackTrace();
      MyApplication.reportException(e, "MainActivity onCreat");
    }
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every menu item opens the drawer, and the item is then passed on to the default handling.
    drawerLayout.openDrawer(drawerPane);
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    try{
    super.onDestroy();

    // onPause may already have stopped the services and cleared ServiceTorteTix.instance. In that
    // case this block is skipped, and webShareServer is neither touched nor cleared here.
    if(isFinishing() && ServiceTorteTix.instance != null){
      // The Wi-Fi state is reset before both services are stopped and the static instance is
      // cleared.
      ServiceTorteTix.hotspotManager.resetWifiState(true);
      ServiceTorteTix.instance
        .stopSelf();
      TorteTix_services.instance
        .stopSelf();
      ServiceTorteTix.instance=null;
      // The web share server is stopped only while WebShareServer.running is true, but the
      // reference is dropped in either case.
      if(ServiceTorteTix.webShareServer !=null){
        if(WebShareServer.running == true)
          ServiceTorteTix.webShareServer.stop();
      }
      ServiceTorteTix.webShareServer=null;
    }}catch(Exception e){MyApplication.reportException(e, "M onDestroy");}
  }
  @Override
  protected void onStop() {
    try{
      super.onStop();
      // When finishing, only the Wi-Fi state is reset. Otherwise an open drawer is closed so that
      // it is shut when the user returns.
      if(isFinishing())
      ServiceTorteTix.hotspotManager.resetWifiState(true);
      else if(drawerLayout.isDrawerOpen(drawerPane))
          drawerLayout.closeDrawers();
    }catch(Exception e){
      MyApplication.reportException(e, "MainActivity onStop");
    }
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    try{
      super.onSaveInstanceState(outState);
      // resumed is cleared once state is saved and set again in onPostResume, onResumeFragments
      // and onStart. bringFragment only changes fragments while it is true.
      resumed=false;
    }catch(Exception e){
      MyApplication.reportException(e, "MainActivity onSaveInstanceState");
    }
  }
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    try{
      super.onPostCreate(savedInstanceState);
        // Runs after the drawer's saved state is restored, so the toggle indicator matches whether
        // the drawer is open.
        drawerToggle.syncState();
    }catch(Exception e){}
  }
  @Override
  protected void onPostResume() {
    try{
    super.onPostResume();
    resumed=true;
  }catch(Exception e){
    MyApplication.reportException(e, "Main onPostResume");
  }
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    try{
      super.onRestoreInstanceState(savedInstanceState);
      // Republished first, so the restored instance is the one static helpers see even if the loop
      // below fails.
      MainActivity.mainActivityRef=new WeakReference<MainActivity>(this);
      if(savedInstanceState ==null) return;
      // Reconnects each restored fragment to its transfer, using its arguments ("F_Peer",
      // "index", "servior", "version"). Fragments whose bundle or cast fails are skipped by the
      // inner catch.
      final List<android.support.v4.app.Fragment> flist=getSupportFragmentManager().getFragments();
      for(final android.support.v4.app.Fragment frag:flist){
        try{
          Bundle b2=frag.getArguments();
          String peerName=b2.getString("F_Peer");
          int index=b2.getInt("index");
          boolean server=b2.getBoolean("servior");
          int ver=b2.getInt("version");
          SocketTransfer.createChatWindow(server,index, (ChatPeerFragment) frag,peerName,ver);
        }catch(Exception e){}
      }
      
    }catch(Exception e){MyApplication.reportException(e, "MainActivity onRestoreInstanceState");}
  }
  @Override
  protected final void onResumeFragments() {
    try{
      super.onResumeFragments();
        resumed=true;
        if(SocketTransfer.pendingPanels !=null){
          android.support.v4.app.FragmentTransaction tr=getSupportFragmentManager().beginTransaction();
           // Each pending session gets a ChatPeerFragment, added hidden to frameLayout_main.
           // bringFragment later finds it by the same tag and shows it. The connected state is
           // passed as short 1 or 0.
           for(TransferSession tp:SocketTransfer.pendingPanels){
             // The tag is "s" for server-side sessions and "c" otherwise, followed by the peer
             // index, e.g. server-side index 3 gives "s3".
             String prefix=tp.serverSide ?"s":"c";
             ChatPeerFragment cf=ChatPeerFragment.newInstance(tp.peerName, tp.peerIndex, tp.serverSide, tp.iconType, tp.connected ?(short)1:0, tp.version);
             tr.add(R.id.frameLayout_main, cf, prefix+tp.peerIndex);
             tr.hide(cf);
           }
           tr.commit();
        }
        // File sends queued by ImplicitFileSendFragment start once fragments are resumed.
        if(ImplicitFileSendFragment.transferPending==true)
          SocketTransfer.sendImplicitFiles();
    }catch(Exception e){
      MyApplication.reportException(e, "MainActivity onResumeFragments");
    }
  }
  @Override
  public void onRestoreInstanceState(Bundle persistentState,
      PersistableBundle pt) {
    // Unlike the single-bundle overload, this one only republishes the instance and does not
    // reconnect chat fragments.
    super.onRestoreInstanceState(persistentState, pt);
    MainActivity.mainActivityRef=new WeakReference<MainActivity>(this);
  }
  /**
   * Exit takes two presses within 5 s, and only while getSupportFragmentManager().getBackStackEntryCount() returns 0. Other cases go straight
   * to super.onBackPressed.
   */
  @Override
  public void onBackPressed() {
    try{
    if(getSupportFragmentManager().getBackStackEntryCount()==0){
      // First press: shows mm13, arms exitPending and starts a thread that disarms it after 5 s.
      // The method returns without the default back handling.
      if(exitPending==false){
        exitPending=true;
        Toast.makeText(getApplicationContext(),R.string.mm13, Toast.LENGTH_LONG).show();
        new Thread(new Runnable() {
          @Override
          public void run() {
            try{
              Thread.sleep(5000);
              exitPending=false;
            }catch(Exception e){}
          }
        }).start();
        return;
      }
      // Second press within 5 s: a thread clears recordings, waits 1 s and then kills the process
      // if exitPending is still true. Meanwhile notifications are cancelled and the activity
      // finishes.
      pendingExit=null;
      new Thread(new Runnable() {
        @Override
        public void run() {
          try{
            AppUtils.clearRecordings();
            Thread.sleep(1000);
            if(exitPending == true )
              android.os.Process.killProcess(android.os.Process.myPid()); 
          }catch(Exception e){} 
        }
      }).start();
      notificationManager.cancelAll();
      finish();
      // Keeps the flag true for the kill thread's check. Only a new instance's onCreate, resetting
      // it within that second, prevents the kill.
      exitPending=true;
    }
    // Reached with a non-empty back stack, where it pops the top chat panel, and after the second
    // exit press.
    super.onBackPressed();
    }catch(Exception e){MyApplication.reportException(e, "MainActivity onBackPressed");}
  }
  @Override
  protected void onResume() {
    super.onResume();
    try{
      // Marks this as the foreground activity, which the news thread and showMessage use to pick a
      // dialog host. Only a visible Google ad view is resumed, and the Facebook view is left as it
      // is.
      MyApplication.instance.setForegroundActivity(this);
      if(googleBanner !=null&&googleBanner.getVisibility() == View.VISIBLE)
        googleBanner.resume();
      else if(googleBannerView !=null&&googleBannerView.getVisibility() == View.VISIBLE)
        googleBannerView.resume();
    }catch(Exception e){
      MyApplication.reportException(e, "MainActivity onResume");
    }
  }
  @Override
  protected void onPause() {
    super.onPause();
    try{
      // The idle timer starts on every pause, whether or not the activity is finishing.
      MyApplication.instance.startIdleTimer();
      // When finishing with the services running, both are stopped and ServiceTorteTix.instance is
      // nulled. Because of that, onDestroy's shutdown block does not run again. Ad views are left
      // alone on this path.
      if(isFinishing() && ServiceTorteTix.instance != null){
        ServiceTorteTix.hotspotManager.resetWifiState(true);
        ServiceTorteTix.instance.stopSelf();
        TorteTix_services.instance.stopSelf();
        ServiceTorteTix.instance=null;
      }else if(googleBanner !=null&&googleBanner.getVisibility() == View.VISIBLE)
        googleBanner.pause();
      else if(googleBannerView !=null&&googleBannerView.getVisibility() == View.VISIBLE)
        googleBannerView.pause();
      try{
      // Indexed loop, so null entries are checked one by one. A failure here is reported under its
      // own tag and does not skip the outer handling.
      if(mediaPlayers !=null){
        for(int f=0;f<mediaPlayers.size();f++){
          if(mediaPlayers.get(f) !=null&&mediaPlayers.get(f).isPlaying()){
            mediaPlayers.get(f).pause();
          }
        }
      }
      }catch(Exception e){MyApplication.reportException(e, "M F_pause_all_mediaplayer");}
    }catch(Exception e){
      MyApplication.reportException(e, "MainActivity onPause");
    }
  }
  /**
   * Handles rotation without recreating the activity. Floating bubbles and the delete icon of
   * ServiceTorteTix.chatBubbleManager are rescaled only when the orientation actually changed.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    try{
      super.onConfigurationChanged(newConfig);
    drawerToggle.onConfigurationChanged(newConfig);
    ChatBubbleManager bubbleManager=ServiceTorteTix.chatBubbleManager;
    // The bubble manager's stored orientation doubles as a guard, so repeated callbacks with the
    // same orientation do nothing.
    if(bubbleManager.orientation != newConfig.orientation){
      bubbleManager.orientation=newConfig.orientation;
      Display display = bubbleManager.windowManager.getDefaultDisplay(); 
      if(Build.VERSION.SDK_INT >= 13){
      Point size2 = new Point();
      display.getSize(size2);
      for(LinearLayout vl:bubbleManager.bubbleViews ){
        WindowManager.LayoutParams p2=(WindowManager.LayoutParams)vl.getLayoutParams();
        // Each bubble keeps its relative position. For example, x=300 on an old width of 720
        // becomes 300*1280/720 = 533 on a new width of 1280. Multiplying before dividing keeps the
        // integer result from collapsing to 0.
        p2.x=p2.x *size2.x/bubbleManager.screenWidth;
        p2.y=p2.y*size2.y/bubbleManager.screenHeight;
        bubbleManager.windowManager.updateViewLayout(vl, p2);
      }
      // The delete icon sits horizontally centred, shifted left by 24 dp, with its top margin at
      // the screen height. deleteTop lies one bubble height above that.
      bubbleManager.iconParams.leftMargin=size2.x/2-dpToPixel(24);
      bubbleManager.iconParams.topMargin=size2.y;
      bubbleManager.deleteTop =bubbleManager.iconParams.topMargin-bubbleManager.bubbleHeight;
      bubbleManager.screenWidth=size2.x;
      bubbleManager.screenHeight=size2.y;
      } else{ 
        for(LinearLayout vl:bubbleManager.bubbleViews ){
          WindowManager.LayoutParams p2=(WindowManager.LayoutParams)vl.getLayoutParams();
          p2.x=p2.x *display.getWidth()/bubbleManager.screenWidth;
          p2.y=p2.y*display.getHeight()/bubbleManager.screenHeight;
          bubbleManager.windowManager.updateViewLayout(vl, p2);
        }
        bubbleManager.iconParams.leftMargin=display.getWidth()/2-dpToPixel(24);
        // API 12 places the icon like API 13 and later do. Older versions lift the icon itself one
        // bubble height above the bottom and use that as deleteTop.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1){
          bubbleManager.iconParams.topMargin=display.getHeight() ;
          bubbleManager.deleteTop =bubbleManager.iconParams.topMargin- bubbleManager.bubbleHeight;
        }
        else {
          bubbleManager.iconParams.topMargin=display.getHeight() - bubbleManager.bubbleHeight;
          bubbleManager.deleteTop=bubbleManager.iconParams.topMargin;
        }
        bubbleManager.screenWidth=display.getWidth();
        bubbleManager.screenHeight=display.getHeight();
      }
      
      // The drop target's left edge follows the icon's new margin on both paths.
      bubbleManager.deleteLeft=bubbleManager.iconParams.leftMargin;
      
      bubbleManager.deleteIcon.setLayoutParams(bubbleManager.iconParams);
    }
  }catch(Exception e){}
  }
  /**
   * Shows msg on the foreground activity. If that reference is cleared, showDialog falls back to
   * mainActivityRef.
   */
  public static void showMessage(String msg){
    try{
      MainActivity.showDialog(msg, (MyApplication.foregroundActivity.get()));
    }catch(Exception e){}
  }
  /**
   * Safe to call from any thread: off the main looper it reposts itself to the main thread. On the
   * main thread it inflates alert_dialog_message and wires its OK button to dismiss. A null act
   * falls back to mainActivityRef.
   */
  public static void showDialog(final String msg,final Activity act){
    try{
      if(Looper.myLooper() !=Looper.getMainLooper()){
        AppUtils.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            MainActivity.showDialog(msg, act);
          }
        });
      }else{
        Activity ma=act !=null?act:mainActivityRef.get();
        android.support.v7.app.AlertDialog.Builder ab=new android.support.v7.app.AlertDialog.Builder(ma);
        View alert = ma.getLayoutInflater().inflate(R.layout.alert_dialog_message, null);
        final Button btt_ok=(Button)alert.findViewById(R.id.btt_ok);
        TextView tv=(TextView)alert.findViewById(R.id.tv_msg);
        tv.setText(msg);
        ab.setView(alert);
        final android.support.v7.app.AlertDialog dialog=ab.create(); 
        btt_ok.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) { dialog.dismiss(); }
        });
        dialog.show();
      }
    }catch(Exception e){}
  }
  /**
   * Brings the app forward with a self-intent that a newly created instance finishes in onCreate.
   * Only while resumed does it switch to page 2 and show the hidden panel tagged "s" or "c" plus
   * index, for example "c4" for client index 4. It pushes that tag onto the back stack, so the
   * back-stack listener hides the ad and easy-mode button. It returns false only when an exception
   * occurs.
   */
  final boolean bringFragment(int index,boolean server){
    
    boolean result=true;
    try{
      Intent i = new Intent(MainActivity.this, MainActivity.class);
      i.setAction(Intent.ACTION_MAIN);
      i.addCategory(Intent.CATEGORY_LAUNCHER);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
      getApplicationContext().startActivity(i);
      if(resumed ){
        if(getSupportFragmentManager().getBackStackEntryCount() !=0){
          String fn=getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount()-1).getName();
          // If the top entry already is this panel, or has no name, nothing changes. Otherwise the
          // other panel is popped before this one is pushed, so at most one panel entry is
          // stacked.
          if(fn ==null || fn.equals((server ?"s":"c")+index)) return true;
          getSupportFragmentManager().popBackStack();
        }
        if(pagerRef.get().getCurrentItem() !=2)
          pagerRef.get().setCurrentItem(2);  
        android.support.v4.app.FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.abc_slide_in_bottom, 0);
        transaction.show(getSupportFragmentManager().findFragmentByTag((server ?"s":"c")+index));
        transaction.addToBackStack((server ?"s":"c")+index);
        transaction.commit();
      } 
    }catch(Exception e){
      MyApplication.reportException(e, "MainActivity F_bring_fragment");
      result=false;
    }
    return result;
  }
  /**
   * Opens A_choose_folder for an incoming file header once the onStart setup has set ready. The
   * request code encodes the peer: the index itself for server side, 2000 plus the index for
   * client side. For example, client index 5 gives 2005, which onActivityResult decodes back.
   */
  final boolean startChooser(TransferModels.FileHeader fh){
    boolean result=true;
    try{
      Intent i = new Intent(MainActivity.this, MainActivity.class);
      i.setAction(Intent.ACTION_MAIN);
      i.addCategory(Intent.CATEGORY_LAUNCHER);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
      getApplicationContext().startActivity(i);
      if(ready){
        Intent intent=new Intent(MainActivity.this,A_choose_folder.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("index",fh.peerIndex);
        intent.putExtra("servidor",fh.serverSide);    
        intent.putExtra("type",1);
        intent.putExtra("name",fh.peerName);
        intent.putExtra("num_files",fh.fileCount);
        intent.putExtra("total_size",fh.fileSize);
        intent.putExtra("orinal_msg",fh.message);
        startActivityForResult(intent,(fh.serverSide ?fh.peerIndex :2000+fh.peerIndex) );
      }else{
        Toast.makeText(getApplicationContext(),R.string.mm12,Toast.LENGTH_LONG).show();
        result=false;
      }
    }catch(Exception e){
      MyApplication.reportException(e, "MainActivity onStop");
      result=false;
    }
    return result;
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    try{
      super.onActivityResult(requestCode, resultCode, data);
      // Any non-OK result, except the QR scan's request 50000, sends "{@~ready@}" back to the
      // peer decoded from the request code. For example, 2003 gives client index 3 and 3 gives
      // server index 3. Negative codes are also treated as client.
      if(resultCode != RESULT_OK){
        if(requestCode !=50000){
          final int  j=(requestCode>=2000||requestCode < 0 )?requestCode-2000:requestCode;
          final boolean server=!(requestCode>=2000||requestCode < 0 );
          new Thread(new Runnable() {
            @Override
            public void run() {
                 SocketTransfer.sendToSocket(j,server,"{@~ready@}");
            }
          }).start();
        }
      }else {
      // On success, only the QR scan result, request 50000, is handled. OK results for other
      // request codes are ignored.
      switch (requestCode) {
        case 50000:{
          MyApplication.trackEvent("Features", "Qr Code", "",1);
          String message = data.getStringExtra("qr_text");
          // A leading ":" marks a list of lines. A "TorteTix>name<" line is tried first, only on API
          // 14+ with Wi-Fi enabled.
          if (message.startsWith(":")) {
            message = message.substring(1);
            String[] items = message.split("\n");
            if (Build.VERSION.SDK_INT >= 14
                && ServiceTorteTix.hotspotManager.wifiManager.isWifiEnabled()) {
              for (String item : items) {
                if (item.startsWith("TorteTix>")) {
                  try {
                    if (WifiDirectManager.discoveryAllowed) {
                      // For example, "TorteTix>peer<" gives pos1=6 and pos2=11, so the name is
                      // "peer". If discovery is not allowed, a message is shown and the remaining
                      // lines are ignored.
                      int pos1 = item.indexOf(">");
                      int pos2 = item.indexOf("<");
                      String peerName = item.substring(pos1 + 1, pos2);
                      ServiceTorteTix.wifiDirectManager.connectToDevice(peerName);
                      return;
                    } else {
                      showMessage(AppUtils
                          .getResourceString(R.string.mm70));
                      return;
                    }
                  } catch (Exception e) {}
                }
              }
            }
            // Fallback parse of each line as name>password<ip>, where a missing closing ">" after
            // "<" keeps the default ip. For example, "ab>cd<ef>" gives name "ab", password "cd"
            // and ip "ef". The first line that parses is passed on as password, name and ip, in
            // that order, and later lines are ignored.
            for (String item : items) {
              try {
                int start = item.indexOf(">");
                int end = item.indexOf("<");
                String name = item.substring(0, start);
                String password = item.substring(start + 1, end);
                String ip = "00000000";
                try {
                  ip = item.substring(end + 1,
                      item.indexOf(">", end + 1));
                } catch (Exception e) {}
                ServiceTorteTix.hotspotManager.onQrCodeScanned(
                    password, name, ip);
                return;
              } catch (Exception e) {}
            }
          } else if (message.startsWith("http://")) {
            int pos = message.indexOf(" ");
            if (pos == -1) {
              ServiceTorteTix.peerListManager
                  .openWebLink(message,
                      null);
              return;
            }
            String ssid = message
                .substring(0, pos);
            String password;
            String ip="00000000";
            if(message.contains(">")){
              int end=message.indexOf("<",pos);
              password =message.substring(pos + 1,end);
              ip=message.substring(end+1,message.indexOf(">",end));
            }else{
              password= message
                .substring(pos + 1);
            }
            ServiceTorteTix.hotspotManager.onQrCodeScanned(
                ssid, password, ip);
          }
        }
      }
      }
    }catch(Exception e){
      MyApplication.reportException(e, "MainActivity onActivityResult");
    }
  }
  /**
   * Rounds to the nearest pixel: 24 dp at density 2.0 gives 48.5, which becomes 48. Without an
   * application instance it uses a fixed factor of 1.5 and truncates, so 24 gives 36. On an
   * exception the input is returned unchanged.
   */
  static int dpToPixel(int dp){
    try{
      if(MyApplication.instance ==null){
        return (int) (dp *1.5);
      }
      float scale = MyApplication.instance.getResources().getDisplayMetrics().density;
      dp= (int) (dp * scale + 0.5f);}catch(Exception e){}
    return dp;
  }
  /**
   * The inverse of dpToPixel, also rounded: 48 px at density 3.0 gives 16.5, which becomes 16. On
   * an exception the input is returned unchanged and the exception is reported.
   */
  static int pixelToDp(int pixels){
    try{
    float scale = MyApplication.instance.getResources().getDisplayMetrics().density;
    pixels= (int) (pixels/ scale + 0.5f);}catch(Exception e){
      MyApplication.reportException(e, "MainActivity F_dpToPixel");
    }
    return pixels;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Runs 500 ms after every onStart. resumed and ready are set each time, but the listener,
    // service and ad setup inside the gestureDetector check runs once per instance.
    AppUtils.runOnMainThreadDelayed(new Runnable() {
      @Override
      public void run() {
        try{ 
          resumed=true;
          ready=true;
          if(gestureDetector ==null){
          AppUtils.checkForUpdate();
          notificationManager = (NotificationManager)MyApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
          pagerRef.get().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float arg1, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int arg0) {}

            @Override
            public void onPageSelected(int arg0) {
                // Each page lights its own tab background and dims the other two. Entering page 2,
                // the friends tab, also hides the keyboard.
                if (arg0 == 0) {
                    connectTab.setBackgroundResource(R.drawable.connect0);
                    networkTab.setBackgroundResource(R.drawable.rede00);
                    friendsTab
                            .setBackgroundResource(R.drawable.amigos0);

                } else if (arg0 == 1) {
                    connectTab.setBackgroundResource(R.drawable.connect00);
                    networkTab.setBackgroundResource(R.drawable.rede0);
                    friendsTab
                            .setBackgroundResource(R.drawable.amigos0);

                } else if (arg0 == 2) {
                    connectTab.setBackgroundResource(R.drawable.connect0);
                    networkTab.setBackgroundResource(R.drawable.rede0);
                    friendsTab
                            .setBackgroundResource(R.drawable.amigos00);
                    hideKeyboard();
                }
            }
          });
          connectTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              pagerRef.get().setCurrentItem(1);
            }
          });
          networkTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              pagerRef.get().setCurrentItem(0);
            }
          });
          friendsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              pagerRef.get().setCurrentItem(2);
            }
          });
          LinearLayout drawerSettisngs = (LinearLayout) drawerPane
              .findViewById(R.id.ndrw_rl_settings);
          LinearLayout drawerShare = (LinearLayout) drawerPane
              .findViewById(R.id.ndrw_rl_share);
          LinearLayout drawerFeedback = (LinearLayout) drawerPane
              .findViewById(R.id.ndrw_rl_about);
          LinearLayout drawerFeedbackGoogle = (LinearLayout) drawerPane
              .findViewById(R.id.ndrw_rl_feedback);
          LinearLayout drawerWebSharing = (LinearLayout) drawerPane
              .findViewById(R.id.ndrw_web_sharing);
          LinearLayout drawerFaq=(LinearLayout) drawerPane
            .findViewById(R.id.ndrw_rl_questions);
          LinearLayout drawerBeginnerMode=(LinearLayout) drawerPane
              .findViewById(R.id.ndrw_beginner_mode);
          // Beginner mode needs API 11, so its drawer entry is hidden below that, although it
          // still gets the touch listener.
          if(Build.VERSION.SDK_INT < 11)
            drawerBeginnerMode.setVisibility(View.GONE);
          // Drawer entries react only when gestureDetector reports a single tap. Returning false
          // leaves the event unconsumed, so the touched view still gets its normal handling.
          View.OnTouchListener onTouch = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
              if (gestureDetector.onTouchEvent(event)) {
                // This check is separate from the chain below.
                if (v.getId() == R.id.ndrw_beginner_mode) {
                  Intent intent = new Intent(MainActivity.this, A_beginner_mode.class);
                  startActivity(intent);
                }
                // For ndrw_beginner_mode none of these ids match, so only the beginner screen
                // above is started.
                if (v.getId() == R.id.ndrw_rl_settings) {
                  Intent intent = new Intent(MainActivity.this,
                      A_settings.class);
                  startActivity(intent);
                } else if (v.getId() == R.id.ndrw_rl_share) {
                  Intent intent = new Intent(MainActivity.this,
                      A_share_tortetix.class);
                  startActivity(intent);
                } else if (v.getId()==R.id.ndrw_rl_questions){
                  Intent intent = new Intent(MainActivity.this,
                      A_faq.class);
                  startActivity(intent);
                } else if (v.getId() == R.id.ndrw_rl_feedback) {
                  startActivity(new Intent(MainActivity.this, Activity_feedback.class));
                } else {

                  if (v.getId() == R.id.ndrw_rl_about) {
                    Intent intent = new Intent(MainActivity.this,
                        A_about_develope.class);
                    startActivity(intent);
                  } else if (v.getId() == R.id.ndrw_web_sharing) {
                    WebShareServer.startSession(MainActivity.this, 2);

                  }
                }
              }
              return false;
            }
          };
          drawerSettisngs.setOnTouchListener(onTouch);
          drawerShare.setOnTouchListener(onTouch);
          drawerFeedbackGoogle.setOnTouchListener(onTouch);
          drawerFeedback.setOnTouchListener(onTouch);
          drawerWebSharing.setOnTouchListener(onTouch);
          drawerFaq.setOnTouchListener(onTouch);
          drawerBeginnerMode.setOnTouchListener(onTouch);
          // Assigning the detector also marks the one-time setup as done for later onStart calls.
          gestureDetector = new GestureDetector(MainActivity.this,
              new TapListener());
          gridView=(GridView)findViewById(R.id.gv_pers);
          // Both services are started, after ServiceTorteTix.initialize, when either the service
          // instance or its hotspot manager is missing.
          if(ServiceTorteTix.instance ==null || ServiceTorteTix.hotspotManager==null){
            ServiceTorteTix.initialize();
            MainActivity.this
              .startService(new Intent(
                  getApplicationContext(),
                  TorteTix_services.class));
            MainActivity.this
            .startService(new Intent(
              getApplicationContext(),
              ServiceTorteTix.class));
          }
          // Polls every 200 ms until hotspotManager and peerListManager exist, and on API 14+
          // wifiDirectManager too, then finishes setup on the main thread.
          new Thread(new Runnable() {
            
            @Override
            public void run() {
              try{
                while(ServiceTorteTix.hotspotManager == null || ServiceTorteTix.peerListManager == null || 
                  (Build.VERSION.SDK_INT >= 14 && ServiceTorteTix.wifiDirectManager == null )){
                  Thread.sleep(200);
                }
                AppUtils.runOnMainThread(new Runnable() {
                  @Override
                  public void run() {
                    try{
                      // Once the managers exist, the QR code is drawn with argument 0, the peer
                      // grid is looked up again and the device list is refreshed.
                      ServiceTorteTix.hotspotManager.updateQrCode(0);
                      gridView=(GridView)findViewById(R.id.gv_pers);
                      ServiceTorteTix.peerListManager.refreshDeviceList();
                    }catch(Exception e){}
                  }
                });
              }catch(Exception e){}
            }
          }).start();
          // Each push or pop of a chat panel re-evaluates whether the ad and the easy-mode button
          // may show.
          getSupportFragmentManager().addOnBackStackChangedListener(new android.support.v4.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
              updateAdVisibility();
            }
          });
          // Initialize the Mobile Ads SDK once with the application context
          Context applicationContext = getApplicationContext();
          // Initialized once per instance, and the built request is then reused by showAds for
          // Google loads.
          MobileAds.initialize(applicationContext, "YOUR_ADMOB_APP_ID");
          adRequest=new AdRequest.Builder().build();
          }
        }catch(Exception e){
          MyApplication.reportException(e, "Main onstar");
        }
      }
    }, 500);
  }

  /**
   * True only while a reference was published and its activity has not been collected.
   */
  static boolean isActivityAlive() {
    try { return (mainActivityRef != null&& mainActivityRef.get() != null ); } 
    catch (Exception e) { e.printStackTrace(); MyApplication.reportException(e, "ABT F_weak_not_null");return false; }
  }
/**
 * Uses the focus of the instance in mainActivityRef, not the caller's. Nothing happens when no
 * view has focus, and failures are swallowed.
 */
public static void hideKeyboard(){
  try{
    InputMethodManager imm = (InputMethodManager) MyApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
    View focus=mainActivityRef.get().getCurrentFocus();
    if(focus != null)imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
  }catch(Exception e){}
}
/**
 * Vibrates for time milliseconds only when the "vibration" preference, which defaults to true, is
 * on.
 */
public static void vibrate2(long time){
  try{
    SharedPreferences sp=MyApplication.instance.getSharedPreferences("user_preference",Context.MODE_PRIVATE);
    boolean vibration=sp.getBoolean("vibration", true);
    if(vibration == true ){
      ((Vibrator)MyApplication.instance.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(time);
    }}catch(Exception e){}
  }
/**
 * suppressFlag becomes false 2 s after the call, whatever was set in between.
 */
static void clearSuppressFlag() {
  new Thread(new Runnable() {
    @Override
    public void run() {
      try{
        Thread.sleep(2000);
        suppressFlag=false;
      }catch(Exception e){}
    }
  }).start();
}
/**
 * mode 0 follows the configured network, 1 forces the Facebook view and 2 forces a Google view. A
 * mode-0 load failure retries once with the other network, and forced modes never retry, so there
 * is at most one fallback. Off the main thread it reposts itself.
 */
public final void prepareAds(final int mode) {
  try{
  if(Looper.myLooper() != Looper.getMainLooper()){
    try{
    AppUtils.runOnMainThread(new Runnable() {
      @Override
      public void run() { MainActivity.this.prepareAds(mode); }  
    });}catch(Exception e){}
    return;
  }
  // Any earlier ad view with id adView is removed first, so rl_root never holds two.
  if(findViewById(R.id.rl_root).findViewById(R.id.adView) != null ){
    ((RelativeLayout)findViewById(R.id.rl_root)).removeView(findViewById(R.id.rl_root).findViewById(R.id.adView));
  }
  String placement=null;
  boolean isBanner;
  boolean showFacebook=true;
  // Remote config wins when it is present. Without it, resources are used when Play services are
  // unavailable. Otherwise a fixed Google unit with isBanner false is used and showFacebook stays
  // true.
  if(ServiceTorteTix.remoteConfig !=null){
    isBanner = ServiceTorteTix.remoteConfig.getBoolean("ads_main_banner", "configns:firebase");
    placement=ServiceTorteTix.remoteConfig.getString("ads_main", "configns:firebase");
    showFacebook=ServiceTorteTix.remoteConfig.getBoolean("ads_mainb_fb", "configns:firebase");
  }else if(ServiceTorteTix.playServicesAvailable == false){
    isBanner = getResources().getBoolean(R.bool.ads_main_banner);
    placement = getResources().getString(R.string.ads_main);
    showFacebook = getResources().getBoolean(R.bool.ads_mainb_fb);
  }else {
    isBanner = false;
    placement="YOUR_ADMOB_AD_UNIT_ID";
  }
  if(mode == 1 )showFacebook = true;else if(mode ==2)showFacebook=false;
  facebookAd=null;googleBannerView=null;googleBanner=null;
  // Facebook is used only on API 15 and later. If AppUtils.isAdsFacebookEnabled is false, the
  // method returns with no ad view created and no load scheduled.
  if(Build.VERSION.SDK_INT >= 15 && showFacebook){
    if(AppUtils.isAdsFacebookEnabled() == false) return;
    facebookAd=new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50);
    RelativeLayout.LayoutParams params_ad = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params_ad.addRule(RelativeLayout.CENTER_HORIZONTAL);
    params_ad.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    facebookAd.setLayoutParams(params_ad);
    facebookAd.setId(R.id.adView);
    ((RelativeLayout)findViewById(R.id.rl_root)).addView(facebookAd);
    facebookAd.setVisibility(View.GONE);
    facebookAd.setAdListener(new com.facebook.ads.AdListener() {
      @Override
      public void onError(com.facebook.ads.Ad failedAd, com.facebook.ads.AdError error) {
        try{
        adLoaded = false;
        if(facebookAd != null )
          facebookAd.setVisibility(View.GONE);
        facebookAd.destroy();
        // Any error code except 1000 in mode 0 switches to Google through prepareAds(2).
        if(error.getErrorCode() != 1000 && mode == 0)
            MainActivity.this.prepareAds(2);
        }catch(Exception e){}
      }
      @Override
      public void onAdLoaded(com.facebook.ads.Ad loadedAd) {
        try{
          adLoaded = true;
          // updateAdVisibility returns false here only when adVisible is false or it threw, since
          // adLoaded was just set. In that case the view is shown directly, whatever the back
          // stack holds.
          if(!updateAdVisibility())
            facebookAd.setVisibility(View.VISIBLE);
        }catch(Exception e){}
      }
      @Override
      public void onAdClicked(com.facebook.ads.Ad arg0) {
        MyApplication.trackEvent("Facebook","M",arg0.getPlacementId(),-1);
        // Each click counts toward the limit. The third click hides and destroys the view.
        adFailCount++;
        if(adFailCount>2){ facebookAd.setVisibility(View.GONE);facebookAd.destroy(); adLoaded = false; }
      }
    });
  }else if(!isBanner){
    googleBanner=new com.google.android.gms.ads.NativeExpressAdView(this);
    googleBanner.setId(R.id.adView);
    googleBanner.setVisibility(View.GONE);
    googleBanner.setAdUnitId(placement);
    // The height follows the screen height: 900 or more gives 100, 800 to 899 gives 90, and less
    // gives 80. For example, 850 gives 90. The width comes from adSize_webshare.
    if(MyApplication.screenSize.y>=900)
      googleBanner.setAdSize(new AdSize(getResources().getInteger(R.integer.adSize_webshare),100));
    else if(MyApplication.screenSize.y>=800)
      googleBanner.setAdSize(new AdSize(getResources().getInteger(R.integer.adSize_webshare),90));
      else 
        googleBanner.setAdSize(new AdSize(getResources().getInteger(R.integer.adSize_webshare),80));
    LinearLayout.LayoutParams lp_a1 = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    lp_a1.gravity = Gravity.CENTER;
    googleBanner.setLayoutParams(lp_a1);
    ((RelativeLayout)findViewById(R.id.rl_root)).addView(googleBanner);
    googleBanner.setAdListener(new AdListener(){
      @Override
      public void onAdOpened() {
        super.onAdOpened();
        try{
          // Each open counts. From the third one the view is paused and hidden, and showAds stops
          // reloading.
          adFailCount++;
          if(adFailCount > 2 ){
            googleBanner.pause();
            googleBanner.setVisibility(View.GONE);
            adLoaded = false;
          }
        }catch(Exception e){}
      }
      @Override
      public void onAdLeftApplication() {
        super.onAdLeftApplication();
            MyApplication.trackEvent("Google","M",googleBanner.getAdUnitId(),-1);
      }
      @Override
      public void onAdFailedToLoad(int errorcode) {
        super.onAdFailedToLoad(errorcode);
        try{
          googleBanner.setVisibility(View.GONE);
          adLoaded=false;
          // In mode 0, every error code except 2 falls back to the Facebook view through
          // prepareAds(1).
          if(mode == 0 && errorcode != 2)
            MainActivity.this.prepareAds(1);
        }catch(Exception e){}
      }
      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
        try{
          adLoaded = true;
          if(!updateAdVisibility())
            googleBanner.setVisibility(View.VISIBLE);
        }catch(Exception e){}
      }
    });
  }else{
    // A smart banner pinned bottom-centre, hidden until its load succeeds.
    googleBannerView = new com.google.android.gms.ads.AdView(this);
    googleBannerView.setId(R.id.adView);
    googleBannerView.setVisibility(View.GONE);
    googleBannerView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
    googleBannerView.setAdUnitId(placement);
    RelativeLayout.LayoutParams params_ad = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params_ad.addRule(RelativeLayout.CENTER_HORIZONTAL);
    params_ad.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    googleBannerView.setLayoutParams(params_ad);
    ((RelativeLayout)findViewById(R.id.rl_root)).addView(googleBannerView);
    googleBannerView.setAdListener(new AdListener() {
      @Override
      public void onAdFailedToLoad(int errorcode) {
        super.onAdFailedToLoad(errorcode);
        try{
          googleBannerView.setVisibility(View.GONE);
          adLoaded=false;
          if(mode == 0 && errorcode != 2)
            MainActivity.this.prepareAds(1);
        }catch(Exception e){}
      }
      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
        try{
          adLoaded = true;
          if(!updateAdVisibility())
            googleBannerView.setVisibility(View.VISIBLE);
        }catch(Exception e){}
      }
      @Override
      public void onAdOpened() {
        super.onAdOpened();
        try{
          adFailCount++;
          if(adFailCount > 2 ){
            googleBannerView.pause();
            googleBannerView.setVisibility(View.GONE);
            adLoaded = false;
          }
        }catch(Exception e){}
      }
      @Override
      public void onAdLeftApplication() {
        super.onAdLeftApplication();
          MyApplication.trackEvent("Google","M",googleBannerView.getAdUnitId(),-1);
      }
    });
  }
  // The load itself starts 1 s later through showAds(true), which applies the size and enable
  // checks.
  AppUtils.runOnMainThreadDelayed(new Runnable() {
    @Override
    public void run() { MainActivity.this.showAds(true); }
  }, 1000);
  }catch(Exception e){MyApplication.reportException(e, "Main F_prepare_ads");}
}

  /**
   * Runs on the main thread. If no ad view exists yet and the pager is set, it retries every 2 s.
   * Nothing happens when ServiceTorteTix.neverConnect is true.
   */
  public final void showAds(final boolean show) {
    try{
      if(ServiceTorteTix.neverConnect==true)return;
      if(Looper.myLooper() != Looper.getMainLooper()){
        AppUtils.runOnMainThread(new Runnable() {
          @Override
          public void run() { MainActivity.this.showAds(show); }
        });
      }else if(googleBanner != null || googleBannerView !=null || facebookAd != null){
        if(show){
          // No reload once an ad is loaded, or after more than two opens or clicks.
          if(adLoaded != false || adFailCount > 2 ){return;}
          // With remote config, a screen shorter than ads_main_size or a disabled flag stops the
          // load. Without it, loading happens only when Play services are unavailable and the
          // resource size and enable checks pass.
          if(ServiceTorteTix.remoteConfig !=null){
            if(MyApplication.screenSize.y < ServiceTorteTix.remoteConfig.getLong("ads_main_size", "configns:firebase") || !ServiceTorteTix.remoteConfig.getBoolean("ads_mainactivity_enable", "configns:firebase")){
              return;
            }
          }else if(ServiceTorteTix.playServicesAvailable == true
              || MyApplication.screenSize.y < getResources().getInteger(R.integer.ads_main_size)
              || getResources().getBoolean(R.bool.ads_mainactivity_enable) == false){
            return;
          }
          // Only one field can be non-null after prepareAds, so exactly that view is loaded.
          if(facebookAd !=null)
            facebookAd.loadAd();
          else if(googleBanner !=null)
            googleBanner.loadAd(adRequest);
          else if(googleBannerView != null)
            googleBannerView.loadAd(adRequest);
        }else {
          // Hiding pauses the Google views as well, and the Facebook view is only set to gone.
          if(facebookAd !=null)
            facebookAd.setVisibility(View.GONE);
          else if(googleBanner !=null){
            googleBanner.pause();
            googleBanner.setVisibility(View.GONE);
          }else if(googleBannerView != null){
            googleBannerView.pause();
            googleBannerView.setVisibility(View.GONE);
          }
        }
      }else if(pagerRef != null) AppUtils.runOnMainThreadDelayed(new Runnable() {
        @Override
        public void run() { try{MainActivity.this.showAds(show);}catch(Exception e){} }
      },2000);
    }catch(Exception e){MyApplication.reportException(e, "MainActivity F_showAds");}
  }
  /**
   * Shows the easy-mode button, and the loaded ad, only while getSupportFragmentManager().getBackStackEntryCount() returns 0. Returns false
   * without touching the ad when it is not loaded or not marked visible.
   */
  final boolean updateAdVisibility() {
    try{
    // The easy-mode button tracks the back stack even when no ad is shown.
    if(getSupportFragmentManager().getBackStackEntryCount() == 0) easyModeButton.setVisibility(View.VISIBLE);else easyModeButton.setVisibility(View.GONE);
    if( ! adLoaded || !adVisible) return false;
    if(getSupportFragmentManager().getBackStackEntryCount() == 0){
      if(facebookAd !=null)
        facebookAd.setVisibility(View.VISIBLE);
      else if(googleBanner !=null){
        googleBanner.resume();
        googleBanner.setVisibility(View.VISIBLE);
      }else if(googleBannerView !=null){
        googleBannerView.resume();
        googleBannerView.setVisibility(View.VISIBLE);
      }
    }else{
      if(facebookAd !=null)
        facebookAd.setVisibility(View.GONE);
      else if(googleBanner !=null){
        googleBanner.pause();
        googleBanner.setVisibility(View.GONE);
      }else if(googleBannerView !=null){
        googleBannerView.pause();
        googleBannerView.setVisibility(View.GONE);
      }
    }
    // A true result tells the load callbacks that visibility is already decided, so they do not
    // show the view themselves.
    return true;
  }catch(Exception e){MyApplication.reportException(e, "M F_change_ad_visibilite");}
  return false;
}
  /**
   * Returning true only from onSingleTapUp makes gestureDetector.onTouchEvent report true on the
   * release of a single tap, which is when the drawer entries act.
   */
  private final class TapListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onSingleTapUp(final MotionEvent e) { return true; }
  }
}
