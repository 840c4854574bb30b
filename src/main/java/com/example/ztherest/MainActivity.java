/*
 * Sets up and runs the app's main screen, whose base class is `c`. onCreate initialises
 * preferences, ads, the storage permission request, the database, the user session and call
 * handling, then wires the mini player, the download progress bar, the account label and the side
 * menu to shared static holders such as MediaHolder, ProgressTracker and FragmentSwitcher. Each
 * menu tap clears the back stack, puts the single home fragment back and then swaps in the chosen
 * screen. Lifecycle callbacks keep isForeground, the player dialog and the phone listener in step
 * with the activity. onResume opens album, playlist or artist screens that were requested through
 * MediaHolder flags. Two background threads poll: one retries subscription and currency loading
 * every 12 seconds until both report loaded, and the other syncs purchases every 5 seconds while
 * the activity lives.
 */
package com.example.ztherest;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import b.a.a.c;

import com.app.zimare.R;
import com.example.currency.CurrencyManager;
import com.example.d.database.DatabaseManager;
import com.example.settings.SettingsFragment;
import com.example.ztherest.account.AccountFragment;
import com.example.ztherest.account.AutoRenew;
import com.example.ztherest.account.Subscription;
import com.example.ztherest.util.ConnectionStatus;
import com.example.ztherest.util.UserSession;
import com.example.ztherest.download.DownloadHelper;
import com.example.ztherest.download.DownloadService;
import com.example.ztherest.download.DownloadsFragment;
import com.example.ztherest.download.ProgressTracker;
import com.example.ztherest.purchase.PurchaseSync;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class MainActivity extends c
{
	
    ListView menuList;
    TextView titleView;
    private ContentResolver contentResolver;
    private Window window;
    private FrameLayout mainContentFrame;
    /**
     * Published statically and assigned in onCreate to the banner container. For subscription type
     * "2" it has wrap-content height; for any other value its height is 0.
     */
    public static LinearLayout bannerAd;
    LinearLayout connectionStatusLayout;
    LinearLayout miniPlayer;
    LinearLayout bannerAdLayout;
    ToggleButton playToggle;
    private String savedPicLink;
    private Bitmap savedAlbumArt;
    private LinearLayout downloadLayout;
    private TextView downloadText;
    private ProgressBar downloadProgress;

    /**
     * Both permissions are requested together, although only the write permission is checked
     * before asking.
     */
    private static String [] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ImageButton menuButton;
    /**
     * Set true in onCreate, onPostResume and onResumeFragments, and false in onSaveInstanceState,
     * so other classes can tell whether this screen is showing.
     */
    public static boolean isForeground = false;


    /**
     * This class only ever sets this to true, from onBackPressed, and only when no music is left
     * playing.
     */
    public static boolean playerDismissed = false;

    private android.support.v4.app.Fragment homeFragment;
    /**
     * The same instance as homeFragment, exposed so other classes can reach it without an activity
     * reference.
     */
    public static android.support.v4.app.Fragment sharedHomeFragment;

    /**
     * Holds the account name label, so code outside this class can update the shown username.
     */
    public static TextView accountNameView;
	
	/**
	 * Request code sent along with the storage permission request.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	
	/**
	 * Only when write access is missing does it ask for both read and write. The answer arrives
	 * asynchronously, so onCreate keeps going without waiting for the user.
	 */
	public static void requestStoragePermission(Activity activity)
	{
		int permission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if(permission != PackageManager.PERMISSION_GRANTED)
		{
			activity.requestPermissions(PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
		}
	}

	@Override
	public void onPause() {

		// Closes the full player dialog whenever the activity leaves the screen. The
		// state-loss-tolerant variant does not throw if the state has already been saved.
		if(MediaHolder.playerControls!=null){
			Log.d("PAGE PAUSE", "PAGE PAUSED");

            if (MediaHolder.playerControls.isAdded()){
                Log.d("PAGE PAUSE","PAGE PAUSED ADDED AND DISMISSED");
                MediaHolder.playerControls.dismissAllowingStateLoss();
            }
        }

        super.onPause();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState){
        // Marks the activity as not in the foreground once its state is being saved, which happens
        // as it leaves the screen.
        isForeground = false;
    }

    @Override
    protected void onPostResume() {
        // Both this callback and onResumeFragments set the flag, so either resume path marks the
        // screen as showing again.
        isForeground = true;

        super.onPostResume();
    }

    @Override
    protected void onResumeFragments() {
        isForeground = true;
        super.onResumeFragments();
    }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
        // Stops the download service, then unregisters the call listener with LISTEN_NONE, so it
        // no longer receives call states once this activity is gone.
        downloadHelper.stopDownloadService();
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null)
        {
            manager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
            // The shared player is released and DatabaseManager.cleanOrphans runs only when no
            // back press came before destruction. After a back press, a player that was still
            // playing is left running.
            if (!backPressed) {
                backPressed = false;
                MediaHolder.releasePlayer();
				DatabaseManager.cleanOrphans();
            }
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Runs once the window has focus, when the menu button has been laid out and its size is
        // known; each value is the button's width or height plus 10 pixels.
        C = menuButton.getWidth() + 10;
        D = menuButton.getHeight() + 10;
    }

    /**
     * Created on the main thread while the activity is built, so runnables posted to it run on the
     * UI thread. It is shared with AutoRenew, Subscription, MediaHolder and ProgressTracker.
     */
    private Handler handler = new Handler();
    int retryCount = 0;

    /**
     * Set in onBackPressed and read in onDestroy to decide whether the shared player is released.
     */
    private boolean backPressed = false;
    /**
     * Built during field initialisation with this activity, before onCreate runs.
     */
    DownloadHelper downloadHelper = new DownloadHelper(this);
    private String paymentMethod = "PAYPAL";
    String statusMessage = "";
    /**
     * Written by the runnable posted to the UI thread and read by the retry thread to end its
     * loop.
     */
    private boolean initComplete = false;

    @Override
    public void onBackPressed()
    {
        backPressed = true;
		// When the downloads screen is current and the download service is running, the progress
		// container stays visible; in every other case it is hidden.
		if(getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment) instanceof DownloadsFragment && DownloadService.serviceRunning == true){
			ProgressTracker.showContainer();
		}
		else
		{
			ProgressTracker.hideContainer();
		}

        if(MediaHolder.playerControls!=null){
            Log.d("DISMISS", "Dismissing the player page");
            MediaHolder.playerControls.dismissAllowingStateLoss();
        }

        // Cleared so that a later resume does not treat the player page as still requested.
        MediaHolder.playerPageRequested=false;
        // If a player exists but is paused, back marks the player as dismissed and clears
        // selectedItem. If no player exists, this happens only from the home screen. A
        // player that is still playing is left running.
        if(MediaHolder.player != null) {
            if(!MediaHolder.player.isPlaying())
			{
                Log.d("PLAYER", "NOT BACKGROUND PLAYING");
                DatabaseManager.cleanOrphans();
                playerDismissed = true;
                if (MediaHolder.launchIntent != null) {}

                MediaHolder.selectedItem = null;
            }
        }
        else if (getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment) instanceof HomeFragment)
        {
                Log.d("HERE", "HERRRRRR");
                DatabaseManager.cleanOrphans();
                playerDismissed = true;
        }

        // The superclass call comes last, so every flag and dismissal above is in place before the
        // activity may finish.
        super.onBackPressed();
    }

    TextView accountNameText;

	TelephonyManager telephonyManager;
	PhoneStateListener listener;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		Log.d("CONTENT","MAIN CONTENTVIEW");
        // Must run first, because the subscription type is read from preferences right after.
        PrefsHelper.init(this);
		
		Log.d("SUBSN TPP", PrefsHelper.getString("subscription_subsn_type"));
		
		// The ad SDK is started and its splash screen turned off for every subscription type
		// except "1".
		if(!PrefsHelper.getString("subscription_subsn_type").equals("1"))
		{
			StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
			StartAppAd.disableSplash();
		}
		
		//Request Storage Permission
		requestStoragePermission(this);
		
		a(R.layout.activity_menu, R.layout.activity_home);
        b(true);
        window = getWindow();
        contentResolver = getContentResolver();
        // Published in AppContext for code that has no reference to this activity.
        AppContext.window = window;
        AppContext.contentResolver = contentResolver;
        
        mainContentFrame = (FrameLayout) findViewById(R.id.activity_main_content_fragment);
		
		//Poll the auto renew
        AutoRenew.pollAutoRenew(handler);

        ConnectionStatus.startMonitoring(this);
		
		//Init subscription and currency, retrying until both have loaded
		new Thread(new Runnable()
		{
				@Override
				public void run()
				{
						// Each pass checks the flag, posts one attempt to the UI thread, and then
						// sleeps 12000 ms. If the second attempt, at about 12 s, succeeds, the
						// check at about 24 s ends the loop.
						while(true)
						{
							Log.d("MAIN","TRYING TO INIT SUBSCRIPTION AND CURRENCY");
							
							if(initComplete==true)
								break;
							
							handler.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										// The handler is handed to Subscription before
										// startSubscription is called on this pass.
										Subscription.handler = handler;
                                        Subscription.startSubscription(MainActivity.this, UserSession.memberId);
                                        CurrencyManager.initCurrency(MainActivity.this);
										// Both flags are read right after the calls, and what they
										// show on this pass decides whether another pass is
										// posted.
										if(Subscription.subscriptionLoaded && CurrencyManager.currencyLoaded)
                                        {
											Log.d("MAIN","SUBSCRIPTION AND CURRENCY INIT COMPLETE");
											initComplete=true;
										}
											
									}
								});
								
								try
								{
									// Interruptions are swallowed, so only initComplete ends the
									// loop.
									Thread.sleep(12000);
								}
								catch(Exception e)
								{}
							}
				}
			}).start();
		
		Log.d("TEST",StringScrambler.scramble("HELLO"));

        // Opens the database only when no helper exists yet, so a recreated activity reuses one
        // that is already open.
        if(DatabaseManager.getHelper() == null)
		{
            DatabaseManager.open(this);
        }

		// The saved session is loaded and then saved again with isSet=1 and loggedOut=false, so
		// opening this screen always records the user as set and logged in.
		UserSession.loadSession(this);
        if(UserSession.loggedInFacebook)
		{
			UserSession.loadFacebookInfo();
		}
        UserSession.isSet=1;
        UserSession.loggedOut = false;
        UserSession.saveSession(this);

        Log.d("LOG", "" + PrefsHelper.getBoolean("loggedout"));
        Log.d("LOG", "" +  UserSession.loggedOut);
        Log.d("LOG", "" + PrefsHelper.getInt("IS_SET"));
        Log.d("LOG", ""+ UserSession.isSet);

		// getDir creates the private directory "zim" if it is absent; the returned File is not
		// used.
		getDir("zim", Context.MODE_PRIVATE);
		
		//Handle the Phone State
		listener = new PhoneStateListener()
        {
            @Override
            public void onCallStateChanged(int state, String incomingNumber)
            {
                // On ringing, playback pauses only if it is playing, and pausedForCall records
                // that the call caused it. For an answered call, ringing sets the flag, off-hook
                // finds the player already paused, and idle resumes it.
                if (state == TelephonyManager.CALL_STATE_RINGING)
                {
                    // Incoming call
					if(MediaHolder.player != null)
					{
						if(MediaHolder.player.isPlaying())
						{
							MediaHolder.pausedForCall = true;
							MediaHolder.player.pause();
						}	
					}
                }
                else if(state == TelephonyManager.CALL_STATE_IDLE)
                {
                    // Not in call
                    if(MediaHolder.player != null)
					{
						// Playback resumes only when pausedForCall is set, so music the user
						// paused before the call stays paused.
						if(MediaHolder.pausedForCall)
						{
							MediaHolder.pausedForCall = false;
							MediaHolder.player.start();
						}
					}
					
                }
                else if(state == TelephonyManager.CALL_STATE_OFFHOOK)
                {
                    // A call is dialing, active or on hold
                    if(MediaHolder.player != null)
					{
						// Off-hook pauses without setting pausedForCall, so an outgoing call,
						// which has no ringing state, leaves the music paused after it ends.
						if(MediaHolder.player.isPlaying())
							MediaHolder.player.pause();
					}
                }
                
                super.onCallStateChanged(state, incomingNumber);
            }
        };
		
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is unregistered again in onDestroy.
		if(telephonyManager!=null){
			telephonyManager.listen(listener,PhoneStateListener.LISTEN_CALL_STATE);
		}

        // This thread syncs purchases every 5000 ms until this activity is destroyed; a recreated
        // activity starts its own.
        new Thread(new Runnable() {
            public void run() {
                while(!isDestroyed()) {
                    PurchaseSync.syncPurchases();
                    // An interruption is only printed, so the loop ends only when isDestroyed
                    // returns true.
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

		a(100L);
		c(false);
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        b(screenWidth);
        // The value is truncated to an int; a width of 1080 gives 108, and 1085 gives 108 (108.5
        // truncated).
        c((int) (screenWidth * .10));
        d( 2);

        super.onCreate(savedInstanceState);

        isForeground = true;

		a.a.a.a.c.a(this, new com.a.a.a_2());
		a.a.a.a.c.a(this, new com.a.a.a.a_2());
		
        // Every findViewById below depends on this layout having been set.
        setContentView(R.layout.activity_home);

        menuButton = (ImageButton)findViewById(R.id.button_menu);

        connectionStatusLayout = getConnectionStatusLayout();

        miniPlayer=getMiniPlayer();

        // Starts hidden; onResume shows it when a player exists.
        miniPlayer.setVisibility(View.INVISIBLE);
        miniPlayer.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// The flag is set even when no player dialog exists. If the dialog is not
						// yet added, it is added under the tag "player"; otherwise show(tx,
						// "player") adds it to the transaction and commits.
						MediaHolder.playerPageRequested = true;
						if(MediaHolder.playerControls!=null){

							android.support.v4.app.FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

							if (MediaHolder.player==null){
								Log.d("MEDIA PLAYER", "NULL");
							}
							else {

								Log.d("MEDIA PLAYER", "NOT NULL");
							}

							Log.d("MEDIA PAGE","IN COMMIT");

							if (!MediaHolder.playerControls.isAdded()){
								Log.d("ADDING","ADDING");
								tx.add(MediaHolder.playerControls,"player").commitAllowingStateLoss();
							}else {
								Log.d("ADDING","SHOWING");
								MediaHolder.playerControls.show(tx,"player");
							}
						}
					}
				}        );


        // Handing MediaHolder the context, handler and views lets its static methods update this
        // screen from anywhere.
        MediaHolder.context=this;
        MediaHolder.purchaseActivity=this;
        MediaHolder.uiHandler = handler;
        MediaHolder.playerLayout = miniPlayer;
        MediaHolder.contentFrame = getSlidingContentFrame();

        playToggle = (ToggleButton) findViewById(R.id.btnst);
        MediaHolder.panelPlayButton = playToggle;
        // The track picture and album art are captured here and again on each pause, which clears
        // them; pressing play restores the values of the track that was paused.
        savedPicLink = MediaHolder.currentPicLink;
        savedAlbumArt = MediaHolder.albumArt;

        playToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The checked state means play and stores psd 3; unchecked means pause and stores
                // psd 2. The play branch calls the player without a null check, so a player must
                // already exist.
                if(playToggle.isChecked()==true){
                    PrefsHelper.putInt("psd", 3);

                    MediaPlayer mp = MediaHolder.player;
                    MediaHolder.isRunning=true;
                    MediaHolder.currentPicLink=savedPicLink;
                    MediaHolder.albumArt=savedAlbumArt;
                    if(!mp.isPlaying()){
                        mp.start();
                    }
                    // After playback starts, the mini player is shown and its button switches to
                    // the pause icon.
                    MediaHolder.showPlayerLayout();
                    MediaHolder.showPauseIcon();
                }
                else
                {
                    PrefsHelper.putInt("psd", 2);
                    MediaHolder.player.pause();
                    MediaHolder.isRunning=false;
                    savedPicLink=MediaHolder.currentPicLink;
                    savedAlbumArt=MediaHolder.albumArt;
                    MediaHolder.currentPicLink="";
                    MediaHolder.albumArt=null;
                    MediaHolder.showPlayIcon();
                }
            }
        });

        TextView miniSongNameView = getMiniSongNameView();
        TextView miniArtistAlbumName = getMiniArtistAlbumView();
        MediaHolder.panelArtView = getMiniAlbumArtView();
        MediaHolder.subtitleAltView = miniArtistAlbumName;
        MediaHolder.titleAltView = miniSongNameView;

        // Both branches keep the same view in bannerAd and differ only in height. For example,
        // type "1" or an empty string gives height 0, which collapses the banner while it stays in
        // the layout.
        if(PrefsHelper.getString("subscription_subsn_type").equals("2")){
            bannerAdLayout = (LinearLayout)findViewById(R.id.linbannerad);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bannerAdLayout.getLayoutParams();
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            bannerAdLayout.setLayoutParams(layoutParams);
			bannerAd = bannerAdLayout;
        }
        else
        {
            bannerAdLayout = (LinearLayout)findViewById(R.id.linbannerad);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bannerAdLayout.getLayoutParams();
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = 0;
            bannerAdLayout.setLayoutParams(layoutParams);
			bannerAd = bannerAdLayout;
        }

        downloadLayout = (LinearLayout) findViewById(R.id.lay_down);
        downloadText = (TextView) findViewById(R.id.txtprog);
        downloadProgress = (ProgressBar) findViewById(R.id.downloadprog);
        // These checks only log; ProgressTracker.init still receives whatever views were found,
        // null included.
        if(downloadProgress == null)
        {
            Log.d("DOWNLOAD", "PROGRESS NULL");
        }
        if(downloadText == null)
        {
            Log.d("DOWNLOAD", "TEXT PROGRESS NULL");
        }
        if(downloadLayout == null)
        {
            Log.d("DOWNLOAD", "LAYOUT NULL");
        }
        ProgressTracker.init(handler, downloadLayout, downloadText, downloadProgress);

        // Runs after ProgressTracker.init, so any progress it reports finds the tracker already
        // set up.
        downloadHelper.resumeDownloads();

        accountNameText = (TextView) findViewById(R.id.txtaccountname);
        // Shows the session username and publishes the label through accountNameView.
        accountNameText.setText(UserSession.username);
        accountNameView = accountNameText;

        accountNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides download progress, clears the back stack, and puts the home fragment back
                // before the account screen replaces it, the same sequence the menu entries use.
                ProgressTracker.hideContainer();
                FragmentSwitcher.clearBackStack(MainActivity.this);
                FragmentSwitcher.replaceFragment(MainActivity.this,R.id.activity_main_content_fragment, homeFragment);
                FragmentSwitcher.replaceFragmentWithTag(MainActivity.this, R.id.activity_main_content_fragment, new AccountFragment(), "account");
                o();

            }
        });

        titleView = (TextView) findViewById(R.id.activity_main_content_title);
        menuList = (ListView) findViewById(R.id.list_menu);

        // Built from the six items made by buildMenuItems, using the list_menu row layout.
        final MediaListAdapter adapter = new MediaListAdapter(MainActivity.this, buildMenuItems(), R.layout.list_menu, 0);

        menuList.setAdapter(adapter);

        TitleHelper.setTitle(this, "HOME");

        // Created once here and reused by every menu branch and by the account label.
        homeFragment = new HomeFragment();
        sharedHomeFragment = homeFragment;
        FragmentSwitcher.replaceFragment(MainActivity.this, R.id.activity_main_content_fragment, homeFragment);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Items are matched by exact title, and the header shows the title in upper case,
                // for example "My Media" becomes "MY MEDIA".
                MediaItem selectedItem = (MediaItem) adapter.getItem(position);
                titleView.setText(selectedItem.title.toUpperCase());

                // Home only restores the home fragment and does not stack another screen on top.
                if (selectedItem.title.equals("Home")) {
                    ProgressTracker.hideContainer();
                    FragmentSwitcher.clearBackStack(MainActivity.this);
                    FragmentSwitcher.replaceFragment(MainActivity.this, R.id.activity_main_content_fragment, homeFragment);
                    o();
                } else if (selectedItem.title.equals("Search")) {
                    ProgressTracker.hideContainer();
                    FragmentSwitcher.clearBackStack(MainActivity.this);
                    FragmentSwitcher.replaceFragment(MainActivity.this, R.id.activity_main_content_fragment, homeFragment);
                    FragmentSwitcher.replaceFragmentWithTag(MainActivity.this, R.id.activity_main_content_fragment, new SearchFragment(), "search");
                    o();
                } else if (selectedItem.title.equals("Artists")) {
                    ProgressTracker.hideContainer();
                    FragmentSwitcher.clearBackStack(MainActivity.this);
                    FragmentSwitcher.replaceFragment(MainActivity.this, R.id.activity_main_content_fragment, homeFragment);
                    FragmentSwitcher.replaceFragmentWithTag(MainActivity.this, R.id.activity_main_content_fragment, new ArtistListFragment(), "artists");
                    o();
                } else if (selectedItem.title.equals("My Media")) {
                    ProgressTracker.hideContainer();
                    FragmentSwitcher.clearBackStack(MainActivity.this);
                    FragmentSwitcher.replaceFragment(MainActivity.this, R.id.activity_main_content_fragment, homeFragment);
                    FragmentSwitcher.replaceFragmentWithTag(MainActivity.this, R.id.activity_main_content_fragment, new com.example.ztherest.mymedia.MyMediaFragment(), "mymedia");
                    o();
                } else if (selectedItem.title.equals("Events")) {
                    ProgressTracker.hideContainer();
                    FragmentSwitcher.clearBackStack(MainActivity.this);
                    FragmentSwitcher.replaceFragment(MainActivity.this, R.id.activity_main_content_fragment, homeFragment);
                    FragmentSwitcher.replaceFragmentWithTag(MainActivity.this, R.id.activity_main_content_fragment, new EventListFragment(), "mymedia");
                    o();
                } else if (selectedItem.title.equals("Settings")) {
                    ProgressTracker.hideContainer();
                    FragmentSwitcher.clearBackStack(MainActivity.this);
                    FragmentSwitcher.replaceFragment(MainActivity.this, R.id.activity_main_content_fragment, homeFragment);
                    FragmentSwitcher.replaceFragmentWithTag(MainActivity.this, R.id.activity_main_content_fragment, new SettingsFragment(), "mymedia");
                    o();
                }
            }
        });

    }

    /**
     * Each entry is a MediaItem whose second argument is the title and whose fifth is the drawable
     * id as text.
     */
    private ArrayList buildMenuItems()
    {
        final ArrayList menu = new ArrayList();
        // The titles and drawables arrays are paired by index and must keep the same length. Each
        // drawable id is stored as a string.
        String [] titles = {"Home", "Search", "Artists", "My Media", "Events", "Settings"};
        int [] drawables = {R.drawable.home_grey, R.drawable.search_grey, R.drawable.artist_grey, R.drawable.mymedia_grey, R.drawable.events_grey, R.drawable.settings_grey};
        int count = 0;
        for(String title : titles) {
            MediaItem item = new MediaItem("", title, "", false, drawables[count] + "", "", "");
            menu.add(item);
            count++;
        }
        return menu;
    }

    /**
     * The public methods taking a View fit the signature a layout's onClick attribute requires.
     */
    public void menuClick(View view)
    {
        Log.d("click", "menu");
        o();
    }

    public void hidemessage(View view)
    {
        hideConnectionStatus();
    }

    public void showmessage(View view)
    {
        showConnectionStatus();
    }

    public void onlinemessage(View view)
    {
        // Replaces the connection message with a fixed online text.
        setConnectionMessage("Melodia is online!!");
    }

    public void setConnectionMessage(String message)
    {
        // Each call looks up the view again by id, rather than using a stored field.
        TextView connectionText = (TextView) findViewById(R.id.txtconnmessage);
        connectionText.setText(message);
    }

    public void hideConnectionStatus()
    {
        LinearLayout connectionStatusLayout = (LinearLayout) findViewById(R.id.linconnstatus);
        connectionStatusLayout.setVisibility(View.INVISIBLE);
    }

    public void showConnectionStatus()
    {
        LinearLayout connectionStatusLayout = (LinearLayout) findViewById(R.id.linconnstatus);
        connectionStatusLayout.setVisibility(View.VISIBLE);
    }

    public LinearLayout getConnectionStatusLayout()
    {
        return (LinearLayout) findViewById(R.id.linconnstatus);
    }

    /**
     * Returns null when the id is absent, and only logs that case; onCreate then calls
     * setVisibility on the result.
     */
    public LinearLayout getMiniPlayer()
    {
        LinearLayout layout=(LinearLayout) findViewById(R.id.minplayer);

        if(layout==null){
            Log.d("nuuuuu","null");
        }
        else {
            Log.d("nuuuuu","not null");

        }
        return layout;
    }


    public FrameLayout getSlidingContentFrame()
    {
        return (FrameLayout) findViewById(R.id.ws_munday_slidingmenu_content_frame);
    }



    public TextView getMiniSongNameView()
    {
        return (TextView) findViewById(R.id.txtminisongname);
    }

    public TextView getMiniArtistAlbumView()
    {
        return (TextView) findViewById(R.id.txtminiartistalbumname);
    }

    public ImageView getMiniAlbumArtView()
    {
        return (ImageView) findViewById(R.id.imgminialbumart);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.d("ONRESUME", "ONRESUME");

        // When a player survives in the background, the mini player is shown again and its play
        // state refreshed.
        if(MediaHolder.player != null)
        {
            Log.d("PLAYING","BACKGROUND PLAYING");
            MediaHolder.showPlayerLayout();
            MediaHolder.refreshPlayState();
        }

        if(MediaHolder.openAlbumSongs==true){

            // The flag is cleared before the work, so a single request opens the screen once.
            MediaHolder.openAlbumSongs=false;
            getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment);

            Log.d("ALBUM TITLE ", MediaHolder.albumTitle);
            // sqlEscapeString quotes the id, so location 42 becomes '42' in the query. The row's
            // columns are performer name, title, picture and content id, and they are passed to
            // the fragment in reverse order. At least one row is needed, since get(0) throws
            // IndexOutOfBoundsException on an empty result.
            ArrayList<ArrayList<NameValuePair>> artistInfo = DatabaseManager.queryRows("select performers.name,media_details.title,media_details.pic,media_location.content_id from media_location,media_details,performers where performers.person_id=media_details.person_id and media_details.content_id=media_location.content_id and media_location.location_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(MediaHolder.currentSong.id)));

            Log.d("HERE","HEREEE");
            AlbumSongsFragment fragment =  new AlbumSongsFragment(artistInfo.get(0).get(3).getValue(), artistInfo.get(0).get(2).getValue(),artistInfo.get(0).get(1).getValue(),artistInfo.get(0).get(0).getValue());
            FragmentSwitcher.replaceFragmentWithTag(MediaHolder.context, R.id.activity_main_content_fragment, fragment, "songs");
        }

        if(MediaHolder.openPlaylist==true){

            // The playlist screen opens under the tag "playlist", and the flag is then cleared.
            FragmentSwitcher.replaceFragmentWithTag(this,R.id.activity_main_content_fragment, new com.example.ztherest.mymedia.MyMediaFragment(),"playlist");
            MediaHolder.openPlaylist = false;
        }

        if(MediaHolder.openArtistAlbums==true){

            MediaHolder.openArtistAlbums=false;
            getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment);

            // Selects the performer's id, name and picture for the current song's location id,
            // escaped the same way as above.
            ArrayList<ArrayList<NameValuePair>> artistInfo = DatabaseManager.queryRows("select performers.person_id,performers.name,performers.pic from media_location,media_details,performers where performers.person_id=media_details.person_id and media_details.content_id=media_location.content_id and media_location.location_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(MediaHolder.currentSong.id)));

            Log.d("HERE","HEREEE");
            Log.d("ARTIST LINK", MediaHolder.artistId);
            // The album list opens only when an artist id is set. The query above still runs
            // either way.
            if(!MediaHolder.artistId.equals(""))
            {
                // The person id is parsed with Integer.parseInt, so the first row must hold
                // digits; the name and picture follow in column order.
                AlbumListFragment fragment = new AlbumListFragment(Integer.parseInt(artistInfo.get(0).get(0).getValue()), artistInfo.get(0).get(1).getValue(),artistInfo.get(0).get(2).getValue());
                FragmentSwitcher.replaceFragmentWithTag(MediaHolder.context, R.id.activity_main_content_fragment, fragment, "songs");
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {}

}
